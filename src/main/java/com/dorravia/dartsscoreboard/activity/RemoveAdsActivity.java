/*
 * Lets the player remove ads either by buying a one-time product that counts as active for 364
 * days after purchase, or by watching a rewarded video that grants one ad-free day. onCreate loads
 * the ad, shows any stored reward window, then connects billing; a successful connection queries
 * the product, which then queries owned purchases, and each purchase is acknowledged, applied or
 * consumed. The product expiry is held in premiumUntil and mirrored into shared preferences, while
 * the reward expiry lives only in preferences. UI work from billing callbacks goes through
 * runOnUiThread.
 */
package com.dorravia.dartsscoreboard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.scoreboard.AuthBaseActivity;

import com.google.android.gms.ads.rewarded.RewardItem;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.MobileAds;
import com.dorravia.dartsscoreboard.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.android.billingclient.api.PurchasesUpdatedListener;

public class RemoveAdsActivity extends AuthBaseActivity {
    /**
     * Holds the loaded rewarded ad, or null before loading finishes, after a failed load and after
     * the ad is dismissed; showRewardedAd checks it for null.
     */
    private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;
    private LinearLayout rewardLayout;
    private TextView skuTitleView, skuDescriptionView, skuValidView, skuPriceView, rewardValidView, noConnectionView;
    private Button purchaseButton, watchVideoButton;
    private ProgressBar loadingBar;
    private com.android.billingclient.api.BillingClient billingClient;
    private SkuDetails skuDetails;
    /**
     * The product section stays behind the loading bar until both skuLoaded and purchasesChecked
     * are true; premiumActive then picks between the valid-until text and the price, purchase
     * button and reward option.
     */
    private boolean skuLoaded = false, purchasesChecked = false, premiumActive;
    /**
     * Product expiry in epoch milliseconds; -1 means no applied purchase, which
     * updatePremiumStatus treats as expired because it is never later than the current time.
     */
    private long premiumUntil = -1;
    private SharedPreferences.Editor prefsEditor5;
    private SharedPreferences prefs;
    /**
     * Receives the outcome of launchBillingFlow through onPurchasesUpdated; it is handed to the
     * client builder in connectBilling.
     */
    private final PurchasesUpdatedListener purchaseListener;

