/*
 * Returns at once to its caller with an OK result whose intent carries a "restoreFromAutoBackup"
 * extra, so the caller can tell that this choice was made.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class RestoreFromAutoBackupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplication(), SettingsActivity.class);
        intent.putExtra("restoreFromAutoBackup", "restoreFromAutoBackup");
        setResult(RESULT_OK, intent);
        finish();
    }
}
