// Stand-in for Cloud Firestore: a process-wide in-memory document store with snapshot listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Documents by full path (users/{uid}/todos/{id}); sorted, so a collection lists by id. */
    private final TreeMap<String, Map<String, Object>> mDocs = new TreeMap<>();
    private final List<Watch<?>> mWatches = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized DocumentSnapshot read(String path) {
        Map<String, Object> data = mDocs.get(path);
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), copy(data));
    }

    /** The documents directly in a collection, by id. */
    synchronized List<QueryDocumentSnapshot> list(String collectionPath) {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        String prefix = collectionPath + "/";
        // '0' follows '/', so the sub map holds exactly the paths under the prefix.
        for (Map.Entry<String, Map<String, Object>> e
                : mDocs.subMap(prefix, collectionPath + "0").entrySet()) {
            String id = e.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) docs.add(new QueryDocumentSnapshot(id, copy(e.getValue())));
        }
        return docs;
    }

    /**
     * Sets (data), deletes (null) or, with update, changes fields of an existing document
     * (FieldValue.delete() removes one), then tells the listeners it touches. False if there is
     * no document to update.
     */
    synchronized boolean write(String path, Map<String, Object> data, boolean update) {
        Map<String, Object> doc = mDocs.get(path);
        if (update) {
            if (doc == null) return false;
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (e.getValue() == FieldValue.delete()) doc.remove(e.getKey());
                else doc.put(e.getKey(), copy(e.getValue()));
            }
        } else if (data == null) {
            mDocs.remove(path);
        } else {
            mDocs.put(path, copy(data));
        }
        String collectionPath = path.substring(0, path.lastIndexOf('/'));
        for (Watch<?> watch : mWatches) {
            if (watch.path.equals(path) || watch.path.equals(collectionPath)) watch.fire();
        }
        return true;
    }

    synchronized <T> ListenerRegistration watch(Watch<T> watch) {
        mWatches.add(watch);
        watch.fire();
        return watch;
    }

    /** The fields of a map, or the public fields of any other object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        if (data instanceof Map) return (Map<String, Object>) data;
        Map<String, Object> map = new HashMap<>();
        try {
            for (Field f : data.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) map.put(f.getName(), f.get(data));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    /** Deep copy of stored values, so neither writers nor snapshot readers share them. */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        Object result = value;
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            result = map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(copy(o));
            result = list;
        } else if (value instanceof Date) {
            result = new Date(((Date) value).getTime());
        }
        return (T) result;
    }

    /** A snapshot listener on a document or collection path, live until remove(). */
    abstract static class Watch<T> implements ListenerRegistration {
        final String path;
        private final EventListener<T> mListener;
        private volatile boolean mRemoved;

        Watch(String path, EventListener<T> listener) {
            this.path = path;
            mListener = listener;
        }

        abstract T snapshot();

        /** Takes the snapshot now and delivers it on the main looper. */
        void fire() {
            final T value = snapshot();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!mRemoved) mListener.onEvent(value, null);
            });
        }

        @Override
        public void remove() {
            mRemoved = true;
            synchronized (INSTANCE) {
                INSTANCE.mWatches.remove(this);
            }
        }
    }
}
