/* Stand-in for the Firebase sign-in UI (not served here): signing out clears the stand-in's user. */
package com.firebase.ui.auth;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // The task here is complete at once, while the library's task also signs out the identity
        // providers before it completes.
        return Tasks.forResult(null);
    }
}
