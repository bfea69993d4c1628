/*
 * Exercises MainActivity under Robolectric by seeding the default preferences and the cardstable
 * database, launching the activity through the launcher intent and driving its views with clicks
 * and spinner selections. Assertions then read the shown counts, started intents, toasts, dialogs
 * and the per-theme preference files written by the activity. setUp resets static and permission
 * state before each test, and tearDown restores the JVM default locale after tests that switch the
 * app language. The views() walker finds widgets inside dialogs and drawer rows, and
 * FolderProvider serves a temp directory as a document tree for the image-folder tests.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;
import java.lang.ref.WeakReference;
import org.robolectric.util.ReflectionHelpers;
import androidx.appcompat.widget.SwitchCompat;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import static org.junit.Assert.assertFalse;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed width, height and density qualifiers give each test the same screen size, which the
 * drawer title line counts and the detail layout height checked below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {
    /**
     * Application context from Robolectric, used by the helpers that open the database and the
     * preference files.
     */
    private Context app;
    /**
     * Default preferences hold app-wide keys such as opencount, locale, activity and theme, while
     * theme(n) files hold the study settings of one theme.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Robolectric resets shadow state between tests, so this permission-like setting is
        // applied again before each one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Cleared here because a static field outlives the activity and the test instance that set
        // it.
        TagSelector.dialog = null; // static: a selector left open by an earlier test would block show()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A returning user: past the first day, so no tutorial and no review flow. */
    private void returningUser() {
        // An opencount of 1 with countdate set to the first eight characters of the current
        // timestamp, the same length as the 20200101 value used in reviewAndDonationPrompts.
        prefs.edit().putInt("opencount", 1).putString("countdate", CardActivity.currentTimestamp().substring(0, 8)).commit();
    }

    /**
     * Inserts one card straight into cardstable and returns its row id, which the range test keeps
     * to compare with the cards the start button marks. Category 1 is the one the words switch
     * controls, and inputdate uses the yyyyMMddHHmmss layout that daysAgo produces.
     */
    private long card(String front, String back, int category, int memorized, String tag, long inputdate) {
        ContentValues v = new ContentValues();
        v.put("english", front);
        v.put("japanese", back);
        v.put("category", category);
        v.put("memorized", memorized);
        v.put("tag", tag);
        v.put("inputdate", inputdate);
        // insertOrThrow raises on a failed insert instead of returning -1, so a bad seed fails the
        // test at once.
        return new FlashcardDatabaseHelper(app).getWritableDatabase().insertOrThrow("cardstable", null, v);
    }

    /**
     * Kept so the dark mode test can read the activity after the configuration change; each launch
     * replaces it.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Starts MainActivity with the same launcher intent the system would send, then runs setup()
     * through create, start, resume and visible.
     */
    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs the tasks the activity posted to the paused main looper during setup, so counts and
        // dialogs are in place when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsCountsOfTheStudySet() {
        returningUser();
        card("dog", "inu", 1, 0, "|", 20240101010101L);
        card("cat", "neko", 2, 1, "|", 20240101010101L);
        card("It rains.", "Ame da.", 3, 0, "|", 20240101010101L);
        MainActivity main = launch();
        assertEquals("3", text(main, R.id.totalstart));
        assertEquals(main.getString(R.string.selected), text(main, R.id.selectedtotal));
        assertEquals("3", text(main, R.id.totalt));
        assertEquals("★1", text(main, R.id.memorizedt));
        assertEquals("1", text(main, R.id.total2));
    }

    private Locale savedLocale;

    @After
    public void tearDown() {
        if (savedLocale != null) Locale.setDefault(savedLocale);
    }

    private void consentGiven() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    /**
     * The toast carries a custom view, so its text comes from the app's R.id.text view; null means
     * no toast has been shown in this test.
     */
    private String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper clock by the given time, running delayed posts such as expand
     * animations and scheduled recreation.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Walks the tree depth first, adding the root before its children in child order, so index 0
     * is the first matching view in layout order; the timer test relies on that to tell its three
     * spinners apart.
     */
    static <T extends View> List<T> views(View root, Class<? extends T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Casts to the AndroidX AlertDialog, so a platform dialog shown last would fail here with a
     * ClassCastException.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Joins every TextView text in the dialog window, one per line, so a message can be found
     * whichever view holds it.
     */
    private static String dialogTexts(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(d.getWindow().getDecorView(), TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /**
     * Each call takes the next recorded start, so successive calls see successive launches; null
     * means nothing more was started.
     */
    private Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The drawer row of a spinner shows its title on one line beside the spinner. */
    private static void assertTitleWhole(NavigationView nav, int item) {
        // The action view sits two levels below the row that also holds the menu title text.
        View row = (View) nav.getMenu().findItem(item).getActionView().getParent().getParent();
        TextView title = null;
        for (TextView t : views(row, TextView.class)) {
            if (t.getText().toString().equals(nav.getMenu().findItem(item).getTitle().toString())) title = t;
        }
        // A title wrapped to two lines would mean the spinner leaves it too little width.
        assertEquals(1, title.getLineCount());
    }

    private SharedPreferences theme(int n) {
        // For example theme(0) opens the file named theme0.
        return app.getSharedPreferences("theme" + n, Context.MODE_PRIVATE);
    }

    @Test
    public void studySetCountsFollowEveryChangeAndAreKeptPerTheme() {
        returningUser();
        consentGiven();
        card("a", "1", 1, 0, "|", 20180601010101L);
        card("b", "2", 2, 1, "|", 20180602010101L);
        // Cards c and d carry the current time, so the 2018 date range chosen later excludes them.
        card("c", "3", 3, 0, "|", Long.parseLong(CardActivity.currentTimestamp()));
        card("d", "4", 1, 0, "|", Long.parseLong(CardActivity.currentTimestamp()));
        MainActivity main = launch();
        assertEquals("4", text(main, R.id.totalstart));
        // Turning words off drops the category 1 cards a and d, leaving b and c.
        main.findViewById(R.id.wordsswitch).performClick();
        assertEquals("2", text(main, R.id.totalstart));
        main.findViewById(R.id.memorizedswitch).performClick(); // both -> memorized only
        // Only b is memorized.
        assertEquals("1", text(main, R.id.totalstart));
        assertEquals(main.getString(R.string.singleselected), text(main, R.id.selectedtotal));
        main.findViewById(R.id.memorizedswitch).performClick(); // -> not memorized
        main.findViewById(R.id.wordsswitch).performClick();
        // Not memorized with words back on: a, c and d.
        assertEquals("3", text(main, R.id.totalstart));
        // Oldest first, which the start button later saves as inputdate ASC.
        main.findViewById(R.id.sortbutton).performClick();
        assertEquals(main.getString(R.string.oldnew), text(main, R.id.sorttext));
        ((RadioGroup) main.findViewById(R.id.frominto)).check(R.id.jpintoen);

        // "Detailed settings" opens, then the period carousel snaps to the date range (2018 by default)
        View detailLayout = main.findViewById(R.id.detailLayout);
        // The detail layout expands with a delay; the 500 ms idle lets it finish so its height is
        // above zero.
        main.findViewById(R.id.detail).performClick();
        idleFor(500);
        assertTrue(detailLayout.getHeight() > 0);
        View periodScroll = main.findViewById(R.id.periodScroll);
        // Scrolling past the end and then a touch-up lets the carousel snap to its last item,
        // index 4, the date range.
        periodScroll.scrollTo(100000, 0);
        periodScroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(4, main.periodIndex);
        // Only a is left: dated 2018, not memorized and in category 1.
        assertEquals("1", text(main, R.id.totalstart));
        ((Spinner) main.findViewById(R.id.maxnum)).setSelection(1);
        idle();
        // A maximum at position 1 with one matching card gives the single slice 1-1.
        assertEquals("1-1", ((Spinner) main.findViewById(R.id.numfromto)).getSelectedItem());

        // Starting writes the choices to the file of the active theme, theme 0 here since no theme
        // was picked.
        main.findViewById(R.id.startbutton).performClick();
        SharedPreferences t0 = theme(0);
        assertTrue(t0.getBoolean("words", false));
        // 1 is the stored value for not memorized only, matching memorizedMode 1 in the count
        // test.
        assertEquals(1, t0.getInt("memorizedint", -1));
        assertEquals("inputdate ASC", t0.getString("order", null));
        assertEquals("japanese", t0.getString("translatefrom", null));
        assertEquals(4, t0.getInt("period", -1));
        assertEquals(1, t0.getInt("maxnum", -1));
        // Settings of one theme leave the other theme files untouched.
        assertFalse(theme(1).contains("period"));
        // the next start restores the choice of this theme
        MainActivity again = launch();
        assertEquals("1", text(again, R.id.totalstart));
        assertEquals(again.getString(R.string.oldnew), text(again, R.id.sorttext));
        assertEquals(R.id.jpintoen, ((RadioGroup) again.findViewById(R.id.frominto)).getCheckedRadioButtonId());
    }

    /** Each count update closes the database it opened. */
    @Test
    public void countUpdatesCloseTheirDatabase() {
        returningUser();
        MainActivity main = launch();
        // Counts the open databases before the toggles; three clicks each update the count, and
        // the total must not grow.
        int open = openDatabases();
        for (int i = 0; i < 3; i++) main.findViewById(R.id.wordsswitch).performClick();
        assertTrue(openDatabases() <= open);
    }

    private static int openDatabases() {
        int n = 0;
        // getActiveDatabases is a hidden static method of SQLiteDatabase, reached through
        // ReflectionHelpers.
        for (SQLiteDatabase db : ReflectionHelpers.<List<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")) {
            if (db.isOpen()) n++;
        }
        return n;
    }

    @Test
    public void tagSelectorPicksTheTagsOfTheStudySet() {
        returningUser();
        consentGiven();
        // AsyncTasks now run on the calling thread, so tag counts are loaded before the assertions
        // read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SQLiteDatabase db = new FlashcardDatabaseHelper(app).getWritableDatabase();
        // Tags must exist in tagtable to get selector rows; cards store them between pipes, with a
        // lone pipe for no tags.
        db.execSQL("INSERT INTO tagtable (name, type) VALUES ('verbs', 'tag'), ('nouns', 'tag')");
        card("go", "iku", 1, 0, "|verbs|", 20240101010101L);
        card("eat", "taberu", 1, 0, "|verbs|", 20240101010101L);
        card("dog", "inu", 1, 0, "|nouns|", 20240101010101L);
        card("yes", "hai", 1, 0, "|", 20240101010101L);
        MainActivity main = launch();
        assertEquals("4", text(main, R.id.totalstart));
        main.findViewById(R.id.tagLayout).performClick();
        idle();
        TagSelector selector = main.tagSelector;
        int verbs = indexOfName(selector, "verbs");
        // Two cards carry the verbs tag.
        assertEquals(" (2)", selector.countViews.get(verbs).getText().toString());
        // "All cards" starts fully checked; a tap on the "verbs" row picks only it, then "no tags" is checked too
        assertTrue(selector.checkBoxes.get(verbs).isChecked());
        selector.rowContainers.get(verbs).performClick();
        assertFalse(selector.checkBoxes.get(indexOfName(selector, "nouns")).isChecked());
        selector.checkBoxes.get(indexOfName(selector, main.getString(R.string.notags))).performClick();
        // After picking verbs and then no tags, the first row is both checked and activated.
        assertTrue(selector.checkBoxes.get(0).isChecked() && selector.checkBoxes.get(0).isActivated());
        ((androidx.appcompat.app.AlertDialog) TagSelector.dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.notags) + "|verbs", text(main, R.id.tagText));
        // go, eat and yes match; dog only carries nouns.
        assertEquals("3", text(main, R.id.totalstart));
    }

    /**
     * Finds a selector row by its shown name; the AssertionError names the row that is absent.
     */
    static int indexOfName(TagSelector selector, String name) {
        for (int i = 0; i < selector.nameViews.size(); i++) {
            if (selector.nameViews.get(i).getText().toString().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void startStudyingAndTheGameOpenTheirScreens() {
        returningUser();
        consentGiven();
        for (int i = 0; i < 6; i++) card("w" + i, "m" + i, 1, 0, "|", 20240101010101L);
        MainActivity main = launch();
        main.findViewById(R.id.startbutton).performClick();
        Intent card = nextStarted(main);
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
        // The activity key records the screen being opened: card here, and back to main once the
        // game starts.
        assertEquals("card", prefs.getString("activity", null));
        // totalcardsno holds the number of cards in the study set, all six here.
        assertEquals(6, prefs.getInt("totalcardsno", 0));
        main.findViewById(R.id.gamebutton).performClick();
        assertEquals(GameActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("main", prefs.getString("activity", null));
    }

    @Test
    public void tooFewCardsForTheGameOrNoCategoryGiveTheirMessage() {
        returningUser();
        consentGiven();
        // Five cards are one fewer than the six that let the game start in the test above.
        for (int i = 0; i < 5; i++) card("w" + i, "m" + i, 1, 0, "|", 20240101010101L);
        MainActivity main = launch();
        main.findViewById(R.id.gamebutton).performClick();
        assertNull(nextStarted(main));
        assertEquals(main.getString(R.string.cardsrequired), lastToast());
        main.findViewById(R.id.wordsswitch).performClick();
        // With all three category switches off, start refuses with the select-category toast.
        main.findViewById(R.id.phrasesswitch).performClick();
        main.findViewById(R.id.sentencesswitch).performClick();
        main.findViewById(R.id.startbutton).performClick();
        assertNull(nextStarted(main));
        assertEquals(main.getString(R.string.selectcategory), lastToast());
    }

    @Test
    public void timerDialogSetsTheInterval() {
        returningUser();
        consentGiven();
        MainActivity main = launch();
        main.findViewById(R.id.timerbutton).performClick();
        AlertDialog dialog = latestDialog();
        View root = dialog.getWindow().getDecorView();
        // The first switch is the only one in the dialog; turning it off is saved as timer false.
        views(root, SwitchCompat.class).get(0).setChecked(false);
        List<Spinner> spinners = views(root, Spinner.class);
        // Spinners in layout order are hours, minutes and seconds, and each position equals its
        // value: positions 1, 30 and 5 are saved as 1, 30 and 5.
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(30);
        spinners.get(2).setSelection(5);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences t0 = theme(0);
        assertFalse(t0.getBoolean("timer", true));
        assertEquals(1, t0.getInt("timerh", -1));
        assertEquals(30, t0.getInt("timerm", -1));
        assertEquals(5, t0.getInt("timers", -1));
    }

    @Test
    public void themesSwitchAmongUnlockedAndOfferDonationWhenNoAdIsReady() {
        returningUser();
        consentGiven();
        // themeno 1 unlocks Theme1 only, so Theme2 stays hidden.
        prefs.edit().putInt("themeno", 1).commit();
        // Gives theme 1 a setting that differs from the default, so the last launch can show which
        // file it read.
        theme(1).edit().putBoolean("words", false).commit();
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.Theme1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.Theme2).getVisibility());
        // the rewarded ad finds no fill: the plus button offers the donation
        assertEquals(View.VISIBLE, main.findViewById(R.id.ThemePlus).getVisibility());
        main.findViewById(R.id.ThemePlus).performClick();
        AlertDialog offer = latestDialog();
        assertTrue(dialogTexts(offer).contains(main.getString(R.string.rewardtext2)));
        // Agreeing to the offer opens the settings screen with the askdonate flag.
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent donate = nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), donate.getComponent().getClassName());
        assertTrue(donate.getBooleanExtra("askdonate", false));

        main.findViewById(R.id.Theme1).performClick();
        assertEquals(1, prefs.getInt("theme", 0));
        boolean widgetUpdate = false;
        // Other broadcasts may be sent as well, so the loop looks for a widget update among all of
        // them.
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            widgetUpdate |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(b.getAction());
        }
        assertTrue(widgetUpdate);
        // The donation start was already taken above, so the next start is the restart for the new
        // theme.
        Intent restart = nextStarted(main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity green = launch();
        // The words switch is off because the relaunched activity reads theme1, where words was
        // set to false.
        assertFalse(((SwitchCompat) green.findViewById(R.id.wordsswitch)).isChecked());
    }

    @Test
    public void drawerEntriesSettingsAndSwitches() {
        returningUser();
        consentGiven();
        MainActivity main = launch();
        // Opens the drawer so its menu action views exist.
        main.findViewById(R.id.Buttonsetting).performClick();
        idle();
        NavigationView nav = main.findViewById(R.id.navigation_header);
        // quick-create notification on
        SwitchCompat quick = nav.getMenu().findItem(R.id.menu_quickCreate).getActionView().findViewById(R.id.drawerSwitch);
        // performIdentifierAction runs the item as a tap would, flipping the switch in its action
        // view.
        nav.getMenu().performIdentifierAction(R.id.menu_quickCreate, 0);
        assertTrue(quick.isChecked());
        assertTrue(prefs.getBoolean("displayquickcreate", false));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("display_quick_create", broadcasts.get(broadcasts.size() - 1).getAction());
        // the screens
        String[][] entries = {{"mode", "mode_settings"}, {"openpremium", null}, {"mode", "mode_file"}, {"askdonate", null}, {"mode", "mode_about"}};
        int[] ids = {R.id.menu_settings, R.id.menu_premium, R.id.menu_file, R.id.menu_donate, R.id.menu_help};
        for (int i = 0; i < ids.length; i++) {
            nav.getMenu().performIdentifierAction(ids[i], 0);
            Intent settings = nextStarted(main);
            assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
            if (entries[i][1] != null) assertEquals(entries[i][1], settings.getStringExtra(entries[i][0]));
            else assertTrue(settings.getBooleanExtra(entries[i][0], false));
        }
        nav.getMenu().performIdentifierAction(R.id.menu_review, 0);
        assertEquals("market://details?id=dorvedex.java_conf.gr.jp.flashcard", nextStarted(main).getDataString());
        // dark mode
        Spinner dark = nav.getMenu().findItem(R.id.menu_darkTheme).getActionView().findViewById(R.id.drawerSpinner);
        // screens that earlier test classes left alive would be recreated too: only this one stays active
        ReflectionHelpers.<ArraySet<WeakReference<AppCompatDelegate>>>getStaticField(AppCompatDelegate.class, "sActivityDelegates")
                .removeIf(delegate -> delegate.get() != main.getDelegate());
        dark.setSelection(1);
        idle();
        // Spinner position 1 is stored as 2, the value of AppCompatDelegate.MODE_NIGHT_YES.
        assertEquals(2, prefs.getInt("modenight", 1));
        // The night mode change recreates the activity after a delay, which this idle covers.
        idleFor(300);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Reads uiMode from the activity the controller holds after the night mode change.
        int uiMode = controller.get().getResources().getConfiguration().uiMode;
        assertEquals(Configuration.UI_MODE_NIGHT_YES, uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void languageChangeMigratesTagsAndRestarts() {
        returningUser();
        consentGiven();
        String noTags = RuntimeEnvironment.getApplication().getString(R.string.notags);
        // The no-tags label is stored in the current language, so switching language must rewrite
        // it.
        theme(0).edit().putString("tag", noTags + "|verbs").commit();
        theme(2).edit().putString("tag", RuntimeEnvironment.getApplication().getString(R.string.alltags)).commit();
        MainActivity main = launch();
        NavigationView nav = main.findViewById(R.id.navigation_header);
        Spinner language = nav.getMenu().findItem(R.id.menu_locale).getActionView().findViewById(R.id.drawerSpinner);
        assertTitleWhole(nav, R.id.menu_locale);
        // Position 6 selects Japanese; the selection listener saves the locale and restarts.
        language.setSelection(6); // 日本語
        idle();
        assertEquals("ja", prefs.getString("locale", null));
        assertEquals("No tags|verbs", theme(0).getString("tag", null));
        assertEquals("All cards", theme(2).getString("tag", null));
        // theme3 was never set by the test, yet it now holds the all-cards label as well.
        assertEquals("All cards", theme(3).getString("tag", null));
        Intent restart = nextStarted(main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Saved before the Japanese launch changes the JVM default locale, so tearDown can put it
        // back.
        savedLocale = Locale.getDefault();
        MainActivity japanese = launch();
        String jaNoTags = japanese.getString(R.string.notags);
        assertEquals("タグなし", jaNoTags);
        assertEquals("スタート", text(japanese, R.id.startbutton));
        assertTitleWhole(japanese.findViewById(R.id.navigation_header), R.id.menu_locale);
        // On the Japanese launch the saved no-tags label is rewritten to the Japanese one in both
        // the view and theme0.
        assertEquals(jaNoTags + "|verbs", text(japanese, R.id.tagText));
        assertEquals(jaNoTags + "|verbs", theme(0).getString("tag", null));
        Spinner jaLanguage = japanese.<NavigationView>findViewById(R.id.navigation_header).getMenu()
                .findItem(R.id.menu_locale).getActionView().findViewById(R.id.drawerSpinner);
        // Position 0 removes the locale key, and the following launch shows English again.
        jaLanguage.setSelection(0); // Default (system)
        idle();
        assertNull(prefs.getString("locale", null));
        assertEquals(MainActivity.class.getName(), nextStarted(japanese).getComponent().getClassName());
        assertEquals("Start", text(launch(), R.id.startbutton));
    }

    @Test
    public void firstRunTutorialShowsHintsAndTheVideoOffer() {
        // No returningUser here, so launch runs as the first day and sets opencount to 1.
        consentGiven();
        MainActivity main = launch();
        assertEquals(1, prefs.getInt("opencount", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tuto0).getVisibility());
        AlertDialog dialog = latestDialog();
        assertTrue(dialogTexts(dialog).contains(main.getString(R.string.tutorialdialog)));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the tutorial dialog opens a view intent and shows the tutorial toast.
        assertEquals(Intent.ACTION_VIEW, nextStarted(main).getAction());
        assertEquals(main.getString(R.string.tutorialtoast), lastToast());
    }

    @Test
    @Config(qualifiers = "+ja-rJP")
    public void firstRunOnAJapaneseDeviceInsertsDemoCards() {
        consentGiven();
        // The Japanese qualifier is added to the class qualifiers; the default locale is saved so
        // tearDown can restore it.
        savedLocale = Locale.getDefault();
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tuto5).getVisibility());
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Counts the demo cards by their tag; six are inserted when the tutorial dialog is
        // accepted on a Japanese device.
        try (Cursor c = new FlashcardDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM cardstable WHERE tag = '|使い方紹介デモ|'", null)) {
            c.moveToFirst();
            assertEquals(6, c.getInt(0));
        }
        assertEquals("使い方紹介デモ", text(main, R.id.tagText));
        // After inserting the demo cards the activity sets its tag filter to them and opens the
        // card screen.
        assertEquals(CardActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void reviewAndDonationPrompts() {
        consentGiven();
        // the fifth opening day asks for a review (the stand-in completes it at once)
        prefs.edit().putInt("opencount", 4).putString("countdate", "20200101").commit();
        launch();
        assertTrue(prefs.getBoolean("reviewed", false));
        assertEquals(6, prefs.getInt("opencount", 0));
        // after ten days, with billing available, the donation prompt
        prefs.edit().putInt("opencount", 10).putString("countdate", CardActivity.currentTimestamp().substring(0, 8))
                .putBoolean("billingavailable", true).commit();
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.reviewText).getVisibility());
        assertEquals(main.getString(R.string.askdonate), text(main, R.id.reviewText));
        // Tapping yes records donateasked and opens settings with the askdonate flag.
        main.findViewById(R.id.yes).performClick();
        assertTrue(prefs.getBoolean("donateasked", false));
        assertTrue(nextStarted(main).getBooleanExtra("askdonate", false));
    }

    @Test
    public void imagesFolderMoveAsksForTheOldFolderOnce() {
        returningUser();
        consentGiven();
        // A front text with a bracketed image file name is what makes the launch ask for the old
        // images folder.
        card("[dAFc1.jpg]", "picture", 1, 0, "|", 20240101010101L);
        MainActivity main = launch();
        AlertDialog dialog = latestDialog();
        assertTrue(dialogTexts(dialog).contains(main.getString(R.string.udimageschangesaveplace)));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker is started for a result, so the activity receives the chosen folder in
        // onActivityResult under this request code.
        assertEquals(9009, picker.requestCode);
        // The move is not marked done until images are copied or the user declines for good.
        assertFalse(prefs.getBoolean("imagesud", false));
        // a wrong choice keeps the question for the next start; "don't show again" ends it
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.udimagesalertselectdafc), lastToast());
        MainActivity again = launch();
        // The neutral button sets imagesud, ending the question.
        latestDialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs.getBoolean("imagesud", false));
    }

    /**
     * The documents side of a folder picked in the system picker: a temp folder served under document URIs
     * (ids are paths relative to it). A plain provider, as Robolectric's resolver calls the pre-O query,
     * which DocumentsProvider refuses; file contents are registered with the resolver (opening a
     * ParcelFileDescriptor needs java.io opened to Robolectric on this JDK).
     */
    public static class FolderProvider extends android.content.ContentProvider {
        /**
         * Root of the served folder, set by the test before the provider is created; document ids
         * are paths relative to it.
         */
        static java.io.File base;

        @Override public boolean onCreate() { return true; }

        /**
         * Adds one row for the document whose id is given; folders get the directory MIME type and
         * any other file is reported as image/jpeg.
         */
        private static void row(android.database.MatrixCursor c, String id) {
            java.io.File f = new java.io.File(base, id);
            c.newRow().add(android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID, id)
                    .add(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                            f.isDirectory() ? android.provider.DocumentsContract.Document.MIME_TYPE_DIR : "image/jpeg");
        }

        /**
         * A URI ending in /children lists the folder named by its document id, building each child
         * id by joining the parent id and the file name with a slash; any other URI returns the
         * document itself.
         */
        @Override public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            String id = android.provider.DocumentsContract.getDocumentId(uri);
            if (!uri.getPath().endsWith("/children")) row(c, id);
            else for (String name : new java.io.File(base, id).list()) row(c, id + "/" + name);
            return c;
        }

        /**
         * These four methods only return empty defaults, so nothing can be written through the
         * provider.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void imagesFolderMoveCopiesTheImagesOfThePickedFolder() throws Exception {
        returningUser();
        consentGiven();
        card("[dAFc1.jpg]", "picture", 1, 0, "|", 20240101010101L);
        // The folder path dAFlashcards/Images inside the temp root is where the activity looks for
        // the old images.
        FolderProvider.base = java.nio.file.Files.createTempDirectory("docs").toFile();
        java.io.File images = new java.io.File(FolderProvider.base, "dAFlashcards/Images");
        assertTrue(images.mkdirs());
        // The file on disk is empty; the bytes the activity copies come from the stream registered
        // with the resolver below.
        assertTrue(new java.io.File(images, "dAFc1.jpg").createNewFile());
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "test.documents";
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        // The tree URI for document id dAFlashcards, the folder the user would pick.
        android.net.Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("test.documents", "dAFlashcards");
        // Registers 1, 2, 3 as the contents of the image document under that tree.
        shadowOf(app.getContentResolver()).registerInputStream(android.provider.DocumentsContract.buildDocumentUriUsingTree(
                tree, "dAFlashcards/Images/dAFc1.jpg"), new java.io.ByteArrayInputStream(new byte[]{1, 2, 3}));

        MainActivity main = launch();
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // Returning the tree URI as the picked folder starts the copy of its images.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Copied images go to the Images folder of the external files directory.
        java.io.File copied = new java.io.File(main.getExternalFilesDir(null), "Images/dAFc1.jpg");
        assertEquals(main.getString(R.string.udimagesfinished), lastToast());
        // The copied file holds exactly the three registered bytes.
        assertTrue(java.util.Arrays.equals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(copied.toPath())));
        assertTrue(prefs.getBoolean("imagesud", false));
    }

    @Test
    public void listButtonOpensTheCardList() {
        returningUser();
        consentGiven();
        card("dog", "inu", 1, 0, "|", 20240101010101L);
        card("cat", "neko", 1, 0, "|", 20240101010101L);
        MainActivity main = launch();
        main.findViewById(R.id.Buttonlist).performClick();
        Intent list = nextStarted(main);
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        // Builds the list screen from the intent MainActivity started, so it sees the same extras.
        ListActivity screen = Robolectric.buildActivity(ListActivity.class, list).setup().get();
        ListView cards = screen.findViewById(R.id.cardlist);
        assertEquals(2, cards.getAdapter().getCount());
        // Lays out the list rows so their views can be read.
        shadowOf(cards).populateItems();
        // The first row shows dog, the first card inserted.
        assertEquals("dog", ((TextView) cards.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void widgetButtonsOpenTheAddDialogOfTheCardScreen() {
        // The widget reads the language labels of theme 0; the second one is shown on the japanese
        // button.
        theme(0).edit().putString("language_1", "English").putString("language_2", "Deutsch").commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(CreateCardWidget.class, R.layout.widget_create_card);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Deutsch", ((TextView) widget.findViewById(R.id.japanese)).getText().toString());
        int[] buttons = {R.id.english, R.id.englishmic, R.id.japanese, R.id.japanesemic};
        String[] actions = {"english_edit", "english_mic", "japanese_edit", "japanese_mic"};
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            // Widget clicks start activities from the application, so the start is recorded on the
            // application shadow.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(CardActivity.class.getName(), started.getComponent().getClassName());
            // Each widget button passes its own action name to the card screen.
            assertEquals(actions[i], started.getStringExtra("from_widget_action"));
        }
    }

    /**
     * The current local time moved back by the given days, as a yyyyMMddHHmmss number; 0 gives
     * now, while 10 gives the date ten days earlier at the same clock time.
     */
    private static long daysAgo(int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, -days);
        // Locale.ENGLISH keeps the digits ASCII so parseLong works under any default locale.
        return Long.parseLong(new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(c.getTime()));
    }

    /**
     * Calls updateCardCount directly after a test changes the activity fields, then parses the
     * shown total.
     */
    private static int count(MainActivity main) {
        main.updateCardCount();
        return Integer.parseInt(text(main, R.id.totalstart));
    }

    @Test
    public void countWhereClauseForPeriodMemorizedCategoriesAndTags() {
        returningUser();
        consentGiven();
        card("now", "1", 1, 0, "|a|", daysAgo(0));
        card("ten days", "2", 2, 1, "|b|", daysAgo(10));
        card("sixty days", "3", 3, 0, "|", daysAgo(60));
        card("2018", "4", 1, 1, "|a|b|", 20180601010101L);
        MainActivity main = launch();
        assertEquals(4, count(main));
        // period: last 1 / 2 weeks, last 1 / 3 months, the date range (2018-01-01 to 2018-12-31)
        main.periodIndex = 2;
        main.weekNumSpinner.setSelection(0);
        // One week keeps only the card made now; two weeks add the ten-day card.
        assertEquals(1, count(main));
        main.weekNumSpinner.setSelection(1);
        assertEquals(2, count(main));
        main.periodIndex = 3;
        main.monthNumSpinner.setSelection(0);
        // One month gives the same two; three months add the sixty-day card, making 3.
        assertEquals(2, count(main));
        main.monthNumSpinner.setSelection(2);
        assertEquals(3, count(main));
        main.periodIndex = 4;
        // Index 4 is the 2018 date range, which holds only the 2018 card.
        assertEquals(1, count(main));
        main.periodIndex = 1;
        // memorized: only memorized, only not memorized
        main.memorizedMode = 0;
        // Mode 0 keeps the memorized cards, ten days and 2018; mode 1 keeps now and sixty days.
        assertEquals(2, count(main));
        main.memorizedMode = 1;
        assertEquals(2, count(main));
        main.memorizedMode = 2;
        // categories: words only
        main.phrasesSelected = false;
        main.sentencesSelected = false;
        // Words only leaves the category 1 cards, now and 2018.
        assertEquals(2, count(main));
        main.phrasesSelected = true;
        main.sentencesSelected = true;
        // tags: one tag, the "no tags" label, and two tags ORed
        main.tagText.setText("b");
        // b is on the ten-day and 2018 cards.
        assertEquals(2, count(main));
        main.tagText.setText(main.getString(R.string.notags));
        // The no-tags label matches only a bare pipe, the sixty-day card.
        assertEquals(1, count(main));
        main.tagText.setText("a|" + main.getString(R.string.notags));
        // Tags are ORed: now and 2018 carry a, and sixty days has no tags.
        assertEquals(3, count(main));
        // Wrapping the tag in pipes keeps a from matching longer tag names that contain it, and
        // the bare pipe picks cards without tags.
        assertEquals("tag LIKE '%|a|%' ESCAPE '$' OR tag = '|'", main.tagConditionsSql);
    }

    @Test
    public void rangeSpinnerSplitsTheCountAndResetCardOrderKeepsTheChosenSlice() {
        returningUser();
        consentGiven();
        long[] ids = new long[23];
        // Each step of 1000000 adds one to the day digits, giving dates from 20200101000000 up to
        // 20200123000000.
        for (int i = 0; i < 23; i++) ids[i] = card("w" + i, "m" + i, 1, 0, "|", 20200101000000L + i * 1000000L);
        MainActivity main = launch();
        main.findViewById(R.id.sortbutton).performClick(); // oldest first
        Spinner range = main.findViewById(R.id.numfromto);
        // Without a maximum the range spinner is off and shows only ---.
        assertFalse(range.isEnabled());
        assertEquals("---", range.getSelectedItem());
        main.maxNumSpinner.setSelection(1); // 10
        idle();
        assertTrue(range.isEnabled());
        // Ten per slice over 23 cards gives 1-10, 11-20 and 21-23.
        assertEquals(3, range.getCount());
        assertEquals("1-10", range.getItemAtPosition(0));
        assertEquals("21-23", range.getItemAtPosition(2));
        range.setSelection(2);
        idle();
        // The last slice holds the 21st to 23rd cards, three in all.
        assertEquals("3", text(main, R.id.totalstart));
        range.setSelection(1);
        idle();
        assertEquals("10", text(main, R.id.totalstart));

        main.findViewById(R.id.startbutton).performClick();
        // Starting with the second slice of ten stores 10.
        assertEquals(10, theme(0).getInt("numfromto", -1));
        List<Long> kept = new ArrayList<>();
        try (Cursor c = new FlashcardDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT _id FROM cardstable WHERE numorder = 0 ORDER BY _id", null)) {
            while (c.moveToNext()) kept.add(c.getLong(0));
        }
        List<Long> expected = new ArrayList<>();
        for (int i = 10; i < 20; i++) expected.add(ids[i]);
        assertEquals(expected, kept);

        // random order disables the range and caps the count at the maximum
        main.findViewById(R.id.sortbutton).performClick();
        // Random order has no fixed slices, so the range is off and the count of 23 is capped at
        // the maximum of 10.
        assertFalse(range.isEnabled());
        assertEquals("10", text(main, R.id.totalstart));
    }
}
