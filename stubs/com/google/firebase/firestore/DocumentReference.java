// Stand-in for Firestore's DocumentReference: one document path in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore mDb;
    private final String mPath;

    DocumentReference(FirebaseFirestore db, String path) {
        mDb = db;
        mPath = path;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(mDb, mPath + "/" + path);
    }

    /** Replaces the document with the data: a map, or an object's public fields. */
    public Task<Void> set(Object data) {
        mDb.write(mPath, FirebaseFirestore.toMap(data), false);
        return Tasks.forResult(null);
    }

    /** Changes the given fields; FieldValue.delete() removes one. Fails if there is no document. */
    public Task<Void> update(Map<String, Object> data) {
        if (mDb.write(mPath, data, true)) return Tasks.forResult(null);
        return Tasks.forException(
                new FirebaseFirestoreException("No document to update: " + mPath));
    }

    public Task<Void> delete() {
        mDb.write(mPath, null, false);
        return Tasks.forResult(null);
    }

    /** Called at once and after each change to the document, on the main looper. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return mDb.watch(new FirebaseFirestore.Watch<DocumentSnapshot>(mPath, listener) {
            @Override
            DocumentSnapshot snapshot() {
                return mDb.read(mPath);
            }
        });
    }
}
