/*
 * Stand-in for Firebase Auth (not served here), a sign-in service that is not rebuilt: the
 * signed-in user comes from settings on this machine, the system properties "firebase.auth.uid",
 * "firebase.auth.email" and "firebase.auth.name". No uid means a guest. signOut clears them.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.auth.uid");
        if (uid == null || uid.isEmpty()) {
            return null;
        }
        // A new FirebaseUser is built on every call, so two reads never return the same object,
        // unlike the SDK's cached user.
        return new FirebaseUser(uid, System.getProperty("firebase.auth.email"), System.getProperty("firebase.auth.name"));
    }

    public void signOut() {
        System.clearProperty("firebase.auth.uid");
        System.clearProperty("firebase.auth.email");
        System.clearProperty("firebase.auth.name");
    }
}
