package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The audio that SpeechPlayer got from the cloud voice, keyed by text and voice, so that the same
 * text is not fetched twice. result holds the base64 WAV text.
 */
public class SpeechDbHelper extends SQLiteOpenHelper {

    public SpeechDbHelper(Context context) {
        super(context, "speech.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE speech(" +
                "text TEXT, " +
                "voice TEXT, " +
                "result TEXT" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
