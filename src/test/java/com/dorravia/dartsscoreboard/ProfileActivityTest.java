/*
 * Tests the launcher's home activity under Robolectric: the splash, the signed-in and guest home
 * screens, the friends, saved-games and statistics tabs, the premium banner, the update notice and
 * the review counter. Each test seeds the sign-in through system properties and the data through
 * direct database writes before startApp(). It then drives the screen with clicks and reads
 * results back with read(). The static helpers idle the main looper after each step so listeners
 * and dialogs have settled before an assertion.
 */
package com.dorravia.dartsscoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.darts.match.PlayerStats;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dorravia.dartsscoreboard.activity.ChallengeActivity;
import com.dorravia.dartsscoreboard.activity.InfoActivity;
import com.dorravia.dartsscoreboard.activity.NewGameActivity;
import com.dorravia.dartsscoreboard.activity.RemoveAdsActivity;
import com.dorravia.dartsscoreboard.activity.UserSettingsActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * A fresh folder for each test; useNewDatabase() puts the database file in it so tests share
     * no data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void useNewDatabase() {
        System.setProperty("firebase.database.file", new File(folder.getRoot(), "db.json").getPath());
    }

    @After
    public void signOut() {
        // Ends the session a test opened, then drops the file setting.
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("firebase.database.file");
    }

    /**
     * Sets the account the app will see as signed in; it is called before startApp(), and calling
     * it again switches accounts for the next start.
     */
    static void signIn(String uid, String email, String name) {
        System.setProperty("firebase.auth.uid", uid);
        System.setProperty("firebase.auth.email", email);
        System.setProperty("firebase.auth.name", name);
    }

    /** Starts the app as the launcher does and lets the splash pass. */
    static ProfileActivity startApp() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the activity from the real launch intent after checking that this intent opens
        // ProfileActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ProfileActivity.class.getName(), launch.getComponent().getClassName());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSplashScreen).getVisibility());
        // The splash survives a plain idle and is gone only once the looper clock moves past its
        // delay.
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
        // getValue gives Long for whole numbers, Boolean for flags and null for a missing path,
        // which is what the assertions compare against.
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
        // The single-value callback arrives on the main looper, so the idle must run before
        // value[0] is read.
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
        // The dialog's view is cast to EditText, so the add dialog must hold just that field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Returns the latest toast, which is an older one if this add showed none.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertTabsEnabled(ProfileActivity activity, boolean enabled) {
        // Friends, saved games and statistics are enabled or disabled together.
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertEquals(enabled, menu.findItem(R.id.navigation_friends).isEnabled());
        assertEquals(enabled, menu.findItem(R.id.navigation_savedgames).isEnabled());
        assertEquals(enabled, menu.findItem(R.id.navigation_statistics).isEnabled());
    }

    @Test
    public void launcherShowsHomeScreenWithNicknameAndTabsWhenSignedIn() {
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        // The sign-in name follows "Welcome".
        assertEquals("Welcome Anna", ((TextView) activity.findViewById(R.id.tvProfileNickname)).getText().toString());
        assertTabsEnabled(activity, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHomeUserDetails).getVisibility());
    }

    @Test
    public void aClosedHomeScreenNoLongerFollowsTheDatabase() {
        signIn("uid-anna", "anna@example.com", "Anna");
        // Kept as a controller so the activity can be taken through pause, stop and destroy.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        TextView average = controller.get().findViewById(R.id.tvLastMatchAverage);
        assertEquals("-", average.getText().toString());
        controller.get().finish();
        controller.pause().stop().destroy();

        // Written after the destroy; the text stays "-" only if the activity stopped listening to
        // the database.
        FirebaseDatabase.getInstance().getReference("user/uid-anna/lastmatchaverage").setValue(61.5);
        idle();
        assertEquals("-", average.getText().toString());
    }

    @Test
    public void signingOutReturnsToGuestModeWithTabsDisabled() {
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        // The menu handler is called directly with a fake item.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.tvProfileNickname)).getText().toString());
        assertTabsEnabled(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHomeGuestDetails).getVisibility());
        assertFalse(activity.loggedIn);
    }

    @Test
    public void friendIsAddedByEmailListedAndBlocked() {
        // Starting the app once as the other user first stores that user's record, so the later
        // search by e-mail can find it.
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
        // The new link stores blocked as false, and the added user gets a friend badge of 1.
        assertEquals(false, read("user-friend/uid-anna/uid-bob/blocked"));
        assertEquals(1L, read("user/uid-bob/badgefriend"));

        ((SwitchCompat) row.findViewById(R.id.switchFriendBlocked)).performClick();
        // The switch sets blocked on the own link and blockedme on the friend's mirrored link.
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
        // The first add succeeds, so a repeat of it hits the already-listed case.
        addFriend(activity, "bob@example.com");

        // The own address, a listed one and an unknown one are each refused with their own toast,
        // and the list keeps one row.
        assertEquals("You can't add yourself.", addFriend(activity, "anna@example.com"));
        assertEquals("This friend is already in your list.", addFriend(activity, "bob@example.com"));
        assertEquals("No user with this e-mail address.", addFriend(activity, "carl@example.com"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvFriends)).getChildCount());
    }

    @Test
    public void aFriendWithoutNicknameDoesNotHoldBackTheList() {
        // Seeds both friend links directly; the second friend has an e-mail but no nickname.
        FirebaseDatabase.getInstance().getReference("user/uid-bob/nickname").setValue("Bob");
        FirebaseDatabase.getInstance().getReference("user/uid-bob/email").setValue("bob@example.com");
        FirebaseDatabase.getInstance().getReference("user/uid-ghost/email").setValue("ghost@example.com");
        FirebaseDatabase.getInstance().getReference("user-friend/uid-anna/uid-bob/blocked").setValue(false);
        FirebaseDatabase.getInstance().getReference("user-friend/uid-anna/uid-ghost/blocked").setValue(false);
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        openTab(activity, R.id.navigation_friends);
        // The progress bar hides and only the friend with a nickname is listed, so the other does
        // not leave loading stuck.
        assertEquals(View.GONE, activity.findViewById(R.id.pbFriends).getVisibility());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvFriends)).getChildCount());
    }

    private static void saveMatch(String uid, String key, String name, long startTime) {
        // Every field is stored as a string, the start time as milliseconds in decimal.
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
        // One match a day old and one an hour old; the list must put the newer first.
        saveMatch("uid-anna", "-match1", "Anna - Bob", now - 86400000L);
        saveMatch("uid-anna", "-match2", "Anna - Carl", now - 3600000L);
        FirebaseDatabase.getInstance().getReference("user/uid-anna/badgesavedgame").setValue(1);
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();

        openTab(activity, R.id.navigation_savedgames);
        // Opening the tab resets the saved-game badge from 1 to 0.
        assertEquals(0L, read("user/uid-anna/badgesavedgame"));
        ListView list = activity.findViewById(R.id.lvSavedGames);
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        // The title is the name with the result in brackets; the info line is the start score and
        // the match type in lower case.
        assertEquals("Anna - Carl (3 - 1)", ((TextView) newest.findViewById(R.id.tvSavedGameTitle)).getText().toString());
        assertEquals("501 - x01", ((TextView) newest.findViewById(R.id.tvSavedGameInfo)).getText().toString());

        // Tapping a row starts the match screen with the match key and name as extras.
        newest.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("-match2", started.getStringExtra("com.dorravia.dartsscoreboard.MATCH_KEY"));
        assertEquals("Anna - Carl", started.getStringExtra("com.dorravia.dartsscoreboard.MATCH_NAME"));

        // Row 1 is the older match; confirming the delete removes its node and its row.
        list.getChildAt(1).findViewById(R.id.ivDeleteMatch).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, read("user-match/uid-anna/-match1"));
        assertEquals(1, list.getChildCount());

        // older periods are for premium users only
        ((Spinner) activity.findViewById(R.id.spSavedGamesPeriod)).setSelection(1);
        // Position 1 is an older period, which a user without premium can't see.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSavedGamesOnlyPremium).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llSavedGamesData).getVisibility());
        // a match saved now leaves the period chosen as it is
        saveMatch("uid-anna", "-match3", "Anna - Dan", now);
        // The new save fires the list's listener, yet the premium notice stays and the data stays
        // hidden.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSavedGamesOnlyPremium).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llSavedGamesData).getVisibility());
    }

    private static void saveStats(String key, Calendar saved, int legs, int throwsCount, float average,
                                  int highestScore, int num100) {
        // Every field is a string except dartstowin, a list of two dart counts whose mean is 18.
        Map<String, Object> stats = new HashMap<>();
        stats.put("lastsaved", Long.toString(saved.getTimeInMillis()));
        stats.put("startscore", "501");
        stats.put("totallegs", Integer.toString(legs));
        stats.put("matchaverage", Float.toString(average));
        stats.put("highestscore", Integer.toString(highestScore));
        stats.put("highestcheckout", "40");
        stats.put("totalthrows", Integer.toString(throwsCount));
        stats.put("num100", Integer.toString(num100));
        stats.put("num140", "1");
        stats.put("num180", "0");
        stats.put("dartstowin", Arrays.asList(15L, 21L));
        stats.put("savedby", "uid-anna");
        FirebaseDatabase.getInstance().getReference("user-stats/uid-anna").child(key).setValue(stats);
    }

    /** The points of the data set with this label in a chart, as "x:y" pairs. */
    private static String points(ProfileActivity activity, int chartId, String label) {
        // Sets with another label are skipped by the loop condition. x is rounded to a whole
        // number and y printed as a float, so 4 legs on day 12 reads "12:4.0". The result is empty
        // when no set has the label.
        StringBuilder points = new StringBuilder();
        for (ILineDataSet set : ((LineChart) activity.findViewById(chartId)).getData().getDataSets()) {
            for (int i = 0; set.getLabel().equals(label) && i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                points.append(Math.round(entry.getX())).append(':').append(entry.getY()).append(' ');
            }
        }
        return points.toString().trim();
    }

    /**
     * Signs in, launches, then opens the statistics tab, the order every stats test needs.
     */
    private static ProfileActivity openStatsOfAnna() {
        signIn("uid-anna", "anna@example.com", "Anna");
        ProfileActivity activity = startApp();
        openTab(activity, R.id.navigation_statistics);
        return activity;
    }

    @Test
    public void userStatsOf14DaysAreAccumulatedPerDayAndARecordIsDeleted() {
        // Two records today, one a second before the other, and one two days back; today's pair is
        // merged into one point.
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        saveStats("-s1", twoDaysAgo, 4, 40, 50f, 100, 1);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.SECOND, -1);
        saveStats("-s2", earlier, 3, 30, 60f, 100, 2);
        saveStats("-s3", Calendar.getInstance(), 2, 20, 45f, 140, 1);
        ProfileActivity activity = openStatsOfAnna();

        ((Spinner) activity.findViewById(R.id.spPeriodType)).setSelection(2);
        // With spinner position 2, the 14-day period, two days ago plots at x 12 and today at x
        // 14.
        idle();
        // Today's legs add up: 3 + 2 = 5.
        assertEquals("12:4.0 14:5.0", points(activity, R.id.lcLegsPlayed, "Legs played"));
        // Today's average is weighted by throws, not a plain mean: (60 * 30 + 45 * 20) / 50 = 54,
        // where the plain mean would be 52.5.
        assertEquals("12:50.0 14:54.0", points(activity, R.id.lcAverage, "Average"));
        // The day's highest score is the larger one, 140; the chart with the checkout id holds
        // this set.
        assertEquals("12:100.0 14:140.0", points(activity, R.id.lcHighestCheckout, "Highest score"));
        // The 100+ counts add: 2 + 1 = 3.
        assertEquals("12:1.0 14:3.0", points(activity, R.id.lcHighScores, "100+"));
        // Darts to win are averaged over the day's values 15, 21, 15 and 21, which gives 18.
        assertEquals("12:18.0 14:18.0", points(activity, R.id.lcDartsToWin, "Darts"));

        // The data view lists one row per record, newest first, so the top row is the one with
        // average 45 and 2 legs.
        activity.findViewById(R.id.tvUserStatData).performClick();
        idle();
        ListView list = activity.findViewById(R.id.lvUserStats);
        assertEquals(3, list.getChildCount());
        assertEquals("Average: 45.00", ((TextView) list.getChildAt(0).findViewById(R.id.tvUserStatTitle)).getText().toString());
        assertEquals("501 - 2 Legs", ((TextView) list.getChildAt(0).findViewById(R.id.tvUserStatInfo)).getText().toString());
        // Confirming the delete of the top row leaves two rows.
        list.getChildAt(0).findViewById(R.id.ivDeleteStat).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void userStatsOf6MonthsGroupRecordsOfAMonthIntoOnePoint() {
        Calendar lastMonth = Calendar.getInstance();
        // One month back, then days 10 and 20, keeps both records inside that month.
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        saveStats("-s1", lastMonth, 4, 40, 50f, 100, 1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 20);
        saveStats("-s2", lastMonth, 3, 30, 60f, 100, 2);
        ProfileActivity activity = openStatsOfAnna();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llChartViews).getVisibility());
        // The month's two records merge into one point at x 5 with 4 + 3 = 7 legs.
        assertEquals("5:7.0", points(activity, R.id.lcLegsPlayed, "Legs played"));
        // These records carry no checkout fields, and the checkout-percentage chart stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.lcCheckoutPercentage).getVisibility());
    }

    @Test
    public void weeksAroundNewYearGroupUnderTheWeekYear() {
        // Two days either side of the year's turn that fall in one week. A key built from the
        // calendar year would split them, so the keys must match on the week's own year.
        // setTimestamp and formatWeekKey are used without the activity.
        PlayerStats lastDaysOfDecember = new PlayerStats();
        lastDaysOfDecember.setTimestamp(new GregorianCalendar(2025, Calendar.DECEMBER, 30, 12, 0).getTimeInMillis());
        PlayerStats firstDaysOfJanuary = new PlayerStats();
        firstDaysOfJanuary.setTimestamp(new GregorianCalendar(2026, Calendar.JANUARY, 2, 12, 0).getTimeInMillis());
        assertEquals(firstDaysOfJanuary.formatWeekKey(), lastDaysOfDecember.formatWeekKey());
    }

    @Test
    public void userStatsWithoutRecordsSayThereAreNone() {
        // With no records, the no-stats message shows and the charts hide.
        ProfileActivity activity = openStatsOfAnna();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoUserStats).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llChartViews).getVisibility());
    }

    private static String openedBy(ProfileActivity activity, int viewId) {
        // getNextStartedActivity takes the intent off the queue, so each call sees only what its
        // own click started; a click that starts nothing gives null and fails.
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void premiumBannerShowsUpgradeUnpaidAndPremiumOnlyWhileAdFree() {
        // Without a sign-in or premium, the home screen offers the upgrade.
        ProfileActivity activity = startApp();
        TextView header = activity.findViewById(R.id.tvPremiumHeader);
        assertEquals("Go premium", header.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvPremiumUpgrade).getVisibility());
        assertEquals(RemoveAdsActivity.class.getName(), openedBy(activity, R.id.llPremiumInfo));

        // the test's own grant: 24 hours without ads, as a rewarded video gives them
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("pref_noadsuntiltimestamp", System.currentTimeMillis() + 86400000L).commit();
        // onResume is called by hand so the banner rereads the no-ads time.
        activity.onResume();
        assertEquals("Premium", header.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvPremiumUpgrade).getVisibility());

        // A time a second in the past ends the grant, and the banner turns back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("pref_noadsuntiltimestamp", System.currentTimeMillis() - 1000L).commit();
        activity.onResume();
        assertEquals("Go premium", header.getText().toString());
    }

    @Test
    public void homeEntriesOpenTheirScreens() {
        ProfileActivity activity = startApp();

        // Each entry is checked by the class of the activity it starts.
        assertEquals(NewGameActivity.class.getName(), openedBy(activity, R.id.tvNewGame));
        assertEquals(ChallengeActivity.class.getName(), openedBy(activity, R.id.tvChallenges));
        assertEquals(UserSettingsActivity.class.getName(), openedBy(activity, R.id.tvDeviceSettings));
        assertEquals(InfoActivity.class.getName(), openedBy(activity, R.id.tvInformation));
        assertEquals(RemoveAdsActivity.class.getName(), openedBy(activity, R.id.tvRemoveAds));
        // The info menu item leads to the same screen as the info entry.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionInConfigShowsTheUpdateNotice() {
        // Written before launch so the home screen finds the config value when it starts.
        FirebaseDatabase.getInstance().getReference("config/latestversioncode").setValue(2);
        startApp();

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // The notice is a dialog with its text in the standard message view.
        assertEquals("A newer version of the app is available.",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void twelfthLaunchRequestsAReviewAndGoesOnWhenItFails() {
        Context context = RuntimeEnvironment.getApplication();
        // The counter is 11 before launch and this launch makes it 12, the launch that asks for a
        // review; startApp() still has to reach the home screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("appreview_launches", 11).commit();
        startApp();

        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(context).getLong("appreview_launches", 0));
    }
}
