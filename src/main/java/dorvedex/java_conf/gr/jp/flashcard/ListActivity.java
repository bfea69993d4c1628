/*
 * Lists every row of cardstable in a two-line list, front text above back text, ordered by _id.
 * onCreate opens the cursor and hands it to a SimpleCursorAdapter, which reads rows from it while
 * the list is on screen, so the cursor must stay open until onDestroy closes it.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The card list of the main screen's list button: every card of cardstable, front and back, in
 * the order they were entered.
 */
public class ListActivity extends AppCompatActivity {
    Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        SQLiteDatabase db = new FlashcardDatabaseHelper(getApplicationContext()).getReadableDatabase();
        // The _id column is selected because a CursorAdapter needs a column of that name, even
        // though only the two text columns are shown.
        cursor = db.rawQuery("SELECT _id, english, japanese FROM cardstable ORDER BY _id", null);
        ListView list = findViewById(R.id.cardlist);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"english", "japanese"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onDestroy() {
        cursor.close();
        super.onDestroy();
    }
}
