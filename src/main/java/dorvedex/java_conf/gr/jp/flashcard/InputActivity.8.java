/*
 * Handles the back-button flow and word-class label insertion for an input screen, and can send a
 * reset command to the sound service. handleBack reads tapToFinishShown and cardLayouts together:
 * with several cards open, the first press only shows a toast and sets the flag, and a timer
 * clears it two seconds later. Leaving the screen stores the target activity in prefs before
 * starting MainActivity. insertWordClass splices a resource label into the given edit text and
 * closes the action mode.
 */
package dorvedex.java_conf.gr.jp.flashcard;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.TextureView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class InputActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, TextureView.SurfaceTextureListener {
    SharedPreferences prefs;
    Resources resources = null;
    ConstraintLayout controlLayout;

    ImageButton abRepeatButton;
    SeekBar progressBar;

    /**
     * Set on the first back press and cleared from the timer's thread after two seconds.
     */
    Boolean tapToFinishShown;

    ArrayList < LinearLayout > cardLayouts = new ArrayList < LinearLayout > ();

// With more than one card open, a second back press within two seconds is needed to leave.
public void handleBack() {
    if (!tapToFinishShown && cardLayouts.size()>1){
        tapToFinishShown = true;
        MyApplication.showToastRes(this, R.string.taptofinish, Toast.LENGTH_SHORT);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                tapToFinishShown = false;
                // Cancelling from inside its own task lets the one-shot Timer's thread end.
                timer. cancel();
            }
        }, 2000);
    } else {
        // Stores "main" under "activity" before switching screens, so the last screen is recorded.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activity", "main");
        editor.apply();
        startActivity(new Intent(getApplication(), MainActivity.class));
        finish();

    }
}

    public interface KeyboardListener {
        void onKeyboardChanged(boolean shown);
    }

    // Inserts the chosen word class label at the cursor and moves the cursor past it.
    public Boolean insertWordClass(ActionMode mode, MenuItem item, androidx.appcompat.widget.AppCompatEditText ed){
        String wc="";
        switch (item.getItemId()) {
            case R.id.n:
                wc = getString(R.string.n);
                break;

            case R.id.v:
                wc = getString(R.string.v);
                break;

            case R.id.vt:
                wc = getString(R.string.vt);;
                break;

            case R.id.vi:
                wc = getString(R.string.vi);;
                break;

            case R.id.adj:
                wc = getString(R.string.adj);;
                break;

            case R.id.adv:
                wc = getString(R.string.adv);;
                break;

            case R.id.idm:
                wc = getString(R.string.idm);;
                break;
        }
        // An unmatched item id leaves wc empty, so nothing is inserted, the mode stays open and
        // false is returned.
        if(!wc.equals("")){
            int cursorPos = 0;
            cursorPos += wc.length();
            int curStart = ed.getSelectionStart();
            // The label goes in at the selection start and any selected text is kept; for example,
            // "abcd" with the cursor at 2 and a three-character label "xyz" becomes "abxyzcd" with
            // the cursor at 5.
            ed.setText(ed.getText().subSequence(0,curStart).toString()+wc+ed.getText().subSequence(curStart,ed.getText().length()).toString());
            ed.setSelection(curStart + cursorPos);
            mode.finish();
            return true;
        }
        return false;
    }

    private void resetSound(){
        Context cntx = getApplicationContext();
        // Sends the "reset" command with empty strings for the other two arguments.
        SoundService.startPlaybackCommand(cntx, "","reset","");
    }
}
