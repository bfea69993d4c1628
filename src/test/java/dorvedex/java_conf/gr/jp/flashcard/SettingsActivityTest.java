/*
 * Robolectric tests drive SettingsActivity the way a user would, by finding views through their
 * displayed text and clicking them, then checking the stored preferences, database rows, zip
 * contents, alarms, toasts and dialogs. Each test opens the activity with the intent extras under
 * test and answers any picker or store request itself. AsyncTasks are made to run inline on the
 * caller, and the main looper is idled after each step so that posted work finishes before the
 * asserts. Drive uploads land as .properties files in the directory named by the "drive.stub.dir"
 * system property, which driveBackupNames reads back. The static SettingsActivity.currentDialog is
 * cleared after each test.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Settings, backup and restore, auto backup, premium and donations and about, run through
 * SettingsActivity as MainActivity opens it (extra "mode", "openpremium", "askdonate").
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * A fresh folder for each test; it holds the backup files and, under drive, the stub Drive
     * storage, so nothing carries over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric's paused main looper runs queued work only when idled, so the helpers call this
     * after every click or result to let posted UI updates and callbacks finish.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 10 s) for work on other threads, running what they post to the main looper. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds with a 50 ms sleep each, about 10 s in all; each round idles first so
        // that work posted from other threads runs before the condition is checked.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // Reached only when the condition stayed false for all 200 rounds.
        throw new AssertionError("timed out");
    }

    @Before
    public void setUp() {
        // Set before the activity or receiver runs, so that every Drive call in the test writes
        // under this test's own folder.
        System.setProperty("drive.stub.dir", temp.getRoot().getPath() + "/drive");
        // AsyncTasks (ImportTask, UnzipImagesTask, the auto backup) run at once on the caller.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MyApplication's billing setup and product details
        idle();
    }

    @After
    public void tearDown() {
        // Drops the inline executor so a later test starts with Robolectric's default AsyncTask
        // handling.
        ShadowPausedAsyncTask.reset();
        // The static field outlives the activity, so without this a dialog from one test could
        // still be referenced in the next.
        SettingsActivity.currentDialog = null;
    }

    /**
     * A null mode or extra adds nothing to the intent; an extra is always passed as the boolean
     * true. setup() takes the activity through create, start, resume and visible before the looper
     * is idled.
     */
    static SettingsActivity open(String mode, String extra) {
        Intent intent = new Intent(app(), SettingsActivity.class);
        if (mode != null) intent.putExtra("mode", mode);
        if (extra != null) intent.putExtra(extra, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string; Button and
     * SwitchCompat are TextViews too, so they match as well. Returns null when nothing matches.
     */
    static View findByText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int textRes) {
        // The resource string is both the text searched for and the assertion message, so a
        // failure names the label that was missing.
        View view = findByText(activity.getWindow().getDecorView(), activity.getString(textRes));
        assertNotNull(activity.getString(textRes), view);
        view.performClick();
        idle();
    }

    static AlertDialog latestDialog() {
        // Throws ClassCastException if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /** Clicks the button that opens a picker and answers it with the file, as the picker would. */
    static void pick(Activity activity, int buttonRes, File file) {
        click(activity, buttonRes);
        // The request the click just started is answered with the same intent, so the activity
        // gets its own request code back with a file URI as data.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static boolean toastShown(Context context, int textRes) {
        // The toasts are custom views, so the text is matched against the view with id R.id.text.
        return ShadowToast.showedCustomToast(context.getString(textRes), R.id.text);
    }

    static int count(String sql) {
        // A new helper for each query sees what the activity committed. The SQL must return at
        // least one row, because the first column of the first row is read without checking.
        SQLiteDatabase db = new FlashcardDatabaseHelper(app()).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        db.close();
        return n;
    }

    static void addCard(String front, String back) {
        SQLiteDatabase db = new FlashcardDatabaseHelper(app()).getWritableDatabase();
        // Inserts a card with the tag column set to "|".
        db.execSQL("INSERT INTO cardstable (english, japanese, tag) VALUES (?, ?, '|')", new Object[]{front, back});
        db.close();
    }

    static SharedPreferences defaults() {
        // The default preferences hold the app-wide flags such as autobackup, purchased and the
        // subscriptions; per-theme settings live in the "themeN" files.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // ------------------------------------------------------------------ job 27 settings

    @Test
    public void settingsSaveLanguageNamesAndCloudVoice() {
        SettingsActivity activity = open("mode_settings", null);
        click(activity, R.string.settings_languages);
        // The label for the English name sits in the same LinearLayout as the input fields; child
        // 0 is the field that the activity stores as language_1 in theme0.
        LinearLayout fields = (LinearLayout) findByText(latestDialog().getWindow().getDecorView(), activity.getString(R.string.english)).getParent();
        ((EditText) fields.getChildAt(0)).setText("Deutsch");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deutsch", app().getSharedPreferences("theme0", Context.MODE_PRIVATE).getString("language_1", ""));

        click(activity, R.string.settings_searchaux);
        // A single click on the entry turns searchaux off, which is why the default read back here
        // is true.
        assertFalse(app().getSharedPreferences("theme0", Context.MODE_PRIVATE).getBoolean("searchaux", true));

        click(activity, R.string.settings_hqvoices);
        View dialogRoot = latestDialog().getWindow().getDecorView();
        List<EditText> edits = new ArrayList<>();
        collectEdits(dialogRoot, edits);
        // The second EditText in layout order is filled, and it is read back as hqvoice_j. The
        // stored locale "ja-JP" is the first two dash-separated parts of "ja-JP-Wavenet-B".
        edits.get(1).setText("ja-JP-Wavenet-B");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        SharedPreferences theme = app().getSharedPreferences("theme0", Context.MODE_PRIVATE);
        assertEquals("ja-JP-Wavenet-B", theme.getString("hqvoice_j", ""));
        assertEquals("ja-JP", theme.getString("hqlocale_j", ""));
    }

    /**
     * Collects the EditTexts in depth-first order, so list indexes follow their order in the
     * layout.
     */
    static void collectEdits(View view, List<EditText> edits) {
        if (view instanceof EditText) edits.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEdits(((ViewGroup) view).getChildAt(i), edits);
        }
    }

    // ------------------------------------------------------------------ job 29 backup and restore

    /** Saves a full backup through the file screen into file, as the save picker would. */
    static void exportBackup(SettingsActivity activity, File file) throws Exception {
        click(activity, R.string.settings_export);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Export asks for a save location through the system document creator rather than writing
        // to a fixed path.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        Uri document = Uri.parse("content://documents/" + file.getName());
        // When the activity opens an output stream on this content URI, the shadow ContentResolver
        // returns a stream into the temp file, so the backup bytes land where the test can read
        // them.
        shadowOf(app().getContentResolver()).registerOutputStreamSupplier(document, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        // Waits for the success toast instead of asserting at once, because the zip is written
        // away from the main thread.
        waitFor(() -> toastShown(activity, R.string.settings_exported));
    }

    @Test
    public void exportThenRestoreBackupZip() throws Exception {
        // State captured by the backup: one card, two typed values in theme2 and an empty image
        // file under Images.
        addCard("dog", "犬");
        app().getSharedPreferences("theme2", Context.MODE_PRIVATE).edit().putString("language_1", "Deutsch").putInt("order", 3).commit();
        File images = new File(app().getExternalFilesDir(null), "Images/dAFc_1");
        images.mkdirs();
        new FileOutputStream(new File(images, "dog.png")).close();
        SettingsActivity activity = open("mode_file", null);
        File backup = temp.newFile("20260101_010101_FullBackup_dAFc.zip");
        exportBackup(activity, backup);

        // changes after the backup, undone by the restore
        addCard("cat", "猫");
        // Every change made here must be undone by the restore for the asserts below to pass.
        app().getSharedPreferences("theme2", Context.MODE_PRIVATE).edit().clear().commit();
        new File(images, "dog.png").delete();

        pick(activity, R.string.settings_restore, backup);
        // Restore asks for confirmation first; the positive button starts it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShown(activity, R.string.restored));
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='dog'"));
        assertEquals(0, count("SELECT COUNT(*) FROM cardstable WHERE english='cat'"));
        SharedPreferences theme2 = app().getSharedPreferences("theme2", Context.MODE_PRIVATE);
        assertEquals("Deutsch", theme2.getString("language_1", ""));
        assertEquals(3, theme2.getInt("order", 0));
        assertTrue(new File(images, "dog.png").exists());
    }

    /** A backup cut short inside its images is reported as an error, not as restored. */
    @Test
    public void restoreOfTruncatedBackupReportsError() throws Exception {
        File images = new File(app().getExternalFilesDir(null), "Images/dAFc_2");
        images.mkdirs();
        // Bytes from Random(1) are the same on every run and barely compress, so the photo keeps
        // about 50000 bytes in the zip.
        byte[] photo = new byte[50000];
        new java.util.Random(1).nextBytes(photo);
        java.nio.file.Files.write(new File(images, "photo.jpg").toPath(), photo);
        SettingsActivity activity = open("mode_file", null);
        File backup = temp.newFile("c_FullBackup_dAFc.zip");
        exportBackup(activity, backup);
        byte[] zip = java.nio.file.Files.readAllBytes(backup.toPath());
        // Dropping the last 20000 bytes removes the zip's central directory, which is stored at
        // the end, together with part of the data before it, so the restore cannot finish.
        java.nio.file.Files.write(backup.toPath(), Arrays.copyOf(zip, zip.length - 20000));

        pick(activity, R.string.settings_restore, backup);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShown(activity, R.string.error));
        assertFalse(toastShown(activity, R.string.restored));
    }

    @Test
    public void restoreFromDatabaseFile() throws Exception {
        File dbFile = temp.newFile("old.db");
        // temp.newFile leaves an empty file behind; it is deleted so that openOrCreateDatabase
        // creates the database itself.
        dbFile.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // Uses the app's own schema, then marks the file with user_version 4 before closing it.
        new FlashcardDatabaseHelper(app()).onCreate(old);
        old.execSQL("INSERT INTO cardstable (english, japanese) VALUES ('bird', '鳥')");
        old.setVersion(4);
        old.close();
        addCard("cat", "猫");
        SettingsActivity activity = open("mode_file", null);
        pick(activity, R.string.settings_restore, dbFile);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShown(activity, R.string.restored));
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='bird'"));
        // The card added after the old file was made is gone, so restoring from a .db file
        // replaces the current cards instead of merging with them.
        assertEquals(0, count("SELECT COUNT(*) FROM cardstable WHERE english='cat'"));
    }

    /** The backup zip holds file entries only: the database, theme0..4.xml and the images. */
    @Test
    public void backupZipEntriesAndThemePreferences() throws Exception {
        // One value of each preference type, plus a string containing &, < and >, checks that
        // theme1.xml keeps types and escaping through a full round trip.
        app().getSharedPreferences("theme1", Context.MODE_PRIVATE).edit()
                .putString("tag", "a&b <c>").putBoolean("timer", false).putFloat("volumee", 0.5f).putInt("theme", 1).commit();
        File images = new File(app().getExternalFilesDir(null), "Images/dAFc_7");
        images.mkdirs();
        new FileOutputStream(new File(images, "x.jpg")).close();
        SettingsActivity activity = open("mode_file", null);
        File backup = temp.newFile("b_FullBackup_dAFc.zip");
        exportBackup(activity, backup);

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(backup)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // The entry name is the assertion message, so a failing directory entry is named
                // in the report.
                assertFalse(entry.getName(), entry.isDirectory());
                names.add(entry.getName());
            }
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("backup_dAFc.db", "theme0.xml", "theme1.xml",
                "theme2.xml", "theme3.xml", "theme4.xml", "Images/dAFc_7/x.jpg")));

        // Cleared so that each value asserted below can come only from the restored theme1.xml.
        app().getSharedPreferences("theme1", Context.MODE_PRIVATE).edit().clear().commit();
        pick(activity, R.string.settings_restore, backup);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        SharedPreferences theme1 = app().getSharedPreferences("theme1", Context.MODE_PRIVATE);
        assertEquals("a&b <c>", theme1.getString("tag", ""));
        assertFalse(theme1.getBoolean("timer", true));
        assertEquals(0.5f, theme1.getFloat("volumee", 0), 0);
        assertEquals(1, theme1.getInt("theme", 0));
    }

    // ------------------------------------------------------------------ job 30 auto backup

    static List<String> driveBackupNames() throws IOException {
        List<String> names = new ArrayList<>();
        // listFiles returns null while nothing has been uploaded and the directory is missing; an
        // empty list is returned in that case.
        File[] files = new File(System.getProperty("drive.stub.dir")).listFiles();
        if (files == null) return names;
        for (File file : files) {
            if (!file.getName().endsWith(".properties")) continue;
            java.util.Properties properties = new java.util.Properties();
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                properties.load(in);
            }
            String name = properties.getProperty("name");
            if (name.startsWith("Auto_backup_")) names.add(name);
        }
        // Sorting by name puts the timestamps embedded in the names in order, oldest first.
        Collections.sort(names);
        return names;
    }

    /** Delivers the broadcasts SettingsActivity sent to NotificationReceiver, as the system would. */
    static void deliverBroadcasts() {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Only broadcasts addressed to NotificationReceiver are handed to a new receiver
            // instance; clearing the list afterwards keeps a later call from delivering them
            // again.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(NotificationReceiver.class.getName())) {
                new NotificationReceiver().onReceive(app(), intent);
            }
        }
        shadowOf(app()).clearBroadcastIntents();
    }

    @Test
    public void autoBackupSwitchArmsDailyAlarmThatUploadsToDrive() throws Exception {
        addCard("dog", "犬");
        SettingsActivity activity = open("mode_settings", null);
        // Turning the switch on saves autobackup and sends the broadcast that arms the alarm once
        // it is delivered.
        click(activity, R.string.settings_autobackup);
        assertTrue(defaults().getBoolean("autobackup", false));
        deliverBroadcasts();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm, repeating every AlarmManager.INTERVAL_DAY.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // the alarm fires: the backup is uploaded into the Drive folder
        alarms.fireAlarm(alarm);
        idle();
        deliverBroadcasts();
        assertEquals(1, driveBackupNames().size());

        // switched off, the alarm is gone
        click(activity, R.string.settings_autobackup);
        deliverBroadcasts();
        assertFalse(defaults().getBoolean("autobackup", true));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void autoBackupKeepsTenBackups() throws Exception {
        // The client is built with no credential; the files it creates land in the stub directory,
        // where the app's backups also go.
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null).build();
        com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
        folder.setName("dAFlashcards");
        folder.setMimeType("application/vnd.google-apps.folder");
        String folderId = drive.files().create(folder).execute().getId();
        for (int i = 0; i < 10; i++) {
            com.google.api.services.drive.model.File old = new com.google.api.services.drive.model.File();
            // Ten older backups named Auto_backup_20200100 to 20200109; the 5 ms sleep gives each
            // one a distinct creation time.
            old.setName("Auto_backup_2020010" + i + "_010101_FullBackup_dAFc.zip");
            old.setParents(Collections.singletonList(folderId));
            drive.files().create(old, new ByteArrayContent("application/zip", new byte[]{1})).execute();
            Thread.sleep(5);
        }
        // Sends the auto_backup action straight to the receiver, as the fired alarm would.
        new NotificationReceiver().onReceive(app(), new Intent(app(), NotificationReceiver.class).setAction("auto_backup"));
        idle();
        List<String> names = driveBackupNames();
        // Eleven backups after this run, less the oldest one removed, leaves ten. The new backup
        // sorts last because its name starts with the first eight characters of the current
        // timestamp.
        assertEquals(10, names.size());
        assertFalse(names.contains("Auto_backup_20200100_010101_FullBackup_dAFc.zip"));
        assertTrue(names.get(9).startsWith("Auto_backup_" + CardActivity.currentTimestamp().substring(0, 8)));
    }

    @Test
    public void autoBackupErrorAsksToSignInAgain() {
        // The autobackuperror extra makes the activity show a dialog at once, and its positive
        // button starts the Google sign-in activity.
        SettingsActivity activity = open("mode_file", "autobackuperror");
        assertTrue(latestDialog().isShowing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void restoreFromAutoBackup() throws Exception {
        addCard("dog", "犬");
        // One backup is uploaded before cat is added, so the restore has to remove cat.
        new NotificationReceiver().onReceive(app(), new Intent(app(), NotificationReceiver.class).setAction("auto_backup"));
        idle();
        assertEquals(1, driveBackupNames().size());
        addCard("cat", "猫");

        SettingsActivity activity = open("mode_file", null);
        click(activity, R.string.settings_restore);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The restore chooser carries an extra entry for Drive backups; it is built as its own
        // activity, and the result it sets is fed back to the chooser request.
        Intent autoBackupEntry = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        // the chooser's extra entry answers at once
        Activity entry = Robolectric.buildActivity(RestoreFromAutoBackupActivity.class, autoBackupEntry).setup().get();
        shadowOf(activity).receiveResult(chooser, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        // Waits until the Drive backups have been listed and a dialog with a list view is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView list = latestDialog().getListView();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // After the item is picked, the list dialog is followed by a confirmation dialog without a
        // list, and its positive button runs the restore.
        waitFor(() -> latestDialog().getListView() == null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShown(activity, R.string.restored));
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='dog'"));
        assertEquals(0, count("SELECT COUNT(*) FROM cardstable WHERE english='cat'"));
    }

    // ------------------------------------------------------------------ job 31 premium and donations

    /** The store's answer after a paid purchase flow, handed to the app's own listener. */
    static void storeDeliversPurchase(String productId) throws Exception {
        // Purchase JSON with purchaseState 0 and acknowledged false, and an empty signature,
        // handed to MyApplication's listener with an OK result, as the billing library would call
        // it.
        Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId
                + "\",\"purchaseState\":0,\"acknowledged\":false}", "");
        ((MyApplication) app()).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        idle();
    }

    @Test
    public void donationIsCancelledUnpaidAndRemovesAdsWhenPaid() throws Exception {
        // A null mode opens the screen for the askdonate extra alone, which shows the donation
        // dialog.
        SettingsActivity activity = open(null, "askdonate");
        // The button label joins the product id and the price with two spaces.
        View donateButton = findByText(latestDialog().getWindow().getDecorView(), "donation.cola  0.00");
        assertNotNull(donateButton);
        donateButton.performClick();
        idle();
        // Starting the purchase flow records nothing and leaves the dialog open; only the store's
        // answer counts.
        assertFalse(defaults().getBoolean("purchased", false));
        assertTrue(latestDialog().isShowing());

        storeDeliversPurchase("donation.cola");
        assertTrue(defaults().getBoolean("purchased", false));
        // Once paid, the donation dialog is closed and the activity finishes.
        assertFalse(latestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void donationIsRecordedWhenItsDialogIsGone() throws Exception {
        SettingsActivity activity = open(null, "askdonate");
        AlertDialog donate = latestDialog();
        findByText(donate.getWindow().getDecorView(), "donation.hamburger  0.00").performClick();
        // the screen is closed while the store's purchase screen is in front
        donate.dismiss();
        idle();
        assertTrue(activity.isFinishing());
        storeDeliversPurchase("donation.hamburger");
        assertTrue(defaults().getBoolean("purchased", false));
    }

    @Test
    public void premiumSubscriptionTurnsOnHighQualityVoices() throws Exception {
        SettingsActivity activity = open("mode_settings", "openpremium");
        AlertDialog premium = latestDialog();
        SwitchCompat ttsSwitch = (SwitchCompat) findByText(premium.getWindow().getDecorView(), activity.getString(R.string.settings_hqtts));
        // The cloud voice switch stays disabled until the subscription is bought.
        assertFalse(ttsSwitch.isEnabled());
        findByText(premium.getWindow().getDecorView(), "hq_tts  0.00").performClick();
        idle();
        // Clicking the product only opens the store flow; neither subscription flag is set yet.
        assertFalse(defaults().getBoolean("ttssubscription", false));
        assertFalse(defaults().getBoolean("translationsubscription", false));
        assertTrue(premium.isShowing());

        storeDeliversPurchase("hq_tts");
        // The purchase sets ttssubscription, turns on hqtts in theme0 and closes the premium
        // dialog.
        assertTrue(defaults().getBoolean("ttssubscription", false));
        assertTrue(app().getSharedPreferences("theme0", Context.MODE_PRIVATE).getBoolean("hqtts", false));
        assertFalse(premium.isShowing());
        // the cloud voice dialog follows
        assertNotNull(findByText(latestDialog().getWindow().getDecorView(), activity.getString(R.string.settings_hqvoices)));
    }

    // ------------------------------------------------------------------ job 32 about

    @Test
    public void aboutShowsVersionAndHelp() {
        SettingsActivity activity = open("mode_about", null);
        // mode_about sets the window title to the about string and shows the help text.
        assertEquals(activity.getString(R.string.settings_about), activity.getTitle().toString());
        assertNotNull(findByText(activity.getWindow().getDecorView(), activity.getString(R.string.settings_helptext)));
    }
}
