/*
 * Shared base activity that works out the sign-in state and exposes the realtime database nodes
 * its subclasses read and write. onCreate must run first, because it sets the auth instance and
 * every reference that onPostCreate and the save helpers use. For a signed-in user, onPostCreate
 * reads the user node once, fills nickname, refreshes the stored email, and only then sets
 * loggedIn and rebuilds the menu. The remaining methods are small helpers for messages, dialogs,
 * connectivity, permission checks, timeline and mail records, log-only analytics and lenient
 * parsing of stored values.
 */
package app.scoreboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dorravia.dartsscoreboard.R;
import com.dorravia.dartsscoreboard.activity.InfoActivity;
import com.firebase.ui.auth.AuthUI;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the signed-in state, the database references the screens use, the
 * options menu (info, save, sign out) and the helpers they share.
 */
public class AuthBaseActivity extends AppCompatActivity {
    private static final String TAG = "AuthBaseActivity";

    public FirebaseAuth auth;
    /**
     * Set early from the cached auth user in onCreate, then confirmed or cleared by onPostCreate
     * and startLogout. onPrepareOptionsMenu reads it to decide whether sign-out is shown.
     */
    public boolean loggedIn = false;
    /**
     * Stays empty until the user node read in onPostCreate returns, so code that runs earlier gets
     * no nickname.
     */
    public String nickname = "";
    public boolean autosaveEnabled = false;
    /** Saving a shared picture needs the storage permission up to Android 9 only. */
    public String[] permissionsList = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ? new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[0];

    public DatabaseReference userRef;
    public DatabaseReference userFriendRef;
    public DatabaseReference matchRef;
    public DatabaseReference matchSearchRef;
    public DatabaseReference userMatchRef;
    public DatabaseReference playerStatsRef;
    public DatabaseReference configRef;
    public DatabaseReference dataQualityRef;
    public DatabaseReference timelineRef;
    public DatabaseReference systemMailRef;

    public int friendBadgeCount = 0;
    public int savedGamesBadgeCount = 0;
    public int statsBadgeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        // Only a local check of the cached auth user; onPostCreate confirms or clears it once the
        // database answers.
        loggedIn = auth.getCurrentUser() != null;
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Top-level node paths. saveTimelineEntry writes under timelineRef keyed by owner uid, and
        // sendSystemMail writes under systemMailRef.
        userRef = database.getReference("user");
        userFriendRef = database.getReference("user-friend");
        matchRef = database.getReference("match");
        matchSearchRef = database.getReference("match-search");
        userMatchRef = database.getReference("user-match");
        playerStatsRef = database.getReference("user-stats");
        configRef = database.getReference("config");
        dataQualityRef = database.getReference("data-quality");
        timelineRef = database.getReference("timeline");
        systemMailRef = database.getReference("system-mail");
    }

    /** Once the screen is built, the user's state is known: a signed-in user's node is read first. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            setLoggedIn(false);
            return;
        }
        // A single read, not a live listener, so later changes to the user node do not update
        // nickname.
        userRef.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object storedNickname = snapshot.child("nickname").getValue();
                if (storedNickname != null) {
                    nickname = storedNickname.toString();
                } else {
                    // With no stored nickname, it uses the display name, else the text before '@'
                    // in the email, else the whole email. The result is saved so that the next
                    // start reads it back.
                    String email = user.getEmail() != null ? user.getEmail() : "";
                    nickname = user.getDisplayName() != null ? user.getDisplayName()
                            : email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
                    userRef.child(user.getUid()).child("nickname").setValue(nickname);
                }
                // The email is rewritten on every start so the node follows the account. A null
                // email, written with setValue, removes the field.
                userRef.child(user.getUid()).child("email").setValue(user.getEmail());
                setLoggedIn(true);
                // Rebuilds the menu so that onPrepareOptionsMenu shows sign-out now that loggedIn
                // is true.
                invalidateOptionsMenu();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read counts as signed out even though an auth user exists, so sign-out
                // stays hidden.
                setLoggedIn(false);
            }
        });
    }

    public void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every change to loggedIn is followed by invalidateOptionsMenu, which re-runs this method
        // to show or hide sign-out.
        menu.findItem(R.id.menu_logout).setVisible(loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only sign-out is handled here; every other item falls through to the superclass.
        if (item.getItemId() == R.id.menu_logout) {
            startLogout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void startLogout() {
        // The listener does not check the task, so state is cleared once sign-out completes,
        // whether it succeeded or failed.
        AuthUI.getInstance().signOut(this).addOnCompleteListener(task -> {
            setLoggedIn(false);
            invalidateOptionsMenu();
        });
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showSnackbar(String message, int durationMs) {
        // Anchored to the window's content view. durationMs goes straight to Snackbar, which also
        // accepts its LENGTH_ constants.
        Snackbar.make(findViewById(android.R.id.content), message, durationMs).show();
    }

    public void showInformation() {
        startActivity(new Intent(this, InfoActivity.class));
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which reads as offline
        // here.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void showInternetRequired() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.internet_required)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showUpdateAvailable() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setMessage(R.string.update_available_text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Called just before the review flow is launched. */
    public void onBeforeReviewFlow() {
    }

    /**
     * Adds an entry under a new push key beneath the owner's uid. key holds otherKey, and created
     * holds the device clock in milliseconds.
     */
    public void saveTimelineEntry(String type, String ownerUid, String otherKey, String text) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        entry.put("key", otherKey);
        entry.put("text", text);
        entry.put("created", System.currentTimeMillis());
        timelineRef.child(ownerUid).push().setValue(entry);
    }

    /**
     * All mail goes into one list under push keys, not split by recipient; only the to field says
     * who it is for.
     */
    public void sendSystemMail(String type, String fromUid, String toUid) {
        Map<String, Object> mail = new HashMap<>();
        mail.put("type", type);
        mail.put("from", fromUid);
        mail.put("to", toUid);
        mail.put("created", System.currentTimeMillis());
        systemMailRef.push().setValue(mail);
    }

    // Analytics is not rebuilt here: the events go to the log.
    public void logMatchStart(String screen, String players, String startScore, String matchType,
                              String toWin, boolean noAds, boolean numpad2020) {
        Log.i(TAG, "match_start " + screen + " " + players + " " + startScore + " " + matchType + " "
                + toWin + " " + noAds + " " + numpad2020);
    }

    public void logMatchShare(int players, boolean includeDoubleAttempts) {
        Log.i(TAG, "match_share " + players + " " + includeDoubleAttempts);
    }

    /**
     * True for an empty array, as permissionsList is from Android 10 on. Returns false at the
     * first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A stored value as a number; -1 when it is missing or no number. */
    public int parseInt(Object value) {
        // Truncates through the float parse, so "3.9" gives 3 and a missing value gives -1.
        return (int) parseFloat(value);
    }

    public float parseFloat(Object value) {
        try {
            // A null value throws NullPointerException on toString, and text that is not a number
            // throws NumberFormatException. Both are RuntimeExceptions, so both give -1.
            return Float.parseFloat(value.toString());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public boolean parseBoolean(Object value) {
        // Only "true", in any case, gives true; null and every other value give false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
