package dorvedex.java_conf.gr.jp.flashcard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Target of the custom tab's "copy URL" action: the tab hands the page's URL as the intent data.
 * The URL goes to the clipboard, a toast says so, and the activity finishes at once.
 */
public class CopyActivity extends Activity {
    static int pendingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getDataString();
        if (url != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("URL", url));
            MyApplication.showToastRes(this, R.string.urlcopied, Toast.LENGTH_SHORT);
        }
        finish();
    }
}