    /**
     * Asks for details of the single one-time product; the answer arrives in onSkuDetailsResult,
     * which then starts queryPurchases, so purchases are only checked once the product is known.
     */
    private void queryPremiumSku() {
        List<String> skuList = new ArrayList<>();
        skuList.add("one_year_ad_free");
        final com.android.billingclient.api.SkuDetailsParams.Builder skuDetailsParamsBuilder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), this::onSkuDetailsResult);
    }

    /**
     * The result comes back in onPurchasesQueried, which marks purchases as checked even when the
     * list is empty.
     */
    private void queryPurchases() {
        // Query the in-app purchases
        billingClient.queryPurchasesAsync("inapp", this::onPurchasesQueried);
    }

    /**
     * Product details arrive in a billing callback, so the text views are filled on the UI thread.
     */
    private void postSkuInfo(String title, String desc, String price) {
        runOnUiThread(() -> showSkuInfo(title, desc, price));
    }

    /**
     * Called from both showSkuInfo and onPurchasesQueried; whichever finishes last reveals the
     * section, since neither result alone decides what to show.
     */
    private void updateUi() {
        if(skuLoaded && purchasesChecked) {
            loadingBar.setVisibility(View.GONE);
            skuTitleView.setVisibility(View.VISIBLE);
            skuDescriptionView.setVisibility(View.VISIBLE);

            if(premiumActive) {
                skuValidView.setVisibility(View.VISIBLE);
                skuPriceView.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.GONE);
                rewardLayout.setVisibility(View.GONE);
            } else {
                skuValidView.setVisibility(View.GONE);
                skuPriceView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.VISIBLE);
                rewardLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * updateUi makes the purchase button visible only once skuLoaded is true, that is after
     * skuDetails was set in onSkuDetailsResult.
     */
    private void launchPurchaseFlow() {
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // Launch the billing flow
        billingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * The field premiumUntil wins over the stored value: whenever they differ the field is written
     * back, so the preference mirrors the last known expiry. Example: a purchase at time T gives
     * premiumUntil = T + 31,449,600,000 ms (364 days); while now is before that, premium is active
     * and the date is shown as day, month name and year.
     */
    private void updatePremiumStatus() {
        Calendar currentTime = Calendar.getInstance();
        long currentMillis = currentTime.getTimeInMillis();
        long validUntilMillis = prefs.getLong("pref_sku_oneyearadfree", -1);
        if(validUntilMillis != premiumUntil) {
            prefsEditor5.putLong("pref_sku_oneyearadfree", premiumUntil);
            prefsEditor5.commit();
            validUntilMillis = premiumUntil;
        }
        if(premiumUntil > currentMillis) {
            premiumActive = true;
            Date date = new Date(validUntilMillis);
            DateFormat df = new SimpleDateFormat("d MMMM yyyy");
            skuValidView.setText(getString(R.string.valid_until, df.format(date)));
        } else {
            premiumActive = false;
        }
        updateUi();
    }

    private void updateRewardStatus() {
        Calendar currentTime = Calendar.getInstance();
        long currentMillis = currentTime.getTimeInMillis();
        // A missing preference defaults to the current time, which is not later than itself, so
        // with no stored reward the watch button is shown.
        long validUntilMillis = prefs.getLong("pref_noadsuntiltimestamp", currentMillis);
        if(validUntilMillis > currentMillis) {
            watchVideoButton.setVisibility(View.GONE);
            Date date = new Date(validUntilMillis);
            // Hours and minutes are included because a reward window lasts only one day.
            DateFormat df = new SimpleDateFormat("d MMMM HH:mm");
            rewardValidView.setVisibility(View.VISIBLE);
            rewardValidView.setText(getString(R.string.valid_until, df.format(date)));
        } else {
            watchVideoButton.setVisibility(View.VISIBLE);
            rewardValidView.setVisibility(View.GONE);
        }
    }

    /**
     * The expiry is computed from the original purchase time, not the acknowledgement time, and
     * only after the billing service reports success in onAcknowledgeResult.
     */
    private void acknowledgePurchase(String tokenValue, final long purchaseTime) {
        final com.android.billingclient.api.AcknowledgePurchaseParams p = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(tokenValue)
                .build();

        billingClient.acknowledgePurchase(p, billingResult -> onAcknowledgeResult(purchaseTime, billingResult));
    }

    /**
     * Consuming the one-time product lets it be bought again; on success onConsumeResult refreshes
     * the status and shows the premium-ended dialog.
     */
    private void consumeExpiredPurchase(Purchase purchase) {
        final com.android.billingclient.api.ConsumeParams p = com.android.billingclient.api.ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        final com.android.billingclient.api.ConsumeResponseListener p2 = this::onConsumeResult;
        billingClient.consumeAsync(p, p2);
    }

    private void handlePurchase(final Purchase purchase) {
        // purchase state 1: purchased
        if (purchase.getSkus().contains("one_year_ad_free") && purchase.getPurchaseState() == 1) {
            // Both branches end up setting premiumUntil: an acknowledged purchase through
            // applyPurchase at once, an unacknowledged one after acknowledgement succeeds.
            if(!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken(), purchase.getPurchaseTime());
            }
            else {
                Runnable r = () -> applyPurchase(purchase);
                runOnUiThread(r);
            }

            Calendar currentTime = Calendar.getInstance();
            long currentMillis = currentTime.getTimeInMillis();
            long purchaseMillis = purchase.getPurchaseTime();
            // 364 × 86,400,000 = 31,449,600,000 ms. The age check runs in either branch above;
            // example: a purchase 400 days old lies before now minus this span, so it is consumed,
            // and applying it gives a premiumUntil already in the past, which leaves premium
            // inactive.
            long MillisAYear = 364L * 24L * 60L * 60L * 1000L;
            long MillisAYearAgo = currentMillis - MillisAYear;
            if(purchaseMillis < MillisAYearAgo) {
                consumeExpiredPurchase(purchase);
            }
        }
    }

    private static void dismissPurchasedDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Skipped while the activity is finishing, so no dialog is shown on a closing screen; the
     * status update is skipped with it. Otherwise updatePremiumStatus persists premiumUntil and
     * refreshes the section behind the dialog.
     */
    private void showPremiumPurchasedDialog() {
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.premium_purchased_title))
                    .setMessage(getString(R.string.premium_purchased_text))
                    .setNeutralButton(android.R.string.ok, RemoveAdsActivity::dismissPurchasedDialog);
            builder.show();
            updatePremiumStatus();
        }
    }

    /**
     * Only response code 0 triggers the update; any other code leaves premiumUntil unchanged and
     * shows nothing.
     */
    private void onAcknowledgeResult(final long purchaseTime, com.android.billingclient.api.BillingResult billingResult) {
        // response code 0: OK
        if(billingResult.getResponseCode() == 0) {
            final long MillisAYear = 364L * 24L * 60L * 60L * 1000L;
            premiumUntil = new Date(purchaseTime + MillisAYear).getTime();
            runOnUiThread(this::showPremiumPurchasedDialog);
        }
    }

    /**
     * Unlike the purchased dialog, the status is refreshed before the finishing check, so
     * preferences are updated even if the screen is closing.
     */
    private void showPremiumEndedDialog() {
        updatePremiumStatus();
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.premium_ended_title))
                    .setMessage(getString(R.string.premium_ended_text))
                    .setNeutralButton(android.R.string.ok, RemoveAdsActivity::dismissEndedDialog);
            builder.show();
        }
    }

    private void onConsumeResult(com.android.billingclient.api.BillingResult billingResult, String purchaseToken) {
        // response code 0: OK
        if(billingResult.getResponseCode() == 0) {
            runOnUiThread(this::showPremiumEndedDialog);
        }
    }

    private static void dismissEndedDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Used for purchases already acknowledged, so the expiry is rebuilt from the purchase time on
     * each query rather than read from preferences.
     */
    private void applyPurchase(Purchase purchase) {
        final long MillisAYear = 364L * 24L * 60L * 60L * 1000L;
        premiumUntil = new Date(purchase.getPurchaseTime() + MillisAYear).getTime();
        updatePremiumStatus();
    }

    /**
     * Handles the purchase the user just made; any code other than OK or user-canceled shows the
     * connection message.
     */
    private void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        // response code 0: OK, 1: user canceled
        if (billingResult.getResponseCode() == 0) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() != 1) {
            showMessage(getString(R.string.wrong_check_internet));
        }
    }

    private void onPurchaseClick(View view) {
        launchPurchaseFlow();
    }

    private void onWatchVideoClick(View view) {
        showRewardedAd();
    }

    /**
     * Details are kept only for the matching product ID. If the list lacks it, purchases are never
     * queried, purchasesChecked stays false and the loading bar remains.
     */
    private void onSkuDetailsResult(com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // response code 0: OK
        if(billingResult.getResponseCode() != 0 || skuDetailsList == null) {
            showMessage(getString(R.string.wrong_check_internet));
            return;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            String sku = skuDetails.getSku();
            if ("one_year_ad_free".equals(sku)) {
                this.skuDetails = skuDetails;
                postSkuInfo(skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice());
                queryPurchases();
            }
        }
    }

    /**
     * purchasesChecked is set after the loop, so an empty list still reveals the section with the
     * purchase option, since premiumActive stays false.
     */
    private void onPurchasesQueried(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        for(Purchase purchase: purchases) {
            handlePurchase(purchase);
        }
        purchasesChecked = true;
        runOnUiThread(this::updateUi);
    }

    /**
     * Runs on the UI thread via postSkuInfo; setting skuLoaded here is one half of the condition
     * updateUi waits for.
     */
    private void showSkuInfo(String title, String desc, String price) {
        skuTitleView.setText(title);
        skuDescriptionView.setText(desc);
        skuPriceView.setText(price);
        skuLoaded = true;
        updateUi();
    }

    private void onRewardedAdShown(RewardItem rewardItem) {
        runOnUiThread(this::onRewardGranted);
    }

    /**
     * The ad is loaded only here, called once from onCreate, so after it is dismissed another
     * reward needs the screen to be created again.
     */
    private void loadRewardedAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID")).build());
        com.google.android.gms.ads.rewarded.RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                adRequest, new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd loadedAd) {
                        setLoadedAd(loadedAd);
                    }

                    public void setLoadedAd(com.google.android.gms.ads.rewarded.RewardedAd loadedAd) {
                        // Called when an ad has successfully been loaded
                        rewardedAd = loadedAd;
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the reference keeps showRewardedAd from showing the
                                // same ad again; a later tap shows the connection message instead.
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                // Called when an ad failed to show full content
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        rewardedAd = null;
                        // handleLoadFailure is the callback's own method, run on the UI thread; it
                        // re-enables the button disabled by showRewardedAd and reports the
                        // failure.
                        runOnUiThread(this::handleLoadFailure);
                    }

                    private void handleLoadFailure() {
                        watchVideoButton.setEnabled(true);
                        showMessage(getString(R.string.wrong_check_internet));
                    }
                });
    }

    public void showRewardedAd() {
        if (rewardedAd != null) {
            // The button is disabled while the ad shows so it can't be tapped again; the reward
            // callback then grants the ad-free day through onRewardGranted.
            watchVideoButton.setEnabled(false);
            rewardedAd.show(this, this::onRewardedAdShown);
        } else {
            showMessage(getString(R.string.wrong_check_internet));
        }
    }

    /**
     * Must run after the views are bound, since the setup callback changes the loading bar,
     * no-connection text and reward layout. The billing library requires enablePendingPurchases
     * before build.
     */
    public void connectBilling() {
        /* Billing client */
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                // response code 0: OK
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready.
                    queryPremiumSku();
                } else {
                    // Without billing the product section never loads, so the loading bar is
                    // replaced by the no-connection text while the rewarded video option stays
                    // usable.
                    loadingBar.setVisibility(View.GONE);
                    noConnectionView.setVisibility(View.VISIBLE);
                    rewardLayout.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection only shows a message; this class makes no reconnect attempt.
                showMessage(getString(R.string.wrong_check_internet));
            }
        });
    }

    public void onRewardGranted() {
        Calendar currentTime = Calendar.getInstance();
        long currentMillis = currentTime.getTimeInMillis();
        long oneDayInMillis = 24L * 60L * 60L * 1000L;
        // Example: granted at time N, the window ends at N + 86,400,000 ms, one day later, and it
        // replaces any earlier stored window instead of extending it.
        long validUntil = currentMillis + oneDayInMillis;
        prefsEditor5.putLong("pref_noadsuntiltimestamp", validUntil);
        prefsEditor5.commit();
        watchVideoButton.setVisibility(View.GONE);
        updateRewardStatus();
    }

    public RemoveAdsActivity()
    {
        super();
        // The purchase listener is bound here so it exists before connectBilling passes it to the
        // billing client builder.
        purchaseListener = this::onPurchasesUpdated;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and views must be ready before loadRewardedAd, updateRewardStatus and
        // connectBilling, which all touch them. The watch button is shown first and
        // updateRewardStatus hides it if a reward window is still open; the final
        // updatePremiumStatus runs before billing answers, so it works from premiumUntil as it
        // stands then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        // Find and set Toolbar as the ActionBar for the Activity
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor5 = prefs.edit();

        loadingBar = findViewById(R.id.pbLoadingPremium);
        noConnectionView = findViewById(R.id.tvNoGoogleConnection);
        rewardLayout = findViewById(R.id.llRewardAdFree);

        skuTitleView = findViewById(R.id.tvSkuAdFreeTitle);
        skuDescriptionView = findViewById(R.id.tvSkuAdFreeDescription);
        skuValidView = findViewById(R.id.tvSkuAdFreePriceOrValid);
        skuPriceView = findViewById(R.id.tvSkuAdFreePrice);

        purchaseButton = findViewById(R.id.btnPurchaseSkuAdFree);
        purchaseButton.setOnClickListener(this::onPurchaseClick);

        rewardValidView = findViewById(R.id.tvRewardAdValid);

        watchVideoButton = findViewById(R.id.btnWatchVideo);
        watchVideoButton.setOnClickListener(this::onWatchVideoClick);

        loadRewardedAd();
        watchVideoButton.setVisibility(View.VISIBLE);
        updateRewardStatus();

        connectBilling();
        updatePremiumStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow finishes this screen, returning to whatever lies under it.
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
