// Stand-in for Firestore's Query: a collection's documents, filtered and ordered in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    final FirebaseFirestore mDb;
    final String mPath;
    /** Each query is its parent plus one step: '=' or '>' (at least) filter, or 'o' order. */
    private final Query mParent;
    private final char mOp;
    private final String mField;
    private final Object mValue;

    Query(FirebaseFirestore db, String path, Query parent, char op, String field, Object value) {
        mDb = db;
        mPath = path;
        mParent = parent;
        mOp = op;
        mField = field;
        mValue = value;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(mDb, mPath, this, '=', field, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return new Query(mDb, mPath, this, '>', field, value);
    }

    /** Ascending; as in the real store, documents without the field are left out. */
    public Query orderBy(String field) {
        return new Query(mDb, mPath, this, 'o', field, null);
    }

    /** Completes at once, so Tasks.await on a worker thread never waits for the main looper. */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(documents()));
    }

    /** Called at once and after each change in the collection, on the main looper. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return mDb.watch(new FirebaseFirestore.Watch<QuerySnapshot>(mPath, listener) {
            @Override
            QuerySnapshot snapshot() {
                return new QuerySnapshot(documents());
            }
        });
    }

    private List<QueryDocumentSnapshot> documents() {
        if (mParent == null) return mDb.list(mPath);
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (QueryDocumentSnapshot doc : mParent.documents()) {
            if (!doc.contains(mField)) continue;
            Object v = doc.get(mField);
            boolean match = mOp == 'o' || (mOp == '=' ? same(v, mValue)
                    : sameKind(v, mValue) && compare(v, mValue) >= 0);
            if (match) {
                docs.add(doc);
            }
        }
        if (mOp == 'o') Collections.sort(docs, (a, b) -> compare(a.get(mField), b.get(mField)));
        return docs;
    }

    private static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0
                : a == null ? b == null : a.equals(b);
    }

    private static boolean sameKind(Object a, Object b) {
        return kind(a).equals(kind(b));
    }

    private static String kind(Object v) {
        return v == null ? "" : v instanceof Number ? "Number" : v.getClass().getName();
    }

    /** Numbers by value, other values of one kind by their natural order, else by kind. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (!sameKind(a, b)) return kind(a).compareTo(kind(b));
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b) : 0;
    }
}
