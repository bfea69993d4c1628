package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The card notifications (job 33) and the quick-create notification (job 34): NotificationReceiver
 * driven by the intents MainActivity and its own PendingIntents send, alarms fired from
 * AlarmManager, notifications read from NotificationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class NotificationReceiverTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static SharedPreferences theme() {
        return app().getSharedPreferences("theme0", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Inserts cards (english, japanese), the first one newest, through the app's helper. */
    static void insertCards(String... pairs) {
        SQLiteDatabase db = new FlashcardDatabaseHelper(app()).getWritableDatabase();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put("english", pairs[i]);
            v.put("japanese", pairs[i + 1]);
            v.put("inputdate", 20240101000000L - i);
            db.insertOrThrow("cardstable", null, v);
        }
        db.close();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Inflates the notification's views as the system would. */
    private static View inflate(RemoteViews views) {
        return views.apply(app(), new FrameLayout(app()));
    }

    private static String text(View root, int id) {
        TextView t = root.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** The PendingIntent the receiver made with this request code and action, or null. */
    private static PendingIntent broadcast(int code, String action) {
        return PendingIntent.getBroadcast(app(), code, new Intent(app(), NotificationReceiver.class).setAction(action),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    private static void send(PendingIntent pi) throws Exception {
        assertNotNull(pi);
        pi.send();
        idle();
    }

    private static int rowInt(String column, String english) {
        SQLiteDatabase db = new FlashcardDatabaseHelper(app()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM cardstable WHERE english = ?", new String[]{english})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Leaving the main screen arms the card alarm; it shows a card, its answer, the next card, and the toggles write the row. */
    @Test
    public void cardAlarmShowsCardAnswerNextAndToggles() throws Exception {
        insertCards("dog", "inu", "cat", "neko");
        theme().edit().putBoolean("timer", true).putInt("timerh", 0).putInt("timerm", 0).putInt("timers", 30).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        long before = System.currentTimeMillis();
        main.pause();
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals("display_notification", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(Math.abs(alarm.triggerAtTime - before - 30000) < 5000);

        // the alarm fires: first card's question
        send(alarm.operation);
        Notification n = notification(3);
        assertNotNull(n);
        assertEquals("dog", text(inflate(n.contentView), R.id.notifCardText));
        assertEquals(1, prefs().getInt("nowno", 0));
        assertEquals(1, rowInt("numorder", "dog"));

        // next reveals the answer and arms the next alarm
        alarms().getScheduledAlarms().clear();
        send(broadcast(555, "alarm_answer"));
        View answer = inflate(notification(3).bigContentView);
        assertEquals("inu", text(answer, R.id.notifCardText_orange));
        assertNull(text(answer, R.id.notifCardText));
        assertNotNull(alarms().getNextScheduledAlarm());

        // the memorized and no-repeat switches write the row of the card shown
        send(broadcast(666, "change_memorized"));
        assertEquals(1, rowInt("memorized", "dog"));
        send(broadcast(777, "change_notrepeat"));
        assertEquals(-1, rowInt("notrepeat", "dog"));
        assertEquals("inu", text(inflate(notification(3).contentView), R.id.notifCardText_orange));

        // next again: the following card's question
        send(broadcast(333, "display_notification"));
        assertEquals("cat", text(inflate(notification(3).contentView), R.id.notifCardText));
        assertEquals(2, prefs().getInt("nowno", 0));
        assertEquals(2, rowInt("numorder", "cat"));

        // back in the app: the alarm is cancelled and the card notification removed
        main.resume();
        idle();
        assertNull(notification(3));
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(0, prefs().getInt("alarmno", -1));
    }

    /** With the timer off, leaving arms the ten-day reminder; it shows the reminder, which opens the cards and re-arms itself when dismissed. */
    @Test
    public void tenDayReminderWhenTimerIsOff() throws Exception {
        theme().edit().putBoolean("timer", false).apply();
        long before = System.currentTimeMillis();
        MyApplication.deleteNotificationIfUnused(app());
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("display_notification", fired.getAction());
        assertTrue(fired.getBooleanExtra("remind", false));
        assertTrue(Math.abs(alarm.triggerAtTime - before - 10L * 24 * 60 * 60 * 1000) < 5000);

        send(alarm.operation);
        assertNull(notification(3));
        Notification n = notification(5);
        assertNotNull(n);
        assertEquals(app().getString(R.string.remindtitle), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app().getString(R.string.remindtext), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CardActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        alarms().getScheduledAlarms().clear();
        send(n.deleteIntent);
        assertTrue(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getBooleanExtra("remind", false));
    }

    private static boolean armed(String action, long interval) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getAction().equals(action) && a.interval == interval) return true;
        }
        return false;
    }

    /** The app's start arms the daily backup and posts quick-create; after a reboot these and the card alarm are back. */
    @Test
    public void appStartAndBootRearmAlarms() {
        prefs().edit().putBoolean("autobackup", true).putBoolean("displayquickcreate", true).apply();
        ((MyApplication) app()).onCreate();
        idle();
        assertTrue(armed("auto_backup", AlarmManager.INTERVAL_DAY));
        assertNotNull(notification(4));

        // reboot: the alarms and notifications are gone
        alarms().getScheduledAlarms().clear();
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new NotificationReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(armed("display_notification", 0));
        assertTrue(armed("auto_backup", AlarmManager.INTERVAL_DAY));
        assertNotNull(notification(4));
    }

    /** The quick-create switch on the main screen posts the notification; its four buttons open the cards' add dialog at their field. */
    @Test
    public void quickCreateButtonsOpenAddDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.navigation_header);
        ((android.widget.CompoundButton) nav.getMenu().findItem(R.id.menu_quickCreate).getActionView()
                .findViewById(R.id.drawerSwitch)).setChecked(true);
        idle();
        Notification n = notification(4);
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
        View views = inflate(n.bigContentView);
        assertEquals(app().getString(R.string.english), text(views, R.id.english));
        int[] buttons = {R.id.english, R.id.englishmic, R.id.japanese, R.id.japanesemic};
        String[] extras = {"english_edit", "english_mic", "japanese_edit", "japanese_mic"};
        Intent first = null;
        for (int i = 0; i < 4; i++) {
            views.findViewById(buttons[i]).performClick();
            idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertNotNull(extras[i], started);
            assertEquals(CardActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(extras[i], started.getStringExtra("from_widget_action"));
            if (first == null) first = started;
        }
        // the card screen opens with its add dialog
        CardActivity card = Robolectric.buildActivity(CardActivity.class, first).setup().get();
        idle();
        assertNotNull(card.alertDialog);
        assertTrue(card.alertDialog.isShowing());
        // switched off, the notification goes
        ((android.widget.CompoundButton) nav.getMenu().findItem(R.id.menu_quickCreate).getActionView()
                .findViewById(R.id.drawerSwitch)).setChecked(false);
        idle();
        assertNull(notification(4));
    }

    private static long armedInterval() {
        alarms().getScheduledAlarms().clear();
        long before = System.currentTimeMillis();
        MyApplication.deleteNotificationIfUnused(app());
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        return alarm == null ? -1 : (alarm.triggerAtTime - before + 500) / 1000 * 1000;
    }

    /** The card alarm's interval is the theme's timer hours, minutes and seconds (15 minutes unset); none while auto-play runs. */
    @Test
    public void alarmIntervalFromTimerPreferences() {
        assertEquals(15 * 60 * 1000, armedInterval());
        theme().edit().putInt("timerh", 1).putInt("timerm", 2).putInt("timers", 3).apply();
        assertEquals(3723000, armedInterval());
        theme().edit().putInt("timerh", 0).putInt("timerm", 0).putInt("timers", 10).apply();
        assertEquals(10000, armedInterval());
        prefs().edit().putBoolean("play", true).apply();
        assertEquals(-1, armedInterval());
    }

    private static String showNext() throws Exception {
        Intent next = new Intent(app(), NotificationReceiver.class).setAction("display_notification");
        app().sendBroadcast(next);
        idle();
        return text(inflate(notification(3).contentView), R.id.notifCardText);
    }

    /**
     * Each alarm numbers the next card (numorder = nowno); the first alarm of a session starts the run
     * over; at the end of the run the cards are numbered again, without the one marked no-repeat.
     */
    @Test
    public void nextCardNumbering() throws Exception {
        insertCards("dog", "inu", "cat", "neko", "bird", "tori");
        // a run left at its second card by the main screen; the app never showed an alarm since install
        SQLiteDatabase db = new FlashcardDatabaseHelper(app()).getWritableDatabase();
        db.execSQL("UPDATE cardstable SET numorder = 1 WHERE english = 'cat'");
        db.execSQL("UPDATE cardstable SET numorder = 2 WHERE english = 'bird'");
        db.close();
        prefs().edit().putString("activity", "main").putString("nextcard", "translateinto").putInt("nowno", 2)
                .putInt("inputedno", 2).putInt("totalcardsno", 3)
                .putString("conditionssql", " memorized < 2 AND(category = 0 OR category = 1 OR category = 2 OR category = 3) AND(")
                .putString("tagconditionssql", "tag != ''").apply();

        assertEquals("dog", showNext());
        assertEquals(1, prefs().getInt("nowno", 0));
        assertEquals(3, prefs().getInt("totalcardsno", 0));
        assertEquals(1, rowInt("numorder", "dog"));
        assertEquals("cat", showNext());
        send(broadcast(777, "change_notrepeat"));
        assertEquals(-1, rowInt("notrepeat", "cat"));
        assertEquals("bird", showNext());
        assertEquals(3, rowInt("numorder", "bird"));
        // end of the run: dog and bird again, cat left out
        assertEquals("dog", showNext());
        assertEquals(2, prefs().getInt("totalcardsno", 0));
        assertEquals(-1, rowInt("numorder", "cat"));
        assertEquals("bird", showNext());
        assertEquals("dog", showNext());
        // the first alarm of a new session, the counter past the run's end: all cards start over
        prefs().edit().putInt("alarmno", 0).putInt("nowno", 2).apply();
        assertEquals("dog", showNext());
        assertEquals(0, rowInt("notrepeat", "cat"));
        assertEquals(0, rowInt("numorder", "bird"));
        assertEquals(3, prefs().getInt("totalcardsno", 0));
    }

    /** A broadcast without an action (no sender means one) is ignored: nothing posted, nothing armed. */
    @Test
    public void intentWithoutActionIsIgnored() {
        new NotificationReceiver().onReceive(app(), new Intent());
        assertNull(notification(3));
        assertNull(notification(5));
        assertNull(alarms().getNextScheduledAlarm());
    }
}
