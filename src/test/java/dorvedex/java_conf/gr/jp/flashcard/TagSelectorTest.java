/*
 * Drives the tag selector through MainActivity under Robolectric. It first seeds preferences, the
 * consent status and a database holding tag "verbs" and one card tagged with it. It then opens the
 * selector from the tag row, adds a folder and a pinned tag inside it, renames "verbs" and deletes
 * it. After each step it checks the tagtable and cardstable rows and the theme0/theme1
 * preferences.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The tag selector's new / rename / pin / delete, opened from the main screen's tag row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TagSelectorTest {

    /**
     * Robolectric's main looper runs posted work only when idled, so each click in the test is
     * followed by this before the next dialog is looked up.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast assumes the newest dialog is an androidx AlertDialog; any other kind fails here
     * with ClassCastException.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The first idle lets the edit dialog opened by the preceding click appear; its first EditText
     * takes the name and its positive button saves it.
     */
    private static void saveName(String name) {
        idle();
        AlertDialog edit = latest();
        MainActivityTest.views(edit.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Gives the first column of the first row as a string, or null when the query returns no row,
     * so ids, counts and pinorder are compared as strings such as "0" and "-1".
     */
    private static String one(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void newRenamePinAndDeleteFoldersAndTags() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("opencount", 1)
                .putString("countdate", CardActivity.currentTimestamp().substring(0, 8)).putBoolean("tuto4", true).commit();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TagSelector.dialog = null; // static: a selector left open by an earlier test would block show()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Runs AsyncTask work inline on the calling thread, so such work is finished before the
        // assertions that follow it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SQLiteDatabase db = new FlashcardDatabaseHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO tagtable (name, type) VALUES ('verbs', 'tag')");
        ContentValues v = new ContentValues();
        v.put("english", "go");
        v.put("japanese", "iku");
        // Card tags are stored bar-delimited, as the checks below expect: "|verbs|" becomes
        // "|verb|" on rename, then "|" on delete.
        v.put("tag", "|verbs|");
        db.insertOrThrow("cardstable", null, v);
        app.getSharedPreferences("theme0", Context.MODE_PRIVATE).edit().putString("tag", "verbs").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        main.findViewById(R.id.tagLayout).performClick();
        idle();
        TagSelector selector = main.tagSelector;
        // Of these image buttons, index 0 creates a folder and index 1 a tag, as the queries after
        // each click confirm.
        List<ImageButton> plus = MainActivityTest.views(TagSelector.dialog.getWindow().getDecorView(), ImageButton.class);

        // new folder, then a new pinned tag inside it
        plus.get(0).performClick();
        saveName("Grammar");
        String folder = one(db, "SELECT _id FROM tagtable WHERE name = 'Grammar' AND type = 'folder'");
        plus.get(1).performClick();
        idle();
        AlertDialog edit = latest();
        // Selection 1 picks the parent, which the parent_id check requires to be the new "Grammar"
        // folder; the checked box pins the tag, giving pinorder -1.
        MainActivityTest.views(edit.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        MainActivityTest.views(edit.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        saveName("nouns");
        assertEquals(folder, one(db, "SELECT parent_id FROM tagtable WHERE name = 'nouns'"));
        assertEquals("-1", one(db, "SELECT pinorder FROM tagtable WHERE name = 'nouns'"));
        assertTrue(selector.ids.contains(Integer.parseInt(one(db, "SELECT _id FROM tagtable WHERE name = 'nouns'"))));

        // rename "verbs": cards and the saved study set follow
        selector.rowContainers.get(MainActivityTest.indexOfName(selector, "verbs")).performLongClick();
        saveName("verb");
        assertEquals("|verb|", one(db, "SELECT tag FROM cardstable"));
        assertEquals("verb", app.getSharedPreferences("theme0", Context.MODE_PRIVATE).getString("tag", null));

        // delete "verb" after confirmation; it was the only tag of the inactive slot 1
        app.getSharedPreferences("theme1", Context.MODE_PRIVATE).edit().putString("tag", "verb").commit();
        // Slot 0 now holds "verb" and "nouns", so deleting "verb" must leave "nouns" there, while
        // slot 1 is left with no tag.
        app.getSharedPreferences("theme0", Context.MODE_PRIVATE).edit().putString("tag", "verb|nouns").commit();
        selector.rowContainers.get(MainActivityTest.indexOfName(selector, "verb")).performLongClick();
        // Neutral is the delete button of the edit dialog; it opens a confirmation whose positive
        // button performs the deletion.
        latest().getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        latest().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", one(db, "SELECT COUNT(*) FROM tagtable WHERE name = 'verb'"));
        assertEquals("|", one(db, "SELECT tag FROM cardstable"));
        assertEquals("nouns", app.getSharedPreferences("theme0", Context.MODE_PRIVATE).getString("tag", null));
        // The default preferences hold the SQL filter rebuilt from slot 0's remaining tag, with
        // '$' as the LIKE escape.
        assertEquals("tag LIKE '%|nouns|%' ESCAPE '$'", PreferenceManager.getDefaultSharedPreferences(app).getString("tagconditionssql", null));
        assertEquals(app.getString(R.string.alltags), app.getSharedPreferences("theme1", Context.MODE_PRIVATE).getString("tag", null));
        for (int i = 0; i < selector.nameViews.size(); i++) assertFalse("verb".equals(selector.nameViews.get(i).getText().toString()));
    }
}
