package com.dorravia.dartsscoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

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

import java.io.File;
import java.time.Duration;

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
}
