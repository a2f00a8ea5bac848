/*
 * Runs the app's home screen: a splash that gives way to a profile page, plus friends, saved-games
 * and statistics tabs chosen from the bottom navigation. Each tab reads its Firebase data the
 * first time it is opened while logged in, through value listeners kept in fields and removed in
 * onDestroy; logging out clears the lists and resets the fetched flags so the next login reads
 * them again. Statistics are grouped into StatsAccumulator buckets by month, week or day and drawn
 * as line charts. Premium status comes from expiry timestamps in shared preferences, kept current
 * by Play Billing callbacks, and it gates the older saved-game periods and the checkout chart.
 */
package com.dorravia.dartsscoreboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.dorravia.dartsscoreboard.activity.ChallengeActivity;
import com.dorravia.dartsscoreboard.activity.InfoActivity;
import com.dorravia.dartsscoreboard.activity.NewGameActivity;
import com.dorravia.dartsscoreboard.activity.RemoveAdsActivity;
import com.dorravia.dartsscoreboard.activity.UserSettingsActivity;

import app.scoreboard.AuthBaseActivity;
import app.scoreboard.DateAxisFormatter;
import app.scoreboard.ThousandsAxisFormatter;
import scoreboard.WholeNumberFormatter;

import adapter.FriendAdapter;
import adapter.SavedGameAdapter;
import adapter.UserStatAdapter;

