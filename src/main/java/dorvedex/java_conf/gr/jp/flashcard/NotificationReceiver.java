/*
 * Runs a timed flashcard quiz in the notification shade and a daily Google Drive backup, all
 * driven by broadcasts to this receiver. onReceive loads the theme settings and then dispatches on
 * the action. display_notification picks the next card from cardstable and posts it through
 * showAlarmNotification, whose buttons send alarm_answer, change_memorized and change_notrepeat
 * back here. Dismissing a card or showing its answer sends delete_notification, which schedules
 * the next display_notification alarm. Progress lives both in default preferences (nowno,
 * inputedno, totalcardsno, alarmno) and in each row's numorder, so card selection depends on the
 * two staying in step; auto_backup alarms run BackupTask to copy the database, upload a zip and
 * prune old copies.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields are filled at the start of onReceive and read by the helpers during the same call.
 * notificationBuilder, collapsedViews and expandedViews are overwritten by whichever notification
 * is built last, and BackupTask reads defaultPrefs from the enclosing instance.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * defaultPrefs holds the quiz counters and global switches. themePrefs is the per-theme file
     * (theme0 to theme4) picked in onReceive and holds timer, order, translatefrom, translateinto,
     * maxnum and the language labels.
     */
    SharedPreferences defaultPrefs, themePrefs;
    NotificationManager notificationManager;
    /**
     * Suffix for theme-specific resource names looked up with getIdentifier, for example
     * ic_menu_star_green or notifCardText_green when the theme index is 1.
     */
    String themeName = "orange";
    androidx.core.app.NotificationCompat.Builder notificationBuilder;
    /**
     * Rebuilt by both showQuickCreateNotification and showAlarmNotification. loadPreviewImages
     * writes into expandedViews, so it must run after showAlarmNotification has created the new
     * views.
     */
    RemoteViews collapsedViews, expandedViews;
    int accentColor, accentColorRes;
    /**
     * Fixed notification ids: posting again with the same id replaces the earlier notification.
     * alarm_cancel removes ids 3 and 5 but leaves the quick create notification (4) in place.
     */
    final int alarmNotificationId = 3, quickCreateNotificationId = 4, remindNotificationId = 5;
    /**
     * Set by startAutoBackup and handed to BackupTask, which builds its Drive client from it.
     */
    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;

    /**
     * Theme settings are resolved before the null-action check, so every broadcast, including one
     * without an action, reads default preferences and the theme file first.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final AlarmManager alarmManager;
        Intent receiverIntent;
        String action = intent.getAction();
        // needs default preferences
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Theme index from default preferences; any value outside 1 to 4 falls through to the
        // orange theme and the theme0 file.
        switch (defaultPrefs.getInt("theme", 0)) {
            case 1: // theme1 green
                themeName = "green";
                accentColorRes = R.color.colorAccentGreen;
                themePrefs = context.getSharedPreferences("theme1", Context.MODE_PRIVATE);
                break;
            case 2: // theme2 purple
                themeName = "purple";
                accentColorRes = R.color.colorAccentPurple;
                themePrefs = context.getSharedPreferences("theme2", Context.MODE_PRIVATE);
                break;
            case 3: // theme3 blue
                themeName = "blue";
                accentColorRes = R.color.colorAccentBlue;
                themePrefs = context.getSharedPreferences("theme3", Context.MODE_PRIVATE);
                break;
            case 4: // theme4 pink
                themeName = "pink";
                accentColorRes = R.color.colorAccentPink;
                themePrefs = context.getSharedPreferences("theme4", Context.MODE_PRIVATE);
                break;
            default: // theme0 orange
                themeName = "orange";
                accentColorRes = R.color.colorAccentOrange;
                themePrefs = context.getSharedPreferences("theme0", Context.MODE_PRIVATE);
        }
        // A broadcast without an action stops here, after the theme fields are set but before any
        // alarm or notification work.
        if (action == null) return;
        accentColor = ContextCompat.getColor(context, accentColorRes);
        // startup action, reboot
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // AlarmManager alarms do not survive a reboot, so on boot or package replacement the
            // backup alarm is set again or cancelled to match the autobackup switch.
            if (defaultPrefs.getBoolean("autobackup", false))
                scheduleAutoBackup(context);
            else
                cancelAutoBackup(context);
            if (defaultPrefs.getBoolean("displayquickcreate", false))
                showQuickCreateNotification(context);
            // With the card timer on (default true), the action is rewritten so the switch below
            // falls into delete_notification and re-arms the card alarm. Otherwise the boot action
            // matches no case and nothing more happens.
            if (themePrefs.getBoolean("timer", true))
                action = "delete_notification";
        }
        switch (action) {
            case "auto_backup":
                startAutoBackup(context);
                break;
            // display quick create notification
            case "display_quick_create":
                showQuickCreateNotification(context);
                break;
            // change memorized / notrepeat checkbox
            case "change_memorized":
            case "change_notrepeat":
                String selectedText, answerText;
                int memorized;
                int notrepeat;
                Log.d("Log_Notification", "CHANGE_MEMORIZED/CHANGE_NOTREPEAT");
                // The extras already hold the new values worked out by showAlarmNotification for
                // the tapped button, so they are written as given rather than toggled here.
                memorized = intent.getIntExtra("memorized", 0);
                notrepeat = intent.getIntExtra("notrepeat", 0);
                //update cardstable
                FlashcardDatabaseHelper dbHelper = new FlashcardDatabaseHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = null;
                StringBuilder sqlBuilderUpdate = new StringBuilder();
                // The update targets the card whose numorder equals the current nowno, which is
                // the card the notification shows. The values are concatenated into the SQL as
                // integers.
                sqlBuilderUpdate
                        .append(" UPDATE")
                        .append(" cardstable")
                        .append(" SET")
                        .append(" memorized = " + memorized)
                        .append(" ,notrepeat = " + notrepeat)
                        .append(" WHERE")
                        .append(" numorder = " + defaultPrefs.getInt("nowno", 1))
                        .append(";");
                // Both texts come back from the button's intent so the redrawn notification shows
                // the same side; a null answerText means the answer was on screen.
                selectedText = intent.getStringExtra("selectedText");
                answerText = intent.getStringExtra("answerText");
                db.beginTransaction();
                try {
                    // rawQuery on an UPDATE only runs the statement once the cursor is stepped,
                    // which is why moveToNext follows. A failure is swallowed, and endTransaction
                    // then rolls the update back.
                    cursor = db.rawQuery(sqlBuilderUpdate.toString(), null);
                    cursor.moveToNext();
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // ignore
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.endTransaction();
                }
                // Passing null for the image list makes loadPreviewImages return at once, so the
                // image views of the new expanded layout stay as the layout defines them.
                showAlarmNotification(context, selectedText, answerText, memorized, notrepeat, null);
                break;
            // display answer notification
            case "alarm_answer":
                Log.d("Log_Notification", "ALARM_ANSWER");
                answerText = intent.getStringExtra("answerText");
                // Image links are pulled from the raw answer before stripMarkup removes the
                // bracket tags that mark them.
                List<String> answerImageUrls = extractImageUrls(answerText);
                // Passing null as answerText makes showAlarmNotification treat this as the answer
                // side, so its next button requests a new card through display_notification.
                showAlarmNotification(context, stripMarkup(answerText), null, intent.getIntExtra("memorized",0), intent.getIntExtra("notrepeat", 0), answerImageUrls);
                // schedule the next alarm
                receiverIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
                receiverIntent.setAction("delete_notification");
                // Sent as a separate broadcast, so the next alarm is scheduled in a later
                // onReceive call rather than inline.
                context.sendBroadcast(receiverIntent);
                break;
            // cancel alarm / notification
            case "alarm_cancel":
                alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // The intent matches the alarm set in delete_notification by request code 333 and
                // action. Extras are not part of that match, so the ten-day remind alarm carrying
                // the remind extra is found too.
                receiverIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
                receiverIntent.setAction("display_notification");
                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context.getApplicationContext(), 333, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Cancelling the PendingIntent and removing it from AlarmManager stops the pending
                // display_notification, including the one wired to the answer side's next button.
                pendingIntentCancel.cancel();
                alarmManager.cancel(pendingIntentCancel);
                // delete existing notification
                notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(alarmNotificationId);
                notificationManager.cancel(remindNotificationId);
                break;
            // schedule auto backup
            case "set_auto_backup":
                scheduleAutoBackup(context);
                break;
            // display the next card
            case "display_notification":
                Log.d("Log_Notification", "DISPLAY_NOTIFICATION");
                // Request code 333 and this action are shared by the timer alarm and the answer
                // side's next button, so whichever one triggered this call, the other is cancelled
                // before a new card is chosen. This keeps a tap and the timer from both advancing
                // the quiz.
                alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                receiverIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
                receiverIntent.setAction("display_notification");
                PendingIntent pendingIntentDisplay = PendingIntent.getBroadcast(context.getApplicationContext(), 333, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                pendingIntentDisplay.cancel();
                alarmManager.cancel(pendingIntentDisplay);
                // notification remind
                if (intent.getBooleanExtra("remind", false)) {
                    // Create an explicit intent for an Activity in your app
                    Intent intentRemind = new Intent(context.getApplicationContext(), CardActivity.class);
                    // The remind extra is set only by the ten-day alarm scheduled when the timer
                    // is off. This branch posts a reminder that opens CardActivity and leaves the
                    // switch before any card counter moves.
                    PendingIntent pendingIntentRemind = PendingIntent.getActivity(context.getApplicationContext(), 777, intentRemind, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    final String remindTitle = context.getString(R.string.remindalart);
                    notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, "dA Flashcards Remind");
                    notificationBuilder.setVibrate(null);
                    notificationBuilder.setSound(null);
                    notificationBuilder.setShowWhen(false);
                    notificationBuilder.setSmallIcon(R.drawable.ic_menu_start_png);
                    notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    notificationBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);
                    notificationBuilder.setContentTitle(context.getString(R.string.remindtitle));
                    notificationBuilder.setContentText(context.getString(R.string.remindtext));
                    receiverIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
                    receiverIntent.setAction("delete_notification");
                    // Dismissing the reminder sends delete_notification, which, with the timer
                    // still off, schedules another ten-day reminder.
                    PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(context.getApplicationContext(), 666, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    notificationBuilder.setDeleteIntent(pendingIntentDelete);
                    notificationBuilder.setContentIntent(pendingIntentRemind);
                    final Notification notification = notificationBuilder.build();
                    // Assigning flags replaces whatever flags the builder set, leaving only auto
                    // cancel so that tapping the reminder removes it.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification channels exist from API 26. Once created, the channel keeps its
                    // first settings, because creation is skipped whenever getNotificationChannel
                    // finds it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (notificationManager.getNotificationChannel("dA Flashcards Remind") == null) { //New Android compatibility for notification channel
                            NotificationChannel notificationChannel = new NotificationChannel("dA Flashcards Remind", remindTitle, NotificationManager.IMPORTANCE_DEFAULT);
                            notificationChannel.setShowBadge(false);
                            notificationChannel.enableLights(false);
                            notificationChannel.setLightColor(Color.WHITE);
                            notificationChannel.setSound(null, null);
                            notificationChannel.enableVibration(false);
                            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                            // Register the channel with the system; you can't change the importance
                            // or other notification behaviors after this
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                    }
                    notificationManager.notify(remindNotificationId, notification);
                    break;
                }
                // alarmno counts displays. It is read back right after apply, which updates the
                // in-memory preferences at once, so the check below sees the incremented value.
                SharedPreferences.Editor alarmNoEdit = defaultPrefs.edit();
                alarmNoEdit.putInt("alarmno", defaultPrefs.getInt("alarmno", 0) + 1);
                alarmNoEdit.apply();
                // moveToNext card
                dbHelper = new FlashcardDatabaseHelper(context);
                // When nextcard is translateinto (its default), the quiz moves to the next number;
                // otherwise it repeats the current one. With nowno 4, the first case gives 5 and
                // the second gives 4.
                int currentNum = defaultPrefs.getString("nextcard", "translateinto").equals("translateinto") ? defaultPrefs.getInt("nowno", 1) + 1 : defaultPrefs.getInt("nowno", 1);
                boolean movetofinalCard = false;
                // A display whose alarmno was 0 beforehand, while the activity preference is
                // anything but card, rebuilds the whole deck instead of advancing.
                if (!defaultPrefs.getString("activity", "main").equals("card") && defaultPrefs.getInt("alarmno", 0) == 1)
                    movetofinalCard = true;
                if (defaultPrefs.getString("activity", "main").equals("game")) {
                    // reset game card screen from before
                    SharedPreferences.Editor gameReset = defaultPrefs.edit();
                    gameReset.putBoolean("gamereset", true);
                    gameReset.apply();
                }
                // Within the current round only the counters move. With totalcardsno 10, nowno 9
                // becomes 10 here, while nowno 10 gives currentNum 11 and falls to the rebuild
                // branch.
                if (currentNum <= defaultPrefs.getInt("totalcardsno", 1) && !movetofinalCard) {
                    SharedPreferences.Editor numberClearEdit = defaultPrefs.edit();
                    numberClearEdit.putString("nextcard", "translateinto");
                    numberClearEdit.putInt("nowno", currentNum);
                    numberClearEdit.apply();
                } else {
                    int numberofAll = 0;
                    // For a full rebuild, every row with numorder of at least -1 is counted. At
                    // the end of a round, the count is the cards already drawn (numorder above 0)
                    // that are not marked notrepeat.
                    String memoQuery = (movetofinalCard) ? "numorder >= -1" : "notrepeat = 0 AND numorder > 0";
                    Cursor cursorCheckAvail = null;
                    SQLiteDatabase dbCheck = dbHelper.getWritableDatabase();
                    StringBuilder sqlBuilderCheckAvail = new StringBuilder();
                    // The conditionssql and tagconditionssql fragments from preferences are
                    // spliced in verbatim and closed with a parenthesis, the same way the card
                    // pick below uses them, so both queries apply one filter.
                    sqlBuilderCheckAvail
                            .append(" SELECT")
                            .append(" COUNT(*)")
                            .append(" FROM cardstable")
                            .append(" WHERE ")
                            .append(memoQuery)
                            .append(" AND ")
                            .append(defaultPrefs.getString("conditionssql", " numorder = 0"))
                            .append(defaultPrefs.getString("tagconditionssql", " tag != ''"))
                            .append(")")
                            .append(";");
                    dbCheck.beginTransaction();
                    try {
                        cursorCheckAvail = dbCheck.rawQuery(sqlBuilderCheckAvail.toString(), null);
                        // COUNT(*) yields one row and the loop just reads it; numberofAll stays 0
                        // if the query throws.
                        while (cursorCheckAvail.moveToNext()) {
                            numberofAll = cursorCheckAvail.getInt(0);
                        }
                        dbCheck.setTransactionSuccessful();
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (cursorCheckAvail != null) {
                            cursorCheckAvail.close();
                        }
                        dbCheck.endTransaction();
                    }
                    // With nothing to show, no notification is posted, so no delete intent exists
                    // to schedule the next alarm. The timer chain then stops until another
                    // broadcast restarts it.
                    if (numberofAll <= 0) {
                        break;
                    }
                    // reset order
                    Cursor cursorClean = null, cursorReset = null;
                    SQLiteDatabase dbReset = dbHelper.getWritableDatabase();
                    StringBuilder sqlBuilderReset = new StringBuilder();
                    StringBuilder sqlBuilderClean = new StringBuilder();
                    // At the end of a normal round, cards never drawn (numorder 0) are parked at
                    // -1 before the drawn cards are reset.
                    if (!movetofinalCard && currentNum > defaultPrefs.getInt("totalcardsno", 1)) {
                        sqlBuilderClean
                                .append(" UPDATE")
                                .append(" cardstable")
                                .append(" SET")
                                .append(" numorder = -1")
                                .append(" WHERE")
                                .append(" numorder = 0")
                                .append(";");
                    }
                    // A normal reset copies notrepeat into numorder for drawn cards: a card with
                    // notrepeat 0 returns to the pool at 0, and one with notrepeat -1 is parked at
                    // -1. A full rebuild clears notrepeat and sets numorder 0 on every row whose
                    // numorder is at least -1.
                    sqlBuilderReset
                            .append(" UPDATE")
                            .append(" cardstable")
                            .append(" SET");
                    if (movetofinalCard)
                        sqlBuilderReset
                                .append(" notrepeat = 0,")
                                .append(" numorder = 0");
                    else
                        sqlBuilderReset
                                .append(" numorder = notrepeat");
                    sqlBuilderReset
                            .append(" WHERE")
                            .append(" numorder > 0");
                    if (movetofinalCard)
                        sqlBuilderReset
                                .append(" OR numorder >= -1");
                    sqlBuilderReset
                            .append(";");
                    // Clean and reset share one transaction. If either throws, the error is
                    // swallowed and endTransaction without success rolls back both.
                    dbReset.beginTransaction();
                    try {
                        if (!movetofinalCard && currentNum > defaultPrefs.getInt("totalcardsno", 1)) {
                            cursorClean = dbReset.rawQuery(sqlBuilderClean.toString(), null);
                            cursorClean.moveToNext();
                        }
                        cursorReset = dbReset.rawQuery(sqlBuilderReset.toString(), null);
                        cursorReset.moveToNext();
                        dbReset.setTransactionSuccessful();
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (cursorClean != null) {
                            cursorClean.close();
                        }
                        if (cursorReset != null) {
                            cursorReset.close();
                        }
                        dbReset.endTransaction();
                    }
                    // Counters restart at card 1 with nothing assigned yet, so the block below
                    // immediately gives numorder 1 to the first pick.
                    SharedPreferences.Editor numberEdit = defaultPrefs.edit();
                    numberEdit.putString("nextcard", "translateinto");
                    numberEdit.putInt("nowno", 1);
                    numberEdit.putInt("inputedno", 0);
                    // maxnum indexes the maxItems string array, and 0 means no cap. If the chosen
                    // entry reads 20 and 40 rows matched, totalcardsno becomes 20.
                    if (themePrefs.getInt("maxnum", 0) != 0) {
                        Resources res = context.getResources();
                        String[] maxItems = res.getStringArray(R.array.maxItems);
                        int max = Integer.parseInt(maxItems[themePrefs.getInt("maxnum", 0)]);
                        if (numberofAll > max) numberofAll = max;
                    }
                    numberEdit.putInt("totalcardsno", numberofAll);
                    numberEdit.apply();
                }
                // show notification
                if (defaultPrefs.getInt("nowno", 1) > defaultPrefs.getInt("inputedno", 0)) {
                    // Numbers are handed out lazily: a card gets its numorder only the first time
                    // nowno passes inputedno. With nowno 3 and inputedno 2, inputedno becomes 3
                    // and one unassigned card is numbered 3. When nowno has not moved, the card
                    // already holding that number is reused.
                    SharedPreferences.Editor editCallCardNo = defaultPrefs.edit();
                    editCallCardNo.putInt("inputedno", defaultPrefs.getInt("inputedno", 0) + 1);
                    editCallCardNo.apply();
                    // The theme's order setting is appended verbatim after ORDER BY, and LIMIT 1
                    // keeps only the first unassigned card under that order, newest inputdate
                    // first by default.
                    String orderValue = themePrefs.getString("order", "inputdate DESC");
                    SQLiteDatabase dbInput = dbHelper.getWritableDatabase();
                    Cursor cursorOrder = null;
                    StringBuilder sqlBuilderOrder = new StringBuilder();
                    // The selected row's values are written back under its own _id, with numorder
                    // set to the new inputedno read after apply.
                    sqlBuilderOrder
                            .append(" REPLACE INTO cardstable (_id,category,english,japanese,memorized,numorder,inputdate,tag)")
                            .append(" SELECT _id,category,english,japanese,memorized,")
                            .append("'" + defaultPrefs.getInt("inputedno", 0) + "',inputdate,tag")
                            .append(" FROM cardstable")
                            .append(" WHERE numorder = 0 AND")
                            .append(defaultPrefs.getString("conditionssql", " numorder = 0"))
                            .append(defaultPrefs.getString("tagconditionssql", " tag != ''"))
                            .append(")")
                            .append(" ORDER BY ").append(orderValue)
                            .append(" LIMIT 1")
                            .append(";");
                    dbInput.beginTransaction();
                    try {
                        cursorOrder = dbInput.rawQuery(sqlBuilderOrder.toString(), null);
                        cursorOrder.moveToNext();
                        dbInput.setTransactionSuccessful();
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (cursorOrder != null) {
                            cursorOrder.close();
                        }
                        dbInput.endTransaction();
                    }
                }
                SQLiteDatabase dbCard = dbHelper.getWritableDatabase();
                StringBuilder sqlBuilderCard = new StringBuilder();
                // Column names come from the theme's translatefrom and translateinto settings, so
                // the question and answer sides swap when those settings do.
                sqlBuilderCard
                        .append(" SELECT")
                        .append(" " + themePrefs.getString("translatefrom", "english") + " ,")
                        .append(themePrefs.getString("translateinto", "japanese") + " ,")
                        .append("memorized")
                        .append(" FROM cardstable")
                        .append(" WHERE")
                        .append(" numorder = " + defaultPrefs.getInt("nowno", 1))
                        .append(" LIMIT 1")
                        .append(";");
                Cursor cursorCard = null;
                // These defaults are used when no row holds the current number. Empty texts make
                // showAlarmNotification show the image icon instead of text.
                memorized = 0;
                selectedText = "";
                answerText = "";
                try {
                    cursorCard = dbCard.rawQuery(sqlBuilderCard.toString(), null);
                    while (cursorCard.moveToNext()) {
                        selectedText = cursorCard.getString(0);
                        answerText = cursorCard.getString(1);
                        memorized = cursorCard.getInt(2);
                    }
                } catch (SQLiteException e1) {
                    e1.printStackTrace();
                } finally {
                    if (cursorCard != null) {
                        cursorCard.close();
                    }
                }
                final List<String> questionImageUrls = extractImageUrls(selectedText);
                // The question is stripped for display, while answerText keeps its markup because
                // alarm_answer extracts images from it and strips it later. A freshly drawn card
                // starts with notrepeat 0 on its buttons.
                showAlarmNotification(context, stripMarkup(selectedText), answerText, memorized, 0, questionImageUrls);
                break;
            // delete notification and start alarm for next notification
            case "delete_notification":
                if (themePrefs.getBoolean("timer", true)) {
                    // Delay in milliseconds from the theme timer: the defaults of 0 h, 15 m and 0
                    // s give 900000, and 0 h 20 m 5 s gives 1205000.
                    long selectTime = (long) (themePrefs.getInt("timerh", 0) * 60 * 60 * 1000) + themePrefs.getInt("timerm", 15) * 60 * 1000 + themePrefs.getInt("timers", 0) * 1000;
                    Intent i = new Intent(context.getApplicationContext(), NotificationReceiver.class);
                    i.setAction("display_notification");
                    long triggerTime = System.currentTimeMillis() + selectTime;
                    // Request code 333 with update-current replaces any earlier display alarm, so
                    // at most one card alarm is pending under this code.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 333, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // On API 23 and up, a delay above 15 minutes uses an exact alarm that may
                        // fire in idle mode; the default of exactly 900000 ms is not above the
                        // limit and takes setExact. On API 31 and up without exact-alarm
                        // permission, both paths fall back to the inexact set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && selectTime > 15 * 60 * 1000)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
                                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                            else
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
                            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        else
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    }
                } else {
                    // alarm for remind in ten days
                    Intent i = new Intent(context.getApplicationContext(), NotificationReceiver.class);
                    i.setAction("display_notification");
                    i.putExtra("remind", true);
                    // Ten days are 864000000 ms. The remind extra makes display_notification post
                    // a reminder instead of a card, and code 333 replaces any pending timed alarm.
                    long triggerTime = System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000; //10day
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 333, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
                                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                            else
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
                            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        else
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    }
                }
                break;
            // cancel auto backup
            case "cancel_auto_backup":
                cancelAutoBackup(context);
                break;
        }
    }

    /**
     * Runs only when a cached signed-in account with an Account object exists; otherwise the alarm
     * passes without any backup or error flag. silentSignIn is started but not awaited, and the
     * credential uses the cached account directly.
     */
    private void startAutoBackup(Context context) {
        // back up to Google Drive only when an account is signed in
        credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
                .usingOAuth2(context.getApplicationContext(), Arrays.asList(SettingsActivity.DRIVE_SCOPES))
                .setBackOff(new com.google.api.client.util.ExponentialBackOff());

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();
        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(context.getApplicationContext());
        com.google.android.gms.auth.api.signin.GoogleSignInClient client = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, signInOptions);
        if (account != null && account.getAccount() != null) {
            client.silentSignIn();
            credential.setSelectedAccount(account.getAccount());
            BackupTask backup = new BackupTask(credential, context);
            backup.execute();
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, in which case there is
     * nothing to cancel. A match needs the auto_backup action and request code 444 used by
     * scheduleAutoBackup.
     */
    private void cancelAutoBackup(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent backupIntent;
        Intent intent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        intent.setAction("auto_backup");
        backupIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 444, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (backupIntent != null && alarmManager != null) {
            backupIntent.cancel();
            alarmManager.cancel(backupIntent);
        }
    }

    /**
     * Runs listing, local copy, upload and pruning off the main thread in doInBackground. The pre-
     * and post-execute hooks do nothing, and the result passed on is null on every path.
     */
    private class BackupTask extends AsyncTask<Void, Void, List<String>> {
        Context appContext;
        private Drive driveService = null;
        private Exception lastError = null;

        /**
         * Builds the Drive client over an HTTP transport with Gson parsing, authorized by the
         * given credential.
         */
        BackupTask(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential, Context context) {
            appContext = context;
            com.google.api.client.http.javanet.NetHttpTransport transport = new com.google.api.client.http.javanet.NetHttpTransport();
            com.google.api.client.json.gson.GsonFactory jsonFactory = com.google.api.client.json.gson.GsonFactory.getDefaultInstance();
            driveService = new Drive.Builder(
                    transport,
                    jsonFactory,
                    credential)
                    .setApplicationName("dA Flashcards")
                    .build();
        }

        @Override
        protected void onPreExecute() {
        }

        private List<com.google.api.services.drive.model.File> listBackupFiles() throws IOException {
            // A cached folder id is checked first. A failed or empty lookup clears it so the
            // folder is found by name or created, and the resolved id is saved back for
            // uploadBackupFile.
            String folderId = defaultPrefs.getString("driveFolderId", "");
            if (!folderId.equals("")) {
                com.google.api.services.drive.model.File folder = null;
                try {
                    folder = driveService.files().get(folderId).execute();
                } catch (IOException e) {
                    folderId = "";
                }
                if (folder == null) folderId = "";
            }
            if (folderId.equals("")) {
                FileList result = driveService.files().list()
                        .setQ("mimeType='application/vnd.google-apps.folder' and trashed = false and name = 'dAFlashcards'")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .execute();
                List<com.google.api.services.drive.model.File> files = result.getFiles();
                // When several folders share the name, the first one returned is used.
                if (files != null && files.size() > 0) {
                    for (com.google.api.services.drive.model.File file : files) {
                        folderId = file.getId();
                        break;
                    }
                } else {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName("dAFlashcards");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    folderId = file.getId();
                }
                SharedPreferences.Editor editDriveId = defaultPrefs.edit();
                editDriveId.putString("driveFolderId", folderId);
                editDriveId.apply();
            }
            // Lists the zip files in that folder that are not trashed, with creation time and size
            // for the newest and oldest checks.
            FileList result = driveService.files().list()
                    .setQ("mimeType='application/zip' and trashed = false and '" + folderId + "' in parents")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, createdTime, size)")
                    .execute();
            List<com.google.api.services.drive.model.File> backupFiles = new ArrayList<>();
            List<com.google.api.services.drive.model.File> files = result.getFiles();
            if (files != null) {
                for (com.google.api.services.drive.model.File file : files) {
                    // Only names with the Auto_ prefix and the _FullBackup_dAFc.zip suffix count,
                    // so other zips in the folder are neither compared nor deleted.
                    if (file.getName().startsWith("Auto_") && file.getName().endsWith("_FullBackup_dAFc.zip"))
                        backupFiles.add(file);
                }
            }
            return backupFiles;
        }

        /**
         * Copies the database file into the cache as backup_dAFc.db and passes that path to
         * SettingsActivity.exportBackup. doInBackground then reads cache/FullBackup_dAFc.zip for
         * upload.
         */
        private void backupDatabaseFile() {
            java.io.File dbFile, fileDestination;
            // get db file from path
            FlashcardDatabaseHelper dbHelper = new FlashcardDatabaseHelper(appContext.getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String currentDBPath = db.getPath();
            String backupDBPath = "backup_dAFc.db";
            fileDestination = new java.io.File(appContext.getCacheDir().getPath() + "/" + backupDBPath);
            db.close();
            dbFile = new java.io.File(currentDBPath);
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(dbFile).getChannel();
                dst = new FileOutputStream(fileDestination).getChannel();
            } catch (FileNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // If either file could not be opened, the failure is recorded and exportBackup is
            // skipped.
            if (src != null && dst != null) {
                try {
                    // transferTo copies the bytes from position 0 through the current file size.
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    // saving db file failed
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    try {
                        src.close();
                        dst.close();
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                SettingsActivity.exportBackup(appContext.getCacheDir().getPath() + "/" + backupDBPath, null, appContext);
            }
        }

        /**
         * Relies on listBackupFiles having stored driveFolderId first. The name begins with Auto_
         * so later listings can pick it up.
         */
        private void uploadBackupFile(java.io.File file) throws IOException {
            String folderId = defaultPrefs.getString("driveFolderId", "");
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName("Auto_backup_" + CardActivity.timestampedFileName() + "FullBackup_dAFc.zip");
            fileMetadata.setParents(Collections.singletonList(folderId));
            com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent("application/zip", file);
            com.google.api.services.drive.model.File newFile = driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();
        }

        /**
         * Order matters here. listBackupFiles resolves and stores the folder id that
         * uploadBackupFile needs, and backupDatabaseFile runs before the zip's length is compared.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                java.io.File fileSave;
                List<com.google.api.services.drive.model.File> backupFiles = listBackupFiles();
                // Parses Drive creation times as UTC, with milliseconds and a literal Z.
                SimpleDateFormat sdfCreate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdfCreate.setTimeZone(TimeZone.getTimeZone("UTC"));

                fileSave = new java.io.File(appContext.getCacheDir().getPath() + "/FullBackup_dAFc.zip");
                backupDatabaseFile();
                if (backupFiles.size() == 0) {
                    uploadBackupFile(fileSave);
                } else {
                    // One pass finds the newest (newI) and oldest (oldI) entries. Both start at 0,
                    // and a file whose time fails to parse is skipped but still advances i. For
                    // creation times 5, 3, 8 in list order, the pass ends with newI 2 and oldI 1.
                    int oldI = 0, newI = 0, i = 0;
                    for (com.google.api.services.drive.model.File file : backupFiles) {
                        try {
                            Date createTimeFile = sdfCreate.parse(file.getCreatedTime().toString());
                            Date createTimeNew = sdfCreate.parse(backupFiles.get(newI).getCreatedTime().toString());
                            Date createTimeOld = sdfCreate.parse(backupFiles.get(oldI).getCreatedTime().toString());
                            if (createTimeFile.after(createTimeNew))
                                newI = i;
                            if (createTimeFile.before(createTimeOld))
                                oldI = i;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    int finalOldI = oldI, finalNewI = newI;
                    // An upload happens when the newest backup has no size, or when its size
                    // differs from the local zip and its name does not begin with the first eight
                    // characters of the current timestamped name. Equal sizes mean nothing new is
                    // uploaded.
                    if (backupFiles.get(finalNewI).getSize() == null)
                        uploadBackupFile(fileSave);
                    else if (backupFiles.get(finalNewI).getSize() != fileSave.length()) {
                        String beginName = "Auto_backup_" + CardActivity.timestampedFileName().substring(0, 8);
                        if (!backupFiles.get(finalNewI).getName().startsWith(beginName)) {
                            uploadBackupFile(fileSave);
                        }
                    }
                    // The count comes from the listing taken before any upload. With 10 auto
                    // backups found, one upload and one deletion leave 10, and at most one old
                    // file is removed per run.
                    if (backupFiles.size() >= 10)
                        driveService.files().delete(backupFiles.get(finalOldI).getId()).execute();
                }
            } catch (UserRecoverableAuthIOException e) {
                // A problem that needs the user to re-authorize is recorded as autobackuperror in
                // default preferences. Any other exception is kept in lastError and the task is
                // cancelled, so onCancelled runs instead of onPostExecute.
                SharedPreferences.Editor editServerAuthError = defaultPrefs.edit();
                editServerAuthError.putBoolean("autobackuperror", true);
                editServerAuthError.apply();
            } catch (Exception e) {
                lastError = e;
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> output) {
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Only the hour is set, so minutes and seconds keep their current values: called at 14:37:10,
     * the first trigger is 01:37:10 of the same day, then one every INTERVAL_DAY. Code 444 with
     * update-current replaces any earlier backup alarm.
     */
    private void scheduleAutoBackup(Context context) {
        // daily auto backup alarm from 1 o'clock
        Intent iBackup = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        iBackup.setAction("auto_backup");
        PendingIntent pendingIntentBackup = PendingIntent.getBroadcast(context.getApplicationContext(), 444, iBackup, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentBackup);
    }

    /**
     * With displayquickcreate off, this removes the notification and returns, so calling it after
     * the switch changes keeps the shade in step either way.
     */
    private void showQuickCreateNotification(Context context) {
        if (defaultPrefs.getBoolean("displayquickcreate", false) == false) {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(quickCreateNotificationId);
            return;
        }
        collapsedViews = new RemoteViews(context.getPackageName(), R.layout.notification_create_card);
        expandedViews = new RemoteViews(context.getPackageName(), R.layout.notification_create_card_big);
        Bitmap iconMic;
        // Below API 21 the platform has no native vector drawables, so the mic icon is drawn into
        // an ARGB_4444 bitmap at its intrinsic size.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_menu_mic, context.getTheme());
            final int w = drawable.getIntrinsicWidth();
            final int h = drawable.getIntrinsicHeight();
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            iconMic = bitmap;
            collapsedViews.setBitmap(R.id.englishmic, "setImageBitmap", iconMic);
            expandedViews.setBitmap(R.id.englishmic, "setImageBitmap", iconMic);
            collapsedViews.setBitmap(R.id.japanesemic, "setImageBitmap", iconMic);
            expandedViews.setBitmap(R.id.japanesemic, "setImageBitmap", iconMic);
        } else {
            collapsedViews.setInt(R.id.englishmic, "setImageResource", R.drawable.ic_menu_mic);
            expandedViews.setInt(R.id.englishmic, "setImageResource", R.drawable.ic_menu_mic);
            collapsedViews.setInt(R.id.japanesemic, "setImageResource", R.drawable.ic_menu_mic);
            expandedViews.setInt(R.id.japanesemic, "setImageResource", R.drawable.ic_menu_mic);
        }
        // Labels come from the theme's language_1 and language_2 settings, falling back to the
        // english and japanese string resources.
        String translatefrom = themePrefs.getString("language_1", context.getString(R.string.english));
        collapsedViews.setTextViewText(R.id.english, translatefrom);
        String translateinto = themePrefs.getString("language_2", context.getString(R.string.japanese));
        collapsedViews.setTextViewText(R.id.japanese, translateinto);
        expandedViews.setTextViewText(R.id.english, translatefrom);
        expandedViews.setTextViewText(R.id.japanese, translateinto);
        // english edit
        Intent intentEngE = new Intent(context.getApplicationContext(), CardActivity.class); // this application class context
        // The four intents differ only in extras, which do not make PendingIntents distinct, so
        // separate request codes 5555 to 8888 keep each button's action.
        intentEngE.putExtra("from_widget_action", "english_edit");
        intentEngE.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentEngE = PendingIntent.getActivity(context.getApplicationContext(), 5555, intentEngE, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        collapsedViews.setOnClickPendingIntent(R.id.english, pendingIntentEngE);
        expandedViews.setOnClickPendingIntent(R.id.english, pendingIntentEngE);
        // english voice
        Intent intentEngV = new Intent(context.getApplicationContext(), CardActivity.class); // this application class context
        intentEngV.putExtra("from_widget_action", "english_mic");
        intentEngV.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentEngV = PendingIntent.getActivity(context.getApplicationContext(), 6666, intentEngV, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        collapsedViews.setOnClickPendingIntent(R.id.englishmic, pendingIntentEngV);
        expandedViews.setOnClickPendingIntent(R.id.englishmic, pendingIntentEngV);
        // japanese edit
        Intent intentJpnE = new Intent(context.getApplicationContext(), CardActivity.class); // this application class context
        intentJpnE.putExtra("from_widget_action", "japanese_edit");
        intentJpnE.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentJpnE = PendingIntent.getActivity(context.getApplicationContext(), 7777, intentJpnE, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        collapsedViews.setOnClickPendingIntent(R.id.japanese, pendingIntentJpnE);
        expandedViews.setOnClickPendingIntent(R.id.japanese, pendingIntentJpnE);
        // japanese voice
        Intent intentJpnV = new Intent(context.getApplicationContext(), CardActivity.class); // this application class context
        intentJpnV.putExtra("from_widget_action", "japanese_mic");
        intentJpnV.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentJpnV = PendingIntent.getActivity(context.getApplicationContext(), 8888, intentJpnV, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        collapsedViews.setOnClickPendingIntent(R.id.japanesemic, pendingIntentJpnV);
        expandedViews.setOnClickPendingIntent(R.id.japanesemic, pendingIntentJpnV);

        String quickCreateTitle = context.getString(R.string.newcardquicklaunch);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "dA Flashcards Create");
        builder.setVibrate(null);
        builder.setSound(null);
        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.ic_menu_newcard_white_png);
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);
        builder.setCustomContentView(collapsedViews);
        builder.setCustomBigContentView(expandedViews);
        final Notification notification = builder.build();
        // The flags assignment replaces the builder's flags with FLAG_NO_CLEAR, so the
        // notification stays until it is cancelled with id 4.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("dA Flashcards Create") == null) { //New Android compatibility for notification channel
                NotificationChannel notificationChannel = new NotificationChannel("dA Flashcards Create", quickCreateTitle, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.WHITE);
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        notificationManager.notify(quickCreateNotificationId, notification);
    }

    /**
     * A non-null answerText means the question is showing, so the next button sends alarm_answer
     * with the answer attached. A null answerText means the answer is showing, so the next button
     * requests a new card. Icons, the visible text view and the toggle intents are chosen from the
     * memorized and notrepeat values given.
     */
    private void showAlarmNotification(Context context, String selectedText, String answerText, int memorized, int notrepeat, List<String> imageUrls) {
        Log.d("Log_Notification", selectedText);
        final String timerTitle = context.getString(R.string.timertitle);
        notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, "dA Flashcards Alarm");
        notificationBuilder.setVibrate(null);
        notificationBuilder.setSound(null);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_menu_alarm_notif_png);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        notificationBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX);
        int nextIcon;
        int memoIcon, notrepeatIcon;
        collapsedViews = new RemoteViews(context.getPackageName(), R.layout.notification_alarm);
        expandedViews = new RemoteViews(context.getPackageName(), R.layout.notification_alarm_big);
        // An unmarked state uses the plain icon; any nonzero value uses the theme-coloured variant
        // found by name.
        if (memorized == 0)
            memoIcon = R.drawable.ic_menu_star;
        else
            memoIcon = context.getResources().getIdentifier("ic_menu_star_" + themeName, "drawable", context.getPackageName());
        if (notrepeat == 0)
            notrepeatIcon = R.drawable.ic_menu_notrepeat;
        else
            notrepeatIcon = context.getResources().getIdentifier("ic_menu_notrepeat_" + themeName, "drawable", context.getPackageName());
        // Runs right after the expanded view is created so the image slots belong to this
        // notification.
        loadPreviewImages(context, imageUrls);

        Intent intentNext = new Intent(context, NotificationReceiver.class);
        PendingIntent pendingIntentNext;
        // the card text view that is shown and the one that is hidden
        int hiddenTextID, cardTextID;
        if (answerText != null) {
            nextIcon = context.getResources().getIdentifier("ic_menu_next_a_" + themeName, "drawable", context.getPackageName());
            intentNext.setAction("alarm_answer");
            intentNext.putExtra("answerText", answerText);
            intentNext.putExtra("memorized", memorized);
            intentNext.putExtra("notrepeat", notrepeat);
            // Code 555 with update-current refreshes the extras, so the button carries the current
            // card's answer.
            pendingIntentNext = PendingIntent.getBroadcast(context, 555, intentNext, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            hiddenTextID = context.getResources().getIdentifier("notifCardText_" + themeName, "id", context.getPackageName());
            cardTextID = R.id.notifCardText;
        } else {
            nextIcon = context.getResources().getIdentifier("ic_menu_next_q_" + themeName, "drawable", context.getPackageName());
            intentNext.setAction("display_notification");
            // Same request code, action and application context as the timer alarm, so this is the
            // very PendingIntent that display_notification cancels first.
            pendingIntentNext = PendingIntent.getBroadcast(context.getApplicationContext(), 333, intentNext, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Two text views exist per layout: the theme-specific one shows the question and
            // notifCardText shows the answer, with the other one hidden.
            cardTextID = context.getResources().getIdentifier("notifCardText_" + themeName, "id", context.getPackageName());
            hiddenTextID = R.id.notifCardText;
        }
        collapsedViews.setTextViewText(cardTextID, selectedText);
        collapsedViews.setViewVisibility(cardTextID, View.VISIBLE);
        expandedViews.setViewVisibility(cardTextID, View.VISIBLE);
        collapsedViews.setViewVisibility(hiddenTextID, View.GONE);
        expandedViews.setViewVisibility(hiddenTextID, View.GONE);
        // An empty text marks an image-only card. The expanded text is hidden and the collapsed
        // view shows the image icon in the top compound-drawable slot.
        if (selectedText.equals("")) {
            expandedViews.setViewVisibility(cardTextID, View.GONE);
            collapsedViews.setTextViewCompoundDrawablesRelative(cardTextID, 0, R.drawable.ic_menu_image, 0, 0);
        } else {
            expandedViews.setTextViewText(cardTextID, selectedText);
            collapsedViews.setTextViewCompoundDrawablesRelative(cardTextID, 0, 0, 0, 0);
        }
        collapsedViews.setOnClickPendingIntent(R.id.nextbutton, pendingIntentNext);
        expandedViews.setOnClickPendingIntent(R.id.nextbutton, pendingIntentNext);
        // Below API 21 the next, memorized and notrepeat icons are drawn to bitmaps. The next icon
        // goes into both views, while the two toggles live only in the expanded view.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable = VectorDrawableCompat.create(context.getResources(), nextIcon, context.getTheme());
            final int w = drawable.getIntrinsicWidth();
            final int h = drawable.getIntrinsicHeight();
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            collapsedViews.setBitmap(R.id.nextbutton, "setImageBitmap", bitmap);
            expandedViews.setBitmap(R.id.nextbutton, "setImageBitmap", bitmap);
            drawable = VectorDrawableCompat.create(context.getResources(), memoIcon, context.getTheme());
            final int wmemo = drawable.getIntrinsicWidth();
            final int hmemo = drawable.getIntrinsicHeight();
            final Bitmap bitmapMemo = Bitmap.createBitmap(wmemo, hmemo, Bitmap.Config.ARGB_4444);
            final Canvas canvasMemo = new Canvas(bitmapMemo);
            drawable.setBounds(0, 0, wmemo, hmemo);
            drawable.draw(canvasMemo);
            expandedViews.setBitmap(R.id.memorizedcheckswitch, "setImageBitmap", bitmapMemo);
            drawable = VectorDrawableCompat.create(context.getResources(), notrepeatIcon, context.getTheme());
            final int wnotrepeat = drawable.getIntrinsicWidth();
            final int hnotrepeat = drawable.getIntrinsicHeight();
            final Bitmap bitmapnotrepeat = Bitmap.createBitmap(wnotrepeat, hnotrepeat, Bitmap.Config.ARGB_4444);
            final Canvas canvasnotrepeat = new Canvas(bitmapnotrepeat);
            drawable.setBounds(0, 0, wnotrepeat, hnotrepeat);
            drawable.draw(canvasnotrepeat);
            expandedViews.setBitmap(R.id.notrepeatswitch, "setImageBitmap", bitmapnotrepeat);
        } else {
            collapsedViews.setInt(R.id.nextbutton, "setImageResource", nextIcon);
            expandedViews.setInt(R.id.nextbutton, "setImageResource", nextIcon);
            expandedViews.setInt(R.id.memorizedcheckswitch, "setImageResource", memoIcon);
            expandedViews.setInt(R.id.notrepeatswitch, "setImageResource", notrepeatIcon);
        }

        // set click listener for memorized and notrepeat checkboxes
        int checkMemorized;
        // The memorized button flips memorized between 0 and 1, and the notrepeat button turns 0
        // into -1 and anything else into 0. Whether marking or unmarking memorized also sets
        // notrepeat to -1 depends on whether conditionssql filters on memorized.
        int checkNotrepeat;
        int memoNotrepeat;
        if (memorized == 0)
            checkMemorized = 1;
        else
            checkMemorized = 0;
        if (notrepeat == 0)
            checkNotrepeat = -1;
        else
            checkNotrepeat = 0;
        // With memorized < 2 or memorized = 0 in conditionssql, marking memorized also sends
        // notrepeat -1: for a card with memorized 0 and notrepeat 0, the star sends 1 and -1, and
        // the notrepeat button sends 0 and -1. Without such a filter, unmarking sends notrepeat
        // -1, and a card with memorized 0 sends -1 from its notrepeat button in either state.
        if (!defaultPrefs.getString("conditionssql", " numorder = 0").contains("memorized < 2") && !defaultPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 0")) {
            memoNotrepeat = checkMemorized == 0 ? -1 : 0;
            if (memorized == 0)
                checkNotrepeat = -1;
        } else {
            memoNotrepeat = checkMemorized == 1 ? -1 : 0;
            if (memorized == 1)
                checkNotrepeat = -1;
        }
        Intent iMemo = new Intent(context, NotificationReceiver.class);
        iMemo.setAction("change_memorized");
        iMemo.putExtra("selectedText", selectedText);
        iMemo.putExtra("answerText", answerText);
        iMemo.putExtra("memorized", checkMemorized);
        iMemo.putExtra("notrepeat", memoNotrepeat);
        // Codes 666 and 777 are also used by the reminder's delete and content intents, but those
        // differ in action or target, so they remain separate PendingIntents.
        PendingIntent pendingIntentMemo = PendingIntent.getBroadcast(context, 666, iMemo, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        expandedViews.setOnClickPendingIntent(R.id.memorizedcheckswitch, pendingIntentMemo);
        Intent iNotrepeat = new Intent(context, NotificationReceiver.class);
        iNotrepeat.setAction("change_notrepeat");
        iNotrepeat.putExtra("selectedText", selectedText);
        iNotrepeat.putExtra("answerText", answerText);
        iNotrepeat.putExtra("memorized", memorized);
        iNotrepeat.putExtra("notrepeat", checkNotrepeat);
        PendingIntent pendingIntentNotrepeat = PendingIntent.getBroadcast(context, 777, iNotrepeat, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        expandedViews.setOnClickPendingIntent(R.id.notrepeatswitch, pendingIntentNotrepeat);
        notificationBuilder.setCustomContentView(collapsedViews);
        notificationBuilder.setCustomBigContentView(expandedViews);

        // Notification display when title touched
        Intent intentOpenCard = new Intent(context.getApplicationContext(), CardActivity.class);
        intentOpenCard.putExtra("from_widget_action", "timer");
        intentOpenCard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the card text opens CardActivity in a fresh task, with from_widget_action set to
        // timer.
        PendingIntent pendingIntentOpenCard = PendingIntent.getActivity(context.getApplicationContext(), 222, intentOpenCard, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        collapsedViews.setOnClickPendingIntent(cardTextID, pendingIntentOpenCard);
        expandedViews.setOnClickPendingIntent(cardTextID, pendingIntentOpenCard);
        // Notification call delete_notification when deleted
        final Intent pendingDeleteReceiver = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        pendingDeleteReceiver.setAction("delete_notification");
        // Swiping the card away sends delete_notification, which schedules the next card alarm.
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(context.getApplicationContext(), 888, pendingDeleteReceiver, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        notificationBuilder.setDeleteIntent(pendingIntentDelete);
        final Notification notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("dA Flashcards Alarm") == null) { //New Android compatibility for notification channel
                // High importance with sound and vibration off shows the card as a quiet heads-up
                // notification on API 26 and up; the PRIORITY_MAX set on the builder serves older
                // versions.
                NotificationChannel notificationChannel = new NotificationChannel("dA Flashcards Alarm", timerTitle, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.WHITE);
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        notificationManager.notify(alarmNotificationId, notification);
    }

    /**
     * Fills up to three preview slots in expandedViews. A null list leaves the slots as the layout
     * defines them; otherwise all three wraps are hidden and each used slot is shown again. For
     * dAFc_a.png (file missing), a remote image, dAFc_c.png, dAFc_d.png and one more entry, the
     * first is skipped without using a slot, the next three fill slots 0 to 2, and the fifth is
     * ignored.
     */
    private void loadPreviewImages(Context context, List<String> imageUrls) {
        if (imageUrls == null)
            return;
        Bitmap bitmap;
        ImageCache cache;
        int imageId[] = {R.id.image1, R.id.image2, R.id.image3};
        int wrapImageId[] = {R.id.image1wrap, R.id.image2wrap, R.id.image3wrap};
        int borderId[] = {R.id.image1border, R.id.image2border, R.id.image3border};

        for (int i = 0; i < 3; i++) {
            expandedViews.setViewVisibility(wrapImageId[i], View.GONE);
        }
        int i = 0;
        if (imageUrls.size() != 0)
            // load image for preview
            for (String imageUrl : imageUrls) {
                if (i < 3)
                    if (imageUrl.startsWith("dAFc_")) {
                        // Names with the dAFc_ prefix are local files in the Images folder of the
                        // app's external files directory; anything else is loaded through
                        // ImageCache.
                        java.io.File fImageFile = new java.io.File(context.getExternalFilesDir(null) + "/Images/" + imageUrl);
                        // a missing local image does not take a preview slot
                        if (!fImageFile.exists())
                            continue;
                        bitmap = null;
                        try {
                            FileInputStream imageStream = new FileInputStream(fImageFile);
                            bitmap = BitmapFactory.decodeStream(imageStream);
                            imageStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A decoded image goes into the image view, with a transparent bitmap of
                        // equal size in the border view. A failed decode shows the image icon in
                        // both and still uses the slot.
                        if (bitmap != null) {
                            final Bitmap borderBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(borderBitmap);
                            expandedViews.setImageViewBitmap(imageId[i], bitmap);
                            expandedViews.setImageViewBitmap(borderId[i], borderBitmap);
                        } else {
                            expandedViews.setImageViewResource(imageId[i], R.drawable.ic_menu_image);
                            expandedViews.setImageViewResource(borderId[i], R.drawable.ic_menu_image);
                        }
                        // show image in preview
                        expandedViews.setViewVisibility(wrapImageId[i], View.VISIBLE);
                    } else {
                        cache = new ImageCache(context);
                        bitmap = cache.loadBitmap(imageUrl, Boolean.TRUE);
                        if (bitmap != null) {
                            final Bitmap borderBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(borderBitmap);
                            expandedViews.setImageViewBitmap(imageId[i], bitmap);
                            expandedViews.setImageViewBitmap(borderId[i], borderBitmap);
                        } else {
                            expandedViews.setImageViewResource(imageId[i], R.drawable.ic_menu_image);
                            expandedViews.setImageViewResource(borderId[i], R.drawable.ic_menu_image);
                        }
                        // show image in preview
                        expandedViews.setViewVisibility(wrapImageId[i], View.VISIBLE);
                    }
                // i advances for every entry that reaches this point, including failed loads and
                // entries past the third, but not for a skipped missing file.
                i++;
            }
    }

    /**
     * Removes bracketed tags for http, dAFc_, mailto and tel, and drops the [b] and [r] markers
     * while keeping their text. It then trims the result and collapses runs of newlines to one, so
     * "Dog [dAFc_1.png]" followed by three line breaks and "[b]bark[/b]" becomes "Dog " and "bark"
     * joined by one line break. The lazy patterns stop at the first closing bracket and do not
     * cross line breaks.
     */
    private String stripMarkup(String str) {
        String markupRegex = "\\[http.*?\\]";
        str = str.replaceAll(markupRegex, "");
        markupRegex = "\\[dAFc_.*?\\]";
        str = str.replaceAll(markupRegex, "");
        str = str.replaceAll("\\[mailto:.*?\\]", "");
        str = str.replaceAll("\\[tel:.*?\\]", "");
        str = str.replace("[b]", "").replace("[/b]", "");
        str = str.replace("[r]", "").replace("[/r]", "");
        str = str.trim();
        // A single replace pass turns three newlines into two, so the loop repeats until no pair
        // remains.
        while (str.contains("\n\n"))
            str = str.replace("\n\n", "\n");
        return str;
    }

    /**
     * Collects, in text order, the contents of bracket tags that start with dAFc_ or http and end
     * in an image extension matched case-insensitively; a null text gives an empty list. For
     * [dAFc_12.PNG] the entry is dAFc_12.PNG.
     */
    private List<String> extractImageUrls(String text) {
        List<String> imgs = new ArrayList<>();
        if (text != null) {
            String imgStarTag = "[", imgEndTag = "]", imgFile;
            String imgEnd = ".jpg|.png|.gif|.jpeg";
            Pattern linkPattern = Pattern.compile("\\" + imgStarTag + "(dAFc_|http).+?(?i)(" + imgEnd + ")(?-i)" + "\\" + imgEndTag);
            Matcher pageMatcher = linkPattern.matcher(text);
            while (pageMatcher.find()) {
                imgFile = pageMatcher.group();
                // Every bracket character in the match is removed, not only the outer pair.
                imgFile = imgFile.replace(imgStarTag, "");
                imgFile = imgFile.replace(imgEndTag, "");
                imgs.add(imgFile);
            }
        }
        return imgs;
    }

}
