package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen donation prompt shown instead of an interstitial ad. The donate button opens the
 * donation dialog of SettingsActivity; the close button returns to the screen that opened it.
 */
public class DonateInterstitialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        findViewById(R.id.donatebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), SettingsActivity.class);
                intent.putExtra("askdonate", true);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
