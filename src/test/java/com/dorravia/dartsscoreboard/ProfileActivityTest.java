package com.dorravia.dartsscoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void useNewDatabase() {
        System.setProperty("firebase.database.file", new File(folder.getRoot(), "db.json").getPath());
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("firebase.database.file");
    }

    static void signIn(String uid, String email, String name) {
        System.setProperty("firebase.auth.uid", uid);
        System.setProperty("firebase.auth.email", email);
        System.setProperty("firebase.auth.name", name);
    }

    /** Starts the app as the launcher does and lets the splash pass. */
    static ProfileActivity startApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ProfileActivity.class.getName(), launch.getComponent().getClassName());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSplashScreen).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
        assertEquals(View.GONE, activity.findViewById(R.id.llSplashScreen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHomeScreen).getVisibility());
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value stored at a path of the database stand-in. */
    static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static void openTab(ProfileActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
        idle();
    }

    /** Taps "+", types the e-mail and taps OK; returns the toast it gives. */
    private static String addFriend(ProfileActivity activity, String email) {
        activity.findViewById(R.id.fabAddFriend).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertTabsEnabled(ProfileActivity activity, boolean enabled) {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertEquals(enabled, menu.findItem(R.id.navigation_friends).isEnabled());
        assertEquals(enabled, menu.findItem(R.id.navigation_savedgames).isEnabled());
        assertEquals(enabled, menu.findItem(R.id.navigation_statistics).isEnabled());
    }

    @Test
    public void launcherShowsHomeScreenWithNicknameAndTabsWhenSignedIn() {
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        assertEquals("Welcome Anna", ((TextView) activity.findViewById(R.id.tvProfileNickname)).getText().toString());
        assertTabsEnabled(activity, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHomeUserDetails).getVisibility());
    }

    @Test
    public void signingOutReturnsToGuestModeWithTabsDisabled() {
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.tvProfileNickname)).getText().toString());
        assertTabsEnabled(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHomeGuestDetails).getVisibility());
        assertFalse(activity.loggedIn);
    }

    @Test
    public void friendIsAddedByEmailListedAndBlocked() {
        signIn("uid-bob", "bob@example.com", "Bob");
        startApp();
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        openTab(activity, R.id.navigation_friends);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoFriends).getVisibility());
        assertEquals("Friend added.", addFriend(activity, "bob@example.com"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlFriends).getVisibility());

        ListView list = activity.findViewById(R.id.lvFriends);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.tvFriendName)).getText().toString());
        assertEquals(false, read("user-friend/uid-anna/uid-bob/blocked"));
        assertEquals(1L, read("user/uid-bob/badgefriend"));

        ((SwitchCompat) row.findViewById(R.id.switchFriendBlocked)).performClick();
        assertEquals("You have blocked Bob.", ShadowToast.getTextOfLatestToast());
        assertEquals(true, read("user-friend/uid-anna/uid-bob/blocked"));
        assertEquals(true, read("user-friend/uid-bob/uid-anna/blockedme"));
    }

    @Test
    public void addingOwnListedOrUnknownEmailSaysSo() {
        signIn("uid-bob", "bob@example.com", "Bob");
        startApp();
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();
        openTab(activity, R.id.navigation_friends);
        addFriend(activity, "bob@example.com");

        assertEquals("You can't add yourself.", addFriend(activity, "anna@example.com"));
        assertEquals("This friend is already in your list.", addFriend(activity, "bob@example.com"));
        assertEquals("No user with this e-mail address.", addFriend(activity, "carl@example.com"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvFriends)).getChildCount());
    }

    private static void saveMatch(String uid, String key, String name, long startTime) {
        Map<String, Object> match = new HashMap<>();
        match.put("name", name);
        match.put("result", "3 - 1");
        match.put("matchtype", "X01");
        match.put("startscore", "501");
        match.put("starttime", Long.toString(startTime));
        match.put("savedby", uid);
        FirebaseDatabase.getInstance().getReference("user-match").child(uid).child(key).setValue(match);
    }

    @Test
    public void savedGamesAreListedOpenedAndDeleted() {
        long now = System.currentTimeMillis();
        saveMatch("uid-anna", "-match1", "Anna - Bob", now - 86400000L);
        saveMatch("uid-anna", "-match2", "Anna - Carl", now - 3600000L);
        FirebaseDatabase.getInstance().getReference("user/uid-anna/badgesavedgame").setValue(1);
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        openTab(activity, R.id.navigation_savedgames);
        assertEquals(0L, read("user/uid-anna/badgesavedgame"));
        ListView list = activity.findViewById(R.id.lvSavedGames);
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("Anna - Carl (3 - 1)", ((TextView) newest.findViewById(R.id.tvSavedGameTitle)).getText().toString());
        assertEquals("501 - x01", ((TextView) newest.findViewById(R.id.tvSavedGameInfo)).getText().toString());

        newest.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("-match2", started.getStringExtra("com.dorravia.dartsscoreboard.MATCH_KEY"));
        assertEquals("Anna - Carl", started.getStringExtra("com.dorravia.dartsscoreboard.MATCH_NAME"));

        list.getChildAt(1).findViewById(R.id.ivDeleteMatch).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, read("user-match/uid-anna/-match1"));
        assertEquals(1, list.getChildCount());

        // older periods are for premium users only
        ((Spinner) activity.findViewById(R.id.spSavedGamesPeriod)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSavedGamesOnlyPremium).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llSavedGamesData).getVisibility());
    }
}
