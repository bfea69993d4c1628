/*
 * Returns at once to the activity that started it, with an OK result whose intent carries an
 * "inputURL" extra for that caller to detect.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class InputURLActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplication(), InputActivity.class);
        intent.putExtra("inputURL", "inputURL");
        setResult(RESULT_OK, intent);
        finish();
    }
}
