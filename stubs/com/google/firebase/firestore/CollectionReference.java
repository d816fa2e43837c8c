// Stand-in for Firestore's CollectionReference: a collection path whose documents are queried.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, null, ' ', null, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(mDb, mPath + "/" + id);
    }

    /** Stores the data (a map, or an object's public fields) as a new document with a random id. */
    public Task<DocumentReference> add(Object data) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        DocumentReference ref = document(id);
        ref.set(data);
        return Tasks.forResult(ref);
    }
}
