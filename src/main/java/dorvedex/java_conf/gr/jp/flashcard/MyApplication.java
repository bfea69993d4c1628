/*
 * Sets up app-wide state when the process starts: it applies the stored night mode, starts an
 * ad-consent check, connects to Play Billing and, depending on stored flags, downloads usage
 * limits and asks NotificationReceiver to set up the backup alarm and the quick-create
 * notification. Once billing reports OK, product details are loaded into skuDetailsMap and the two
 * detail arrays, and both purchase queries run. Their results are mirrored into SharedPreferences
 * flags, in the default file and in the files theme0 to theme4, and into purchasedSkus and
 * subscribedSkus. A process resume after a pause repeats the purchase queries, and the launch
 * methods need skuDetailsMap filled first. Consent handling picks personalized or non-personalized
 * ad requests and shows a dialog when the status is unknown, and static helpers cover alarms,
 * notifications and toasts.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import androidx.multidex.MultiDex;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the process lifecycle observer and as its own listener for billing connection,
 * purchase updates and acknowledgements, so every billing callback lands on this single instance.
 */
public class MyApplication extends Application implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
    static {
        // Runs once when the class loads, before any activity inflates layouts, so AppCompat can
        // load vector drawables through resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    FirebaseAnalytics analytics;
    /**
     * Labels stored in consentState; requestConsent and the dialog buttons pick one, so other code
     * compares against these constants.
     */
    protected final String personalizedStatus = "PERSONALIZED";
    protected final String nonPersonalizedStatus = "NON_PERSONALIZED";
    protected final String unknownStatus = "UNKNOWN";
    protected final String errorStatus = "ERROR";
    protected final String yetStatus = "YET";
    protected final String noNeedStatus = "NO_NEED";
    /**
     * Stays at the YET label until the asynchronous consent callback or a dialog button replaces
     * it.
     */
    String consentState = yetStatus;
    /**
     * Set on the first process pause and never cleared here, so every later process resume re-runs
     * the purchase queries once billing has connected.
     */
    Boolean paused = false;
    /**
     * Set in onBillingSetupFinished whether or not setup returned OK.
     */
    Boolean billingConnected = false;
    List donationIds, moreDonationIds, subscriptionIds;
    /**
     * Filled by querySkuDetails with eight slots, one per id in donationIds followed by
     * moreDonationIds. Each slot is a two-string array of description and price and stays null
     * until its details arrive.
     */
    public Object[] inAppDetails = new Object[8];
    /**
     * One slot per subscriptionIds entry, each a six-string array of description, price, period
     * and the three introductory fields.
     */
    public Object[] subscriptionDetails = new Object[4];
    /**
     * Keyed by product id and read by launchPurchase and launchSubscription, so details must have
     * loaded before either is called.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Maps a product id to its purchase token; launchSubscription uses it to name the monthly
     * purchase that an annual one replaces. Both purchase queries clear it before they run.
     */
    private Map<String, String> purchaseTokens = new HashMap<>();
    /**
     * Screen density used to turn dp sizes into pixels in the consent dialog; 3 is only a starting
     * value until onCreate reads the real one.
     */
    float density = 3;
    /**
     * startTime is set at the start of onCreate, and startupMillis holds the elapsed time logged
     * at its end.
     */
    static Long startupMillis, startTime;
    protected ConsentInformation consentInformation;
    BillingClient billingClient;
    /**
     * Consume results are read but not acted on.
     */
    ConsumeResponseListener purchaseListener = (result, string) -> {
        result.getResponseCode();
    };
    /**
     * Product ids from the last purchase queries. Each list is set to null when its query fails or
     * finds nothing, so readers must check for null.
     */
    public ArrayList subscribedSkus = new ArrayList<>(), purchasedSkus = new ArrayList<>();

    SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded on platforms without built-in multidex support.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        startTime = System.currentTimeMillis();
        startupMillis = System.currentTimeMillis() - startTime;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Night mode comes from the stored 'modenight' value (default 1) and is applied before
        // super.onCreate, so the first activity starts in that mode.
        AppCompatDelegate.setDefaultNightMode(preferences.getInt("modenight", 1));
        SharedPreferences.Editor editor = preferences.edit();
        // The 'daynight' flag is reset on every start; deleteNotificationIfUnused treats it as one
        // of the reasons to keep the notification.
        editor.putBoolean("daynight", false);
        editor.apply();
        super.onCreate();
        // With no ad view, the consent check only records consentState, and outside the EEA it
        // also enables analytics collection.
        requestConsent(this, null);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // The four donation ids and their 'more' counterparts share positions. launchPurchase
        // switches index i to moreDonationIds[i] once donationIds[i] is owned, so both lists must
        // keep the same order and length.
        donationIds = new ArrayList();
        donationIds.add("donation.cola");
        donationIds.add("donation.hamburger");
        donationIds.add("donation.hamburger_set");
        donationIds.add("donation.extra_large_hamburger_set");
        moreDonationIds = new ArrayList();
        moreDonationIds.add("donation.more.cola");
        moreDonationIds.add("donation.more.hamburger");
        moreDonationIds.add("donation.more.hamburger_set");
        moreDonationIds.add("donation.more.extra_large_hamburger_set");
        // The order here fixes each id's slot in subscriptionDetails and the index passed to
        // launchSubscription; each monthly id is followed by its annual one.
        subscriptionIds = new ArrayList<>();
        subscriptionIds.add("hq_tts");
        subscriptionIds.add("hq_tts_annual");
        subscriptionIds.add("auto_translation");
        subscriptionIds.add("auto_translation_annual");
        // Pending purchases are enabled and this instance receives purchase updates.
        // startConnection reports back through onBillingSetupFinished, which starts the product
        // and purchase queries.
        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(this);
        density = getResources().getDisplayMetrics().density;

        // Limits are fetched only when a stored flag shows an active subscription; those flags
        // come from earlier runs of loadSubscriptions or onPurchasesUpdated.
        if (preferences.getBoolean("translationsubscription", false) || preferences.getBoolean("ttssubscription", false)) {
            // Reads the usage limits (one number per line) from a remote text file
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    URL url, obj;
                    HttpURLConnection con = null;
                    try {
                        obj = new URL("http://drive.google.com/uc?export=view&id=YOUR_FILE_ID");
                        url = obj;
                        con = (HttpURLConnection) obj.openConnection();
                        con.setRequestMethod("GET");
                        // The five-second connect and read timeouts apply to this first connection
                        // only; redirected connections keep the defaults.
                        con.setConnectTimeout(5000);
                        con.setReadTimeout(5000);
                        con.connect();
                        int status = con.getResponseCode();
                        // Follows temporary redirects (302) one hop at a time until some other
                        // status arrives, checking the Location header in both capitalizations.
                        while (true) {
                            if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
                                Map<String, List<String>> header = con.getHeaderFields();
                                if (header.containsKey("Location")) url = new URL(header.get("Location").get(0));
                                else if (header.containsKey("location"))
                                    url = new URL(header.get("location").get(0));
                                // The redirect response is closed and the connection dropped
                                // before the next URL is opened.
                                con.getInputStream().close();
                                con.disconnect();

                                con = (HttpURLConnection) url.openConnection();
                                con.setRequestMethod("GET");
                                con.connect();

                                status = con.getResponseCode();
                            } else {
                                // Any status other than 200 or 302 ends the loop with nothing
                                // stored.
                                if (status == HttpURLConnection.HTTP_OK) {
                                    InputStream is;
                                    BufferedReader rd;
                                    is = con.getInputStream();
                                    rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                                    int i = 0;
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Line i goes to the i-th limit key: 0 to limitT, 1 to
                                    // limitTPD, 2 to limitS and 3 to limitSPD, and lines after the
                                    // fourth are ignored. A line that is not all digits still
                                    // advances i, so the lines '100', 'n/a', '20' store limitT=100
                                    // and limitS=20 and leave limitTPD unchanged.
                                    while (true) {
                                        String buf = rd.readLine();
                                        if (buf == null) break;
                                        buf = buf.trim();
                                        // matches needs the whole trimmed line to be digits, so '
                                        // 12 ' passes after trimming but '1.5' or '-3' does not.
                                        if (buf.matches("[0-9]+?")) {
                                            switch (i) {
                                                case 0:
                                                    editor.putInt("limitT", Integer.parseInt(buf));
                                                    break;
                                                case 1:
                                                    editor.putInt("limitTPD", Integer.parseInt(buf));
                                                    break;
                                                case 2:
                                                    editor.putInt("limitS", Integer.parseInt(buf));
                                                    break;
                                                case 3:
                                                    editor.putInt("limitSPD", Integer.parseInt(buf));
                                                    break;
                                            }
                                        }
                                        i++;
                                    }
                                    // Every key read is written in one apply, after the whole body
                                    // has been read.
                                    editor.apply();
                                    rd.close();
                                    is.close();
                                }
                                break;
                            }
                        }
                    } catch (MalformedURLException e) {
                        // Gracefully exit here
                    } catch (ProtocolException e) {
                    } catch (IOException e) {
                    } finally {
                        // The connection is released on every path, including after an exception.
                        if (con != null)
                            con.disconnect();
                    }
                    // URL and network errors are swallowed, so on failure nothing is stored and
                    // the earlier limits stay in effect.
                    return null;
                }

                // Nothing happens on the UI thread after the download.
                @Override
                protected void onPostExecute(Void result) {
                }

                @Override
                protected void onCancelled() {
                }
            }.execute();
        }
        // アラームをセットする
        if ( preferences.getBoolean("autobackup", false) ) {
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            Intent intentAlarm = new Intent(getApplicationContext(), NotificationReceiver.class);
            intentAlarm.setAction("auto_backup");
            // Asks NotificationReceiver to schedule the backup alarm only when no PendingIntent
            // with action 'auto_backup' and request code 444 exists yet. FLAG_NO_CREATE makes
            // getBroadcast return null instead of creating one, so an alarm that is already
            // scheduled is not set again on every start.
            if (PendingIntent.getBroadcast(getApplicationContext(), 444, intentAlarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null && alarmManager != null) {
                Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
                intent.setAction("set_auto_backup");
                sendBroadcast(intent);
            }
        }
        // Asks NotificationReceiver to show the quick-create notification on each start while the
        // setting is on.
        if ( preferences.getBoolean("displayquickcreate", false) ) {
            Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
            intent.setAction("display_quick_create");
            sendBroadcast(intent);
        }
        // Measured from startTime to this point, so the logged value covers the whole of onCreate.
        startupMillis = System.currentTimeMillis() - startTime;
        Log.d("onCreate", "MyAppCreated:"+startupMillis);
    }

    /**
     * Process-level resume. Purchases are re-read only after an earlier pause and once billing has
     * connected, so purchase state is refreshed when the user comes back to the app.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        if (paused && billingConnected) {
            queryInAppPurchases();
            loadSubscriptions();
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
    }
    /**
     * Process-level pause; it only marks that a later resume should refresh purchases.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        paused = true;
    }
    /**
     * Closes the billing connection opened in onCreate.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        billingClient.endConnection();
    }

    /**
     * Stores the connection outcome in 'billingavailable', which showConsentDialog checks before
     * offering the pay button. Product details and both purchase lists are requested only on OK;
     * the three calls are asynchronous and their callbacks can arrive in any order.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        int billingResponse = result.getResponseCode();
        billingConnected = true;
        // Guards against preferences not having been set yet.
        if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (billingResponse == BillingClient.BillingResponseCode.OK) {
            preferences.edit().putBoolean("billingavailable", true).apply();
            querySkuDetails();
            queryInAppPurchases();
            loadSubscriptions();
        } else {
            preferences.edit().putBoolean("billingavailable", false).apply();
        }
    }

    /**
     * which is a position from 0 to 3 in donationIds. If that donation is already owned, the
     * 'more' id at the same position is bought instead: with which 1 and 'donation.hamburger'
     * owned, 'donation.more.hamburger' is launched. The details for the chosen id must already be
     * in skuDetailsMap, otherwise requireNonNull throws.
     */
    public void launchPurchase(Activity con, int which) {
        String id = (String) donationIds.get(which);
        if (purchasedSkus != null && purchasedSkus.contains(donationIds.get(which))) {
            id = (String) moreDonationIds.get(which);
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSkuDetails(Objects.requireNonNull(skuDetailsMap.get(id)));
        BillingFlowParams p = builder.build();
        con.setIntent(new Intent());
        billingClient.launchBillingFlow(con, p);
    }

    /**
     * which indexes subscriptionIds. Nothing is launched when the chosen id is already in
     * subscribedSkus. Choosing an annual plan while its monthly plan is active starts an upgrade
     * that passes the monthly purchase token from purchaseTokens with proration mode 1. Any other
     * choice starts a plain purchase, and every launched path needs the id's details in
     * skuDetailsMap.
     */
    public void launchSubscription(Activity con, int which) {
        String id = (String) subscriptionIds.get(which);
        if (subscribedSkus != null && subscribedSkus.contains(subscriptionIds.get(which))) {
        } else if (subscriptionIds.get(which).equals("auto_translation_annual") && subscribedSkus != null && subscribedSkus.contains("auto_translation")) {
            // The token that loadSubscriptions recorded for the monthly plan identifies the
            // subscription being replaced.
            BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(purchaseTokens.get("auto_translation"))
                    .setReplaceProrationMode(1)
                    .build();
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setSkuDetails(Objects.requireNonNull(skuDetailsMap.get(id)))
                    .setSubscriptionUpdateParams(params);
            BillingFlowParams p = builder.build();
            billingClient.launchBillingFlow(con, p);
        } else if (subscriptionIds.get(which).equals("hq_tts_annual") && subscribedSkus != null && subscribedSkus.contains("hq_tts")) {
            BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(purchaseTokens.get("hq_tts"))
                    .setReplaceProrationMode(1)
                    .build();
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setSkuDetails(Objects.requireNonNull(skuDetailsMap.get(id)))
                    .setSubscriptionUpdateParams(params);
            BillingFlowParams p = builder.build();
            con.setIntent(new Intent());
            billingClient.launchBillingFlow(con, p);
        } else {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setSkuDetails(Objects.requireNonNull(skuDetailsMap.get(id)));
            BillingFlowParams p = builder.build();
            con.setIntent(new Intent());
            billingClient.launchBillingFlow(con, p);
        }
    }

    /**
     * Re-reads active subscriptions and brings the stored flags in line with them:
     * 'translationsubscription' and 'ttssubscription' in default preferences, and
     * 'autotranslation' and 'hqtts' in each of the theme0 to theme4 files. The callback also
     * refreshes subscribedSkus and purchaseTokens, so both are current only once it has run.
     */
    public void loadSubscriptions() {
        List<String> subscriptionSkus = new ArrayList<>();
        purchaseTokens.clear();
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();
                if ( responseCode == BillingClient.BillingResponseCode.OK ) {
                    // With no subscriptions at all, every flag is cleared and subscribedSkus
                    // becomes null rather than an empty list.
                    if (list.isEmpty()) {
                        if (preferences == null)
                            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("translationsubscription", false);
                        editor.putBoolean("ttssubscription", false);
                        editor.apply();
                        for (int i = 0; i < 5; i++) {
                            SharedPreferences prefs = getSharedPreferences("theme" + i, MODE_PRIVATE);
                            SharedPreferences.Editor fileEditor = prefs.edit();
                            fileEditor.putBoolean("autotranslation", false);
                            fileEditor.putBoolean("hqtts", false);
                            fileEditor.apply();
                        }
                        subscribedSkus = null;
                    } else {
                        for (Iterator<Purchase> iterator = list.iterator(); iterator.hasNext(); ) {
                            Purchase purchase = iterator.next();
                            try {
                                // purchaseState 0 in the original JSON means purchased
                                if (new JSONObject(purchase.getOriginalJson()).getInt("purchaseState") == 0) {
                                    // Matching is by substring, so 'auto_translation_annual' also
                                    // sets the translation flag and 'hq_tts_annual' the TTS flag.
                                    // Only the first product id of each purchase is examined.
                                    if (Objects.requireNonNull(purchase.getSkus().get(0)).contains("auto_translation"))
                                        preferences.edit().putBoolean("translationsubscription", true).apply();
                                    if (Objects.requireNonNull(purchase.getSkus().get(0)).contains("hq_tts"))
                                        preferences.edit().putBoolean("ttssubscription", true).apply();
                                    subscriptionSkus.add(purchase.getSkus().get(0));
                                    purchaseTokens.put(purchase.getSkus().get(0), purchase.getPurchaseToken());
                                    Log.d("jsonRenewTrue", String.valueOf(purchase.getOriginalJson()));
                                }
                            } catch (JSONException e) {
                                // If the purchase JSON cannot be parsed, its id still counts as
                                // active, so its flags are not cleared below.
                                subscriptionSkus.add(purchase.getSkus().get(0));
                            }
                        }
                        // A feature is switched off only when neither its monthly nor its annual
                        // id is active. For example, with only 'hq_tts_annual' active, the
                        // translation flags are cleared and the TTS flags kept. The theme files
                        // are only ever cleared here, never set true.
                        if (!subscriptionSkus.contains("auto_translation_annual") && !subscriptionSkus.contains("auto_translation")) {
                            preferences.edit().putBoolean("translationsubscription", false).apply();
                            for (int i = 0; i < 5; i++) {
                                SharedPreferences prefs = getSharedPreferences("theme" + i, MODE_PRIVATE);
                                prefs.edit().putBoolean("autotranslation", false).apply();
                            }
                        }
                        if (!subscriptionSkus.contains("hq_tts_annual") && !subscriptionSkus.contains("hq_tts")) {
                            preferences.edit().putBoolean("ttssubscription", false).apply();
                            for (int i = 0; i < 5; i++) {
                                SharedPreferences prefs = getSharedPreferences("theme" + i, MODE_PRIVATE);
                                prefs.edit().putBoolean("hqtts", false).apply();
                            }
                        }
                        subscribedSkus = (ArrayList) subscriptionSkus;
                    }
                } else {
                    // After a failed query the stored flags are left as they are; only
                    // subscribedSkus is reset.
                    subscribedSkus = null;
                }
            }
        });
    }

    /**
     * Handles purchases finished through a billing flow; a null list with OK means there is
     * nothing to record. Products whose id matches neither feature name are treated as donations
     * and set 'purchased'.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchaseList == null) return;
            for (Purchase purchase : purchaseList) {
                if (preferences == null)
                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // 'More' donations are consumed so they can be bought again; everything else,
                // first donations and subscriptions included, is acknowledged.
                if (moreDonationIds.contains(purchase.getSkus().get(0)))
                    consumePurchase(purchase);
                else
                    acknowledgePurchase(purchase);
                // The purchase is recorded even when the dialog it was made from is gone.
                boolean dialogShowing = SettingsActivity.currentDialog != null && SettingsActivity.currentDialog.isShowing();
                    // The SettingsActivity dialog, switches and button are touched only while that
                    // dialog is showing; otherwise only preferences change.
                    if (dialogShowing) SettingsActivity.currentDialog.dismiss();
                    // This is a substring match on the first product id, so monthly and annual
                    // plans both turn the feature on in default preferences and in all five theme
                    // files.
                    if (Objects.requireNonNull(purchase.getSkus().get(0)).contains("auto_translation")) {
                        preferences.edit().putBoolean("translationsubscription", true).apply();
                        for (int i = 0; i < 5; i++) {
                            SharedPreferences prefs = getSharedPreferences("theme" + i, MODE_PRIVATE);
                            prefs.edit().putBoolean("autotranslation", true).apply();
                        }
                        if (dialogShowing) SettingsActivity.translationSwitch.setChecked(true);
                    } else if (Objects.requireNonNull(purchase.getSkus().get(0)).contains("hq_tts")) {
                        preferences.edit().putBoolean("ttssubscription", true).apply();
                        for (int i = 0; i < 5; i++) {
                            SharedPreferences prefs = getSharedPreferences("theme" + i, MODE_PRIVATE);
                            prefs.edit().putBoolean("hqtts", true).apply();
                        }
                        if (dialogShowing) SettingsActivity.ttsSwitch.setChecked(true);
                        // Fires the settings screen's language button as if it had been tapped.
                        if (dialogShowing) SettingsActivity.changeLanguageButton.performClick();
                        Log.d("tts", "performClick");
                    } else
                        preferences.edit().putBoolean("purchased", true).apply();
            }
        }
    }

    /**
     * Acknowledgement results are read but not acted on; for in-app items, the next
     * queryInAppPurchases acknowledges again if still needed.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        billingResult.getResponseCode();
    }

    /**
     * Nothing is done on disconnect, and billingConnected keeps its value.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Fetches the consent status for the publisher id and acts on it asynchronously. adView may be
     * null, as it is when called from onCreate; then only consentState is recorded, plus analytics
     * enabling outside the EEA. Otherwise an ad is loaded into adView, or the dialog is shown when
     * the status is unknown, and only an AdView instance actually receives ads.
     */
    public void requestConsent(Context context, Object adView) {
        consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Inside the EEA, or when location is unknown, the fetched status is saved back
                // and chooses the ad type; elsewhere personalized ads are used with no prompt.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    consentInformation.setConsentStatus(consentStatus);
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        consentState = personalizedStatus;
                        if (adView != null)
                            loadPersonalizedAd(adView);
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        consentState = nonPersonalizedStatus;
                        if (adView != null)
                            loadNonPersonalizedAd(adView);
                    } else if (consentStatus == ConsentStatus.UNKNOWN) {
                        consentState = unknownStatus;
                        // Showing the dialog throws BadTokenException when context cannot host a
                        // window; a non-personalized ad is loaded instead.
                        if (adView != null) try {
                            showConsentDialog(context, adView);
                        } catch (WindowManager.BadTokenException e) {
                            loadNonPersonalizedAd(adView);
                        }
                    }
                } else {
                    consentState = noNeedStatus;
                    if (adView != null) loadPersonalizedAd(adView);
                    else {
                        analytics = FirebaseAnalytics.getInstance(context);
                        analytics.setAnalyticsCollectionEnabled(true);
                    }
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // When the status cannot be fetched, ads fall back to non-personalized requests.
                consentState = errorStatus;
                if (adView != null) loadNonPersonalizedAd(adView);
            }
        });
    }

    /**
     * Builds the consent dialog in code: a centered title above a scrolling block of three texts.
     * Sizes are dp times density, so 2 dp of padding at density 3 gives 6 px. Each button records
     * the choice in consentState and in ConsentInformation, then loads the matching ad.
     */
    public void showConsentDialog(Context context, Object adView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView title = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        title.setGravity(Gravity.CENTER);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        title.setTextSize(15);
        title.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        title.setPadding((int) (2 * density), (int) (2 * density), (int) (2 * density), (int) (2 * density));
        title.setText(getString(R.string.privacytitle));

        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        layout1.setOrientation(LinearLayout.VERTICAL);

        TextView content1 = new TextView(context);
        content1.setTextColor(ContextCompat.getColor(context, R.color.color666));
        content1.setText(getString(R.string.privacytext1));
        content1.setPadding(0, 0, 0, (int) (8 * density));

        TextView content2 = new TextView(context);
        content2.setTextColor(ContextCompat.getColor(context, R.color.color333));
        content2.setTextSize(20);
        content2.setText(getString(R.string.privacytext2));
        content2.setPadding(0, 0, 0, (int) (8 * density));

        TextView content3 = new TextView(context);
        content3.setTextColor(ContextCompat.getColor(context, R.color.color666));
        content3.setText(getString(R.string.privacytext3));
        content3.setPadding(0, 0, 0, (int) (8 * density));

        layout1.addView(content1);
        layout1.addView(content2);
        layout1.addView(content3);
        scrollView.addView(layout1);
        layout.addView(title);
        layout.addView(scrollView);

        builder.setView(layout);
        builder.setPositiveButton(R.string.privacyyes, (dialog, which) -> {
            consentState = personalizedStatus;
            // The instance is fetched again from the dialog's context before the status is saved.
            consentInformation = ConsentInformation.getInstance(context);
            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
            if (adView != null)
                loadPersonalizedAd(adView);
        });
        builder.setNegativeButton(R.string.privacyno, (dialog, which) -> {
            consentState = nonPersonalizedStatus;
            consentInformation = ConsentInformation.getInstance(context);
            consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            if (adView != null)
                loadNonPersonalizedAd(adView);
        });
        // The pay option appears only when billing set up successfully and no donation has been
        // recorded.
        if (preferences.getBoolean("billingavailable", false) && !preferences.getBoolean("purchased", false))
            builder.setNeutralButton(R.string.privacypay, (dialog, which) -> {
                Intent intent = new Intent(context, SettingsActivity.class);
                // NEW_TASK is needed because the activity is started from the Application rather
                // than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("askdonate", true);
                startActivity(intent);
            });
        // The dialog cannot be cancelled, so the user must press one of the buttons to close it.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A default ad request with no consent extras.
     */
    public void loadPersonalizedAd(Object adView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adView instanceof AdView)
            ((AdView) adView).loadAd(adRequest);
    }

    public void loadNonPersonalizedAd(Object adView) {
        Bundle extras = new Bundle();
        // The 'npa' extra set to '1' asks the AdMob adapter for non-personalized ads.
        extras.putString("npa", "1");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        if (adView instanceof AdView)
            ((AdView) adView).loadAd(adRequest);
    }

    /**
     * Re-reads owned one-time products; purchaseTokens, which it shares with loadSubscriptions, is
     * cleared first. An item whose state is 0 or below and which is not a 'more' donation is
     * acknowledged if needed, counted in purchaseSkus and sets 'purchased'. Every other item,
     * including 'more' donations and any item whose state is above 0, goes to consumePurchase.
     */
    public void queryInAppPurchases() {
        List<String> purchaseSkus = new ArrayList<>();
        purchaseTokens.clear();
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();
                if ( responseCode == BillingClient.BillingResponseCode.OK ) {
                    // Owning no items clears 'purchased' and sets purchasedSkus to null; a failed
                    // query leaves 'purchased' untouched.
                    if (list.isEmpty()) {
                        if (preferences == null)
                            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        preferences.edit().putBoolean("purchased", false).apply();
                        purchasedSkus = null;
                    } else {
                        for (Iterator<Purchase> iterator = list.iterator(); iterator.hasNext(); ) {
                            Purchase purchase = iterator.next();
                            try {
                                if (new JSONObject(purchase.getOriginalJson()).getInt("purchaseState") <= 0 && !moreDonationIds.contains(purchase.getSkus().get(0))) {
                                    acknowledgePurchase(purchase);
                                    if (preferences == null)
                                        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    preferences.edit().putBoolean("purchased", true).apply();
                                    purchaseSkus.add(purchase.getSkus().get(0));
                                } else {
                                    consumePurchase(purchase);
                                }
                            } catch (JSONException e) {
                                // If the purchase JSON cannot be parsed, the id still counts as
                                // owned but is neither acknowledged nor consumed.
                                purchaseSkus.add(purchase.getSkus().get(0));
                            }
                        }
                        // The new list is published only after the loop, replacing the old
                        // reference.
                        purchasedSkus = (ArrayList) purchaseSkus;
                    }
                } else {
                    purchasedSkus = null;
                }
            }
        });
    }

    /**
     * Requests details for all eight in-app ids and the four subscription ids in two independent
     * asynchronous queries. Each result is stored in skuDetailsMap and copied into a display array
     * at the id's position in its request list. For example, 'donation.more.cola' is at index 4 of
     * the combined list, so its description and price land in inAppDetails[4].
     */
    public void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.addAll(donationIds);
        skuList.addAll(moreDonationIds);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            int responseCode = billingResult.getResponseCode();
            if ( responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null ) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.getSku();
                    skuDetailsMap.put(sku, skuDetails);
                    String name = skuDetails.getDescription();
                    String price = skuDetails.getPrice();
                    String[] array = {name, price};
                    inAppDetails[skuList.indexOf(sku)] = array;
                }
            }
        });
        List<String> skuList2 = new ArrayList<>(subscriptionIds);
        SkuDetailsParams.Builder params2 = SkuDetailsParams.newBuilder()
                .setSkusList(skuList2)
                .setType(BillingClient.SkuType.SUBS);
        // Subscription slots follow subscriptionIds, so 'auto_translation' goes to
        // subscriptionDetails[2]; the introductory cycle count is stored as text.
        billingClient.querySkuDetailsAsync(params2.build(), (billingResult, skuDetailsList) -> {
            int responseCode = billingResult.getResponseCode();
            if ( responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null ) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.getSku();
                    skuDetailsMap.put(sku, skuDetails);
                    String name = skuDetails.getDescription();
                    String price = skuDetails.getPrice();
                    String period = skuDetails.getSubscriptionPeriod();

                    String introductoryPrice = skuDetails.getIntroductoryPrice();
                    String introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
                    String introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());

                    String[] array = {name, price, period, introductoryPrice, introductoryPeriod, introductoryPriceCycles};
                    subscriptionDetails[skuList2.indexOf(sku)] = array;
                }
            }
        });
    }

    /**
     * Only unacknowledged purchases are sent, and the result comes back to
     * onAcknowledgePurchaseResponse.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    /**
     * Consumes by token with no state check; the result goes to purchaseListener.
     */
    public void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, purchaseListener);
    }

    /**
     * Asks NotificationReceiver to cancel alarms through the 'alarm_cancel' action and resets the
     * stored 'alarmno' value to 0. It reads default preferences itself, so any context will do.
     */
    static void cancelAlarm(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Intent cancelIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        cancelIntent.setAction("alarm_cancel");
        context.sendBroadcast(cancelIntent);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("alarmno", 0);
        editor.apply();
    }

    /**
     * Sends 'delete_notification' only when neither 'play' nor 'daynight' is set; if either flag
     * is true, the notification is kept.
     */
    static void deleteNotificationIfUnused(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if ( !preferences.getBoolean("play",false)
                && !preferences.getBoolean("daynight",false)) {
            Intent cancelIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
            cancelIntent.setAction("delete_notification");
            context.sendBroadcast(cancelIntent);
        }
    }

    /**
     * Resolves the string resource, then shows it as showToast does.
     */
    public static void showToastRes(Context context, int message, int duration) {
        String messageText = context.getString(message);
        showToast(context, messageText, duration);
    }
    /**
     * Any RuntimeException from building or showing the toast is ignored, so a failed toast does
     * not crash the caller.
     */
    public static void showToast(Context context, String messageText, int duration) {
        try {
            Toast toast = new Toast(context);
            showCustomToast(context, messageText, duration, toast);
        } catch (RuntimeException ignored) {}
    }
    /**
     * Inflates R.layout.toast, puts the text into its R.id.text view and shows that layout as the
     * toast's custom view with the given duration.
     */
    public static void showCustomToast(Context context, String messageText, int duration, Toast toast) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastLayout = inflater.inflate(R.layout.toast, null);
        TextView toastText = toastLayout.findViewById(R.id.text);
        toastText.setText(messageText);
        toast.setDuration(duration);
        toast.setView(toastLayout);
        toast.show();
    }
}
