// Stand-in for Firestore's DocumentSnapshot: one document's id and fields at one moment.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String mId;
    /** Null when the document does not exist. */
    private final Map<String, Object> mData;

    DocumentSnapshot(String id, Map<String, Object> data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public boolean exists() {
        return mData != null;
    }

    public boolean contains(String field) {
        return mData != null && mData.containsKey(field);
    }

    public Object get(String field) {
        return mData == null ? null : mData.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    /**
     * Dates come back as Date, both from get() and from this plain cast. In the Firestore SDK,
     * get() gives a Timestamp and getDate() converts it.
     */
    public Date getDate(String field) {
        return (Date) get(field);
    }

    /** A new object whose public fields are filled from the fields of the same name. */
    public <T> T toObject(Class<T> type) {
        if (mData == null) return null;
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getFields()) {
                Object v = mData.get(f.getName());
                if (v == null || Modifier.isStatic(f.getModifiers())) continue;
                f.set(object, v instanceof Number ? toNumber((Number) v, f.getType()) : v);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot fill " + type.getName(), e);
        }
    }

    private static Object toNumber(Number n, Class<?> type) {
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        return n;
    }
}
