/*
 * Creates and upgrades the SQLite database that holds the cards and tags tables. onCreate builds
 * both tables at the current schema, and onUpgrade brings older files up to it by creating
 * tagtable and adding the columns each later version introduced. The version number passed to the
 * superclass decides which of the two runs. The constructor also keeps the context's resources.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class FlashcardDatabaseHelper extends SQLiteOpenHelper {
    Resources resources;

    @SuppressLint("NewApi")
    public FlashcardDatabaseHelper(Context context) {
        // Version 4 is the schema that onCreate builds, and onUpgrade's checks are written against
        // it, so a new column needs both a version bump and a matching upgrade step.
        super(context, "testdb15.db", null, 4);// getting file named "testdb15.db"
        resources = context.getResources();
        // Open params exist from API 28. NO_LOCALIZED_COLLATORS opens the database without the
        // localized collator. An IllegalStateException from setOpenParams is swallowed and leaves
        // the default open flags.
        if(Build.VERSION.SDK_INT >= 28){
            try{
                SQLiteDatabase.OpenParams.Builder builder = new SQLiteDatabase.OpenParams.Builder();
                builder.addOpenFlags(SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                setOpenParams(builder.build());
            }catch (IllegalStateException ignored){
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        // New cards get category 1, a tag string of a lone '|', memorized, numorder and notrepeat
        // 0, and _id from AUTOINCREMENT.
        sql = "CREATE TABLE cardstable("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "category INTEGER DEFAULT 1, " + //1 is default
                "english TEXT, "+
                "japanese TEXT, "+
                "memorized INTEGER DEFAULT 0, " +
                "numorder INTEGER DEFAULT 0, " +
                "inputdate INTEGER DEFAULT 20180101010101, " +
                "tag TEXT DEFAULT '|', " +
                "notrepeat INTEGER DEFAULT 0" +
                ");";
        db.execSQL(sql);
        // New tag rows default to parent_id -1, type 'tag' and pinorder 0.
        sql = "CREATE TABLE tagtable"+
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "parent_id INTEGER DEFAULT -1, " +
                "type TEXT DEFAULT 'tag', " +
                "pinorder INTEGER DEFAULT 0, " +
                "name TEXT " +
                ");";
        db.execSQL(sql);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Version 1 files lack tagtable and the tag column. A failing ALTER is swallowed so that
        // the later steps still run.
        if(oldVersion == 1 && newVersion >= 2){
            String sql = "CREATE TABLE tagtable"+
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "parent_id INTEGER DEFAULT -1, " +
                    "type TEXT DEFAULT 'tag', " +
                    "pinorder INTEGER DEFAULT 0, " +
                    "name TEXT " +
                    ");";
            db.execSQL(sql);
            try {
                db.execSQL("ALTER TABLE cardstable ADD COLUMN tag TEXT DEFAULT '|';" );
            } catch(Exception ignored) {
            }
        }
        // The blocks are independent, so their order does not matter; notrepeat arrives with
        // version 4.
        if(oldVersion <= 3 && newVersion > 3){
            try {
                db.execSQL("ALTER TABLE cardstable ADD COLUMN notrepeat INTEGER DEFAULT 0;" );
            } catch(Exception ignored) {
            }
        }
        // Coming from version 1, this ALTER fails because the tagtable just created already has
        // pinorder, and the catch absorbs that.
        if(oldVersion <= 2 && newVersion >= 3){
            try {
                db.execSQL("ALTER TABLE tagtable ADD COLUMN pinorder INTEGER DEFAULT 0;" );
            } catch(Exception ignored) {
            }
        }
    }

}
