// Stand-in for Firebase Authentication: one local user on the device, signed in from the start.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final String LOCAL_UID = "local-user";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser mUser = new FirebaseUser(LOCAL_UID);

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Back to the start state (local user signed in, no listeners), for tests after signOut. */
    public static void reset() {
        INSTANCE.mListeners.clear();
        INSTANCE.mUser = new FirebaseUser(LOCAL_UID);
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    /** The listener hears the current state at once, then every change, on the main looper. */
    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    public void signOut() {
        if (mUser == null) return;
        mUser = null;
        for (AuthStateListener listener : mListeners) post(listener);
    }

    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