import app.darts.match.HistoryEvent;
import app.darts.match.Participant;
import app.darts.match.PlayerStats;
import app.darts.match.StatsAccumulator;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ProfileActivity extends AuthBaseActivity {

    /**
     * Text size shared by legends and axis labels on every chart.
     */
    private static final float chartTextSize = 13f;
    private static final int blueColor = Color.parseColor("#4e8bca");
    private static final int redColor = Color.parseColor("#d04437");
    private static final int greenColor = Color.parseColor("#8eb021");

    private BottomNavigationView bottomNav;
    /**
     * These three items are enabled only while logged in, as set in setLoggedIn.
     */
    private MenuItem friendsMenuItem;
    private MenuItem savedGamesMenuItem;
    private MenuItem statsMenuItem;

    /**
     * Badge views added to the navigation items in bindViews; each is shown when its counter on
     * the user node is positive.
     */
    private View friendBadge;
    private View savedGamesBadge;
    private View statsBadge;
    /**
     * True after a positive server counter showed the badge; opening the tab then writes the
     * counter back to 0 and clears the flag.
     */
    private boolean friendBadgeShown = false;
    private boolean savedGamesBadgeShown = false;
    private boolean statsBadgeShown = false;

    private TextView nicknameText;
    private TextView statGraphsTab;
    private TextView statDataTab;
    private TextView checkoutTitle;

    /**
     * Read by the stats listener to choose between the scroll view and the list view when data
     * arrives; only selectStatsView changes it.
     */
    private boolean statsDataMode = false;  // false = graphs (default)

    private SharedPreferences prefs;
    /**
     * One editor for the whole activity: the launch counter is applied asynchronously, while
     * premium expiry writes are committed at once.
     */
    private SharedPreferences.Editor prefsEditor2;

    private LinearLayout homeScreenLayout;
    private LinearLayout splashLayout;
    private LinearLayout premiumLayout;
    private TextView premiumHeader;
    private TextView premiumText1;
    private TextView premiumText2;
    private TextView upgradeText;
    private ValueEventListener versionListener;
    private ReviewInfo reviewInfo;
    private ReviewManager reviewManager;
    private BillingClient billingClient;
    /**
     * Recomputed by refreshPremiumStatus on every resume and after billing results. Without
     * premium only the newest saved-games period and no checkout chart are available.
     */
    private boolean premiumActive = false;

    private LinearLayout profileLayout;
    private RelativeLayout friendsLayout;
    private LinearLayout friendsDataLayout;
    private RelativeLayout savedGamesLayout;
    private RelativeLayout statisticsLayout;
    private LinearLayout userDetailsLayout;
    private LinearLayout userDetailsLabelsLayout;
    private LinearLayout guestDetailsLayout;

    /**
     * Set once listenToUserProfile has run; the tab methods write badge counters back to 0 through
     * it and skip that write while it is null.
     */
    private DatabaseReference userProfileRef;
    private ValueEventListener userProfileListener;

    private DatabaseReference friendsRef;   // reference to the activated friends nodes
    private ValueEventListener friendsListener;
    private ProgressBar friendsProgress;
    private long expectedFriendCount;   // friend count from snapshot (total current friends)
    private long loadedFriendCount;     // how many friend details loaded (nickname + email)
    private TextView noFriendsText;
    private Spinner periodSpinner;

    /**
     * Filled by the nested user lookups in listenToFriends; findFriendIndex searches it to refuse
     * adding someone twice.
     */
    ArrayList<Participant> friends;
    ArrayList<HistoryEvent> savedGames;
    /**
     * Stats of the last 180 days as loadUserStats read them; refreshUserStats regroups this list
     * whenever the period changes, without reading the database again.
     */
    ArrayList<PlayerStats> userStats;

    private LinearLayout savedGamesDataLayout;
    private TextView noSavedGamesText;
    private TextView savedGamesPremiumText;
    private DatabaseReference savedGamesRef;   // reference to the saved games
    private ValueEventListener savedGamesListener;
    private ProgressBar savedGamesProgress;

    private TextView lastMatchDateText;
    private TextView lastMatchAverageText;

    private DatabaseReference userStatsRef;
    private ValueEventListener userStatsListener;
    private ScrollView statsScrollView;
    private TextView noStatsText;
    private ProgressBar statsProgress;
    private ListView statsListView;
    private LinearLayout chartViewsLayout;  // only visible when stats exists

    private LineChart legsChart;
    private LineChart averageChart;
    private LineChart checkoutChart;
    private LineChart highestChart;
    private LineChart dartsToWinChart;
    private LineChart highScoresChart;

    /**
     * Spinner position plus one: 1 groups statistics by month, 2 by week and 3 by day.
     */
    private int statsPeriod = 1;
    /**
     * True until the first refreshUserStats run, so styleChart widens the x axis margins only
     * during that first pass.
     */
    private boolean padXAxis = true;
    private ListView friendsListView;
    private ListView savedGamesListView;
    /**
     * Epoch-millisecond bounds of the saved-games periods, filled by setupPeriodSpinner; index i
     * of both lists belongs to spinner item i.
     */
    private final ArrayList<Long> periodStartTimes = new ArrayList<>();
    private final ArrayList<Long> periodEndTimes = new ArrayList<>();

    /**
     * Set once a tab's data has been requested so later visits do not attach another listener;
     * setLoggedIn clears them on logout.
     */
    private boolean friendsFetched;
    private boolean savedGamesFetched;
    private boolean userStatsFetched;

    /**
     * Final, so it is created in the constructor; it forwards every selection to
     * onBottomNavSelected.
     */
    private final NavigationBarView.OnItemSelectedListener navListener;

    /**
     * Both final listener fields are assigned here, before onCreate hands navListener to the
     * bottom navigation and setupBilling hands billingListener to the billing client.
     */
    public ProfileActivity() {
        navListener = item -> {
            return onBottomNavSelected(item);
        };
        billingListener = (billingResult, purchases) -> {
            onPurchasesUpdated(billingResult, purchases);
        };
    }   // end ProfileActivity default constructor

    @Override
    public void onBackPressed() {

            // On the profile page Back asks whether to leave the app; on any other tab it only
            // returns to the profile page.
            if (profileLayout.getVisibility() == View.VISIBLE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.stop_app_title));
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(
                        getString(R.string.yes),
                        (dialog, which) -> {
                            exitApp(dialog, which);
                        });

                builder.setNegativeButton(
                        getString(R.string.no),
                        (dialog, which) -> {
                            cancelDialog(dialog, which);
                        });
                builder.show();
            } else {
                // Selecting the item fires navListener, which shows the profile layout and hides
                // the tab layouts.
                bottomNav.setSelectedItemId(R.id.navigation_profile);
            }

    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomNav = findViewById(R.id.navigation);
        friendsMenuItem = bottomNav.getMenu().findItem(R.id.navigation_friends);
        savedGamesMenuItem = bottomNav.getMenu().findItem(R.id.navigation_savedgames);
        statsMenuItem = bottomNav.getMenu().findItem(R.id.navigation_statistics);
        bottomNav.setOnItemSelectedListener(navListener);

        // Consent information is requested first; a required form appears asynchronously and does
        // not hold up the rest of onCreate.
        loadConsentInfo();

        // bindViews must run before selectStatsView and everything else that touches view fields,
        // which stay null until it has run.
        bindViews();
        selectStatsView("graph");

        listenForLatestVersion();

        // read from shared preferences, update, and write:
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prefs must be set in onCreate because onResume, which follows it, calls
        // refreshPremiumStatus, which reads it.
        prefsEditor2 = prefs.edit();

        // steps needed for app review:
        long launchCount = prefs.getLong("appreview_launches", 0) + 1;
        // Counts launches: the first launch stores 1, and only the launch that stores 12 prepares
        // the review flow.
        prefsEditor2.putLong("appreview_launches", launchCount);
        prefsEditor2.apply();

        // prepare the review flow on the 12th launch of the app.
        if (launchCount == 12) {
            // The request is asynchronous; reviewInfo stays null if it fails or has not finished
            // when the splash closes, and then no review is shown.
            reviewManager = ReviewManagerFactory.create(this);
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    reviewInfo = task.getResult();
                }
            });
        }    // end reviewManager

        runOnUiThread(() -> {
            // Both counts are passed so revealHomeScreen starts the review flow on exactly the
            // launch that requested it.
            revealHomeScreenDelayed(launchCount, 12);
        });

        // Billing connects asynchronously; a successful connection checks existing purchases and
        // may change the stored premium expiry.
        setupBilling();

        // Only records suspicious stored expiry times; nothing visible changes.
        logAdStatus();

    }   // end onCreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each listener is detached only if its reference and listener were created; tabs never
        // opened leave both null.
        if (configRef != null && versionListener != null) {
            configRef.removeEventListener(versionListener);
        }
        if (userProfileRef != null && userProfileListener != null) {
            userProfileRef.removeEventListener(userProfileListener);
        }
        if (friendsRef != null && friendsListener != null) {
            friendsRef.removeEventListener(friendsListener);
        }
        if (savedGamesRef != null && savedGamesListener != null) {
            savedGamesRef.removeEventListener(savedGamesListener);
        }
        if (userStatsRef != null && userStatsListener != null) {
            userStatsRef.removeEventListener(userStatsListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Evaluated on every resume, so an expiry that passed, or a timestamp written while the
        // activity was paused, is reflected in the banner and the premium gates.
        refreshPremiumStatus();
    }

    // Hide the Splash Screen and reveal the Home Screen:
    private void revealHomeScreen(long launchCount, long reviewLaunch) {
        homeScreenLayout.setVisibility(View.VISIBLE);
        splashLayout.setVisibility(View.GONE);
        // The review flow starts only after the splash is gone, and only on the launch that
        // requested it.
        if (launchCount == reviewLaunch) {
            launchReviewFlow();
        }
    }

    private void revealHomeScreenDelayed(long launchCount, long reviewLaunch) {
        // The Handler uses the main thread's looper here, so the reveal runs on the UI thread
        // after 1750 ms (1.75 s). A tap may already have hidden the splash; the delayed call still
        // runs and may start the review flow.
        new Handler().postDelayed(() -> revealHomeScreen(launchCount, reviewLaunch), 1750);
    }   // end revealHomeScreenDelayed

    // -------------
    // Load screen elements
    // -------------
    private void bindViews() {
        // Home screen layout:
        homeScreenLayout = findViewById(R.id.llHomeScreen);
        splashLayout = findViewById(R.id.llSplashScreen);
        // A tap on the splash skips the rest of the wait.
        splashLayout.setOnClickListener(this::hideSplashScreen);
        premiumLayout = findViewById(R.id.llPremiumInfo);
        premiumHeader = findViewById(R.id.tvPremiumHeader);
        premiumText1 = findViewById(R.id.tvPremiumText1);
        premiumText2 = findViewById(R.id.tvPremiumText2);
        upgradeText = findViewById(R.id.tvPremiumUpgrade);
        premiumLayout.setOnClickListener(this::openPremiumRemoveAds);

        userDetailsLayout = findViewById(R.id.llHomeUserDetails);
        userDetailsLabelsLayout = findViewById(R.id.llHomeUserDetailsLabels);
        guestDetailsLayout = findViewById(R.id.llHomeGuestDetails);

        lastMatchDateText = findViewById(R.id.tvLastMatchDate);
        lastMatchAverageText = findViewById(R.id.tvLastMatchAverage);

        // Profile layout:
        profileLayout = findViewById(R.id.llProfile);

        // Tab layouts:
        friendsLayout = findViewById(R.id.rlFriends);
        savedGamesLayout = findViewById(R.id.rlSavedGames);
        statisticsLayout = findViewById(R.id.rlStatistics);

        // Start on the profile page with every tab hidden.
        profileLayout.setVisibility(View.VISIBLE);
        friendsLayout.setVisibility(View.GONE);
        savedGamesLayout.setVisibility(View.GONE);
        statisticsLayout.setVisibility(View.GONE);

        //  red badge notification for menu icons:
        ViewGroup navGroup = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        BottomNavigationItemView friendsTab = (BottomNavigationItemView) navGroup.getChildAt(1);
        BottomNavigationItemView savedGamesTab = (BottomNavigationItemView) navGroup.getChildAt(2);
        BottomNavigationItemView userStatsTab = (BottomNavigationItemView) navGroup.getChildAt(3);

        // Inflated without attaching to navGroup, then hidden until listenToUserProfile sees a
        // positive counter.
        friendBadge = LayoutInflater.from(this).inflate(R.layout.view_notification_badge, navGroup, false);
        savedGamesBadge = LayoutInflater.from(this).inflate(R.layout.view_notification_badge, navGroup, false);
        statsBadge = LayoutInflater.from(this).inflate(R.layout.view_notification_badge, navGroup, false);

        friendBadge.setVisibility(View.GONE);
        savedGamesBadge.setVisibility(View.GONE);
        statsBadge.setVisibility(View.GONE);

        friendsTab.addView(friendBadge);
        savedGamesTab.addView(savedGamesBadge);
        userStatsTab.addView(statsBadge);

        nicknameText = findViewById(R.id.tvProfileNickname);

        TextView newGameText = findViewById(R.id.tvNewGame);
        newGameText.setOnClickListener(this::openNewGame);
        TextView challengesText = findViewById(R.id.tvChallenges);
        challengesText.setOnClickListener(this::openChallenges);
        TextView deviceSettingsText = findViewById(R.id.tvDeviceSettings);
        deviceSettingsText.setOnClickListener(this::openDeviceSettings);
        TextView infoText = findViewById(R.id.tvInformation);
        infoText.setOnClickListener(this::openInformation);
        TextView removeAdsText = findViewById(R.id.tvRemoveAds);
        removeAdsText.setOnClickListener(this::openRemoveAdsFromMenu);

        FloatingActionButton fab = findViewById(R.id.fabAddFriend);
        fab.bringToFront();
        fab.setScaleType(ImageView.ScaleType.CENTER);
        // The button opens the add-friend dialog, which needs a network connection and a signed-in
        // user.
        fab.setOnClickListener(this::showAddFriendDialog);

        // -------------
        // FRIENDS TAB:
        friendsDataLayout = findViewById(R.id.llFriendsData);

        // Counters and flags start reset; the friend list is read only when its tab is first
        // opened.
        friendsFetched = false;
        friendsProgress = findViewById(R.id.pbFriends);
        expectedFriendCount = 0;
        loadedFriendCount = 0;
        friends = new ArrayList<>();
        noFriendsText = findViewById(R.id.tvNoFriends);
        friendsListView = findViewById(R.id.lvFriends);

        periodSpinner = findViewById(R.id.spSavedGamesPeriod);
        // periodSpinner must be bound first; setupPeriodSpinner also fills the period bounds that
        // loadSavedGames reads.
        setupPeriodSpinner();

        savedGamesDataLayout = findViewById(R.id.llSavedGamesData);
        noSavedGamesText = findViewById(R.id.tvNoSavedGames);
        savedGamesPremiumText = findViewById(R.id.tvSavedGamesOnlyPremium);
        savedGamesFetched = false;
        savedGamesProgress = findViewById(R.id.pbSavedGames);
        savedGames = new ArrayList<>();
        savedGamesListView = findViewById(R.id.lvSavedGames);

        // -------------
        // USER STATS TAB
        Spinner statsPeriodSpinner = findViewById(R.id.spPeriodType);
        // The order of these labels fixes statsPeriod: position 0 is months, 1 is weeks and 2 is
        // days.
        String[] periods = new String[]{ getString(R.string.last_6_months),
                getString(R.string.last_10_weeks), getString(R.string.last_14_days) };
        ArrayAdapter periodAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, periods);
        statsPeriodSpinner.setAdapter(periodAdapter);
        statsPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                // Position 0 maps to 1, so the default selection groups by month. The scroll view
                // jumps to the top so the redrawn charts start in view.
                statsPeriod = position + 1;
                statsScrollView.scrollTo(0,0);
                // Regroups the already loaded userStats; no new database read happens.
                refreshUserStats();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        statGraphsTab = findViewById(R.id.tvUserStatGraphs);
        statGraphsTab.setOnClickListener(this::showStatGraphs);
        statDataTab = findViewById(R.id.tvUserStatData);
        statDataTab.setOnClickListener(this::showStatData);

        statsScrollView = findViewById(R.id.svUserStatChart);
        noStatsText = findViewById(R.id.tvNoUserStats);
        userStatsFetched = false;
        statsProgress = findViewById(R.id.pbUserStats);
        userStats = new ArrayList<>();
        chartViewsLayout = findViewById(R.id.llChartViews);

        legsChart = findViewById(R.id.lcLegsPlayed);
        averageChart = findViewById(R.id.lcAverage);
        checkoutTitle = findViewById(R.id.tvCheckoutPercentageTitle);
        checkoutChart = findViewById(R.id.lcCheckoutPercentage);
        highestChart = findViewById(R.id.lcHighestCheckout);
        dartsToWinChart = findViewById(R.id.lcDartsToWin);
        highScoresChart = findViewById(R.id.lcHighScores);

        statsListView = findViewById(R.id.lvUserStats);

    }   // end bindViews

    private void hideSplashScreen(View view) {
        splashLayout.setVisibility(View.GONE);
        homeScreenLayout.setVisibility(View.VISIBLE);
    }

    private void openPremiumRemoveAds(View view) {
        Intent intent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
        startActivity(intent);
    }

    // Start a new game
    private void openNewGame(View view) {
        Intent intent = new Intent(getApplicationContext(), NewGameActivity.class);
        startActivity(intent);
    }

    //  Load setup challenge screen:
    private void openChallenges(View view) {
        Intent intent = new Intent(getApplicationContext(), ChallengeActivity.class);
        startActivity(intent);
    }

    //  Load device settings screen:
    private void openDeviceSettings(View view) {
        Intent intent = new Intent(getApplicationContext(), UserSettingsActivity.class);
        startActivity(intent);
    }   // end openDeviceSettings

    // Load Information screen:
    private void openInformation(View view) {
        Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
        startActivity(intent);
    }

    private void openRemoveAdsFromMenu(View view) {
        Intent intent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
        startActivity(intent);
    }   // end openRemoveAdsFromMenu

    private void showStatGraphs(View view) {
        selectStatsView("graph");
    }

    private void showStatData(View view) {
        selectStatsView("data");
    }

    /**
     * Writes both sides: blocked on the user's own entry and blockedme on the friend's mirror
     * entry, so each friend list reads its own flag. Nothing is written without a signed-in user.
     */
    public void setFriendBlocked(String nickname, String friendKey, boolean newBlockedStatus) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            String userKey = auth.getCurrentUser().getUid();
            userFriendRef.child(userKey).child(friendKey).child("blocked").setValue(newBlockedStatus);
            userFriendRef.child(friendKey).child(userKey).child("blockedme").setValue(newBlockedStatus);
            if (newBlockedStatus) {
                showMessage(getString(R.string.you_have_now_blocked, nickname));
            } else {
                showMessage(getString(R.string.you_have_now_deblocked, nickname));
            }
        }
    }   // end setFriendBlocked

    /**
     * Removes the match only under the user's own user-match node; loadSavedGames then re-attaches
     * the query for the period shown in the spinner.
     */
    public void removeSavedGame(String matchKey) {
        if (auth != null) {
            if (auth.getCurrentUser() != null) {
                String userKey = auth.getCurrentUser().getUid();
                userMatchRef.child(userKey).child(matchKey).removeValue();
                loadSavedGames();   // reload saved games
            }
        }
    }

    /**
     * No reload here; once the stats tab has been opened, the value listener from loadUserStats
     * receives the change and redraws.
     */
    public void removeUserStat(String statKey) {
        if (auth != null) {
            if (auth.getCurrentUser() != null) {
                String userKey = auth.getCurrentUser().getUid();
                playerStatsRef.child(userKey).child(statKey).removeValue();
            }
        }
    }

    // Navigation to achieve a back arrow in the header:
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_info) {
            showInformation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // If the menu lacks this item, findItem returns null, the call throws, and the exception
        // is ignored.
        try {
            menu.findItem(R.id.menu_info).setVisible(true);
        } catch (Exception ex) {
        }
        return true;
    }

    private boolean onBottomNavSelected(MenuItem item) {
        // Returning true marks the item as selected; an unknown id returns false and leaves the
        // selection unchanged.
        if (item.getItemId() == R.id.navigation_profile) {
            showProfileTab();
            return true;
        }   // end if profile
        if (item.getItemId() == R.id.navigation_friends) {
            showFriendsTab();
            return true;
        }
        if (item.getItemId() == R.id.navigation_savedgames) {
            showSavedGamesTab();
            return true;
        }
        if (item.getItemId() == R.id.navigation_statistics) {
            showUserStatsTab();
            return true;
        }
        return false;
    }   // end onBottomNavSelected

    private void setBadgeVisible(View badge, String countText, boolean visible) {
        if (visible) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private void showProfileTab() {
        // show the profile layout only:
        profileLayout.setVisibility(View.VISIBLE);
        friendsLayout.setVisibility(View.GONE);
        savedGamesLayout.setVisibility(View.GONE);
        statisticsLayout.setVisibility(View.GONE);
    }   // end showProfileTab

    private void showFriendsTab() {
        // The badge hides at once. The server counter is reset only when a positive count had
        // shown it, so visits without a badge write nothing.
        setBadgeVisible(friendBadge, "", false);
        if (userProfileRef != null && friendBadgeShown) {
            userProfileRef.child("badgefriend").setValue(0);
            friendBadgeShown = false;
        }
        // The first visit while logged in attaches the friends listener; friendsFetched keeps
        // later visits from attaching another.
        if (!friendsFetched && loggedIn) {
            listenToFriends();
            friendsFetched = true;
        }
        profileLayout.setVisibility(View.GONE);
        friendsLayout.setVisibility(View.VISIBLE);
        savedGamesLayout.setVisibility(View.GONE);
        statisticsLayout.setVisibility(View.GONE);
    }   // end showFriendsTab

    private void showSavedGamesTab() {
        setBadgeVisible(savedGamesBadge, "", false);
        if (userProfileRef != null && savedGamesBadgeShown) {
            userProfileRef.child("badgesavedgame").setValue(0);
            savedGamesBadgeShown = false;
        }
        if (!savedGamesFetched && loggedIn) {
            // Loads the period currently selected in the saved-games spinner.
            loadSavedGames();
            savedGamesFetched = true;
        }
        profileLayout.setVisibility(View.GONE);
        friendsLayout.setVisibility(View.GONE);
        savedGamesLayout.setVisibility(View.VISIBLE);
        statisticsLayout.setVisibility(View.GONE);
    }   // end showSavedGamesTab

    private void showUserStatsTab() {
        setBadgeVisible(statsBadge, "", false);
        if (userProfileRef != null && statsBadgeShown) {
            userProfileRef.child("badgeuserstat").setValue(0);
            statsBadgeShown = false;
        }
        if (!userStatsFetched && loggedIn) {
            // loadUserStats reads asynchronously, so this refreshUserStats call groups whatever
            // userStats holds yet, often nothing, and shows the no-statistics text until the
            // listener's own refresh draws the charts.
            loadUserStats();
            userStatsFetched = true;
            refreshUserStats();
        }
        profileLayout.setVisibility(View.GONE);
        friendsLayout.setVisibility(View.GONE);
        savedGamesLayout.setVisibility(View.GONE);
        statisticsLayout.setVisibility(View.VISIBLE);
    }   // end showUserStatsTab

    /**
     * Gives a chart the shared white text and bottom x axis. DateAxisFormatter gets the chart's
     * start date and statsPeriod for the x labels. Granularity 1 keeps one label per whole x
     * value, matching the step indexes that showCharts uses.
     */
    private void styleChart(LineChart chart, Calendar cal) {
        chart.getLegend().setTextSize(chartTextSize);
        chart.getLegend().setTextColor(Color.parseColor("#ffffff"));

        chart.getAxisLeft().setTextSize(chartTextSize);
        chart.getAxisLeft().setTextColor(Color.parseColor("#ffffff"));

        chart.getAxisRight().setEnabled(false);

        chart.getXAxis().setTextSize(chartTextSize);
        chart.getXAxis().setTextColor(Color.parseColor("#ffffff"));

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new DateAxisFormatter(cal, statsPeriod));
        xAxis.setGranularity(1f);
        // The margins are added to the current ones, so each call would widen them again; padXAxis
        // limits this to calls made before the first refreshUserStats finished.
        if (padXAxis) {
            xAxis.setSpaceMin(xAxis.getSpaceMin() + 0.25f);
            xAxis.setSpaceMax(xAxis.getSpaceMax() + 0.25f);
        }
    }

    /**
     * Line, circles, fill and values share one color so each series is told apart by color alone;
     * cubic mode smooths the line between step points.
     */
    private void styleDataSet(LineDataSet dataSet, int color) {
        dataSet.setColor(color);
        dataSet.setLineWidth(2.5f);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(5f);
        dataSet.setFillColor(color);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setDrawValues(true);
        dataSet.setValueTextSize(chartTextSize);
        dataSet.setValueTextColor(color);
    }

    /**
     * Raw lists because showCharts builds them untyped; each holds Entry objects whose x is the
     * period step index.
     */
    private void showAverageChart(List avgEntries, List bestAvgEntries,
                                  List scoringEntries, Calendar chartStart) {
        // average chart:
        LineDataSet avgDataSet = new LineDataSet(avgEntries, getString(R.string.average));
        styleDataSet(avgDataSet, blueColor);

        LineDataSet bestAvgDataSet = new LineDataSet(bestAvgEntries, getString(R.string.best_average));
        styleDataSet(bestAvgDataSet, redColor);
        LineDataSet scoringDataSet = new LineDataSet(scoringEntries, getString(R.string.scoring_darts));
        styleDataSet(scoringDataSet, greenColor);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // Empty series are left out, so the legend lists only lines that have points.
        if (avgDataSet.getEntryCount() > 0) {
            dataSets.add(avgDataSet);
        }
        if (bestAvgDataSet.getEntryCount() > 0) {
            dataSets.add(bestAvgDataSet);
        }
        if (scoringDataSet.getEntryCount() > 0) {
            dataSets.add(scoringDataSet);
        }
        LineData lineData = new LineData(dataSets);
        // Average values go through ThousandsAxisFormatter, while the count charts use
        // WholeNumberFormatter.
        lineData.setValueFormatter(new ThousandsAxisFormatter());
        lineData.setValueTextSize(12f);

        averageChart.getLegend().setEnabled(true);
        averageChart.setDescription(null);

        averageChart.setData(lineData);
        averageChart.setScaleEnabled(false);
        averageChart.invalidate();

        styleChart(averageChart, chartStart);
    }

    private void showLegsChart(List legsEntries, Calendar chartStart) {
        LineDataSet legsDataSet = new LineDataSet(legsEntries, getString(R.string.legs_played));
        styleDataSet(legsDataSet, blueColor);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // A range with no legs leaves the chart without a data set instead of an empty line.
        if (legsDataSet.getEntryCount() > 0) {
            dataSets.add(legsDataSet);
        }
        LineData lineData = new LineData(dataSets);
        lineData.setValueFormatter(new WholeNumberFormatter());
        lineData.setValueTextSize(12f);

        legsChart.getLegend().setEnabled(true);
        legsChart.setDescription(null);

        legsChart.setData(lineData);
        legsChart.setScaleEnabled(false);
        legsChart.invalidate();

        styleChart(legsChart, chartStart);
    }

    private void showCheckoutChart(List checkoutEntries, Calendar chartStart) {
        LineDataSet checkoutDataSet = new LineDataSet(checkoutEntries, getString(R.string.darts_label));
        styleDataSet(checkoutDataSet, blueColor);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // Empty when no period in range had a checkout percentage above zero.
        if (checkoutDataSet.getEntryCount() > 0) {
            dataSets.add(checkoutDataSet);
        }
        LineData lineData = new LineData(dataSets);
        lineData.setValueTextSize(12f);

        checkoutChart.getLegend().setEnabled(true);
        checkoutChart.setDescription(null);

        checkoutChart.setData(lineData);
        checkoutChart.setScaleEnabled(false);
        checkoutChart.invalidate();

        styleChart(checkoutChart, chartStart);
    }

    private void showHighestChart(List highestScoreEntries, List highestCheckoutEntries, Calendar chartStart) {
        LineDataSet highestScoreDataSet = new LineDataSet(highestScoreEntries, getString(R.string.highest_score));
        styleDataSet(highestScoreDataSet, blueColor);
        LineDataSet highestCheckoutDataSet = new LineDataSet(highestCheckoutEntries, getString(R.string.highest_checkout));
        styleDataSet(highestCheckoutDataSet, redColor);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // The highest-checkout series can be empty when no period had a checkout, while the
        // highest-score series gets a point for every bucket.
        if (highestScoreDataSet.getEntryCount() > 0) {
            dataSets.add(highestScoreDataSet);
        }
        if (highestCheckoutDataSet.getEntryCount() > 0) {
            dataSets.add(highestCheckoutDataSet);
        }
        LineData lineData = new LineData(dataSets);
        lineData.setValueFormatter(new WholeNumberFormatter());
        lineData.setValueTextSize(12f);

        highestChart.getLegend().setEnabled(true);
        highestChart.setDescription(null);

        highestChart.setData(lineData);
        highestChart.setScaleEnabled(false);
        highestChart.invalidate();

        styleChart(highestChart, chartStart);
    }

    private void showDartsToWinChart(List dartsToWinEntries, Calendar chartStart) {
        LineDataSet dartsToWinDataSet = new LineDataSet(dartsToWinEntries, getString(R.string.darts_label));
        styleDataSet(dartsToWinDataSet, blueColor);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // Empty when no period had a positive darts-to-win average.
        if (dartsToWinDataSet.getEntryCount() > 0) {
            dataSets.add(dartsToWinDataSet);
        }
        LineData lineData = new LineData(dataSets);
        lineData.setValueTextSize(12f);

        dartsToWinChart.getLegend().setEnabled(true);
        dartsToWinChart.setDescription(null);

        dartsToWinChart.setData(lineData);
        dartsToWinChart.setScaleEnabled(false);
        dartsToWinChart.invalidate();

        styleChart(dartsToWinChart, chartStart);
    }

    private void showHighScoresChart(List num100Entries, List num140Entries,
                                     List num180Entries, Calendar chartStart) {
        // All three series are added without an emptiness check; showCharts puts a point into each
        // for every bucket, so they are never empty when this runs.
        LineDataSet num100DataSet = new LineDataSet(num100Entries, "100+");
        styleDataSet(num100DataSet, blueColor);
        LineDataSet num140DataSet = new LineDataSet(num140Entries, "140+");
        styleDataSet(num140DataSet, redColor);
        LineDataSet num180DataSet = new LineDataSet(num180Entries, "180");
        styleDataSet(num180DataSet, greenColor);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(num100DataSet);
        dataSets.add(num140DataSet);
        dataSets.add(num180DataSet);
        LineData lineData = new LineData(dataSets);
        lineData.setValueFormatter(new WholeNumberFormatter());
        lineData.setValueTextSize(13f);

        highScoresChart.getLegend().setEnabled(true);
        highScoresChart.setDescription(null);

        highScoresChart.setData(lineData);
        highScoresChart.setScaleEnabled(false);
        highScoresChart.invalidate();

        styleChart(highScoresChart, chartStart);
    }

    // Fill all charts with the accumulated stats of each period step:
    private void showCharts(Map<String, StatsAccumulator> periodStats) {
        // Walks from the start of the chosen range up to now, one step per period, looking up each
        // step's bucket by a date key. A step with a bucket yields points at x = step index; a
        // step without one leaves a gap. Example: statsPeriod 1 starts six months back and reads
        // seven month keys, x = 0 to 6, the last being the current month.
        List legsEntries = new ArrayList<>();
        List avgEntries = new ArrayList<>();
        List bestAvgEntries = new ArrayList<>();
        List scoringEntries = new ArrayList<>();
        List checkoutEntries = new ArrayList<>();
        List highestScoreEntries = new ArrayList<>();
        List highestCheckoutEntries = new ArrayList<>();
        List dartsToWinEntries = new ArrayList<>();
        List num100Entries = new ArrayList<>();
        List num140Entries = new ArrayList<>();
        List num180Entries = new ArrayList<>();

        // Month keys are the default; the branches below swap in their own key pattern. A bucket
        // is found only when refreshUserStats built its key in the same pattern.
        DateFormat keyFormat = new SimpleDateFormat("yyyyMM");
        Calendar cal = Calendar.getInstance();
        int steps;
        // Example: statsPeriod 2 goes back 10 weeks and reads 11 week keys, x = 0 to 10;
        // statsPeriod 3 goes back 14 days and reads 15 day keys, x = 0 to 14.
        if (statsPeriod == 2) {
            cal.add(Calendar.WEEK_OF_YEAR, -10);
            keyFormat = new SimpleDateFormat("YYYYw");
            steps = 10;
        } else if (statsPeriod == 3) {
            cal.add(Calendar.DATE, -14);
            keyFormat = new SimpleDateFormat("yyyyMMdd");
            steps = 14;
        } else if (statsPeriod == 4) {
            cal.add(Calendar.MONTH, -24);
            keyFormat = new SimpleDateFormat("yyyyMM");
            steps = 24;
        } else {
            cal.add(Calendar.MONTH, -6);
            steps = 6;
        }

        // Copied before the loop moves cal forward, because the axis labels count steps from this
        // start.
        Calendar chartStart = Calendar.getInstance();
        chartStart.setTime(cal.getTime());
        // Inclusive bound, so there are steps + 1 points and the last one is the current period.
        for (int i = 0; i <= steps; i++) {
            StatsAccumulator stats = periodStats.get(keyFormat.format(cal.getTime()));
            if (stats != null) {
                float x = i;
                legsEntries.add(new Entry(x, stats.getTotalLegs()));
                avgEntries.add(new Entry(x, stats.getAverageScore()));
                // Periods with zero checkout percentage, highest checkout or darts to win get no
                // point in that series, so the line skips them instead of dropping to zero.
                if (stats.getCheckoutPercent() > 0.0f) {
                    checkoutEntries.add(new Entry(x, stats.getCheckoutPercent()));
                }
                bestAvgEntries.add(new Entry(x, stats.getBestAverage()));
                scoringEntries.add(new Entry(x, stats.getScoringAverage()));
                highestScoreEntries.add(new Entry(x, stats.getHighestVisit()));
                if (stats.getHighestCheckout() > 0) {
                    highestCheckoutEntries.add(new Entry(x, stats.getHighestCheckout()));
                }
                if (stats.getAverageDartsToWin() > 0) {
                    dartsToWinEntries.add(new Entry(x, stats.getAverageDartsToWin()));
                }
                num100Entries.add(new Entry(x, stats.getTotal100s()));
                num140Entries.add(new Entry(x, stats.getTotal140s()));
                num180Entries.add(new Entry(x, stats.getTotal180s()));
            }
            // The step size must match the key pattern: a week for 2, a day for 3, a month
            // otherwise.
            if (statsPeriod == 2) {
                cal.add(Calendar.WEEK_OF_YEAR, 1);
            } else if (statsPeriod == 3) {
                cal.add(Calendar.DATE, 1);
            } else {
                cal.add(Calendar.MONTH, 1);
            }
        }

        // Every bucket adds an average point, so an empty average list means no bucket fell inside
        // the drawn range.
        if (avgEntries.size() == 0) {
            showChartViews(false);
        } else {
            showLegsChart(legsEntries, chartStart);
            showAverageChart(avgEntries, bestAvgEntries, scoringEntries, chartStart);
            // The checkout chart and its title show only for premium users, using whatever
            // refreshPremiumStatus last set.
            if (premiumActive) {
                checkoutTitle.setVisibility(View.VISIBLE);
                checkoutChart.setVisibility(View.VISIBLE);
                showCheckoutChart(checkoutEntries, chartStart);
            } else {
                checkoutTitle.setVisibility(View.GONE);
                checkoutChart.setVisibility(View.GONE);
            }
            showHighestChart(highestScoreEntries, highestCheckoutEntries, chartStart);
            showDartsToWinChart(dartsToWinEntries, chartStart);
            showHighScoresChart(num100Entries, num140Entries, num180Entries, chartStart);
        }
    }

    // Group the loaded user stats by the selected period and redraw the charts:
    private void refreshUserStats() {
        // TreeMap keeps buckets sorted by key. Each PlayerStats goes into the bucket for its week,
        // day or month key, which is created on first use. Buckets outside the drawn range stay in
        // the map, but showCharts never looks them up.
        Map<String, StatsAccumulator> periodStats = new TreeMap<>();
        for (PlayerStats stat : userStats) {
            String periodKey;
            if (statsPeriod == 2) {
                periodKey = stat.formatWeekKey();
            } else if (statsPeriod == 3) {
                periodKey = stat.formatDayKey();
            } else {
                periodKey = stat.formatMonthKey();
            }
            StatsAccumulator stats = periodStats.get(periodKey);
            if (stats == null) {
                stats = new StatsAccumulator();
                periodStats.put(periodKey, stats);
            }
            // Every value of the record goes into the bucket's accumulator, which supplies the
            // totals and averages that showCharts reads.
            stats.accumulate(stat.getTotalLegs(), stat.getDartsThrown(), stat.getAverage(),
                    stat.getScoringAverage(), stat.getHighestScore(), stat.getHighestCheckout(),
                    stat.getDartsToWin(), stat.getTonCount(), stat.getCount140(), stat.getCount180(),
                    stat.getDoubleAttempts(), stat.getLegsWon());
        }
        // An empty map means userStats was empty, for example before the first snapshot arrived.
        if (periodStats.size() == 0) {
            showChartViews(false);
        } else {
            showChartViews(true);
            showCharts(periodStats);
        }
        // From now on styleChart keeps the axis margins it already has.
        padXAxis = false;
    }

    private void showChartViews(boolean visible) {
        if (visible) {
            chartViewsLayout.setVisibility(View.VISIBLE);
            noStatsText.setVisibility(View.GONE);
        } else {
            // The no-statistics text is reset to the per-period message each time the charts are
            // hidden.
            noStatsText.setText(R.string.no_statistics_available_for_this_period);
            chartViewsLayout.setVisibility(View.GONE);
            noStatsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any value other than "graph" selects the data list. The chosen tab gets the accent colors
     * and the other the grey ones. statsDataMode records the choice for the stats listener.
     */
    private void selectStatsView(String view) {
        if (view.equals("graph")) {
            statsDataMode = false;
            statDataTab.setBackgroundColor(0xEED1D1D1);
            statDataTab.setTextColor(0xFF111111);
            statGraphsTab.setBackgroundColor(0xEE00AEEF);
            statGraphsTab.setTextColor(0xEEFFFFFF);
            statsScrollView.setVisibility(View.VISIBLE);
            statsListView.setVisibility(View.GONE);
        } else {
            statsDataMode = true;
            statDataTab.setBackgroundColor(0xEE00AEEF);
            statDataTab.setTextColor(0xEEFFFFFF);
            statGraphsTab.setBackgroundColor(0xEED1D1D1);
            statGraphsTab.setTextColor(0xFF111111);
            statsScrollView.setVisibility(View.GONE);
            statsListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once per finished friend lookup. loadedFriendCount counts them, and the list is built
     * only when it equals expectedFriendCount. Example: with three friend entries, the third
     * callback sorts the list, sets a new adapter and detaches the friends listener, so later
     * changes arrive only when listenToFriends runs again.
     */
    private void refreshFriendsList() {
        loadedFriendCount ++;
        if (expectedFriendCount == loadedFriendCount) {
            friendsProgress.setVisibility(View.GONE);
            // Entries whose user record could not be read still count as loaded but add no
            // Participant, so friends can be shorter than the expected count or empty.
            if (friends.size() == 0) {
                friendsDataLayout.setVisibility(View.GONE);
                noFriendsText.setVisibility(View.VISIBLE);
            } else {
                friendsDataLayout.setVisibility(View.VISIBLE);
                noFriendsText.setVisibility(View.GONE);
            }
            // Sorted by name, ignoring case.
            Collections.sort(friends, (a, b) -> compareFriendsByName(a, b));
            BaseAdapter friendAdapter = new FriendAdapter(this, 0, friends);
            friendsListView.setAdapter(friendAdapter);
            friendAdapter.notifyDataSetChanged();
            // Stop listening again:
            if (friendsRef != null && friendsListener != null) {
                // After this, changes under user-friend are not delivered; FriendSearchListener
                // calls listenToFriends after adding a friend to read the list again.
                friendsRef.removeEventListener(friendsListener);
            }
        }
    }

    private void setExpectedFriendCount(long count) {
        expectedFriendCount = count;
    }

    /**
     * Package-private so FriendSearchListener can reload the list. Each call builds a new
     * reference and listener for the user's user-friend node and replaces the fields. Every
     * snapshot starts the count over: friends is cleared, the expected count is taken from the
     * number of entries, and one single-read user lookup per entry adds a Participant with that
     * entry's flags before calling refreshFriendsList.
     */
    final void listenToFriends() {
        FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.getCurrentUser() != null) {
            String userKey = auth.getCurrentUser().getUid();
            friendsRef = FirebaseDatabase.getInstance().getReference("user-friend").child(userKey);
            friendsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // clear friends and load everything again:
                    friends.clear();
                    // Reset before any lookup starts, since their callbacks increment it.
                    loadedFriendCount = 0;
                    // Fixed before the lookups run, so refreshFriendsList knows how many callbacks
                    // to wait for.
                    setExpectedFriendCount(dataSnapshot.getChildrenCount());

                    System.out.println("LOGLOG: onDataChange");
                    for (DataSnapshot friendEntry: dataSnapshot.getChildren()) {
                        System.out.println("LOGLOG: snapShotIterate " + friendEntry.getKey());
                        try {
                            boolean blockedme = false;
                            // A missing or non-boolean flag leaves the value false.
                            if (friendEntry.child("blockedme").exists()) {
                                try {
                                    blockedme = (boolean) friendEntry.child("blockedme").getValue();
                                } catch (Exception ex) {
                                }
                            }
                            boolean blocked = false;
                            if (friendEntry.child("blocked").exists()) {
                                try {
                                    blocked = (boolean) friendEntry.child("blocked").getValue();
                                } catch (Exception ex) {
                                }
                            }
                            // The anonymous listener below can only capture effectively final
                            // copies.
                            final boolean blockedmeF = blockedme;
                            final boolean blockedF = blocked;
                            // Nested lookup to find friends nickname + email
                            userRef.child(friendEntry.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot friendSnapshot) {
                                    System.out.println("LOGLOG: onDataChange friendkey " + friendSnapshot.getKey());
                                    try {
                                        Participant participant = new Participant(
                                                friendSnapshot.getKey(),
                                                friendSnapshot.child("nickname").getValue().toString(),
                                                friendSnapshot.child("email").getValue().toString(),
                                                blockedmeF,
                                                blockedF
                                        );
                                        // Friends are appended in callback order;
                                        // refreshFriendsList sorts them once all have arrived.
                                        friends.add(participant);
                                    } catch (Exception ex) {
                                    }
                                    // a record that can't be read still counts as loaded
                                    refreshFriendsList();

                                }

                                @Override public void onCancelled(DatabaseError error) { }
                            });

                        } catch (Exception ex) {
                            System.out.println("Error: " + ex.getMessage());
                        }

                    }   // end for dataSnapshot children
                    // no friends: nothing to wait for, show the empty list at once
                    if (expectedFriendCount == 0) {
                        // refreshFriendsList increments first, so -1 becomes 0 and equals the
                        // expected 0. It then hides the progress bar, shows the no-friends text
                        // and detaches the listener.
                        loadedFriendCount = -1;
                        refreshFriendsList();
                    }

                }   // end onDataChange

                @Override public void onCancelled(DatabaseError error) { }
            };
            // The listener gets the current value at once and again on every change until
            // refreshFriendsList removes it.
            friendsRef.addValueEventListener(friendsListener);
        }   // end if auth

    }   // end listenToFriends

    /**
     * The null check skips every view update while bindViews has not run, since nicknameText is
     * assigned there.
     */
    @Override
    public void setLoggedIn(boolean isLoggedIn) {
        super.setLoggedIn(isLoggedIn);
        if (nicknameText != null) {
            if (loggedIn) {
                friendsMenuItem.setEnabled(true);   // only logged in users
                savedGamesMenuItem.setEnabled(true);
                statsMenuItem.setEnabled(true);
                userDetailsLayout.setVisibility(View.VISIBLE);
                userDetailsLabelsLayout.setVisibility(View.VISIBLE);
                guestDetailsLayout.setVisibility(View.GONE);
                if (auth.getCurrentUser() != null) {
                    nicknameText.setText(getString(R.string.welcome) + " " + nickname);
                } else {
                    nicknameText.setText(getString(R.string.welcome));
                }
                // Attaches a new listener for the last-match fields and badge counters on every
                // logged-in call.
                listenToUserProfile();
            } else {
                nicknameText.setText(getString(R.string.welcome));
                // Logged-out users go back to the profile page because the other tabs are
                // disabled.
                bottomNav.setSelectedItemId(R.id.navigation_profile);
                friendsMenuItem.setEnabled(false);   // only logged in users
                savedGamesMenuItem.setEnabled(false);
                statsMenuItem.setEnabled(false);
                setBadgeVisible(friendBadge, "", false);
                setBadgeVisible(savedGamesBadge, "", false);
                setBadgeVisible(statsBadge, "", false);
                userDetailsLayout.setVisibility(View.GONE);
                userDetailsLabelsLayout.setVisibility(View.GONE);
                guestDetailsLayout.setVisibility(View.VISIBLE);

                // Each tab returns to its loading state and its fetched flag is cleared, so the
                // next login reads the data again.
                friendsProgress.setVisibility(View.VISIBLE);
                friendsDataLayout.setVisibility(View.GONE);
                friends.clear();
                friendsListView.setAdapter(null);
                friendsFetched = false;
                loadedFriendCount = 0;

                savedGamesProgress.setVisibility(View.VISIBLE);
                savedGamesDataLayout.setVisibility(View.GONE);
                savedGames.clear();
                savedGamesListView.setAdapter(null);
                savedGamesFetched = false;

                statsProgress.setVisibility(View.VISIBLE);
                chartViewsLayout.setVisibility(View.GONE);
                userStats.clear();
                userStatsFetched = false;
                statsListView.setAdapter(null);
                selectStatsView("graph");
            }
        }
    }   // end setLoggedIn

    /**
     * Builds four six-month periods, newest first, and stores their bounds in spinner order.
     * Example: if today lies in month M, item 0 runs from the first day of M-6 to the end of
     * today. Item 1 runs from the first of M-12 to the first of M-6 and is labelled M-12 to M-7.
     * The last item starts on the first of M-24.
     */
    private void setupPeriodSpinner() {
        DateFormat format = new SimpleDateFormat("MMM yyyy");
        ArrayList<String> periodLabels = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        // the first period runs to the end of today, so a match saved while this screen stays open shows too
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        periodEndTimes.add(cal.getTimeInMillis());
        // first period: start of the month six months ago until today
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, -6);
        periodStartTimes.add(cal.getTimeInMillis());
        // The newest label pairs its start month with the today text.
        periodLabels.add(format.format(cal.getTime()) + " - " + getString(R.string.today));
        // three earlier periods of six months each
        for (int i = 1; i <= 3; i++) {
            // Each older period ends where the next newer one starts, so the periods touch without
            // gaps.
            periodEndTimes.add(cal.getTimeInMillis());
            // One month back gives the label's last full month; five more give the start, six
            // months before the previous start.
            cal.add(Calendar.MONTH, -1);
            String periodEnd = format.format(cal.getTime());
            cal.add(Calendar.MONTH, -5);
            String periodStart = format.format(cal.getTime());
            periodStartTimes.add(cal.getTimeInMillis());
            periodLabels.add(periodStart + " - " + periodEnd);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, periodLabels);
        periodSpinner.setAdapter(adapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                // Every selection reloads saved games for that period; loadSavedGames does nothing
                // without a signed-in user.
                loadSavedGames();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }   // end setupPeriodSpinner

    /**
     * Reads the user's saved matches whose starttime lies in the selected period. The previous
     * listener is detached first, so at most one period's listener is attached. Each snapshot
     * rebuilds savedGames, shows either the list or the empty text, sorts the list newest first
     * and sets a new adapter.
     */
    private void loadSavedGames() {
        FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.getCurrentUser() != null) {
            String userKey = auth.getCurrentUser().getUid();
            // the listener of the period shown before stops; the new one replaces it
            if (savedGamesRef != null && savedGamesListener != null) {
                savedGamesRef.removeEventListener(savedGamesListener);
            }
            savedGamesRef = FirebaseDatabase.getInstance().getReference("user-match").child(userKey);
            savedGamesListener = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // clear saved games and load everything again:
                    savedGames.clear();

                    // A match missing name, result, startscore or starttime, or holding an
                    // unparsable number, throws and is skipped. matchtype and towinmatch are
                    // optional.
                    for (DataSnapshot matchSnapshot: dataSnapshot.getChildren()) {
                        try {
                            HistoryEvent savedGame = new HistoryEvent();
                            savedGame.setMatchKey(matchSnapshot.getKey());
                            savedGame.setMatchName(matchSnapshot.child("name").getValue().toString());
                            savedGame.setResult(matchSnapshot.child("result").getValue().toString());
                            if (matchSnapshot.child("matchtype").getValue() != null) {
                                savedGame.setRawName(matchSnapshot.child("matchtype").getValue().toString());
                            }
                            savedGame.setNumber(Integer.parseInt(matchSnapshot.child("startscore").getValue().toString()));
                            if (matchSnapshot.child("towinmatch").getValue() != null) {
                                savedGame.setCount(Integer.parseInt(matchSnapshot.child("towinmatch").getValue().toString()));
                            }
                            savedGame.setTimestamp(Long.parseLong(matchSnapshot.child("starttime").getValue().toString()));
                            boolean isCurrentUser = true;
                            // A match without savedby counts as saved by this user; otherwise the
                            // flag is true only when savedby equals the user's key.
                            if (matchSnapshot.child("savedby").getValue() != null) {
                                isCurrentUser = (matchSnapshot.child("savedby").getValue().toString().equals(userKey));
                            }
                            savedGame.setFlagged(isCurrentUser);
                            savedGames.add(savedGame);
                        } catch (Exception ex) {
                            System.out.println("Match Error: " + ex.getMessage());
                        }
                    }

                    savedGamesProgress.setVisibility(View.GONE);
                    // Snapshots arrive only for a query that the premium-allowed branch below
                    // attached, so the premium hint is hidden.
                    savedGamesPremiumText.setVisibility(View.GONE);
                    if (savedGames.size() == 0) {
                        noSavedGamesText.setVisibility(View.VISIBLE);
                        savedGamesDataLayout.setVisibility(View.GONE);
                    } else {
                        noSavedGamesText.setVisibility(View.GONE);
                        savedGamesDataLayout.setVisibility(View.VISIBLE);
                    }

                    // Sort by start time (latest first)
                    Collections.sort(savedGames, (a, b) -> {
                        // Descending by timestamp, so the latest match comes first.
                        return b.getTimestamp().compareTo(a.getTimestamp());
                    });

                    // A new adapter over the same list is set for every snapshot.
                    SavedGameAdapter savedGameAdapter = new SavedGameAdapter(ProfileActivity.this, 0, savedGames);

                    savedGamesListView.setAdapter(savedGameAdapter);

                }   // end onDataChange

                @Override public void onCancelled(DatabaseError error) { }
            };  // end savedGames listener

            // Index 0 is the newest period. Without premium, any older period shows the premium
            // hint and no query is attached for it.
            int selectedIndex = periodSpinner.getSelectedItemPosition();
            if (!premiumActive && selectedIndex > 0) {
                noSavedGamesText.setVisibility(View.GONE);
                savedGamesDataLayout.setVisibility(View.GONE);
                savedGamesPremiumText.setVisibility(View.VISIBLE);
            } else {

                noSavedGamesText.setVisibility(View.GONE);
                savedGamesDataLayout.setVisibility(View.VISIBLE);
                savedGamesPremiumText.setVisibility(View.GONE);

                String matchStartLowerBoundS = null;
                String matchStartUpperBoundS = null;

                try {

                    // The bounds come from the lists setupPeriodSpinner filled; an index outside
                    // them throws and lands in the catch below.
                    long matchStartLowerBound = periodStartTimes.get(selectedIndex);
                    long matchStartUpperBound = periodEndTimes.get(selectedIndex);
                    matchStartLowerBoundS = Long.toString(matchStartLowerBound);
                    matchStartUpperBoundS = Long.toString(matchStartUpperBound);
                } catch (Exception ex) {
                    // Create data quality record!
                    Map<String, Object> data = new HashMap<>();
                    data.put("activity", "SavedGames PeriodSelector");
                    data.put("selectedperiod", selectedIndex);
                    data.put("error", ex.getMessage());
                    data.put("firebaseId", userKey);
                    data.put("created", System.currentTimeMillis());
                    // The failure is stored as a data quality record holding the index and user
                    // key; the last six months are then queried instead.
                    dataQualityRef.push().setValue(data);

                    // Default: last 6 months
                    Calendar pickerCalendarEnd = Calendar.getInstance();
                    // The fallback runs from the first day of the month six months back up to this
                    // moment.
                    matchStartUpperBoundS = Long.toString(pickerCalendarEnd.getTimeInMillis());
                    pickerCalendarEnd.set(Calendar.DAY_OF_MONTH, 1);    // Start of the month
                    pickerCalendarEnd.set(Calendar.HOUR_OF_DAY, 0);
                    pickerCalendarEnd.set(Calendar.MINUTE, 0);
                    pickerCalendarEnd.set(Calendar.SECOND, 0);
                    pickerCalendarEnd.set(Calendar.MILLISECOND, 0);
                    pickerCalendarEnd.add(Calendar.MONTH, -6);
                    matchStartLowerBoundS = Long.toString(pickerCalendarEnd.getTimeInMillis());
                }

                // Ordering by starttime and bounding both ends keeps only matches that started
                // within the period. The bounds are passed as the decimal text of epoch
                // milliseconds.
                savedGamesRef.orderByChild("starttime").startAt(matchStartLowerBoundS).endAt(matchStartUpperBoundS)
                        .addValueEventListener(savedGamesListener);
            }   // end if premium

        }   // end if auth
    }   // end loadSavedGames

    /**
     * Attaches one listener to the user's user-stats entries saved in the last 180 days. Each
     * snapshot rebuilds userStats and switches the stats views according to statsDataMode. It
     * regroups the charts and then sorts the list newest first for the data adapter.
     */
    private void loadUserStats() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            String userKey = auth.getCurrentUser().getUid();
            userStatsRef = FirebaseDatabase.getInstance().getReference("user-stats").child(userKey);
            userStatsListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    // Read errors appear as a short toast with the database message.
                    Toast.makeText(ProfileActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    userStats.clear();
                    for (DataSnapshot statSnapshot : dataSnapshot.getChildren()) {
                        System.out.println("Userstat: " + statSnapshot.getKey());
                        try {
                            ArrayList dartsToWin;
                            try {
                                // A value that is not a list makes the cast throw, and an empty
                                // list is used; a missing value also becomes empty.
                                dartsToWin = (ArrayList) statSnapshot.child("dartstowin").getValue();
                                if (dartsToWin == null) {
                                    dartsToWin = new ArrayList<>();
                                }
                            } catch (Exception ex) {
                                dartsToWin = new ArrayList<>();
                            }
                            PlayerStats stat = new PlayerStats();
                            stat.setKey(statSnapshot.getKey());
                            // Any missing or unparsable required field throws and skips the whole
                            // record.
                            stat.setTimestamp(Long.parseLong(statSnapshot.child("lastsaved").getValue().toString()));
                            stat.setStartScore(Integer.parseInt(statSnapshot.child("startscore").getValue().toString()));
                            stat.setTotalLegs(Integer.parseInt(statSnapshot.child("totallegs").getValue().toString()));
                            stat.setAverage(Float.parseFloat(statSnapshot.child("matchaverage").getValue().toString()));
                            stat.setHighestScore(Integer.parseInt(statSnapshot.child("highestscore").getValue().toString()));
                            stat.setHighestCheckout(Integer.parseInt(statSnapshot.child("highestcheckout").getValue().toString()));
                            stat.setDartsThrown(Integer.parseInt(statSnapshot.child("totalthrows").getValue().toString()));
                            stat.setTonCount(Integer.parseInt(statSnapshot.child("num100").getValue().toString()));
                            stat.setCount140(Integer.parseInt(statSnapshot.child("num140").getValue().toString()));
                            stat.setCount180(Integer.parseInt(statSnapshot.child("num180").getValue().toString()));
                            // optional values are negative when missing
                            float scoringAverage = parseFloat(statSnapshot.child("scoringdartsaverage").getValue());
                            if (scoringAverage > -1.0f) {
                                stat.setScoringAverage(scoringAverage);
                            }
                            int doubleAttempts = parseInt(statSnapshot.child("doubleattempts").getValue());
                            int legsWonTotal = parseInt(statSnapshot.child("legswontotal").getValue());
                            // Double attempts and legs won are stored together or not at all, so a
                            // record never carries only one of them.
                            if (doubleAttempts > -1 && legsWonTotal > -1) {
                                stat.setDoubleAttempts(doubleAttempts);
                                stat.setLegsWon(legsWonTotal);
                            }
                            stat.setDartsToWin(dartsToWin);
                            boolean isCurrentUser = true;
                            // Records without savedby count as saved by this user.
                            if (statSnapshot.child("savedby").getValue() != null) {
                                isCurrentUser = statSnapshot.child("savedby").getValue().toString().equals(userKey);
                            }
                            stat.setSavedByUser(isCurrentUser);
                            userStats.add(stat);
                        } catch (Exception ex) {
                            System.out.println("Error: " + ex.getMessage());
                        }
                    }

                    // The progress bar hides on every snapshot, including an empty one.
                    statsProgress.setVisibility(View.GONE);
                    if (userStats.size() == 0) {
                        statsScrollView.setVisibility(View.GONE);
                        statsListView.setVisibility(View.GONE);
                        noStatsText.setVisibility(View.VISIBLE);
                    } else {
                        if (statsDataMode) {
                            statsScrollView.setVisibility(View.GONE);
                            statsListView.setVisibility(View.VISIBLE);
                        } else {
                            statsScrollView.setVisibility(View.VISIBLE);
                            statsListView.setVisibility(View.GONE);
                        }
                        noStatsText.setVisibility(View.GONE);
                    }
                    // The charts are redrawn from the new list before it is sorted newest first
                    // for the data list below.
                    refreshUserStats();

                    // Sort by last saved (latest first)
                    Collections.sort(userStats, (a, b) -> {
                        return b.getTimestamp().compareTo(a.getTimestamp());
                    });
                    UserStatAdapter userStatAdapter = new UserStatAdapter(ProfileActivity.this, 0, userStats);
                    statsListView.setAdapter(userStatAdapter);
                }   // end onDataChange
            };
            // stats of the last 180 days:
            String lastSavedLowerBound = Long.toString(System.currentTimeMillis() - 15552000000L);
            // 15552000000 ms is 180 × 86,400,000 ms. The bound is passed as text, and without
            // endAt every later record is included.
            userStatsRef.orderByChild("lastsaved").startAt(lastSavedLowerBound).addValueEventListener(userStatsListener);
        }   // end if auth
    }   // end loadUserStats

    /**
     * Keeps a listener on the user's own user node. It fills the last-match date and average on
     * the home screen and shows the three tab badges.
     */
    private void listenToUserProfile() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            String userKey = auth.getCurrentUser().getUid();
            userProfileRef = FirebaseDatabase.getInstance().getReference("user").child(userKey);
            userProfileListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // read out last match date and average:
                    if (dataSnapshot.child("lastmatchdate").getValue() != null) {
                        long lastMatchDate = Long.parseLong(dataSnapshot.child("lastmatchdate").getValue().toString());

                        Date date = new Date(lastMatchDate);
                        // Only day and month name, in the device's locale.
                        DateFormat formatter = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        String sDate = formatter.format(date);
                        lastMatchDateText.setText(sDate);
                    } else {
                        lastMatchDateText.setText("-");
                    }
                    if (dataSnapshot.child("lastmatchaverage").getValue() != null) {
                        float average = Float.parseFloat(dataSnapshot.child("lastmatchaverage").getValue().toString());
                        // A negative stored average shows an empty field, while a missing one
                        // shows a dash.
                        if (average < 0) {
                            lastMatchAverageText.setText("");
                        } else {
                            // Always two decimals, e.g. 45.5 becomes 45.50, in the default
                            // locale's number format.
                            DecimalFormat df = new DecimalFormat();
                            df.setMinimumFractionDigits(2);
                            df.setMaximumFractionDigits(2);
                            lastMatchAverageText.setText(df.format(average));
                        }
                    } else {
                        lastMatchAverageText.setText("-");
                    }

                    // Badge counts and visibility:
                    if (dataSnapshot.child("badgefriend").getValue() != null) {
                        // A positive count shows the badge and sets the shown flag that makes the
                        // tab reset the counter to 0. A count of zero does not hide the badge
                        // here; opening the tab does.
                        friendBadgeCount = Integer.parseInt(dataSnapshot.child("badgefriend").getValue().toString());
                        if (friendBadgeCount > 0) {
                            setBadgeVisible(friendBadge, Integer.toString(friendBadgeCount), true);
                            friendBadgeShown = true;
                        }
                    }
                    if (dataSnapshot.child("badgesavedgame").getValue() != null) {
                        savedGamesBadgeCount = Integer.parseInt(dataSnapshot.child("badgesavedgame").getValue().toString());
                        if (savedGamesBadgeCount > 0) {
                            setBadgeVisible(savedGamesBadge, Integer.toString(savedGamesBadgeCount), true);
                            savedGamesBadgeShown = true;
                        }
                    }
                    if (dataSnapshot.child("badgeuserstat").getValue() != null) {
                        statsBadgeCount = Integer.parseInt(dataSnapshot.child("badgeuserstat").getValue().toString());
                        if (statsBadgeCount > 0) {
                            setBadgeVisible(statsBadge, Integer.toString(statsBadgeCount), true);
                            statsBadgeShown = true;
                        }
                    }

                }   // end onDataChange

                @Override public void onCancelled(DatabaseError error) { }
            };
            userProfileRef.addValueEventListener(userProfileListener);
        }   // end if auth
    }   // end listenToUserProfile

    private void listenForLatestVersion() {
        // Load the versionCode from firebase:
        versionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the latestversioncode entry is compared with the installed versionCode; a
                // larger stored value calls showUpdateAvailable. Other entries are ignored, and a
                // parse failure is printed.
                for (DataSnapshot preference: dataSnapshot.getChildren()) {
                    try {
                        if (preference.getKey().equals("latestversioncode")) {
                            Context context = ProfileActivity.this.getApplicationContext();
                            long currentVersionCode = context.getPackageManager()
                                    .getPackageInfo(context.getPackageName(), 0)
                                    .versionCode;
                            long firebaseVersionCode
                                    = Long.parseLong(preference.getValue().toString());
                            if (firebaseVersionCode > currentVersionCode) {
                                // a newer version is available:
                                showUpdateAvailable();

                            }
                        }
                    } catch(Exception ex) {
                        System.out.println("Error: " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // configRef comes from the base activity; this listener stays attached until onDestroy.
        configRef.addValueEventListener(versionListener);
    }


    // -------
    // App review flow:
    // -------
    private static void onReviewFlowFinished(Task<Void> task) {
        // The flow has finished; the app continues regardless of the result.
    }

    // Launch the in-app Google Play review flow:
    private void launchReviewFlow() {
        // Without review info, meaning another launch or a failed request, nothing is shown.
        if (reviewInfo != null) {
            onBeforeReviewFlow();
            reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(ProfileActivity::onReviewFlowFinished);
        }
    }

    // Premium:
    private void updatePremiumBanner() {
        // Premium users get a slim banner with only the premium header; others get a wider one
        // with the upgrade texts.
        LinearLayout.LayoutParams params
                = (LinearLayout.LayoutParams) premiumLayout.getLayoutParams();
        if (premiumActive) {
            // The weight sets the banner's share of its LinearLayout parent: 0.5 for premium, 1.5
            // otherwise.
            params.weight = 0.5f;
            upgradeText.setVisibility(View.GONE);
            premiumHeader.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            premiumHeader.setText(getString(R.string.premium));
            premiumText1.setVisibility(View.GONE);
            premiumText2.setVisibility(View.GONE);
        } else {
            params.weight = 1.5f;
            upgradeText.setVisibility(View.VISIBLE);
            premiumHeader.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            premiumHeader.setText(getString(R.string.upgrade_premium_header));
            premiumText1.setVisibility(View.VISIBLE);
            premiumText2.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPremiumStatus() {
        // Premium is active while the later of the two stored expiry times lies in the future.
        // Missing values default to -1, so with neither stored the maximum is -1 and premium is
        // off. Example: a reward expiry one hour ahead and no purchase gives premium for that
        // hour.
        long noadsUntilTimestamp = prefs.getLong("pref_noadsuntiltimestamp", -1);
        long sku_oneyearadfree_date = prefs.getLong("pref_sku_oneyearadfree", -1);
        long effectiveUntil = Math.max(sku_oneyearadfree_date, noadsUntilTimestamp);
        if (effectiveUntil > Calendar.getInstance().getTimeInMillis()) {
            premiumActive = true;
        } else {
            premiumActive = false;
        }
        updatePremiumBanner();
    }   // end refreshPremiumStatus

    // asynchronous
    public void setupBilling() {
        // The listener field receives new purchases; a successful connection then checks existing
        // ones.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this.billingListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Existing purchases are checked on every successful connection. On
                            // start, an unacknowledged purchase is acknowledged and an old
                            // acknowledged one is consumed.
                            queryInAppPurchases();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
    }

    private void queryInAppPurchases() {
        // Only one-time in-app products are queried.
        billingClient.queryPurchasesAsync("inapp", (billingResult, purchaseList) -> onPurchasesQueried(billingResult, purchaseList));
    }

    private final PurchasesUpdatedListener billingListener;

    private void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        for (Purchase purchase: purchases) {
            handlePurchase(purchase);
        }
    }

    private void onPremiumAcknowledged(long purchaseTime, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The expiry is the purchase time plus 31449600000 ms, which is 364 × 86,400,000 ms.
            // commit writes it before the premium state is recalculated.
            Date now = new Date(purchaseTime + 31449600000L);
            prefsEditor2.putLong("pref_sku_oneyearadfree", now.getTime());
            prefsEditor2.commit();
            refreshPremiumStatus();
        }
    }

    // Acknowledge a premium purchase that is not acknowledged yet
    private void restorePremiumPurchase(String purchaseToken, long purchaseTime) {
        // Only a successful acknowledgement stores the expiry in onPremiumAcknowledged.
        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.acknowledgePurchase(params, billingResult -> {
            onPremiumAcknowledged(purchaseTime, billingResult);
        });
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // New purchases from the billing listener are handled like queried ones, but only when the
        // result is OK.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase: purchases) {
                handlePurchase(purchase);
            }
        }
    }

    // Called for premium purchases older than a year
    private void acknowledgePurchase(Purchase purchase) {
        // Consumes the purchase rather than acknowledging it. A successful consume makes
        // onPremiumExpired clear the stored expiry and show the ended dialog, and the product can
        // then be bought again.
        ConsumeParams params =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener rc = (billingResult, id) -> {
            onPremiumExpired(billingResult, id);
        };

        billingClient.consumeAsync(params, rc);
    }

    private void handlePurchase(Purchase purchase) {
        // Only the one_year_ad_free product in the purchased state counts. An unacknowledged one
        // is acknowledged and given an expiry. An acknowledged one is consumed once its purchase
        // time lies more than 364 days back, and left alone otherwise.
        if (purchase.getSkus().contains("one_year_ad_free")) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    restorePremiumPurchase(purchase.getPurchaseToken(), purchase.getPurchaseTime());
                } else {
                    // premium purchase older than a year has expired:
                    long yearAgo = Calendar.getInstance().getTimeInMillis() - 31449600000L;
                    // Example: a purchase made 400 days ago is older than the limit and is
                    // consumed; one made 100 days ago is left as it is.
                    if (purchase.getPurchaseTime() < yearAgo) {
                        acknowledgePurchase(purchase);
                    }
                }
            }
        }
    }

    private void onPremiumExpired(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // -1 is also the default that refreshPremiumStatus reads, so this purchase no longer
            // grants premium.
            prefsEditor2.putLong("pref_sku_oneyearadfree", (long) -1);
            prefsEditor2.commit();
            refreshPremiumStatus();
            // Posted through runOnUiThread so the dialog is built on the UI thread, whatever
            // thread delivered the callback.
            runOnUiThread(() -> {
                showPremiumEndedDialog();
            });
        }
    }

    private void showPremiumEndedDialog() {
        // No dialog appears once the activity is finishing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.premium_ended_title))
                    .setMessage(getString(R.string.premium_ended_text))
                    .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                        dialog.cancel();
                    })
                    .show();
        }
    }

    // Log implausible ad-free timestamps as data quality records
    private void logAdStatus() {
        // Stores a data quality record when a stored expiry lies implausibly far ahead: a reward
        // expiry more than one day from now, or a premium expiry more than one year from now.
        // Missing values default to 0 here, which never exceeds either limit. Any exception is
        // ignored.
        long noAdsUntilTime = -1;

        try {
            // Getting the user's date
            Calendar cal = Calendar.getInstance();

            // Adding a day:
            cal.add(Calendar.DATE, 1);
            long todayPlusOne = cal.getTimeInMillis();

            noAdsUntilTime = prefs.getLong("pref_noadsuntiltimestamp", 0);
            if (noAdsUntilTime > todayPlusOne) {
                String firebaseId = "";
                if (auth.getCurrentUser() != null) {
                    firebaseId = auth.getCurrentUser().getUid();
                }
                Map<String, Object> data = new HashMap<>();
                data.put("type", "RewardAdMoreThan1DayFromNow");
                data.put("adtimestamp", noAdsUntilTime);
                data.put("firebaseId", firebaseId);
                data.put("created", System.currentTimeMillis());
                dataQualityRef.push().setValue(data);
            }

            // Is premium purchase more than a year from now?
            cal.add(Calendar.DATE, -1);
            // The day added above was taken back first, so this limit is exactly one calendar year
            // from now.
            cal.add(Calendar.YEAR, 1);
            long todayPlusOneYear = cal.getTimeInMillis();
            long premiumPurchaseTimestamp = prefs.getLong("pref_sku_oneyearadfree", 0);
            if (premiumPurchaseTimestamp > todayPlusOneYear) {
                String firebaseId = "";
                if (auth.getCurrentUser() != null) {
                    firebaseId = auth.getCurrentUser().getUid();
                }
                Map<String, Object> data = new HashMap<>();
                data.put("type", "PremiumMoreThan1YearFromNow");
                data.put("premiumtimestamp", premiumPurchaseTimestamp);
                data.put("firebaseId", firebaseId);
                data.put("created", System.currentTimeMillis());
                dataQualityRef.push().setValue(data);
            }
        } catch (Exception ex) {
        }
    }


    // ----
    // Dialogs and functions for adding friends by e-mail address
    private void showAddFriendDialog(View view) {
        showAddFriendDialog();
    }

    // The positive button gets its own click listener after the dialog is shown
    private static void onAddFriendConfirmed(DialogInterface dialog, int which) {
    }

     /**
      * Compares lower-cased names, so the friend list sorts without regard to case.
      */
     private static int compareFriendsByName(Participant a, Participant b) {
        return a.getName().toLowerCase().compareTo(
                b.getName().toLowerCase());
    }

    /**
     * Refuses an address already in the loaded friend list, or the user's own address, and closes
     * the dialog with a message. Otherwise it shows a progress dialog and starts a single read of
     * user records, which FriendSearchListener handles. The input is trimmed but keeps its case,
     * so both checks are case-sensitive.
     */
    private void searchFriendByEmail(EditText input, AlertDialog dialog, View v) {
        String email = input.getText().toString().trim();

        // lookup friend:
        int friendIndex = findFriendIndex(email);
        if (friendIndex != -1) {
            showMessage(getString(R.string.friend_already_in_list));
            dialog.dismiss();
        } else {
            if (email.equals(auth.getCurrentUser().getEmail())) {
                showMessage(getString(R.string.cant_add_yourself));
                dialog.dismiss();
            } else {
                ProgressDialog searchProgress
                        = ProgressDialog.show(this, getString(R.string.search_user),
                        getString(R.string.one_moment_please), true);

                // startAt and endAt with the same value match only records whose email equals the
                // input exactly.
                userRef.orderByChild("email").startAt(email).endAt(email)
                        .addListenerForSingleValueEvent(new FriendSearchListener(this, searchProgress, dialog));
            }   // end if email belongs to friend
        }   // end not already friend
    }

    private static void onAddFriendCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void showAddFriendDialog() {
        // Without a network the internet-required message appears; without a signed-in user
        // nothing happens.
        if (isNetworkAvailable()) {
            if (auth.getCurrentUser() != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.add_friend));

                // Set positive button
                alert.setPositiveButton(R.string.ok,
                        (dialog, which) -> {
                            onAddFriendConfirmed(dialog, which);
                        });

                alert.setNegativeButton(R.string.cancel,
                        (dialog, which) -> {
                            onAddFriendCancelled(dialog, which);
                        });

                // Set up the input
                final EditText input = new EditText(this);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Margins in pixels: left 100, top 10, right 10, bottom 0.
                params.setMargins(100, 10, 10, 0);

                input.setLayoutParams(params);
                input.setHint(R.string.email_address);
                // Specify the type of input expected;
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                alert.setView(input);
                AlertDialog dialog = alert.create();
                dialog.show();

                // getButton returns the button only after show. Replacing its click listener keeps
                // the dialog open during the search; searchFriendByEmail or FriendSearchListener
                // dismisses it, and the builder's positive handler no longer runs.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(v -> {
                    searchFriendByEmail(input, dialog, v);
                });
            }
        } else {
            showInternetRequired();
        }
    }   // end showAddFriendDialog

    /**
     * Package-private so FriendSearchListener can call it. It writes both mirror entries under
     * user-friend, resetting blocked and blockedme to false with a new created time. It then adds
     * a timeline entry per user, sends a system mail and sets the friend's badgefriend to 1, which
     * their profile listener turns into a visible badge. An exception stops the remaining steps
     * and is printed.
     */
    final void addFriendRecords(String userKey, String friendKey, String friendNickname) {
        try {
            // 1) Create or overwrite the entries in user-friend for both users
            userFriendRef.child(userKey).child(friendKey).child("blocked").setValue(false);
            userFriendRef.child(userKey).child(friendKey).child("blockedme").setValue(false);
            userFriendRef.child(userKey).child(friendKey).child("created").setValue(System.currentTimeMillis());
            userFriendRef.child(friendKey).child(userKey).child("blocked").setValue(false);
            userFriendRef.child(friendKey).child(userKey).child("blockedme").setValue(false);
            userFriendRef.child(friendKey).child(userKey).child("created").setValue(System.currentTimeMillis());

            // 2) Register timeline entry:
            saveTimelineEntry("friend_added", userKey, friendKey, friendNickname);
            saveTimelineEntry("friend_added", friendKey, userKey, friendNickname);

            // 3) Notify:
            sendSystemMail("friend_added", userKey, friendKey);

            userRef.child(friendKey).child("badgefriend").setValue(1);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }   // end addFriendRecords

    // Find the index of the friend with this e-mail address in friends array:
    private int findFriendIndex(String email) {
        // Returns the position of the last friend whose email matches exactly, or -1 when none
        // does or the list is null. indexOf returns the first element equal to that participant.
        int friendIndex = -1;
        if (friends != null) {
            for (Participant participant : friends) {
                if (participant.getEmail().equals(email)) {
                    friendIndex = friends.indexOf(participant);
                }
            }
        }
        return friendIndex;
    }

    // -------
    // Consent form
    // -------

    // Method to call to load the consent form:
    private void loadConsentInfo() {
        // The user is not tagged as under the age of consent.
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();

        // A successful update loads and shows the consent form only when the platform requires
        // one; a failure is ignored.
        UserMessagingPlatform.getConsentInformation(this).requestConsentInfoUpdate(
                this,
                params,
                // The success listener
                () -> {
                    loadAndShowConsentFormIfRequired();
                },
                // Failure listener
                formError -> {
                });
    }

    private void loadAndShowConsentFormIfRequired() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                ProfileActivity::onConsentDismissed);
    }

    private static void onConsentDismissed(FormError loadAndShowError) {
    }

}   // end ProfileActivity class
