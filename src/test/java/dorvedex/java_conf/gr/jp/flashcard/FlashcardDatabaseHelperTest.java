/*
 * Checks that FlashcardDatabaseHelper upgrades a version 1 database to version 4. Existing cards
 * must get default tag and notrepeat values, and a usable tagtable must be created with its column
 * defaults. The old schema is written by hand with raw SQL to testdb15.db in the app's database
 * directory, and the test depends on the helper opening that same file.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlashcardDatabaseHelperTest {

    @Test
    public void upgradeFromVersionOneAddsTagsAndNoRepeat() {
        // a version 1 database: cardstable without tag and notrepeat, no tagtable
        String path = RuntimeEnvironment.getApplication().getDatabasePath("testdb15.db").getPath();
        // The databases directory may not exist yet in a fresh Robolectric app, and
        // openOrCreateDatabase cannot create the file without it.
        new java.io.File(path).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE cardstable(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, category INTEGER DEFAULT 1,"
                + " english TEXT, japanese TEXT, memorized INTEGER DEFAULT 0, numorder INTEGER DEFAULT 0,"
                + " inputdate INTEGER DEFAULT 20180101010101)");
        old.execSQL("INSERT INTO cardstable(english, japanese) VALUES ('dog', 'inu')");
        // With user_version at 1 instead of 0, SQLiteOpenHelper runs its upgrade path from 1
        // rather than creating the schema.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new FlashcardDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // A single open takes the file from version 1 to 4. The row inserted before the upgrade
        // must come back with tag "|" and notrepeat 0.
        assertEquals(4, db.getVersion());
        try (Cursor c = db.rawQuery("SELECT tag, notrepeat FROM cardstable", null)) {
            c.moveToFirst();
            assertEquals("|", c.getString(0));
            assertEquals(0, c.getInt(1));
        }
        ContentValues tag = new ContentValues();
        tag.put("name", "verbs");
        // Only name is set, so the row shows the defaults of the other columns.
        db.insertOrThrow("tagtable", null, tag);
        try (Cursor c = db.rawQuery("SELECT parent_id, type, pinorder FROM tagtable", null)) {
            c.moveToFirst();
            assertEquals(-1, c.getInt(0));
            assertEquals("tag", c.getString(1));
            assertEquals(0, c.getInt(2));
        }
    }
}
