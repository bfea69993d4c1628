/*
 * Runs the start screen of a flashcard app. It restores one theme's study filters (category
 * switches, memorized mode, tag, date period, sort order, page range) and shows how many rows of
 * the SQLite table cardstable match, plus per-category totals for the chosen tag. Every filter
 * change goes through updateCardCount, which rebuilds the shared WHERE fragments conditionsSql and
 * tagConditionsSql. Before CardActivity or GameActivity starts, savePreferences writes those
 * fragments and the UI state to preferences, and resetCardOrder then reads the fragments back to
 * flag the rows outside the chosen page. onCreate also wires the navigation drawer (locale, dark
 * mode, quick create), banner and rewarded ads, review and donation prompts, a first-run tutorial
 * and a one-time copy of an image folder.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Mirrors the phrases switch. updateCardCount adds "OR category = 2" while it is true. The
     * start and game buttons refuse to start when this flag and the other two category flags are
     * all false. savePreferences stores it in the current theme's file.
     */
    boolean phrasesSelected;
    boolean sentencesSelected;
    Spinner maxNumSpinner;
    /**
     * Assigned from getApplication() near the end of onCreate. loadRewardedAd reads
     * app.consentState, so it must not run before that assignment. In the shown code it is called
     * only from ad callbacks that are registered after it.
     */
    MyApplication app;
    /**
     * defaultPrefs holds app-wide flags and session keys. themePrefs is one of the files theme0 to
     * theme4, chosen in onCreate from the "theme" int. Every study setting is read from and
     * written to themePrefs, so each colour theme keeps its own filters, languages and timer.
     */
    SharedPreferences defaultPrefs, themePrefs;
    ImageButton theme1Button, theme2Button, theme3Button, theme4Button, themePlusButton;
    TextView tagText;
    LinearLayout tagLayout;
    private AdView adView;
    TagSelector tagSelector;
    /**
     * Cleared on every tap of the tag layout before it is handed to TagSelector.show, so each
     * selector session starts from an empty list.
     */
    ArrayList<String[]> tagList;
    /**
     * Mirrors the words switch and adds "OR category = 1" to the count query. It is set in
     * onCreate from the theme file and afterwards only by the switch listener.
     */
    boolean wordsSelected;
    /**
     * Captured after the locale override in onCreate, so strings fetched through it, such as
     * alltags and notags, use the chosen language.
     */
    Resources resources;
    LinearLayout donateLayout;

    /**
     * Matched in onActivityResult to recognise the folder picked from the image-migration dialog's
     * ACTION_OPEN_DOCUMENT_TREE request.
     */
    final int requestCodeImagesFolder = 9009;

    /**
     * memorizedMode cycles through 1, 2 and 0. In updateCardCount, 1 selects memorized = 0, 2
     * selects memorized < 2, and 0 selects memorized = 1. The ResId fields are resource ids
     * resolved from the current theme's custom attributes in onCreate and reused for tinting and
     * backgrounds.
     */
    int memorizedMode, themeStyle, accentColorResId, accentAlphaResId, radioButtonDrawableResId,
            switchThumbResId, switchBackgroundResId, borderResId;

    /**
     * Rewrites the stored tag in all five theme files from the localized "all" and "no tags"
     * labels to the fixed sentinels "All cards" and "No tags". It runs before a locale change
     * restarts the app, because the localized labels differ after the restart. onCreate then turns
     * the sentinels back into the new language's labels. For example, a stored value of the notags
     * label followed by "|verbs" becomes "No tags|verbs".
     */
    private void migrateTagPrefs() {
        // The indexes 0 to 4 produce the same file names (theme0 to theme4) that onCreate picks
        // from the "theme" preference.
        for (int i = 0; i < 5; i++) {
            SharedPreferences prefsOld = getSharedPreferences("theme" + i, MODE_PRIVATE);
            // A file with no tag yet falls back to the alltags label, so it is written as "All
            // cards".
            String tag = prefsOld.getString("tag", getString(R.string.alltags));
            if (tag.equals(getString(R.string.alltags))) {
                tag = "All cards";
            } else if (tag.equals(getString(R.string.notags))) {
                tag = "No tags";
            } else if (tag.startsWith(getString(R.string.notags) + "|")) {
                tag = tag.replaceFirst(getString(R.string.notags), "No tags");
            }
            SharedPreferences.Editor editor = prefsOld.edit();
            editor.putString("tag", tag);
            // Each language key is written back with its existing value, or with the default
            // computed now in the current locale. This pins those values so reads after the
            // restart do not pick up defaults from the new locale.
            editor.putString("locale_j", prefsOld.getString("locale_j", Locale.getDefault().toString()));
            editor.putString("language_1", prefsOld.getString("language_1", getString(R.string.english)));
            editor.putString("language_2", prefsOld.getString("language_2", getString(R.string.japanese)));
            editor.apply();
        }
    }

    private final int requestCodeNotifications = 1013;

    /**
     * Copies a document-tree node into a local File. A single document is streamed through a
     * 1024-byte buffer until read returns no more bytes. A directory gets its destination folder
     * created, and the copy recurses into each child that has a name; children with a null name
     * are skipped. mkdir makes only one level, which is enough because each parent folder is
     * created by the call one level up. Any IOException is thrown to the caller, and
     * onActivityResult catches it and shows a failure toast.
     */
    public void copyDocumentTree(DocumentFile node, File destination) throws IOException {
        if (!node.isDirectory()) {
            InputStream sin = getContentResolver().openInputStream(node.getUri());
            OutputStream fo = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int length;
            while ((length = sin.read(buf)) > 0) {
                fo.write(buf, 0, length);
            }
            sin.close();
            fo.close();
        } else {
            if (!destination.exists()) {
                destination.mkdir();
            }
            for (DocumentFile n : node.listFiles()) {
                String name = n.getName();
                if (name != null) {
                    copyDocumentTree(n, new File(destination, name));
                }
            }
        }
    }

    /**
     * Sets "imagesud" so the image-folder check in onCreate is skipped on every later start.
     */
    public void markImagesUpdated() {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("imagesud", true);
        editor.apply();
    }

    /**
     * Runs when the in-app review flow finishes, whatever the user did. It marks the app as
     * reviewed and adds one to opencount, which moves the count off the value in reviewCounts that
     * triggered the request. For example, 5 becomes 6, so the same count does not match again.
     */
    private void onReviewFlowComplete(Task task) {
        Log.d("review", "complete");
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("reviewed", true);
        editor.putInt("opencount", defaultPrefs.getInt("opencount", 0) + 1);
        editor.apply();
    }

    /**
     * Completion handler for requestReviewFlow, set up at the end of onCreate. A successful task
     * yields the ReviewInfo needed to launch the flow. On failure it only logs, so the review
     * request is dropped for that day.
     */
    private void launchReviewFlow(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            Log.d("review", "success");
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            manager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(this::onReviewFlowComplete);
        } else {
            Log.d("review", "error");
        }
    }

    /**
     * rewardedAd holds the most recently loaded ad. rewardReady tells the theme-plus dialog
     * whether to offer the ad (true) or the donation screen (false).
     */
    private RewardedAd rewardedAd;
    Boolean rewardReady = false;
    /**
     * Loads one rewarded ad that can unlock another theme. When consent is neither PERSONALIZED
     * nor NO_NEED, the request carries the "npa" = "1" extra so it is non-personalized. The
     * callbacks recolour the plus button: primary colour when loading fails, primary-dark when an
     * ad is ready. It is called after each banner load or banner failure, and again after a shown
     * ad is dismissed, but only while themeno is below maxThemeCount.
     */
    private void loadRewardedAd() {
        // Cleared before loading so that, until onAdLoaded fires, a tap on the plus button opens
        // the donation path instead of trying to show an ad.
        rewardReady = false;
        AdRequest adRequest;
        if (app.consentState.equals("PERSONALIZED") ||
                app.consentState.equals("NO_NEED")) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID", adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("rewardedAd", loadAdError.toString());
                // A failed load leaves rewardReady false, so the plus button stays visible but its
                // dialog offers donating.
                rewardReady = false;
                themePlusButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                themePlusButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdClicked() {
                        // Called when the ad is clicked.
                        Log.d("rewardedAd", "Ad was clicked.");
                    }

                    // A RewardedAd can be shown only once. After dismissal a new one is loaded,
                    // but only while themes remain locked. At themeno 4, with maxThemeCount 4, no
                    // further ads are requested.
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        int themeNo = defaultPrefs.getInt("themeno", 0);
                        if (themeNo < maxThemeCount) {
                            loadRewardedAd();
                        }
                        Log.d("rewardedAd", "Ad dismissed fullscreen content.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        Log.e("rewardedAd", "Ad failed to show fullscreen content.");
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded.
                        Log.d("rewardedAd", "Ad recorded an impression.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent(){
                        // Called when ad is shown.
                        Log.d("rewardedAd", "Ad showed fullscreen content.");
                    }
                });
                // Set only once the full-screen callback is attached, so a show triggered through
                // the dialog always has its callbacks.
                rewardReady = true;
                themePlusButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                themePlusButton.setVisibility(View.VISIBLE);
                Log.d("rewardedAd", "Ad was loaded.");
            }
        });
        // This check runs right after the load is started, before any callback. When billing is
        // available, the plus button appears at once in the primary colour until a load callback
        // recolours it.
        if (defaultPrefs.getBoolean("billingavailable", false)) {
            themePlusButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            themePlusButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Date-period inputs. The week and month spinners hold a count used as "this many back from
     * now". The year, month and date spinners form the from/to bounds of the custom range in
     * period 4.
     */
    Spinner periodMonthFromSpinner, periodMonthToSpinner, monthNumSpinner, weekNumSpinner,
            periodYearFromSpinner, periodDateFromSpinner, periodYearToSpinner, periodDateToSpinner;

    /**
     * totalStartText shows the number of cards that will be studied. selectedTotalText switches
     * between the singular and plural "selected" labels.
     */
    TextView selectedTotalText, totalStartText;
    /**
     * The four period panels inside periodScroll, in order: 1 all dates, 2 last N weeks, 3 last N
     * months, 4 a custom range. The panel with the border background is the active one.
     */
    LinearLayout period1Layout, period2Layout, period3Layout, period4Layout;

    /**
     * Copies the Images folder of a selected dAFlashcards folder into the app's files.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only this activity's folder request with RESULT_OK. Any other request code, or a
        // cancelled picker, falls to the else branch and shows the select-folder toast.
        if (requestCode == requestCodeImagesFolder && resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                DocumentFile root = DocumentFile.fromTreeUri(this, treeUri);
                // The picked tree must be named exactly dAFlashcards. Any other folder shows the
                // select-folder toast and leaves "imagesud" unset, so the dialog returns on the
                // next start.
                if (root != null && root.getName() != null && root.getName().equals("dAFlashcards")) {
                    DocumentFile imagesNode = root.findFile("Images");
                    if (imagesNode != null) {
                        // This is the same path onCreate checks. Once it exists, later starts mark
                        // the migration done without asking again.
                        File destination = new File(getExternalFilesDir(null) + "/Images");
                        try {
                            copyDocumentTree(imagesNode, destination);
                            MyApplication.showToast(this, getString(R.string.udimagesfinished), Toast.LENGTH_LONG);
                            // Marked only after a successful copy. On an exception the flag stays
                            // unset, so the dialog is offered again on the next start.
                            markImagesUpdated();
                        } catch (Exception e) {
                            String error = e.getMessage();
                            MyApplication.showToast(this, getString(R.string.notexcuted), Toast.LENGTH_LONG);
                            Log.d("udimages", error);
                        }
                    } else {
                        // A dAFlashcards folder without an Images child has nothing to copy, so
                        // the migration is treated as finished.
                        MyApplication.showToast(this, getString(R.string.udimagesfinished), Toast.LENGTH_LONG);
                        markImagesUpdated();
                    }
                } else {
                    MyApplication.showToast(this, getString(R.string.udimagesalertselectdafc), Toast.LENGTH_LONG);
                }
            }
        } else {
            MyApplication.showToast(this, getString(R.string.udimagesalertselectdafc), Toast.LENGTH_LONG);
        }
    }

    /**
     * Statistics labels filled by updateStatistics. The memorized views show a star prefix plus a
     * count; the total views show a plain count. The numbers 1 to 3 match card categories 1 to 3.
     */
    TextView memorizedTotalText, memorized1Text, memorized2Text, memorized3Text, totalTotalText, total1Text, total2Text, total3Text;

    /**
     * Number of unlockable themes (theme1 to theme4). It is compared with the stored "themeno" to
     * decide whether to keep loading rewarded ads and whether to hide the plus button.
     */
    int maxThemeCount = 4;
    /**
     * Set to 1 only when the pre-API-21 review bar is shown. The bar's click handler ignores
     * clicks in any other state.
     */
    int reviewState = 0;
    HorizontalScrollView periodScroll;
    RadioGroup fromIntoGroup;
    /**
     * Stays true until a global layout pass sees non-zero widths for both spacers and all four
     * panels. Until then every layout pass re-pads the spacers and re-centres the saved period.
     */
    Boolean firstLayoutPass = true;

    // Hides the status and navigation bars in landscape.
    static void applyImmersiveMode(int orientation, Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            // Portrait clears every system UI flag by passing 0, which brings the status and
            // navigation bars back.
            decorView.setSystemUiVisibility(0);
        }
    }

    /**
     * Reapplies immersive mode for the new orientation.
     *
     * @param newConfig Configuration
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig){
        // Uses the orientation from the new configuration, not from resources, because that is the
        // value being switched to.
        applyImmersiveMode(newConfig.orientation, this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sends APPWIDGET_UPDATE to every CreateCardWidget instance so they redraw after a theme
     * change. It also re-sends the quick-create broadcast when that notification is enabled. The
     * theme buttons call it just before restarting this activity.
     */
    private void notifyWidgets() {
        Intent widgetUpdate = new Intent();
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
        ComponentName widget = new ComponentName(getApplication(), CreateCardWidget.class);
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(widget));
        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        sendBroadcast(widgetUpdate);
        if (defaultPrefs.getBoolean("displayquickcreate", false)) {
            Intent quickCreate = new Intent(getApplicationContext(), NotificationReceiver.class);
            quickCreate.setAction("display_quick_create");
            sendBroadcast(quickCreate);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the locale is forced first, then the theme is set, then the layout is
        // inflated. This way strings, theme attributes and views all use the chosen language and
        // colours.
        super.onCreate(savedInstanceState);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        resources = this.getResources();
        // A null "locale" means follow the system language. zh_CN and zh_TW need the predefined
        // constants, because new Locale("zh_CN") would treat the whole string as a language code
        // with no region.
        String locale = defaultPrefs.getString("locale", null);
        if (locale != null) {
            Locale loc;
            if (locale.equals("zh_CN")) {
                loc = Locale.SIMPLIFIED_CHINESE;
            } else if (locale.equals("zh_TW")) {
                loc = Locale.TRADITIONAL_CHINESE;
            } else {
                loc = new Locale(locale);
            }
            Locale.setDefault(loc);
            Configuration config = new Configuration();
            config.locale = loc;
            resources.updateConfiguration(config, null);
        } else {
            // Restores the system locale explicitly, because an earlier override may have changed
            // the process default.
            Locale loc = Resources.getSystem().getConfiguration().locale;
            Locale.setDefault(loc);
            Configuration config = new Configuration();
            config.locale = loc;
            resources.updateConfiguration(config, null);
        }
        // "theme" values 1 to 4 pick a colour style and the matching theme file. Any other value,
        // including the default 0, uses the orange style and theme0.
        int selectedTheme = defaultPrefs.getInt("theme", 0);
        switch (selectedTheme) {
            case 1:
                themeStyle = R.style.AppTheme_Green;
                themePrefs = getSharedPreferences("theme1", MODE_PRIVATE);
                break;
            case 2:
                themeStyle = R.style.AppTheme_Purple;
                themePrefs = getSharedPreferences("theme2", MODE_PRIVATE);
                break;
            case 3:
                themeStyle = R.style.AppTheme_Blue;
                themePrefs = getSharedPreferences("theme3", MODE_PRIVATE);
                break;
            case 4:
                themeStyle = R.style.AppTheme_Pink;
                themePrefs = getSharedPreferences("theme4", MODE_PRIVATE);
                break;
            default:
                themeStyle = R.style.AppTheme_Orange;
                themePrefs = getSharedPreferences("theme0", MODE_PRIVATE);
                break;
        }
        // Must run before resolveAttribute and setContentView, or the custom attributes would
        // resolve from the manifest theme.
        setTheme(themeStyle);
        Resources.Theme theme = this.getTheme();
        TypedValue attributeColor = new TypedValue();
        TypedValue attributeColorAlpha = new TypedValue();
        // The theme attributes hold references to colour resources. Their resource ids are kept so
        // ContextCompat.getColor can resolve them where a tint is applied.
        theme.resolveAttribute(R.attr.customColorAccent, attributeColor, true);
        theme.resolveAttribute(R.attr.customColorAccentAlpha, attributeColorAlpha, true);
        accentColorResId = attributeColor.resourceId;
        accentAlphaResId = attributeColorAlpha.resourceId;
        LayerDrawable iconDrawable = (LayerDrawable) androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_edit, this.getTheme());
        // Tints only the layer with id "front" of the layered edit icon, using the theme's accent
        // colour. The other layers keep their own colours.
        androidx.core.graphics.drawable.DrawableCompat.setTint(androidx.core.graphics.drawable.DrawableCompat.wrap(iconDrawable.findDrawableByLayerId(R.id.front)),
                androidx.core.content.ContextCompat.getColor(MainActivity.this, accentColorResId));
        TypedValue attributeRadio = new TypedValue();
        theme.resolveAttribute(R.attr.customRadioButtonDrawable, attributeRadio, true);
        radioButtonDrawableResId = attributeRadio.resourceId;
        TypedValue attributeThumb = new TypedValue();
        theme.resolveAttribute(R.attr.customSwitchThumb, attributeThumb, true);
        switchThumbResId = attributeThumb.resourceId;
        TypedValue attributeSwitchBase = new TypedValue();
        theme.resolveAttribute(R.attr.customSwitchBackground, attributeSwitchBase, true);
        switchBackgroundResId = attributeSwitchBase.resourceId;
        TypedValue attributeBorder = new TypedValue();
        theme.resolveAttribute(R.attr.customBorder, attributeBorder, true);
        borderResId = attributeBorder.resourceId;

        // A purchased user gets the second layout. Some views, such as the detail toggle, are
        // looked up only for the unpurchased layout further down.
        if (defaultPrefs.getBoolean("purchased", false)) {
            setContentView(R.layout.activity_main_2);
        } else {
            setContentView(R.layout.activity_main);
        }
        // density replaces the field's initial 3.0f here. Every dp-to-pixel conversion in dialogs
        // and the ad size depends on it.
        density = resources.getDisplayMetrics().density;

        // Stops any background playback service when the start screen opens.
        stopService(new Intent(getApplicationContext(), PlayService.class));

        String lang1, lang2;
        // Language labels are per theme. They only feed the radio button captions, for example
        // "English" + into + "Japanese" for the first button.
        lang1 = themePrefs.getString("language_1", getString(R.string.english));
        lang2 = themePrefs.getString("language_2", getString(R.string.japanese));

        RadioButton enintojp = findViewById(R.id.enintojp);
        enintojp.setButtonDrawable(radioButtonDrawableResId);
        RadioButton jpintoen = findViewById(R.id.jpintoen);
        jpintoen.setButtonDrawable(radioButtonDrawableResId);
        enintojp.setText(lang1 + getString(R.string.into) + lang2);
        jpintoen.setText(lang2 + getString(R.string.into) + lang1);

        fromIntoGroup = findViewById(R.id.frominto);
        // The stored direction is the internal key "english" or "japanese", whatever the labels
        // say. Anything other than "english" selects the second button, and savePreferences writes
        // the key back from the checked button's resource name.
        String from = themePrefs.getString("translatefrom", "english");
        if (from.equals("english")) {
            fromIntoGroup.check(R.id.enintojp);
        } else {
            fromIntoGroup.check(R.id.jpintoen);
        }
        SwitchCompat wordsSwitch = findViewById(R.id.wordsswitch);
        SwitchCompat phrasesSwitch = findViewById(R.id.phrasesswitch);
        SwitchCompat sentencesSwitch = findViewById(R.id.sentencesswitch);

        ConstraintLayout memorizedSwitchLayout = findViewById(R.id.memorizedswitch);
        TextView memoSwitchText = findViewById(R.id.memoswitchtext);

        ImageView colorStar = findViewById(R.id.colorstar);
        ImageView grayStar = findViewById(R.id.graystar);
        colorStar.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, accentColorResId), PorterDuff.Mode.SRC_IN);
        grayStar.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        //categories
        wordsSwitch.setText(themePrefs.getString("category_1", getString(R.string.word)));
        phrasesSwitch.setText(themePrefs.getString("category_2", getString(R.string.phrase)));
        sentencesSwitch.setText(themePrefs.getString("category_3", getString(R.string.sentence)));
        // The switches are checked here before their listeners are attached further down.
        // Restoring them therefore triggers no recount, which is why the selected flags are also
        // set by hand.
        if (themePrefs.getBoolean("words", true)){
            wordsSwitch.setChecked(true);
            wordsSelected = true;
        }
        if (themePrefs.getBoolean("phrases", true)){
            phrasesSwitch.setChecked(true);
            phrasesSelected = true;
        }
        if (themePrefs.getBoolean("sentences", true)){
            sentencesSwitch.setChecked(true);
            sentencesSelected = true;
        }

        //memorized
        int savedMemorized = themePrefs.getInt("memorizedint", 2);
        switch (savedMemorized) {
            case 1:
                memorizedMode = 1;
                colorStar.setVisibility(View.INVISIBLE);
                grayStar.setVisibility(View.VISIBLE);
                memoSwitchText.setText(R.string.switchunmemorizedcards);
                break;
            case 2:
                memorizedMode = 2;
                colorStar.setVisibility(View.VISIBLE);
                grayStar.setVisibility(View.VISIBLE);
                memoSwitchText.setText(R.string.switchbothcards);
                break;
            case 0:
                memorizedMode = 0;
                colorStar.setVisibility(View.VISIBLE);
                grayStar.setVisibility(View.INVISIBLE);
                memoSwitchText.setText(R.string.switchmemorizedcards);
                break;
        }

        //tag
        tagSelector = new TagSelector();
        tagText = findViewById(R.id.tagText);
        String tagStringDefault = getString(R.string.alltags);
        // Reverses migrateTagPrefs. The sentinels "All cards" and "No tags" are replaced by this
        // locale's alltags and notags labels and written back, so the later string comparisons in
        // updateCardCount match.
        String tag = themePrefs.getString("tag", tagStringDefault);
        if (tag.equals("All cards")) {
            tag = getString(R.string.alltags);
            SharedPreferences.Editor editorTemp = themePrefs.edit();
            editorTemp.putString("tag", tag);
            editorTemp.apply();
        } else if (tag.equals("No tags")) {
            tag = getString(R.string.notags);
            SharedPreferences.Editor editorTemp = themePrefs.edit();
            editorTemp.putString("tag", tag);
            editorTemp.apply();
        } else if (tag.startsWith("No tags|")) {
            tag = tag.replaceFirst("No tags|", getString(R.string.notags));
            SharedPreferences.Editor editorTemp = themePrefs.edit();
            editorTemp.putString("tag", tag);
            editorTemp.apply();
        }
        tagText.setText(tag);
        // The marquee only scrolls while the view has focus. It is focusable, but not in touch
        // mode, so taps on it cannot take focus. The code briefly enables touch-mode focus around
        // requestFocus at the tag click and in the one-shot layout listener.
        tagText.setSingleLine();
        tagText.setFocusable(true);
        tagText.setFocusableInTouchMode(false);
        tagText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tagText.setMarqueeRepeatLimit(-1);
        // TagSelector writes the chosen tag into tagText, and this watcher recounts cards after
        // every change. The tutorial's setText of the demo tag reaches updateCardCount the same
        // way.
        tagText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateCardCount();
            }
        });

        tagLayout = findViewById(R.id.tagLayout);// Tag add button
        tagSelector = new TagSelector();
        tagList = new ArrayList<>();
        tagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the selector permanently turns off the tag hint ("tuto5") and hides its
                // overlay immediately.
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putBoolean("tuto5", false);
                editor.apply();
                findViewById(R.id.tuto5).setVisibility(View.GONE);
                findViewById(R.id.tuto5bal).setVisibility(View.GONE);
                tagList.clear();
                // tagList is emptied just before being passed in, so the selector builds a fresh
                // list each time.
                tagSelector.show(MainActivity.this, MainActivity.this.resources, tagText, tagList);
                tagText.setFocusableInTouchMode(true);
                tagText.requestFocus();
                tagText.setFocusableInTouchMode(false);
            }
        });

        //Counter
        totalStartText = findViewById(R.id.totalstart);
        selectedTotalText = findViewById(R.id.selectedtotal);
        memorizedTotalText = findViewById(R.id.memorizedt);
        memorized1Text = findViewById(R.id.memorized1);
        memorized2Text = findViewById(R.id.memorized2);
        memorized3Text = findViewById(R.id.memorized3);
        totalTotalText = findViewById(R.id.totalt);
        total1Text = findViewById(R.id.total1);
        total2Text = findViewById(R.id.total2);
        total3Text = findViewById(R.id.total3);

        theme1Button = findViewById(R.id.Theme1);
        theme2Button = findViewById(R.id.Theme2);
        theme3Button = findViewById(R.id.Theme3);
        theme4Button = findViewById(R.id.Theme4);
        themePlusButton = findViewById(R.id.ThemePlus);

        ImageButton theme0Button = findViewById(R.id.Theme0);
        theme0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each theme button stores its index in "theme", refreshes widgets, then restarts
                // this activity with CLEAR_TOP and NEW_TASK. The new onCreate applies the style
                // and switches themePrefs to that theme's file. Buttons 1 to 4 are only visible
                // once unlocked or purchased.
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putInt("theme", 0);
                editor.apply();
                notifyWidgets();
                Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(refresh);
            }
        });

        theme1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putInt("theme", 1);
                editor.apply();
                notifyWidgets();
                Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(refresh);
            }
        });
        theme2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putInt("theme", 2);
                editor.apply();
                notifyWidgets();
                Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(refresh);
            }
        });
        theme3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putInt("theme", 3);
                editor.apply();
                notifyWidgets();
                Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(refresh);
            }
        });
        theme4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putInt("theme", 4);
                editor.apply();
                notifyWidgets();
                Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(refresh);
            }
        });
        themePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog content is built in code. Its title and message use 20sp and 15sp
                // text with 16dp padding converted through density.
                androidx.appcompat.app.AlertDialog.Builder rewardDialog = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                LinearLayout layout = new LinearLayout(MainActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(MainActivity.this);
                title.setText(R.string.rewardtitle);
                title.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                title.setTextSize(20f);
                title.setPadding((int)(16*density), (int)(16*density), (int)(16*density), (int)(16*density));
                TextView message = new TextView(MainActivity.this);
                message.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                message.setTextSize(15f);
                message.setPadding((int)(16*density), 0, (int)(16*density), (int)(16*density));
                layout.addView(title);
                layout.addView(message);
                rewardDialog.setView(layout);
                rewardDialog.setNegativeButton(R.string.rewardno, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Nothing
                    }
                });
                // Without a loaded ad, the positive button leads to the donation screen. With one,
                // it shows the ad, and the reward adds one to "themeno" and reveals the next
                // button. For example, themeno 1 becomes 2 and theme2Button appears.
                if (!rewardReady) {
                    message.setText(R.string.rewardtext2);
                    rewardDialog.setPositiveButton(R.string.donate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent settings = new Intent(getApplication(), SettingsActivity.class);
                            settings.putExtra("askdonate", true);
                            startActivity(settings);
                        }
                    });
                } else {
                    message.setText(R.string.rewardtext);
                    rewardDialog.setPositiveButton(R.string.rewardyes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(rewardedAd != null) {
                                rewardedAd.show(MainActivity.this, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
                                        // Handle the reward.
                                        Log.d("rewardedAd", "The user earned the reward.");
                                        SharedPreferences.Editor editor = defaultPrefs.edit();
                                        editor.putInt("themeno", defaultPrefs.getInt("themeno", 0) + 1);
                                        editor.apply();
                                        updateThemeButtons();
                                    }
                                });
                            }
                        }
                    });
                }
                rewardDialog.show();
            }
        });
        // Applies the stored unlock count at startup. The banner callback may later also show
        // every button for purchased users.
        updateThemeButtons();

        ImageButton settingsButton = findViewById(R.id.Buttonsetting);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        //Spinner setting
        NavigationView navigationView = findViewById(R.id.navigation_header);
        // The locale spinner lives in the action view of a drawer menu item. The dark-theme
        // spinner further down reuses the same drawerSpinner id inside a different item.
        Spinner localeSpinner = navigationView.getMenu().findItem(R.id.menu_locale).getActionView().findViewById(R.id.drawerSpinner);
        ArrayList<String> localeArray = new ArrayList<>();
        localeArray.add(getString(R.string.def));
        // On API 21 and later each label gets an escaped prefix in front of the language name.
        // Older versions use the plain names. Both lists keep the same order.
        if (Build.VERSION.SDK_INT >= 21) {
            localeArray.add("\uD83C\uDDE9\uD83C\uDDEA Deutsch");
            localeArray.add("\uD83C\uDDEC\uD83C\uDDE7 English");
            localeArray.add("\uD83C\uDDEA\uD83C\uDDF8 Espanol");
            localeArray.add("\uD83C\uDDEB\uD83C\uDDF7 Français");
            localeArray.add("\uD83C\uDDEE\uD83C\uDDF3 हिन्दी");
            localeArray.add("\uD83C\uDDEF\uD83C\uDDF5 日本語");
            localeArray.add("\uD83C\uDDF0\uD83C\uDDF7 한국어");
            localeArray.add("\uD83C\uDDF5\uD83C\uDDF9 Português");
            localeArray.add("\uD83C\uDDF7\uD83C\uDDFA Русский");
            localeArray.add("\uD83C\uDDE8\uD83C\uDDF3 简体中文");
            localeArray.add("\uD83C\uDDF9\uD83C\uDDFC 繁體中文");
        } else {
            localeArray.add("Deutsch");
            localeArray.add("English");
            localeArray.add("Espanol");
            localeArray.add("Français");
            localeArray.add("हिन्दी");
            localeArray.add("日本語");
            localeArray.add("한국어");
            localeArray.add("Português");
            localeArray.add("Русский");
            localeArray.add("简体中文");
            localeArray.add("繁體中文");
        }
        // Parallel to localeArray: position i in one list describes the same choice as position i
        // in the other. Position 0 ("default") means remove the override. A new language must be
        // added to both lists at the same index.
        ArrayList<String> localeCodeArray = new ArrayList<>();
        localeCodeArray.add("default");
        localeCodeArray.add("de");
        localeCodeArray.add("en");
        localeCodeArray.add("es");
        localeCodeArray.add("fr");
        localeCodeArray.add("hi");
        localeCodeArray.add("ja");
        localeCodeArray.add("ko");
        localeCodeArray.add("pt");
        localeCodeArray.add("ru");
        localeCodeArray.add("zh_CN");
        localeCodeArray.add("zh_TW");
        ArrayAdapter<String> localeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, localeArray);
        localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        localeSpinner.setAdapter(localeAdapter);
        // Preselects the stored locale. A code not in the list leaves position 0 showing. Spinners
        // report their current selection once laid out, so the listener below runs at startup, and
        // its comparisons with the stored value make that first call do nothing.
        if (locale != null) {
            int pos = localeCodeArray.indexOf(locale);
            if (pos != -1) {
                localeSpinner.setSelection(pos);
            }
        }
        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String currentLocale = defaultPrefs.getString("locale", null);
                String newLocale = localeCodeArray.get(position);
                // Choosing "default" only acts when an override exists. The tags are migrated to
                // sentinels before the locale key is removed, then the app restarts so the new
                // language is applied from onCreate.
                if (position == 0) {
                    if (currentLocale != null) {
                        migrateTagPrefs();
                        defaultPrefs.edit().remove("locale").apply();
                        MainActivity.this.setIntent(null);
                        if (Build.VERSION.SDK_INT >= 21) {
                            Intent intent = new Intent(getApplication(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            // set alarm manager after 100 ms and restart app immediately
                            Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
                            defaultPrefs.edit().putBoolean("daynight", true).apply();
                            // Request codes 77 and 88 keep the two restart PendingIntents apart.
                            // FLAG_CANCEL_CURRENT replaces any pending one with the same code.
                            int requestCode = 77;
                            PendingIntent restartPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            android.app.AlarmManager alarmManager = (android.app.AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            if (alarmManager != null) {
                                // On API 20 and below, an exact alarm reopens the activity 100 ms
                                // later, after which the process kills itself. This gives a full
                                // restart rather than just a new activity.
                                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, restartPendingIntent);
                            }
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                } else {
                    // Restarts only when the picked code differs from the stored one, which also
                    // covers the startup selection callback.
                    if (currentLocale == null || !currentLocale.equals(newLocale)) {
                        migrateTagPrefs();
                        defaultPrefs.edit().putString("locale", newLocale).apply();
                        MainActivity.this.setIntent(null);
                        if (Build.VERSION.SDK_INT >= 21) {
                            Intent intent = new Intent(getApplication(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            // set alarm manager after 100 ms and restart app immediately
                            Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
                            defaultPrefs.edit().putBoolean("daynight", true).apply();
                            int requestCode = 88;
                            PendingIntent restartPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            android.app.AlarmManager alarmManager = (android.app.AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            if (alarmManager != null) {
                                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, restartPendingIntent);
                            }
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SwitchCompat quickCreateSwitch = navigationView.getMenu().findItem(R.id.menu_quickCreate).getActionView().findViewById(R.id.drawerSwitch);
        // Restores the switch before its listener is attached, so startup does not re-send the
        // broadcast.
        if (defaultPrefs.getBoolean("displayquickcreate", false)) {
            quickCreateSwitch.setChecked(true);
        }
        quickCreateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle stores the flag and broadcasts "display_quick_create" to
                // NotificationReceiver, which handles the notification for either value.
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putBoolean("displayquickcreate", isChecked);
                editor.apply();
                Intent quickCreate = new Intent(getApplicationContext(), NotificationReceiver.class);
                quickCreate.setAction("display_quick_create");
                sendBroadcast(quickCreate);
            }
        });

        Spinner darkThemeSpinner = navigationView.getMenu().findItem(R.id.menu_darkTheme).getActionView().findViewById(R.id.drawerSpinner);
        ArrayList<String> darkThemeArray = new ArrayList<>();
        darkThemeArray.add(getString(R.string.light));
        darkThemeArray.add(getString(R.string.dark));
        // The third, automatic option exists only on API 29 and later. On older versions a stored
        // 0 has no matching position.
        if (Build.VERSION.SDK_INT >= 29) {
            darkThemeArray.add(getString(R.string.auto));
        }
        ArrayAdapter<String> darkThemeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, darkThemeArray);
        darkThemeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        darkThemeSpinner.setAdapter(darkThemeAdapter);
        // Maps the stored night-mode value to a position: 1 to 0, 2 to 1, 0 to 2. The default 1
        // shows position 0. The listener below uses the inverse mapping.
        switch (defaultPrefs.getInt("modenight", 1)) {
            case 0:
                darkThemeSpinner.setSelection(2);
                break;
            case 1:
                darkThemeSpinner.setSelection(0);
                break;
            case 2:
                darkThemeSpinner.setSelection(1);
                break;
        }
        darkThemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                switch (position) {
                    case 0:
                        editor.putInt("modenight", 1);
                        break;
                    case 1:
                        editor.putInt("modenight", 2);
                        break;
                    case 2:
                        editor.putInt("modenight", 0);
                        break;
                }
                editor.apply();
                // The stored value is passed straight to both the global and this activity's night
                // mode 300 ms later. The initial selection callback writes back the value that was
                // already stored.
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        MainActivity.this.setIntent(null);
                        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(defaultPrefs.getInt("modenight", 1));
                        MainActivity.this.getDelegate().setLocalNightMode(defaultPrefs.getInt("modenight", 1));
                    }
                }, 300); // 0.3s
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Returning false keeps the tapped item from being shown as selected in the drawer.
        // Spinner items open their spinner through performClick on a posted runnable, and the
        // switch item toggles its switch.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_quickCreate:
                        quickCreateSwitch.toggle();
                        break;
                    case R.id.menu_darkTheme:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                darkThemeSpinner.performClick();
                            }
                        }, 10);
                        break;
                    case R.id.menu_locale:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                localeSpinner.performClick();
                            }
                        }, 10);
                        break;
                    case R.id.menu_settings:
                        // Opening settings from the drawer turns off the settings hint ("tuto0").
                        // Its overlay stays until the next onCreate re-reads the flag.
                        SharedPreferences.Editor editor = defaultPrefs.edit();
                        editor.putBoolean("tuto0", false);
                        editor.apply();
                        Intent settings = new Intent(getApplication(), SettingsActivity.class);
                        settings.putExtra("mode", "mode_settings");
                        startActivity(settings);
                        break;
                    case R.id.menu_premium:
                        Intent premium = new Intent(getApplication(), SettingsActivity.class);
                        premium.putExtra("mode", "mode_settings");
                        premium.putExtra("openpremium", true);
                        startActivity(premium);
                        break;
                    case R.id.menu_file:
                        Intent file = new Intent(getApplication(), SettingsActivity.class);
                        file.putExtra("mode", "mode_file");
                        startActivity(file);
                        break;
                    case R.id.menu_donate:
                        Intent donate = new Intent(getApplication(), SettingsActivity.class);
                        donate.putExtra("askdonate", true);
                        startActivity(donate);
                        break;
                    case R.id.menu_review:
                        // Opens the store page, and a missing store app is logged instead of
                        // crashing.
                        Intent review = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dorvedex.java_conf.gr.jp.flashcard"));
                        try {
                            startActivity(review);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.menu_help:
                        Intent about = new Intent(getApplication(), SettingsActivity.class);
                        about.putExtra("mode", "mode_about");
                        startActivity(about);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        //Card add button
        ImageButton cardAddButton = findViewById(R.id.Buttonnew);
        cardAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a card turns off the new-card hint ("tuto1").
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putBoolean("tuto1", false);
                editor.apply();
                Intent intent = new Intent(getApplication(), InputActivity.class);
                startActivity(intent);
            }
        });

        //Show all button
        ImageButton listButton = findViewById(R.id.Buttonlist);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), ListActivity.class);
                startActivity(intent);
            }
        });

        // category
        wordsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                wordsSelected = isChecked;
                updateCardCount();
            }
        });
        phrasesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                phrasesSelected = isChecked;
                updateCardCount();
            }
        });
        sentencesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                sentencesSelected = isChecked;
                updateCardCount();
            }
        });

        //memorized
        memorizedSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap cycles 1 to 2 to 0 and back to 1: unmemorized only, then both, then
                // memorized only. The coloured and grey stars show which states are included, and
                // the count is refreshed.
                switch (memorizedMode) {
                    case 1:
                        memorizedMode = 2;
                        colorStar.setVisibility(View.VISIBLE);
                        grayStar.setVisibility(View.VISIBLE);
                        memoSwitchText.setText(R.string.switchbothcards);
                        break;
                    case 2:
                        memorizedMode = 0;
                        colorStar.setVisibility(View.VISIBLE);
                        grayStar.setVisibility(View.INVISIBLE);
                        memoSwitchText.setText(R.string.switchmemorizedcards);
                        break;
                    case 0:
                        memorizedMode = 1;
                        colorStar.setVisibility(View.INVISIBLE);
                        grayStar.setVisibility(View.VISIBLE);
                        memoSwitchText.setText(R.string.switchunmemorizedcards);
                        break;
                }
                updateCardCount();
            }
        });

        periodScroll = findViewById(R.id.periodScroll);
        spaceLeft = findViewById(R.id.spaceLeft);
        period1Layout = findViewById(R.id.period1);
        period2Layout = findViewById(R.id.period2);
        period3Layout = findViewById(R.id.period3);
        period4Layout = findViewById(R.id.period4);
        spaceRight = findViewById(R.id.spaceRight);
        weekNumSpinner = findViewById(R.id.weeknum);
        monthNumSpinner = findViewById(R.id.monthnum);
        periodYearFromSpinner = findViewById(R.id.fromyear);
        periodMonthFromSpinner = findViewById(R.id.frommonth);
        periodDateFromSpinner = findViewById(R.id.fromdate);
        periodYearToSpinner = findViewById(R.id.toyear);
        periodMonthToSpinner = findViewById(R.id.tomonth);
        periodDateToSpinner = findViewById(R.id.todate);
        periodScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        maxNumSpinner = findViewById(R.id.maxnum);
        numFromToSpinner = findViewById(R.id.numfromto);

        // One listener for all period and page-size spinners. Any selection change reruns the full
        // count, and through it the page list and statistics.
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                updateCardCount();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        };

        weekNumSpinner.setOnItemSelectedListener(itemSelectedListener);
        monthNumSpinner.setOnItemSelectedListener(itemSelectedListener);
        periodYearFromSpinner.setOnItemSelectedListener(itemSelectedListener);
        periodMonthFromSpinner.setOnItemSelectedListener(itemSelectedListener);
        periodDateFromSpinner.setOnItemSelectedListener(itemSelectedListener);
        periodYearToSpinner.setOnItemSelectedListener(itemSelectedListener);
        periodMonthToSpinner.setOnItemSelectedListener(itemSelectedListener);
        periodDateToSpinner.setOnItemSelectedListener(itemSelectedListener);
        maxNumSpinner.setOnItemSelectedListener(itemSelectedListener);
        numFromToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                // While disabled, the spinner holds the "---" placeholder, which cannot be parsed.
                // For an item like "51-100", num1 is 50 and num2 is 100, so cardCount becomes 50,
                // the size of that page.
                if (numFromToSpinner.isEnabled()) {
                    String numFromToText = numFromToSpinner.getItemAtPosition(position).toString();
                    int num1 = Integer.parseInt(numFromToText.substring(0, numFromToText.indexOf("-"))) - 1;
                    int num2 = Integer.parseInt(numFromToText.substring(numFromToText.indexOf("-") + 1));
                    cardCount = num2 - num1;
                    totalStartText.setText(String.valueOf(cardCount));
                    if (cardCount == 1) {
                        selectedTotalText.setText(R.string.singleselected);
                    } else {
                        selectedTotalText.setText(R.string.selected);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });

        //Detail Switch
        if (!defaultPrefs.getBoolean("purchased", false)) {
            TextView switchTextView = findViewById(R.id.detail);
            switchTextView.setText("▼" + getString(R.string.detailedsettings));
            detailLayout = findViewById(R.id.detailLayout);
            switchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A height of 0 means collapsed. Before opening, the scroll view is centred on
                    // the active panel. For example, with spaceLeft 100, period1 200, period2 200
                    // and a 400-wide scroll view, period 2 centres at 100 + 200 + 100 - 200 = 200.
                    // Period 1 keeps position 0.
                    int detailHeight = detailLayout.getHeight();
                    if (detailHeight == 0) {
                        int scrollPos = 0;
                        switch (periodIndex) {
                            case 2:
                                scrollPos = spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
                                break;
                            case 3:
                                scrollPos = spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
                                break;
                            case 4:
                                scrollPos = spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() + period4Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
                                break;
                        }
                        periodScroll.scrollTo(scrollPos, 0);
                        switchTextView.setText("▲" + getString(R.string.detailedsettings));
                        // Measures with an exact width and an UNSPECIFIED height to get the
                        // content's full height. The open animation runs from the current height
                        // to that value.
                        detailLayout.measure(View.MeasureSpec.makeMeasureSpec(detailLayout.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        detailFullHeight = detailLayout.getMeasuredHeight();
                        Animation open = new HeightAnimation(detailLayout, detailHeight, detailFullHeight);
                        open.setDuration(200);
                        detailLayout.getLayoutParams().height = 1;
                        detailLayout.requestLayout();
                        detailLayout.startAnimation(open);
                    } else {
                        switchTextView.setText("▼" + getString(R.string.detailedsettings));
                        Animation close = new HeightAnimation(detailLayout, detailHeight, 0);
                        close.setDuration(200);
                        detailLayout.startAnimation(close);
                    }
                }
            });
        }
        periodScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The spacers get half the leftover width, so the first and last panels can sit
                // centred. With a 400-wide scroll view and a 200-wide period1, padding1 is (400 -
                // 200) / 2 = 100. A zero or negative value falls back to 1.
                if (firstLayoutPass) {
                    int padding1 = 0, padding2 = 0, scrollPos = 0;
                    if (spaceLeft.getWidth() != 0 && spaceRight.getWidth() != 0 && period1Layout.getWidth() != 0 &&
                            period2Layout.getWidth() != 0 && period3Layout.getWidth() != 0 && period4Layout.getWidth() != 0) {
                        firstLayoutPass = false;
                    }
                    padding1 = (periodScroll.getWidth() - period1Layout.getWidth()) / 2;
                    padding2 = (periodScroll.getWidth() - period4Layout.getWidth()) / 2;
                    if (padding1 > 0) {
                        spaceLeft.setMinimumWidth(padding1);
                    } else {
                        spaceLeft.setMinimumWidth(1);
                    }
                    if (padding2 > 0) {
                        spaceRight.setMinimumWidth(padding2);
                    } else {
                        spaceRight.setMinimumWidth(1);
                    }
                    int savedPeriod = themePrefs.getInt("period", 1);
                    switch (savedPeriod) {
                        case 2:
                            periodIndex = 2;
                            // Uses padding1 instead of spaceLeft.getWidth(), because the minimum
                            // width set just above takes effect only in a later layout pass.
                            scrollPos = padding1 + period1Layout.getWidth() + period2Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
                            periodScroll.scrollTo(scrollPos, 0);
                            period2Layout.setBackgroundResource(borderResId);
                            break;
                        case 3:
                            periodIndex = 3;
                            scrollPos = padding1 + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
                            periodScroll.scrollTo(scrollPos, 0);
                            period3Layout.setBackgroundResource(borderResId);
                            break;
                        case 4:
                            periodIndex = 4;
                            scrollPos = padding1 + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() + period4Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
                            periodScroll.scrollTo(scrollPos, 0);
                            period4Layout.setBackgroundResource(borderResId);
                            break;
                        // Period 1 needs no scrolling, since it already sits at the left with the
                        // spacer in front. Any stored period outside 1 to 4 leaves periodIndex and
                        // the borders unchanged here.
                        case 1:
                            periodIndex = 1;
                            period1Layout.setBackgroundResource(borderResId);
                            break;
                    }
                }
            }
        });

        //saved period
        weekNumSpinner.setSelection(themePrefs.getInt("weeknum", 0));
        monthNumSpinner.setSelection(themePrefs.getInt("monthnum", 0));
        periodYearFromSpinner.setSelection(themePrefs.getInt("fromyear", 10));
        periodMonthFromSpinner.setSelection(themePrefs.getInt("frommonth", 0));
        periodDateFromSpinner.setSelection(themePrefs.getInt("fromdate", 0));
        periodYearToSpinner.setSelection(themePrefs.getInt("toyear", 10));
        periodMonthToSpinner.setSelection(themePrefs.getInt("tomonth", 11));
        periodDateToSpinner.setSelection(themePrefs.getInt("todate", 30));
        maxNumSpinner.setSelection(themePrefs.getInt("maxnum", 0));

        //sort
        LinearLayout sortButton = findViewById(R.id.sortbutton);
        ImageView sortButtonFront = findViewById(R.id.sortbuttonfront);
        sortButtonFront.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, accentColorResId));
        TextView sortText = findViewById(R.id.sorttext);
        // The stored order is a literal SQL ORDER BY fragment that resetCardOrder inserts as is. A
        // tap cycles DESC to ASC to RANDOM() and back. An unrecognised stored value matches no
        // case, and tapping then does not change it.
        sortOrder = themePrefs.getString("order", "inputdate DESC");
        switch (sortOrder) {
            case "inputdate DESC":
                sortButtonFront.setImageResource(R.drawable.ic_menu_sort_desc);
                sortText.setText(R.string.newold);
                break;
            case "inputdate ASC":
                sortButtonFront.setImageResource(R.drawable.ic_menu_sort_asc);
                sortText.setText(R.string.oldnew);
                break;
            case "RANDOM()":
                sortButtonFront.setImageResource(R.drawable.ic_menu_sort_random);
                sortText.setText(R.string.random);
                break;
        }
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (sortOrder) {
                    case "inputdate DESC":
                        sortOrder = "inputdate ASC";
                        sortButtonFront.setImageResource(R.drawable.ic_menu_sort_asc);
                        sortText.setText(R.string.oldnew);
                        break;
                    case "inputdate ASC":
                        sortOrder = "RANDOM()";
                        sortButtonFront.setImageResource(R.drawable.ic_menu_sort_random);
                        sortText.setText(R.string.random);
                        break;
                    case "RANDOM()":
                        sortOrder = "inputdate DESC";
                        sortButtonFront.setImageResource(R.drawable.ic_menu_sort_desc);
                        sortText.setText(R.string.newold);
                        break;
                }
                updateCardCount();
            }
        });

        //Period View
        periodScroll.setOnTouchListener(new View.OnTouchListener() {
            int scrollStart = 0;
            int scrollDuringTouch;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // DOWN is consumed. UP snaps to the nearest panel through snapPeriodOnRelease.
                // MOVE returns false so the scroll view keeps scrolling while
                // highlightPeriodOnScroll moves the border.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrollStart = periodScroll.getScrollX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        scrollDuringTouch = periodScroll.getScrollX();
                        snapPeriodOnRelease();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        scrollDuringTouch = periodScroll.getScrollX();
                        highlightPeriodOnScroll();
                        return false;
                }
                return false;
            }
        });

        //Game View
        Button timerButton = findViewById(R.id.timerbutton);
        // Tints the top compound drawable of each action button with the light background colour.
        timerButton.getCompoundDrawables()[1].setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.BackgroundLight), PorterDuff.Mode.SRC_IN);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                TextView titleText = new TextView(MainActivity.this);
                LinearLayout dialogLayout = new LinearLayout(MainActivity.this);
                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                titleText.setGravity(Gravity.CENTER);
                titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                titleText.setTextSize(15f);
                titleText.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                titleText.setPadding((int) (2 * density), (int) (2 * density), (int) (2 * density), (int) (2 * density));
                titleText.setText(R.string.timer);
                ScrollView scrollView = new ScrollView(MainActivity.this);
                LinearLayout layout = new LinearLayout(MainActivity.this);
                layout.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (4 * density));
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView timeText = new TextView(MainActivity.this);
                timeText.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.color666));
                timeText.setText(getString(R.string.interval));
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(0, 0, 0, (int) (8 * density));
                // The dialog's views are wrapped in the current theme style so the switch and
                // spinners use the theme's colours. The thumb and track drawables come from the
                // resolved theme attributes.
                SwitchCompat timerSwitch = new SwitchCompat(new ContextThemeWrapper(MainActivity.this, themeStyle));
                timerSwitch.setThumbDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(resources, switchThumbResId, MainActivity.this.getTheme()));
                timerSwitch.setTrackDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(resources, switchBackgroundResId, MainActivity.this.getTheme()));
                timerSwitch.setText(getString(R.string.timerswitch));
                timerSwitch.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.color666));
                timerSwitch.setLayoutParams(param);
                timerSwitch.setChecked(themePrefs.getBoolean("timer", true));
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param2.setMargins(0, 0, 0, (int) (8 * density));
                TextView text1 = new TextView(MainActivity.this);
                TextView text2 = new TextView(MainActivity.this);
                text1.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.color666));
                text2.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.color666));
                text1.setText(" : ");
                text2.setText(" : ");
                Spinner hourSpinner = new Spinner(new ContextThemeWrapper(MainActivity.this, themeStyle));
                Spinner minuteSpinner = new Spinner(new ContextThemeWrapper(MainActivity.this, themeStyle));
                Spinner secondSpinner = new Spinner(new ContextThemeWrapper(MainActivity.this, themeStyle));
                hourSpinner.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
                minuteSpinner.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
                secondSpinner.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
                hourSpinner.setLayoutParams(param2);
                minuteSpinner.setLayoutParams(param2);
                secondSpinner.setLayoutParams(param2);
                ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item);
                ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item);
                hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                minuteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Builds labels 00 to 59: hours take 00 to 48 (i below 49), minutes take all 60.
                // The seconds spinner shares the minute adapter. Because labels start at 00, each
                // stored position equals the value it shows, for example position 15 is 15
                // minutes.
                for (int i = 0; i < 60; i++) {
                    String num = String.valueOf(i);
                    if (i < 10) {
                        num = "0" + num;
                    }
                    if (i < 49) {
                        hourAdapter.add(num);
                    }
                    minuteAdapter.add(num);
                }
                hourSpinner.setAdapter(hourAdapter);
                minuteSpinner.setAdapter(minuteAdapter);
                secondSpinner.setAdapter(minuteAdapter);
                hourSpinner.setSelection(themePrefs.getInt("timerh", 0));
                minuteSpinner.setSelection(themePrefs.getInt("timerm", 15));
                secondSpinner.setSelection(themePrefs.getInt("timers", 0));
                LinearLayout timeLayout = new LinearLayout(MainActivity.this);
                timeLayout.setGravity(Gravity.END);
                // The row is forced left-to-right so hours, minutes and seconds stay in that
                // order. In RTL locales only the gravity changes, moving the row to the left edge.
                timeLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                if (androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(java.util.Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                    timeLayout.setGravity(Gravity.LEFT);
                }
                timeLayout.addView(hourSpinner);
                timeLayout.addView(text1);
                timeLayout.addView(minuteSpinner);
                timeLayout.addView(text2);
                timeLayout.addView(secondSpinner);
                layout.addView(timerSwitch);
                layout.addView(timeText);
                layout.addView(timeLayout);
                scrollView.addView(layout);
                dialogLayout.addView(titleText);
                dialogLayout.addView(scrollView);
                builder.setView(dialogLayout);
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Handle cancel
                    }
                });
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Handle OK
                        SharedPreferences.Editor editor = themePrefs.edit();
                        // The timer settings are stored per theme. savePreferences("main") and
                        // resetCardOrder then run as they do before a game starts.
                        editor.putBoolean("timer", timerSwitch.isChecked());
                        editor.putInt("timerh", hourSpinner.getSelectedItemPosition());
                        editor.putInt("timerm", minuteSpinner.getSelectedItemPosition());
                        editor.putInt("timers", secondSpinner.getSelectedItemPosition());
                        editor.apply();
                        MainActivity.this.savePreferences("main");
                        MainActivity.this.resetCardOrder();
                    }
                });
                builder.show();
            }
        });

        Button startButton = findViewById(R.id.startbutton);
        startButton.getCompoundDrawables()[1].setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.BackgroundLight), PorterDuff.Mode.SRC_IN);
        Button gameButton = findViewById(R.id.gamebutton);
        gameButton.getCompoundDrawables()[1].setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.BackgroundLight), PorterDuff.Mode.SRC_IN);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String toastString;
                Intent intent;
                String activity;
                int cardThreshold;
                // The study button needs at least one matching card (more than 0). The game button
                // needs more than 5, and its toast says cards are required. Both refuse when no
                // category is on, whatever the count.
                if (view.getId() == R.id.startbutton) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("tuto2", false);
                    editor.apply();
                    activity = "card";
                    cardThreshold = 0;
                    toastString = getString(R.string.nocards);
                    intent = new Intent(getApplication(), CardActivity.class);
                } else {
                    cardThreshold = 5;
                    activity = "main";
                    toastString = getString(R.string.cardsrequired);
                    intent = new Intent(getApplication(), GameActivity.class);
                }
                if (!wordsSelected && !phrasesSelected && !sentencesSelected) {
                    MyApplication.showToast(MainActivity.this, getString(R.string.selectcategory), Toast.LENGTH_SHORT);
                } else if (cardCount > cardThreshold) {
                    // savePreferences must come first. resetCardOrder reads "conditionssql" and
                    // "tagconditionssql" from defaultPrefs, and apply() updates the in-memory
                    // values at once, so the reorder sees the fragments just built by
                    // updateCardCount.
                    savePreferences(activity);
                    resetCardOrder();
                    startActivity(intent);
                } else {
                    MyApplication.showToast(MainActivity.this, toastString, Toast.LENGTH_SHORT);
                }
            }
        };
        startButton.setOnClickListener(clickListener);
        gameButton.setOnClickListener(clickListener);

        // Computes the count once the restored switches, tag and mode are in place. It also sets
        // the fragments that savePreferences stores at the end of onCreate.
        updateCardCount();
        // A pending backup error is cleared and the file screen is opened with a flag to report
        // it.
        if (defaultPrefs.getBoolean("autobackuperror", false)) {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putBoolean("autobackuperror", false);
            editor.apply();
            Intent settings = new Intent(getApplication(), SettingsActivity.class);
            settings.putExtra("autobackuperror", true);
            settings.putExtra("mode", "mode_file");
            startActivity(settings);
        }
        // One-time image migration. If the Images folder already exists in the app's files it is
        // marked done. Otherwise the cards table is searched for text containing "[dAFc". No match
        // marks it done, and a match shows the dialog.
        if (defaultPrefs.getBoolean("imagesud", false)) {
            // do nothing
        } else {
            File checkExists = new File(getExternalFilesDir(null) + "/Images");
            if (checkExists.exists()) {
                markImagesUpdated();
            } else {
                SQLiteDatabase db = new FlashcardDatabaseHelper(getApplicationContext()).getWritableDatabase();
                Cursor cursor = null;
                int count = 0;
                try {
                    // LIMIT 1 limits the rows of the COUNT result, not the rows counted, so count
                    // can be larger than 1.
                    String sqlStr = "SELECT COUNT(*) FROM cardstable WHERE english LIKE '%[dAFc%' OR japanese LIKE '%[dAFc%' LIMIT 1;";
                    cursor = db.rawQuery(sqlStr, null);
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } catch (SQLiteException e) {
                    // nothing to do
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (count > 0) {
                        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                        LinearLayout layout = new LinearLayout(getApplicationContext());
                        layout.setOrientation(LinearLayout.VERTICAL);
                        TextView title = new TextView(this);
                        title.setTextColor(resources.getColor(R.color.colorPrimaryDark));
                        title.setTextSize(20f);
                        title.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (16 * density));
                        TextView message = new TextView(this);
                        title.setText(getString(R.string.udimageschangesaveplace));
                        if (Build.VERSION.SDK_INT >= 21) {
                            message.setText(getString(R.string.udimagestostart));
                        } else {
                            message.setText(getString(R.string.udimagesmovefolder));
                        }
                        message.setTextColor(resources.getColor(R.color.colorPrimaryDark));
                        message.setTextSize(15f);
                        message.setPadding((int) (16 * density), 0, (int) (16 * density), (int) (16 * density));
                        layout.addView(title);
                        layout.addView(message);
                        alert.setView(layout);
                        // Folder picking needs ACTION_OPEN_DOCUMENT_TREE, available from API 21.
                        // Older versions get a message and only the close and do-not-show buttons.
                        if (Build.VERSION.SDK_INT >= 21) {
                            alert.setPositiveButton(resources.getString(R.string.udimagesselectdafcfolder), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, requestCodeImagesFolder);
                                }
                            });
                        }
                        alert.setNegativeButton(resources.getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing
                            }
                        });
                        // Only "do not show" marks the migration done. Close leaves the flag
                        // unset, so the dialog appears again on the next start.
                        alert.setNeutralButton(getString(R.string.donotshow), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                markImagesUpdated();
                            }
                        });
                        alert.show();
                    } else {
                        markImagesUpdated();
                    }
                }
            }
        }
        AlarmManager nextAlarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // From API 34, when the timer is on and exact alarms are not allowed, the system settings
        // page for that permission is opened on every start until it is granted.
        if (Build.VERSION.SDK_INT >= 34 && themePrefs.getBoolean("timer", true) && !nextAlarm.canScheduleExactAlarms()) {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + this.getPackageName()));
            startActivity(i);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // Asks for notification permission on API 33 and later while it is denied. The result
            // callback only calls super, so a refusal needs no handling here.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // Permission isn't granted yet
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCodeNotifications);
            }
        }

        // First start, detected by opencount 0 before the daily increment below. Tutorial hints
        // are switched on and a dialog is shown that cannot be cancelled by back or by tapping
        // outside. The toast in its dismiss listener appears whichever button was pressed.
        if (defaultPrefs.getInt("opencount", 0) == 0) {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putBoolean("tuto0", true);
            editor.putBoolean("tuto1", true);
            editor.putBoolean("tuto2", true);
            editor.putBoolean("tuto22", true);
            editor.putBoolean("tuto24", true);
            editor.putBoolean("tuto26", true);
            editor.apply();
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            LinearLayout layout = new LinearLayout(getApplicationContext());

            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText(R.string.app_name);
            title.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
            title.setTextSize(20f);
            title.setPadding((int)(16*density), (int)(16*density), (int)(16*density), (int)(16*density));
            title.setGravity(Gravity.CENTER);
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            TextView message = new TextView(this);
            message.setText(R.string.tutorialdialog);
            message.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
            message.setTextSize(15f);
            message.setPadding((int)(16*density), 0, (int)(16*density), (int)(16*density));
            layout.addView(title);
            layout.addView(message);
            builder.setView(layout);

            Boolean isJapanese = false;

            Locale defaultLocale = Locale.getDefault();
            // Compares the whole default locale string. Only "ja_JP" or plain "ja" choose the
            // built-in demo path, so Japanese with another region gets the other branch.
            if ("ja_JP".equals(defaultLocale.toString()) || "ja".equals(defaultLocale.toString())) {
                isJapanese = true;
            }
            if (isJapanese) {
                // The demo path turns off the settings and start hints and turns on the tag hint,
                // because its cards are reached through the demo tag.
                SharedPreferences.Editor hintEditor = defaultPrefs.edit();
                hintEditor.putBoolean("tuto0", false);
                hintEditor.putBoolean("tuto2", false);
                hintEditor.putBoolean("tuto5", true);
                hintEditor.apply();
                builder.setPositiveButton("使い方をチェック", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SQLiteDatabase db = new FlashcardDatabaseHelper(getApplicationContext()).getWritableDatabase();
                        Cursor cursor = null;
                        int count = 0;
                        // Checks whether the demo tag row already exists before inserting it, so
                        // repeated runs do not add it twice.
                        String sqlStr = " SELECT" +
                                " COUNT(*)" +
                                " FROM tagtable" +
                                " WHERE" +
                                " name = '使い方紹介デモ' AND type = 'tag';";
                        try {
                            cursor = db.rawQuery(sqlStr, null);
                            while (cursor.moveToNext()) {
                                count = cursor.getInt(0);
                            }
                        } catch (SQLiteException e) {
                            // nothing to do
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        Boolean isTagEmpty = count == 0; // Not found in tagtable

                        if (isTagEmpty) {
                            sqlStr = " INSERT INTO tagtable (name)" +
                                    " VALUES ('使い方紹介デモ');";
                            cursor = null;
                            try {
                                // rawQuery compiles the statement but runs it only when the cursor
                                // is stepped, so moveToNext is what actually performs the INSERT.
                                cursor = db.rawQuery(sqlStr, null);
                                cursor.moveToNext();
                            } catch (SQLiteException e) {
                                // nothing to do
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }

                        // Inserts six demo cards in categories 1, 2, 3, 3, 3 and 2. Each has the
                        // same fixed 14-digit inputdate, matching the numeric form the period
                        // filters compare against. The tag is wrapped in pipes as '|name|', the
                        // form that the LIKE '%|tag|%' filter matches. A doubled quote escapes the
                        // apostrophe inside the SQL literal.
                        String sqlStrCard = " INSERT INTO cardstable" +
                                " (category, english, japanese, inputdate, tag)" + " VALUES" +
                                " (" +
                                " 1," +
                                " 'Instructions\n[スワイプでカードをめくります]\n\n[これは表面です]'," +
                                " '操作方法\n[ダブルタップで編集できます]\n\n[これは裏面です]'," +
                                " 20210601010101," +
                                " '|使い方紹介デモ|'" +
                                ")," + " (" +
                                " 2," +
                                " 'Usage\n[覚えたら左下の『覚えた！』を、一時的に覚えたら『繰り返し除外』ボタンを押します]'," +
                                " '使い方\n[出題されたカードが全て『覚えた！』または『繰り返し除外』になれば一回の学習が完了です]'," +
                                " 20210601010101," +
                                " '|使い方紹介デモ|'" +
                                ")," + " (" +
                                " 3," +
                                " 'Read aloud and Auto play\n[読み上げ機能で発音が聞けます]\n[自動読み上げ再生(バックグラウンド対応)で聞き流しもできます]\n\n[※読み上げられない場合はこちらをご覧ください[https://help.example/tts]]'," +
                                " '読み上げと自動再生\n[『自動再生』を長押しするとリピートや再生速度を設定できます]\n'" +
                                ", 20210601010101, '|使い方紹介デモ|')," +
                                " (" +
                                " 3," +
                                " 'Settings\n[デフォルトでは英語学習用の設定になっています]'," +
                                " '単語帳の設定\n[英語学習以外に使う場合は、スタート画面左上のメニューの「設定と読み上げ言語」から設定を変更します]'," +
                                " 20210601010101," +
                                " '|使い方紹介デモ|'" + ")," + " (" +
                                " 3," +
                                " 'Creating cards\n[カードには以下のような書式が使えます]\n[メモ(小さい文字で読み上げ除外)] [🔇]読み上げ除外 [r]赤文字[/r] [b]太字[/b] [例]例文\n\n[詳細はこちら[https://help.example/card]]'," +
                                " 'カードの作成\n[WEB画像やリンクの表示も可能です]\n[https://files.example/sample#dAFc.jpg]\n\n[貼り付け方はこちら[https://help.example/linkimage]]'"
                                + ", 20210601010101, '|使い方紹介デモ|')," + " (" + " 2," +
                                " 'Let''s start learning\n[最初にスタート画面の新規作成から新しいカードを作成しましょう！]\n\n[詳しい操作説明はメニューからいつでもご覧いただけます]'," +
                                " '学習を始めましょう\n[無料の英単語リストから始めたい方は、スタート画面左上のメニューの「インポートとバックアップ」→「カードをダウンロード」からダウンロードできます]'" +
                                ", 20210601010101, '|使い方紹介デモ|')" + ";";
                        cursor = null;
                        try {
                            cursor = db.rawQuery(sqlStrCard, null);
                            cursor.moveToNext();
                        } catch (SQLiteException e) {
                            // nothing to do
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Setting the tag fires the TextWatcher, which recounts at once.
                        // performClick then runs the study button's checks with the demo cards
                        // already counted.
                        tagText.setText("使い方紹介デモ");
                        startButton.performClick();
                    }
                });
                builder.setNegativeButton("スキップ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            } else {
                builder.setPositiveButton(resources.getString(R.string.rewardyes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://videos.example/tutorials"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // nothing to do
                        }
                    }
                });
                builder.setNegativeButton(resources.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing
                    }
                });
            }
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MyApplication.showToast(MainActivity.this, getString(R.string.tutorialtoast), Toast.LENGTH_LONG);
                }
            });
            dialog.show();
        }
        // Each tutorial flag still on shows its overlay and speech balloon. Actions elsewhere turn
        // the flags off, but the overlays hide only where the code hides them or on the next
        // onCreate.
        if (defaultPrefs.getBoolean("tuto0", false)) {
            findViewById(R.id.tuto0).setVisibility(View.VISIBLE);
            findViewById(R.id.tuto0bal).setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getBoolean("tuto1", false)) {
            findViewById(R.id.tuto1).setVisibility(View.VISIBLE);
            findViewById(R.id.tuto1bal).setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getBoolean("tuto2", false)) {
            findViewById(R.id.tuto2).setVisibility(View.VISIBLE);
            findViewById(R.id.tuto2bal).setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getBoolean("tuto5", false)) {
            findViewById(R.id.tuto5).setVisibility(View.VISIBLE);
            findViewById(R.id.tuto5bal).setVisibility(View.VISIBLE);
        }

        // On API 21 and later the in-app review is requested only when the day count equals
        // exactly one of these values.
        Integer[] reviewCounts = {5, 20, 60, 120};

        // opencount counts distinct days with a start rather than launches. The first eight
        // characters of CardActivity.currentTimestamp() act as the day key, and the count grows
        // only when that key differs from the stored "countdate".
        String today = CardActivity.currentTimestamp().substring(0, 8);
        String countdate = defaultPrefs.getString("countdate", "20180101");
        if (!today.equals(countdate)) {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putInt("opencount", defaultPrefs.getInt("opencount", 0) + 1);
            editor.putString("countdate", CardActivity.currentTimestamp().substring(0, 8));
            editor.apply();
        }
        // Both branches read opencount after the daily increment above. On API 20 and below, a
        // simple bar is shown instead from day 5 until the user answers.
        if (Build.VERSION.SDK_INT >= 21 && Arrays.asList(reviewCounts).contains(defaultPrefs.getInt("opencount", 0))) {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> launchReviewFlow(manager, task));
        } else if (Build.VERSION.SDK_INT <= 20 && defaultPrefs.getInt("opencount", 0) >= 5 && !defaultPrefs.getBoolean("reviewed", false)) {
            // Buttons
            TextView text = findViewById(R.id.reviewText);
            Button yesButton = findViewById(R.id.yes);
            Button noButton = findViewById(R.id.no);
            Button laterButton = findViewById(R.id.later);
            text.setText(R.string.review);
            reviewState = 1;
            text.setVisibility(View.VISIBLE);
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
            View.OnClickListener onReviewButtonSelected = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reviewState == 1) {
                        Bundle bundle = new Bundle();
                        if (v == yesButton) {
                            bundle.putString("review", "yes");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dorvedex.java_conf.gr.jp.flashcard"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            text.setVisibility(View.GONE);
                            yesButton.setVisibility(View.GONE);
                            noButton.setVisibility(View.GONE);
                            laterButton.setVisibility(View.GONE);
                            SharedPreferences.Editor editor = MainActivity.this.defaultPrefs.edit();
                            editor.putBoolean("reviewed", true);
                            editor.apply();
                        } else {
                            if (v == noButton) {
                                bundle.putString("review", "no");
                                text.setVisibility(View.GONE);
                                yesButton.setVisibility(View.GONE);
                                noButton.setVisibility(View.GONE);
                                laterButton.setVisibility(View.GONE);
                                SharedPreferences.Editor editor = MainActivity.this.defaultPrefs.edit();
                                editor.putBoolean("reviewed", true);
                                editor.apply();
                            } else {
                                // "Later" sets opencount back to 2, so the bar returns once the
                                // count reaches 5 again after three more days of use.
                                bundle.putString("review", "later");
                                text.setVisibility(View.GONE);
                                yesButton.setVisibility(View.GONE);
                                noButton.setVisibility(View.GONE);
                                laterButton.setVisibility(View.GONE);
                                SharedPreferences.Editor editor = MainActivity.this.defaultPrefs.edit();
                                editor.putInt("opencount", 2);
                                editor.apply();
                            }
                        }
                        // Analytics may be missing, so every answer is logged only when the
                        // application holds an instance.
                        FirebaseAnalytics analytics = MainActivity.this.app.analytics;
                        if (analytics != null) {
                            analytics.logEvent("review", bundle);
                        }
                    }
                }
            };
            yesButton.setOnClickListener(onReviewButtonSelected);
            noButton.setOnClickListener(onReviewButtonSelected);
            laterButton.setOnClickListener(onReviewButtonSelected);
        }

        donateLayout = findViewById(R.id.donateL);
        Button donateButton = findViewById(R.id.donateB);
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent donate = new Intent(getApplication(), SettingsActivity.class);
                donate.putExtra("askdonate", true);
                startActivity(donate);
            }
        });
        donateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent donate = new Intent(getApplication(), SettingsActivity.class);
                donate.putExtra("askdonate", true);
                startActivity(donate);
            }
        });

        // Must be assigned before the ad layout listener runs, since it reads app.consentState and
        // ad callbacks call loadRewardedAd, which does too.
        app = (MyApplication) getApplication();
        adContainer = findViewById(R.id.mobLinear);
        final LinearLayout adContainerFinal = adContainer;

        // Runs once, then removes itself, after the ad container has its laid-out size. Sizes are
        // turned into dp with truncation. For example, a 1080 x 160 px container at density 3
        // gives a 360 x 53 ad, whose height is 159 px, and the 1 px left over is added as top
        // padding on the button bar.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = adContainerFinal.getViewTreeObserver();
                if (obs != null) {
                    obs.removeOnGlobalLayoutListener(this);
                }

                int adWidth = (int) (adContainerFinal.getWidth() / density);
                int containerHeight = adContainerFinal.getHeight();
                adHeightUnits = (int) (containerHeight / density);
                int adHeightPixels = (int) (adHeightUnits * density);
                AdSize adSize = new AdSize(adWidth, adHeightUnits);
                adContainerFinal.getLayoutParams().height = adHeightPixels;
                adContainerFinal.requestLayout();

                if (containerHeight > adHeightPixels) {
                    View buttonbar = MainActivity.this.findViewById(R.id.buttonBar);
                    buttonbar.setPadding(0, containerHeight - adHeightPixels, 0, 0);
                }
                if (!defaultPrefs.getBoolean("purchased", false)) {
                    // The donation prompt appears only for unpurchased users with billing
                    // available, on day 10 or later, who have already answered the review prompt
                    // and have not been asked before. Either answer sets "donateasked", so it is
                    // shown once.
                    if (defaultPrefs.getBoolean("billingavailable", false) && defaultPrefs.getInt("opencount", 0) >= 10 && !defaultPrefs.getBoolean("donateasked", false) && defaultPrefs.getBoolean("reviewed", false)) {
                        final TextView text = findViewById(R.id.reviewText);
                        final Button yesButton = findViewById(R.id.yes);
                        final Button noButton = findViewById(R.id.no);
                        text.setText(R.string.askdonate);
                        text.setVisibility(View.VISIBLE);
                        yesButton.setVisibility(View.VISIBLE);
                        noButton.setVisibility(View.VISIBLE);
                        View.OnClickListener onDonateButtonSelected = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                text.setVisibility(View.GONE);
                                yesButton.setVisibility(View.GONE);
                                noButton.setVisibility(View.GONE);
                                SharedPreferences.Editor editor = MainActivity.this.defaultPrefs.edit();
                                editor.putBoolean("donateasked", true);
                                editor.apply();
                                Bundle bundle = new Bundle();
                                if (v == yesButton) {
                                    bundle.putString("donate", "yes");
                                    Intent donate = new Intent(getApplication(), SettingsActivity.class);
                                    donate.putExtra("askdonate", true);
                                    startActivity(donate);
                                } else {
                                    bundle.putString("donate", "no");
                                }
                                FirebaseAnalytics analytics = MainActivity.this.app.analytics;
                                if (analytics != null) {
                                    analytics.logEvent("review", bundle);
                                }
                            }
                        };
                        yesButton.setOnClickListener(onDonateButtonSelected);
                        noButton.setOnClickListener(onDonateButtonSelected);
                    }
                    adView = new AdView(MainActivity.this);
                    adView.setAdSize(adSize);
                    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                    adContainerFinal.addView(adView);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            // Opening the banner resets the load counter used in onAdLoaded.
                            SharedPreferences.Editor editor = defaultPrefs.edit();
                            editor.putInt("bannershowed", 0);
                            editor.apply();
                            // Each opening of the banner adds to a counter that lives as long as
                            // this activity. After three openings the banner is destroyed, and the
                            // donation prompt takes its space for the rest of the session.
                            bannerOpenCount++;
                            if (bannerOpenCount > 2) {
                                adView.setVisibility(View.GONE);
                                adView.destroy();
                                adView = null;
                                donateLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failed banner is replaced by the donation layout, and a rewarded
                            // ad load is still attempted while themes remain locked.
                            adView.setVisibility(View.GONE);
                            donateLayout.setVisibility(View.VISIBLE);
                            int themeNo = defaultPrefs.getInt("themeno", 0);
                            if (themeNo < maxThemeCount) {
                                loadRewardedAd();
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            SharedPreferences.Editor editor = defaultPrefs.edit();
                            // The check reads the value stored before this edit. With 21 stored,
                            // the edit would write 22, but the condition sees 21, which is above
                            // 20, so the banner hides, the donation layout shows and the counter
                            // resets to 0.
                            editor.putInt("bannershowed", defaultPrefs.getInt("bannershowed", 0) + 1);
                            if (defaultPrefs.getInt("bannershowed", 0) > 20) {
                                editor.putInt("bannershowed", 0);
                                adView.setVisibility(View.GONE);
                                donateLayout.setVisibility(View.VISIBLE);
                            } else {
                                donateLayout.setVisibility(View.GONE);
                                adView.setVisibility(View.VISIBLE);
                            }
                            editor.apply();
                            int themeNo = defaultPrefs.getInt("themeno", 0);
                            if (themeNo < maxThemeCount) {
                                loadRewardedAd();
                            }
                        }
                    });
                    // Consent states "YET" and "UNKNOWN" go through the consent request, which
                    // then loads the banner. PERSONALIZED and NO_NEED load a personalized banner.
                    // Any other state loads a non-personalized one.
                    if (app.consentState.equals("YET") ||
                            app.consentState.equals("UNKNOWN")) {
                        app.requestConsent(MainActivity.this, adView); // setup consent and load ads
                    } else if (app.consentState.equals("PERSONALIZED") ||
                            app.consentState.equals("NO_NEED")) {
                        app.loadPersonalizedAd(adView);
                    } else {
                        app.loadNonPersonalizedAd(adView);
                    }
                } else {
                    theme1Button.setVisibility(View.VISIBLE);
                    theme2Button.setVisibility(View.VISIBLE);
                    theme3Button.setVisibility(View.VISIBLE);
                    theme4Button.setVisibility(View.VISIBLE);
                    themePlusButton.setVisibility(View.GONE);
                }
            }
        });
        // Gives the tag view focus once after the first layout, so its marquee starts without user
        // input.
        tagText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = tagText.getViewTreeObserver();
                if (obs != null) {
                    obs.removeOnGlobalLayoutListener(this);
                }
                tagText.setFocusableInTouchMode(true);
                tagText.requestFocus();
                tagText.setFocusableInTouchMode(false);
            }
        });

        // Set here for savePreferences. The period layout listener sets it again from the same key
        // once the panels are measured.
        periodIndex = themePrefs.getInt("period", 1);
        savePreferences("main");
    }

    /**
     * periodIndex 1 to 4 selects the active period panel and the date clause in updateCardCount.
     * bannerOpenCount lives only as long as this activity instance.
     */
    int periodIndex = 1, bannerOpenCount = 0;

    /**
     * Picks a panel from where the viewport centre lies when the finger lifts. Each threshold is a
     * panel's right edge minus half the viewport. For example, with spaceLeft 100, period1 200 and
     * a 400-wide viewport, scrollX below 100 selects period 1 and scrolls to 0. The third and
     * fourth branches also test periodIndex, so the outcome near the last two panels depends on
     * the previous panel.
     */
    public void snapPeriodOnRelease() {
        int scrollX = periodScroll.getScrollX();
        boolean hasSwipeChanged = false;
        int scrollPos;
        // Unlike the layout listener, these positions use spaceLeft's real width, because the
        // panels have been laid out by the time a touch ends.
        if (scrollX < spaceLeft.getWidth() + period1Layout.getWidth() - periodScroll.getWidth() / 2) {
            if(periodIndex != 1)
                hasSwipeChanged = true;
            scrollPos = 0;
            period1Layout.setBackgroundResource(borderResId);
            period2Layout.setBackgroundResource(R.color.Transparent);
            period3Layout.setBackgroundResource(R.color.Transparent);
            period4Layout.setBackgroundResource(R.color.Transparent);
            periodIndex = 1;
        } else if (scrollX < spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() - periodScroll.getWidth() / 2) {
            if(periodIndex != 2)
                hasSwipeChanged = true;
            period1Layout.setBackgroundResource(R.color.Transparent);
            period2Layout.setBackgroundResource(borderResId);
            period3Layout.setBackgroundResource(R.color.Transparent);
            period4Layout.setBackgroundResource(R.color.Transparent);
            scrollPos = spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
            periodIndex = 2;
        } else if (scrollX < spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() - periodScroll.getWidth() / 2 && periodIndex <= 3) {
            if(periodIndex != 3)
                hasSwipeChanged = true;
            period1Layout.setBackgroundResource(R.color.Transparent);
            period2Layout.setBackgroundResource(R.color.Transparent);
            period3Layout.setBackgroundResource(borderResId);
            period4Layout.setBackgroundResource(R.color.Transparent);
            scrollPos = spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
            periodIndex = 3;
        } else if (scrollX < spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() + period4Layout.getWidth() / 2 - periodScroll.getWidth() / 2 && periodIndex > 3) {
            if(periodIndex != 3)
                hasSwipeChanged = true;
            period1Layout.setBackgroundResource(R.color.Transparent);
            period2Layout.setBackgroundResource(R.color.Transparent);
            period3Layout.setBackgroundResource(borderResId);
            period4Layout.setBackgroundResource(R.color.Transparent);
            scrollPos = spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
            periodIndex = 3;
        } else {
            if(periodIndex != 4)
                hasSwipeChanged = true;
            period1Layout.setBackgroundResource(R.color.Transparent);
            period2Layout.setBackgroundResource(R.color.Transparent);
            period3Layout.setBackgroundResource(R.color.Transparent);
            period4Layout.setBackgroundResource(borderResId);
            scrollPos = spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() + period4Layout.getWidth() / 2 - periodScroll.getWidth() / 2;
            periodIndex = 4;
        }
        // Animates to the chosen panel's centre. The count is refreshed only when the panel
        // actually changed, which avoids extra queries on small drags.
        periodScroll.smoothScrollTo(scrollPos, 0);
        if (hasSwipeChanged)
            updateCardCount();
    }

    /**
     * Moves the border during a drag using the first three thresholds from snapPeriodOnRelease,
     * without the periodIndex conditions. It does not change periodIndex or the count.
     */
    public void highlightPeriodOnScroll() {
        int scrollX = periodScroll.getScrollX();
        if (scrollX < spaceLeft.getWidth() + period1Layout.getWidth() - periodScroll.getWidth() / 2) {
            period1Layout.setBackgroundResource(borderResId);
            period2Layout.setBackgroundResource(R.color.Transparent);
            period3Layout.setBackgroundResource(R.color.Transparent);
            period4Layout.setBackgroundResource(R.color.Transparent);
        } else if (scrollX < spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() - periodScroll.getWidth() / 2) {
            period1Layout.setBackgroundResource(R.color.Transparent);
            period2Layout.setBackgroundResource(borderResId);
            period3Layout.setBackgroundResource(R.color.Transparent);
            period4Layout.setBackgroundResource(R.color.Transparent);
        } else if (scrollX < spaceLeft.getWidth() + period1Layout.getWidth() + period2Layout.getWidth() + period3Layout.getWidth() - periodScroll.getWidth() / 2) {
            period1Layout.setBackgroundResource(R.color.Transparent);
            period2Layout.setBackgroundResource(R.color.Transparent);
            period3Layout.setBackgroundResource(borderResId);
            period4Layout.setBackgroundResource(R.color.Transparent);
        } else {
            period1Layout.setBackgroundResource(R.color.Transparent);
            period2Layout.setBackgroundResource(R.color.Transparent);
            period3Layout.setBackgroundResource(R.color.Transparent);
            period4Layout.setBackgroundResource(borderResId);
        }
    }

    String sortOrder = "inputdate DESC";
    int cardCount = 0;

    /**
     * Builds two WHERE fragments and counts matching cards. conditionsSql holds the date clause,
     * the memorized clause and "AND(category = 0 OR ...", and ends with ") AND(". tagConditionsSql
     * fills that last parenthesis. Both are kept in fields so savePreferences can store them for
     * resetCardOrder, which pairs them the same way.
     */
    public void updateCardCount() {
        SQLiteDatabase db = new FlashcardDatabaseHelper(getApplicationContext()).getWritableDatabase();
        tagConditionsSql = "tag != ''";
        String tag = tagText.getText().toString();
        // The tag text is escaped for LIKE with $ as the escape character: $ becomes $$, a quote
        // is doubled, and % and _ get a $ prefix. Each | then starts a new OR clause. For example,
        // "a|b" gives "tag LIKE '%|a|%' ESCAPE '$' OR tag LIKE '%|b|%' ESCAPE '$'".
        if (!tag.equals(resources.getString(R.string.alltags))) {
            tagConditionsSql = "tag LIKE '%|" + tag.replace("$", "$$").replace("'", "''").replace("%", "$%").replace("_", "$_").replace("|", "|%' ESCAPE '$' OR tag LIKE '%|") + "|%' ESCAPE '$'";
            // The clause for the "no tags" label is replaced by tag = '|', which matches cards
            // stored with an empty pipe-only tag.
            tagConditionsSql = tagConditionsSql.replace("tag LIKE '%|" + resources.getString(R.string.notags) + "|%' ESCAPE '$'", "tag = '|'");
        }
        String periodOr = " ";
        switch (periodIndex) {
            case 1:
                periodOr = "";
                break;
            case 2:
                // Weeks and months count back from now. The start day is formatted yyyyMMdd and
                // padded with "000000", so it can be compared numerically with the 14-digit
                // inputdate. For example, 2 weeks back from a day in March gives a start date two
                // weeks earlier at 000000.
                String weekNumS = (String) weekNumSpinner.getSelectedItem();
                Calendar c = Calendar.getInstance();
                c.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(weekNumS) * -1);
                Date startDateDate = c.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                String startDate = sdf.format(startDateDate);
                periodOr = " inputdate > " + startDate + "000000 AND";
                break;
            case 3:
                String monthNumS = (String) monthNumSpinner.getSelectedItem();
                c = Calendar.getInstance();
                c.add(Calendar.MONTH, Integer.parseInt(monthNumS) * -1);
                startDateDate = c.getTime();
                sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                startDate = sdf.format(startDateDate);
                periodOr = " inputdate > " + startDate + "000000 AND";
                break;
            case 4:
                // The custom range concatenates the selected spinner items. The upper bound gets
                // "999999" so every time on the end day is included.
                periodOr = " inputdate > " + periodYearFromSpinner.getSelectedItem() + periodMonthFromSpinner.getSelectedItem() + periodDateFromSpinner.getSelectedItem() + "000000 AND inputdate < " + periodYearToSpinner.getSelectedItem() + periodMonthToSpinner.getSelectedItem() + periodDateToSpinner.getSelectedItem() + "999999 AND";
                break;
            default:
                break;
        }
        String conditions = periodOr;
        switch (memorizedMode) {
            case 1:
                conditions += " memorized = 0 AND(category = 0";
                break;
            case 2:
                conditions += " memorized < 2 AND(category = 0";
                break;
            case 0:
                conditions += " memorized = 1 AND(category = 0";
                break;
            default:
                conditions += " ";
                break;
        }
        // Category 0 is always in the OR list. Unselected categories add only a space, so with all
        // three off the group becomes "(category = 0 ...)".
        conditions += wordsSelected ? " OR category = 1" : " ";
        conditions += phrasesSelected ? " OR category = 2" : " ";
        conditions += sentencesSelected ? " OR category = 3" : " ";
        conditions += ") AND(";
        conditionsSql = conditions;

        String sqlStr = " SELECT" +
                " COUNT(*)" +
                " FROM cardstable" +
                " WHERE" +
                conditions + tagConditionsSql + ");";
        Cursor cursor = null;
        try {
            // A failed query leaves cardCount at its previous value, and the SQLiteException is
            // ignored.
            cursor = db.rawQuery(sqlStr, null);
            while (cursor.moveToNext()) {
                cardCount = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            // nothing to do
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // Random order or "no limit" (position 0, never parsed) means one page: the range spinner
        // is disabled and the count is capped at the page size when there is one. For example, 120
        // cards with a limit of 50 in random order shows 50.
        if (sortOrder.equals("RANDOM()") || maxNumSpinner.getSelectedItemPosition() == 0) {
            resetNumFromToSpinner();
            String maxNum = (String) maxNumSpinner.getSelectedItem();
            if (maxNumSpinner.getSelectedItemPosition() != 0 && cardCount > Integer.parseInt(maxNum)) {
                cardCount = Integer.parseInt(maxNum);
            }
            totalStartText.setText(String.valueOf(cardCount));
            if (cardCount == 1) {
                selectedTotalText.setText(R.string.singleselected);
            } else {
                selectedTotalText.setText(R.string.selected);
            }
        } else {
            numFromToSpinner.setEnabled(true);
            ArrayList<String> rangeList = new ArrayList<>();
            int maxNum = Integer.parseInt((String) maxNumSpinner.getSelectedItem());
            int num1 = 1;
            int num2 = maxNum;
            // Splits the total into pages of maxNum. With 120 cards and 50 per page the list is
            // "1-50", "51-100", "101-120". With 0 cards the only entry is "1-0".
            while (cardCount > num2) {
                rangeList.add(num1 + "-" + num2);
                num1 += maxNum;
                num2 += maxNum;
            }
            rangeList.add(num1 + "-" + cardCount);
            ArrayAdapter<String> items = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rangeList);
            items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            numFromToSpinner.setAdapter(items);
            // The saved value is maxNum times the page position, so dividing returns the position.
            // For example, 100 / 50 gives the third page. A position past the end is clamped to
            // the last page. The selection then fires the range listener, which sets cardCount to
            // that page's size.
            int defInt = (int) Math.floor(themePrefs.getInt("numfromto", 0) / maxNum);
            if (defInt >= rangeList.size()) defInt = rangeList.size() - 1;
            numFromToSpinner.setSelection(defInt);
        }
        // Statistics are refreshed on every recount, though they depend only on the tag.
        updateStatistics();
    }

    Spinner numFromToSpinner;

    /**
     * Disables the range spinner and shows a single "---" placeholder, which the range listener
     * skips while the spinner is disabled.
     */
    private void resetNumFromToSpinner() {
        numFromToSpinner.setEnabled(false);
        ArrayList<String> rangeList = new ArrayList<>();
        rangeList.add("---");
        ArrayAdapter<String> items = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rangeList);
        items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        numFromToSpinner.setAdapter(items);
    }

    /**
     * A themeno of n reveals the first n theme buttons, and from maxThemeCount on the plus button
     * is hidden. The method only reveals buttons and never hides them.
     */
    private void updateThemeButtons() {
        if (defaultPrefs.getInt("themeno", 0) > 0){
            theme1Button.setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getInt("themeno", 0) > 1){
            theme2Button.setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getInt("themeno", 0) > 2){
            theme3Button.setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getInt("themeno", 0) > 3){
            theme4Button.setVisibility(View.VISIBLE);
        }
        if (defaultPrefs.getInt("themeno", 0) >= maxThemeCount){
            themePlusButton.setVisibility(View.GONE);
        }
    }

    String conditionsSql = "";
    String tagConditionsSql = "";
    /**
     * Counts totals and memorized cards per category for the current tag, ignoring the category,
     * memorized and period filters. COUNT(condition OR null) counts only rows where the condition
     * is true, because a false condition ORed with null is null.
     */
    public void updateStatistics(){
        String tag = tagText.getText().toString();
        String sqlStr;
        // Uses the same escaping and no-tags replacement as updateCardCount, but builds a local
        // clause and leaves tagConditionsSql untouched.
        if (!tag.equals(resources.getString(R.string.alltags))) {
            String subQuery = "tag LIKE '%|" + tag.replace("$", "$$").replace("'", "''").replace("%", "$%").replace("_", "$_").replace("|", "|%' ESCAPE '$' OR tag LIKE '%|") + "|%' ESCAPE '$'";
            subQuery = subQuery.replace("tag LIKE '%|" + resources.getString(R.string.notags) + "|%' ESCAPE '$'", "tag = '|'");
            sqlStr = " SELECT" +
                    " COUNT(memorized > 0 OR null)" +
                    ", COUNT(*)" +
                    ", COUNT(category = 1 AND memorized > 0 OR null)" +
                    ", COUNT(category = 1 OR null)" +
                    ", COUNT(category = 2 AND memorized > 0 OR null)" +
                    ", COUNT(category = 2 OR null)" +
                    ", COUNT(category = 3 AND memorized > 0 OR null)" +
                    ", COUNT(category = 3 OR null)" +
                    " FROM cardstable WHERE " + subQuery + ";";
        } else {
            String subQuery = "numorder >= -2";
            sqlStr = " SELECT" +
                    " COUNT(memorized > 0 OR null)" +
                    ", COUNT(*)" +
                    ", COUNT(category = 1 AND memorized > 0 OR null)" +
                    ", COUNT(category = 1 OR null)" +
                    ", COUNT(category = 2 AND memorized > 0 OR null)" +
                    ", COUNT(category = 2 OR null)" +
                    ", COUNT(category = 3 AND memorized > 0 OR null)" +
                    ", COUNT(category = 3 OR null)" +
                    " FROM cardstable WHERE " + subQuery + ";";
        }

        SQLiteDatabase db = new FlashcardDatabaseHelper(getApplicationContext()).getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sqlStr, null);
            // The aggregate query returns a single row. The column order is memorized total,
            // total, then memorized and total for categories 1, 2 and 3.
            while (c.moveToNext()) {
                memorizedTotalText.setText("★" + c.getInt(0));
                totalTotalText.setText(String.valueOf(c.getInt(1)));
                memorized1Text.setText("★" + c.getInt(2));
                total1Text.setText(String.valueOf(c.getInt(3)));
                memorized2Text.setText("★" + c.getInt(4));
                total2Text.setText(String.valueOf(c.getInt(5)));
                memorized3Text.setText("★" + c.getInt(6));
                total3Text.setText(String.valueOf(c.getInt(7)));
            }
        } catch (SQLiteException e) {
            // nothing to do
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Prepares numorder before a session. Every row first gets notrepeat and numorder set to 0.
     * When a page of a non-random order is chosen, the rows before the page and after it, among
     * those matching the stored filters, are set to -2.
     */
    public void resetCardOrder(){
        SQLiteDatabase db = new FlashcardDatabaseHelper(getApplicationContext()).getWritableDatabase();
        String sqlStrNumOrder = " UPDATE" +
                " cardstable" +
                " SET" +
                " notrepeat = 0," +
                " numorder = 0" + ";";
        StringBuilder sqlStrMax1 = new StringBuilder();
        StringBuilder sqlStrMax2 = new StringBuilder();

        boolean trimToRange = false;
        boolean random = sortOrder.equals("RANDOM()");
        // For page "51-100" of a list ending "101-120": the first update marks 50 rows in sort
        // order, the second marks 120 - 100 = 20 rows in reverse order, and the 50 rows of the
        // page keep numorder 0. The tie-break on _id runs ASC in one query and DESC in the other,
        // so the two ends split the same ordering.
        if (!random && maxNumSpinner.getSelectedItemPosition() != 0) {
            // Update the top start num
            String reverseSortOrder = sortOrder.equals("inputdate ASC") ? "inputdate DESC" : "inputdate ASC";
            String numFromTo = numFromToSpinner.getSelectedItem().toString();
            String startNumLimit = String.valueOf(Integer.parseInt(numFromTo.substring(0, numFromTo.indexOf("-"))) - 1);
            sqlStrMax1.append(" UPDATE");
            sqlStrMax1.append(" cardstable");
            sqlStrMax1.append(" SET");
            sqlStrMax1.append(" numorder = -2");
            // The stored fragments close in pairs: conditionssql ends with "AND(",
            // tagconditionssql fills it, the next ")" closes it, and the final ")" closes IN(,
            // with ORDER BY and LIMIT inside the subquery. The "numorder = 0" test keeps the
            // second update away from rows the first already marked.
            sqlStrMax1.append(" WHERE _id IN(SELECT _id FROM cardstable WHERE");
            sqlStrMax1.append(" numorder = 0 AND ");
            sqlStrMax1.append(defaultPrefs.getString("conditionssql", " numorder = 0"));
            sqlStrMax1.append(defaultPrefs.getString("tagconditionssql", " tag != ''"));
            sqlStrMax1.append(")");
            sqlStrMax1.append(" ORDER BY ");
            sqlStrMax1.append(sortOrder);
            sqlStrMax1.append(", _id ASC");
            sqlStrMax1.append(" LIMIT ");
            sqlStrMax1.append(startNumLimit);
            sqlStrMax1.append(")");
            sqlStrMax1.append(";");
            // Update the latter half num
            int endNum = Integer.parseInt(numFromTo.substring(numFromTo.indexOf("-") + 1));
            String numLastFromToString = numFromToSpinner.getItemAtPosition(numFromToSpinner.getAdapter().getCount() - 1).toString();
            int numLastEnd = Integer.parseInt(numLastFromToString.substring(numLastFromToString.indexOf("-") + 1));
            String endNumLimit = String.valueOf(numLastEnd - endNum);
            sqlStrMax2.append(" UPDATE");
            sqlStrMax2.append(" cardstable");
            sqlStrMax2.append(" SET");
            sqlStrMax2.append(" numorder = -2");
            sqlStrMax2.append(" WHERE _id IN(SELECT _id FROM cardstable WHERE");
            sqlStrMax2.append(" numorder = 0 AND ");
            sqlStrMax2.append(defaultPrefs.getString("conditionssql", " numorder = 0"));
            sqlStrMax2.append(defaultPrefs.getString("tagconditionssql", " tag != ''"));
            sqlStrMax2.append(")");
            sqlStrMax2.append(" ORDER BY ");
            sqlStrMax2.append(reverseSortOrder);
            sqlStrMax2.append(", _id DESC");
            sqlStrMax2.append(" LIMIT ");
            sqlStrMax2.append(endNumLimit);
            sqlStrMax2.append(")");
            sqlStrMax2.append(";");
            trimToRange = true;
        }

        Cursor c1 = null;
        Cursor c2 = null;
        Cursor c3 = null;
        // All updates run in one transaction. Any exception skips setTransactionSuccessful, so
        // endTransaction rolls back every change. Each rawQuery runs only when its cursor is
        // stepped.
        db.beginTransaction();
        try{
            c1 = db.rawQuery(sqlStrNumOrder, null);
            c1.moveToNext();
            if (trimToRange) {
                c2 = db.rawQuery(sqlStrMax1.toString(), null);
                c2.moveToNext();
                c3 = db.rawQuery(sqlStrMax2.toString(), null);
                c3.moveToNext();
            }
            db.setTransactionSuccessful();
        } catch (Exception e){
            // nothing to do
        } finally {
            if (c1 != null) {
                c1.close();
            }
            if (c2 != null) {
                c2.close();
            }
            if (c3 != null) {
                c3.close();
            }
            db.endTransaction();
            db.close();
        }
    }

    ConstraintLayout detailLayout;
    /**
     * detailFullHeight is the last measured open height of the detail area. adHeightUnits is
     * replaced by the container height in dp when the banner is sized.
     */
    int detailFullHeight = 0, adHeightUnits = 50;
    float density = 3.0f;
    View spaceRight;
    TextView spaceLeft;

    @Override
    public void onDestroy(){
        // Releases the banner if it still exists. onAdOpened may already have destroyed it and set
        // it to null.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press records "main" as the current activity. Back finishes this activity and
        // moves the task to the background, and returning false skips the default back handling.
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString("activity", "main");
        editor.apply();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            try {
                moveTaskToBack(true);
            } catch (NullPointerException e) {
                // nothing
            }

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Dismisses the tag selector's static dialog if it is still showing when this activity
        // pauses. An IllegalArgumentException from dismiss is ignored.
        if (TagSelector.dialog != null && TagSelector.dialog.isShowing()) {
            try{
                TagSelector.dialog.dismiss();
            } catch(IllegalArgumentException e) {
                // nothing
            }
        }
        if (adView != null) {
            adView.pause();
        }
        MyApplication.deleteNotificationIfUnused(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels the scheduled alarm and recounts, so counts reflect any card changes made in
        // other screens.
        MyApplication.cancelAlarm(this);
        updateCardCount();
        // If a purchase happened while the banner existed, the activity restarts so onCreate loads
        // the purchased layout without ads.
        if(adView != null){
            if(!defaultPrefs.getBoolean("purchased", false)) {
                adView.resume();
            } else {
                Intent refresh = new Intent(this, MainActivity.class);
                refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(refresh);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the bar-hiding flags each time the window regains focus, using the current
        // orientation.
        if (hasFocus) {
            applyImmersiveMode(resources.getConfiguration().orientation, this);
        }
    }

    LinearLayout adContainer;

    /**
     * Writes the session start values and the SQL fragments from the last updateCardCount to
     * defaultPrefs, and the whole UI state to the current theme's file. It must run after a
     * recount so the fragments match what is shown. onCreate always checks one radio button, so
     * getResourceEntryName receives a valid id.
     */
    public void savePreferences(String currentActivity) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString("nextcard", "translatefrom");
        editor.putInt("nowno", 1);
        editor.putInt("inputedno", 0);
        editor.putInt("totalcardsno", cardCount);
        editor.putString("activity", currentActivity);
        editor.putString("conditionssql", conditionsSql);
        editor.putString("tagconditionssql", tagConditionsSql);
        editor.apply();

        SharedPreferences.Editor editorTemp = themePrefs.edit();
        String tagData = tagText.getText().toString();
        editorTemp.putString("tag", tagData);
        String fromintoId = resources.getResourceEntryName(fromIntoGroup.getCheckedRadioButtonId());
        if (fromintoId.equals("enintojp")) {
            editorTemp.putString("translatefrom", "english");
            editorTemp.putString("translateinto", "japanese");
        } else {
            editorTemp.putString("translatefrom", "japanese");
            editorTemp.putString("translateinto", "english");
        }

        editorTemp.putBoolean("words", wordsSelected);
        editorTemp.putBoolean("phrases", phrasesSelected);
        editorTemp.putBoolean("sentences", sentencesSelected);
        editorTemp.putInt("memorizedint", memorizedMode);

        editorTemp.putString("order", sortOrder);
        editorTemp.putInt("weeknum", weekNumSpinner.getSelectedItemPosition());
        editorTemp.putInt("monthnum", monthNumSpinner.getSelectedItemPosition());
        editorTemp.putInt("fromyear", periodYearFromSpinner.getSelectedItemPosition());
        editorTemp.putInt("frommonth", periodMonthFromSpinner.getSelectedItemPosition());
        editorTemp.putInt("fromdate", periodDateFromSpinner.getSelectedItemPosition());
        editorTemp.putInt("toyear", periodYearToSpinner.getSelectedItemPosition());
        editorTemp.putInt("tomonth", periodMonthToSpinner.getSelectedItemPosition());
        editorTemp.putInt("todate", periodDateToSpinner.getSelectedItemPosition());
        editorTemp.putInt("period", periodIndex);
        editorTemp.putInt("maxnum", maxNumSpinner.getSelectedItemPosition());
        if (maxNumSpinner.getSelectedItemPosition() == 0) {
            editorTemp.putInt("numfromto", 0);
        } else {
            // Stores the page as an offset: a page size of 50 with the third page (position 2)
            // stores 100. updateCardCount divides by the page size to restore the position even
            // after the size changes.
            editorTemp.putInt("numfromto", Integer.parseInt((String) maxNumSpinner.getSelectedItem()) * numFromToSpinner.getSelectedItemPosition());
        }
        editorTemp.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
