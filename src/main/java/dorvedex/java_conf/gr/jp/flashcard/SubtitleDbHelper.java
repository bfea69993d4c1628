package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The subtitle cues of the media that SoundService plays. _id is the cue number of the SRT file,
 * so it is not unique: two files (lang 1 and 2) can be loaded side by side.
 */
public class SubtitleDbHelper extends SQLiteOpenHelper {

    public SubtitleDbHelper(Context context) {
        super(context, "subtitles.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE subtitles(" +
                "_id INTEGER, " +
                "starttime INTEGER, " +
                "endtime INTEGER, " +
                "text TEXT, " +
                "lang INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
