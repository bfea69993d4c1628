package dorvedex.java_conf.gr.jp.flashcard;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Flashcard screen that speaks card text through two TextToSpeech engines, with the SpeechPlayer
 * helpers tried first. It also handles voice input, ads and hand-offs from widgets and share
 * intents.
 */
public class CardActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    static native String getNativeKey();

    AppCompatEditText answerInput;
    Button playButton;
    AlertDialog donateDialog;
    private SpeechRecognizer speechRecognizer;
    AlertDialog alertDialog;
    HtmlImageGetter adLoader;
    public interface BooleanCallback {
        void onKeyboardToggled(boolean show);
    }
    float density;
    Boolean adShown;

    Button actionButton;
    ImageButton nextButton;
    ImageButton repeatButton;

    MyApplication app;
    CardStore cardStore;
    private Uri imageUri;
    LinearLayout bannerContainer;
    TextView counterView;
    TextView backTextView;
    TextView detailLabel;
    androidx.constraintlayout.widget.Group detailGroup;
    androidx.constraintlayout.widget.Group hintGroup;
    ImageView cardImage;
    ImageButton addButton;
    SharedPreferences prefs;
    SharedPreferences cardPrefs;

    int modeFlag = 0;
    int stepCount = 0;
    int selectedPosition;

    int focusTarget = 0;

    CountDownTimer countDownTimer;

    private TextToSpeech englishTts;
    Resources resources;
    private Boolean englishTtsReady;
    int accentColor;
    private Boolean isSpeechEnabled;
    private TextToSpeech japaneseTts;

    private SpeechPlayer gestureHelper;
    private SpeechPlayer backHelper;
    private SpeechRecognizer speechRecognizer2;
    private boolean isListening;
    private BroadcastReceiver commandReceiver;
    private RecognitionListener recognitionListener;

    private com.google.android.gms.ads.AdView adView;
    private y3.a_2 interstitialAd;

    private final Handler uiHandler;
    private final Runnable hideRunnable;

    @Override
    protected void onDestroy() {

        // うっかりハンドラーが残らないように（Runnable）
        uiHandler.removeCallbacks(hideRunnable);
        if (adView != null) {
            adView.destroy();
        }
        if (adLoader != null) {
            adLoader.cancelTasks();
        }
        // shutdown releases the TTS engine binding. Without it the service connection would leak.
        if (englishTts != null) {
            englishTts.shutdown();
        }

        if (japaneseTts != null) {
            japaneseTts.shutdown();
        }

        if (gestureHelper != null) {
            gestureHelper.release();
        }

        if (backHelper != null) {
            backHelper.release();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(final int status) {
        // The engine setup runs off the calling thread. The fields it writes (englishTtsReady,
        // isSpeechEnabled) can be read elsewhere before this thread finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (status == TextToSpeech.SUCCESS) {
                    // Voice names are checked only after the English locale proves available. If
                    // that check fails, both the voice lookup and the whole Japanese setup are
                    // skipped.
                    Locale locale = new Locale(prefs.getString("locale_e", "en_US"));
                    if (englishTts.isLanguageAvailable(locale) >= 0) {
                        englishTts.setLanguage(locale);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !prefs.getString("voice_e", "").equals("")) {
                            Set<Voice> voices = null;
                            try {
                                voices = englishTts.getVoices();
                            } catch (NullPointerException e) {
                            }
                            if (voices != null) {
                                for (Voice voice : voices) {
                                    if (voice.getName().equals(prefs.getString("voice_e", ""))) {
                                        englishTts.setVoice(voice);
                                    }
                                }
                            }
                        }

                        Locale defaultLocale = Locale.getDefault();
                        // Falls back to the device locale rather than a fixed tag, unlike the
                        // English side's "en_US".
                        locale = new Locale(prefs.getString("locale_j", defaultLocale.toString()));
                        if (japaneseTts != null) {
                            if (japaneseTts.isLanguageAvailable(locale) >= 0) {
                                japaneseTts.setLanguage(locale);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !prefs.getString("voice_j", "").equals("")) {
                                Set<Voice> voices = null;
                                try {
                                    voices = japaneseTts.getVoices();
                                } catch (NullPointerException e) {
                                }
                                if (voices != null) {
                                    for (Voice voice : voices) {
                                        if (voice.getName().equals(prefs.getString("voice_j", ""))) {
                                            japaneseTts.setVoice(voice);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Any default engine other than Google's marks English TTS as not ready. This
                    // check runs even when the language check above failed.
                    if (englishTts.getDefaultEngine() == null
                            || !englishTts.getDefaultEngine().equals("com.google.android.tts")) {
                        englishTtsReady = false;
                    }

                } else {
                    // A failed init turns speech off for the rest of this activity's life.
                    isSpeechEnabled = false;
                }
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, so handleBackPress decides whether the activity closes.
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (TagPicker.dialog != null && TagPicker.dialog.isShowing()) {
            TagPicker.dialog.dismiss();
        }

        if (speechRecognizer2 != null) {
            // The helper returns the recognizer to keep, which is usually null once stopped. That
            // is why the result is assigned back to the field.
            speechRecognizer2 = InputActivity.stopSpeechRecognition(this, answerInput, speechRecognizer2);
        }

        // onResume creates this recognizer again, so it is torn down on every pause to avoid
        // holding the microphone service in the background.
        if (speechRecognizer != null) {
            try {
                speechRecognizer.destroy();
            } catch (IllegalArgumentException e) {

            }

            speechRecognizer = null;
        }

        stopVoiceInput();

        if (adView != null) {
            adView.pause();
        }

        try {
            // The receiver is registered only in onResume. If unregistering something that was
            // never registered throws IllegalArgumentException, the exception is swallowed.
            unregisterReceiver(commandReceiver);
        } catch (IllegalArgumentException iae) {}
        SharedPreferences.Editor editor = cardPrefs.edit();
        // Continuous play stops on pause unless auto-speech started it. In that case the service
        // keeps running and the play flag stays set.
        if (cardPrefs.getBoolean("play", false) && !cardPrefs.getBoolean("autospeech", false)) {
            stopService(new Intent(getApplicationContext(), PlayService.class));
            editor.putBoolean("play", false);
            playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            playButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Takes a snapshot of the current card number and side. onResume compares the live values
        // against it to spot a card change made while paused, for example by PlayService.
        editor.putInt("nownopause", cardPrefs.getInt("nowno", 1));
        editor.putString("nextcardpause", cardPrefs.getString("nextcard", "translateinto"));
        editor.apply();

        if (alertDialog != null && alertDialog.isShowing()) {
            // The open dialog is switched to pan mode with no padding. That way the keyboard does
            // not push its layout around while the activity is in the background.
            alertDialog.findViewById(R.id.parentPanel).setPadding(0, 0, 0, 0);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        if (donateDialog != null && donateDialog.isShowing()) {
            donateDialog.dismiss();
        }

        isListening = false;
        MyApplication.deleteNotificationIfUnused(this);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1011) {
            // For request 1011, an empty result (a cancelled request) is handled the same as a
            // denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                MyApplication.showToastRes(this, R.string.notexcuted, Toast.LENGTH_LONG);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.cancelAlarm(this);

        // Created anew on each resume to pair with the destroy in onPause.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(recognitionListener);

        if (adView != null && !cardPrefs.getBoolean("purchased", false)) {
            adView.resume();
        }

        // Once a purchase is recorded, a pending interstitial is dropped so it can never be shown.
        if (interstitialAd != null && cardPrefs.getBoolean("purchased", false)) {
            interstitialAd = null;
        }

        // The action string starts with a space. Senders must use exactly the same string or the
        // broadcast will not match.
        registerReceiver(commandReceiver, new IntentFilter(" dorvedex.java_conf.gr.jp.flashcard"));

        if (cardPrefs.getBoolean("play", false)) {
            actionButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), PorterDuff.Mode.SRC_IN);
            actionButton.setTextColor(ContextCompat.getColor(this, accentColor));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            playButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            actionButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            actionButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putBoolean("autospeech", false);
            editor.apply();
        }

        // A mismatch means the card moved while the activity was away. Flipping "nextcard" back
        // one step before showCard(true) makes the visible card match the saved position. On the
        // "translatefrom" branch, "nowno" also drops by one, so 5 becomes 4.
        if (cardPrefs.getInt("nownopause", 1) != cardPrefs.getInt("nowno", 1)
                || !cardPrefs.getString("nextcardpause", "translateinto").equals(cardPrefs.getString("nextcard", "translateinto"))) {
            if (cardPrefs.getString("nextcard", "translateinto").equals("translateinto")) {
                SharedPreferences.Editor editor = cardPrefs.edit();
                editor.putString("nextcard", "translatefrom");
                editor.apply();
            }
            else {
                SharedPreferences.Editor editor = cardPrefs.edit();
                editor.putString("nextcard", "translateinto");
                editor.putInt("nowno", cardPrefs.getInt("nowno", 1) - 1);
                editor.apply();
            }
            nextButton.setEnabled(true);
            repeatButton.setVisibility(View.INVISIBLE);
            showCard(true);
        }

        Intent intent = getIntent();
        String sharedText = intent.getStringExtra("sharedText");
        // The extra is removed after reading so a later resume with the same Intent does not open
        // the add dialog again.
        intent.removeExtra("sharedText");
        if (sharedText != null && !sharedText.equals("")) {
            // The add dialog opens only when one is not already showing.
            if (alertDialog == null) {
                addButton.callOnClick();
            }
            else if (!alertDialog.isShowing()) {
                addButton.callOnClick();
            }
        }

        String fromWidget = intent.getStringExtra("from_widget_action");
        // "timer" is excluded here. Any other value opens the add dialog, and focusTarget tells it
        // which field or mic to focus (0 to 3). An unknown value keeps the previous focusTarget.
        if (fromWidget != null && !fromWidget.equals("timer")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                switch (fromWidget) {
                    default:
                        break;
                    case "english_edit":
                        focusTarget = 0;
                        break;
                    case "english_mic":
                        focusTarget = 1;
                        break;
                    case "japanese_edit":
                        focusTarget = 2;
                        break;
                    case "japanese_mic":
                        focusTarget = 3;
                        break;
                }

                addButton.callOnClick();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            int screenOrientation = resources.getConfiguration().orientation;
            try {
                applyTextSizeMode(screenOrientation);

                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Banner height in dp is converted to pixels. For example, with density 2.0,
                    // landscape is 64 px and portrait is 100 px.
                    bannerContainer.getLayoutParams().height = (int)(32 * density);
                }
                else {
                    bannerContainer.getLayoutParams().height = (int)(50 * density);
                }
            }
            catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public void openDonateInterstitial() {
        SharedPreferences.Editor editor = cardPrefs.edit();
        // The counter is reset before the donate screen opens, so it starts over from 0.
        editor.putInt("interstitialshowed", 0);
        editor.apply();

        startActivity(new Intent(getApplication(), DonateInterstitialActivity.class));
    }

    public void handleSwipeHint() {
        // The first swipe only shows a hint and starts a 3-second window. A second swipe within
        // that window triggers repeat. The flag is cleared on a Timer thread, not the UI thread.
        if (!adShown) {
            adShown = true;
            MyApplication.showToastRes(this, R.string.swipetorepeat, Toast.LENGTH_SHORT);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    adShown = false;
                    // Cancels the Timer so its thread ends after this single run.
                    timer.cancel();
                }
            }, 3000);
        }
        else {
            repeatButton.performClick();
        }
    }

    public void speakText(String text) {
        String speakText = prepareForSpeech(text);

        // Acts as a toggle. If anything is speaking, every engine and player stops and nothing new
        // starts, so a second tap silences playback.
        if (englishTts.isSpeaking() || japaneseTts.isSpeaking() || gestureHelper.isPlaying() || backHelper.isPlaying()) {
            englishTts.stop();
            japaneseTts.stop();
            gestureHelper.stop();
            backHelper.stop();
        }
        else {
            if (speakText.length() > 0) {
                // The current side key ("nextcard") names a preference whose value is "japanese"
                // or "english". The default "translateform" differs from the "translateinto" used
                // elsewhere.
                if (prefs.getString(cardPrefs.getString("nextcard", "translateform"), "english").equals("japanese")) {
                    // The SpeechPlayer is tried first. The TTS engine is used only when play
                    // returns false. Pitch, rate and volume default to 1.
                    if (!gestureHelper.play(
                            speakText,
                            prefs.getFloat("pitche", 1),
                            prefs.getFloat("readinge", 1),
                            prefs.getFloat("volumee", 1))) {
                        HashMap<String, String> hash = new HashMap<>();
                        hash.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(prefs.getFloat("volumee", 1)));
                        englishTts.setPitch(prefs.getFloat("pitche", 1));
                        englishTts.setSpeechRate(prefs.getFloat("readinge", 1));
                        englishTts.speak(speakText, TextToSpeech.QUEUE_FLUSH, hash);
                    }
                }
                else {
                    if (!backHelper.play(
                            speakText,
                            prefs.getFloat("pitchj", 1),
                            prefs.getFloat("readingj", 1),
                            prefs.getFloat("volumej", 1))) {
                        HashMap<String, String> hash = new HashMap<>();
                        hash.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(prefs.getFloat("volumej", 1)));
                        japaneseTts.setPitch(prefs.getFloat("pitchj", 1));
                        japaneseTts.setSpeechRate(prefs.getFloat("readingj", 1));
                        japaneseTts.speak(speakText, TextToSpeech.QUEUE_FLUSH, hash);
                    }
                }
            }
        }
    }

    /**
     * Speaks only when the current side is "japanese". Unlike speakText, this always interrupts
     * any playback and then starts the new text instead of toggling.
     */
    public void speakTextIfJapanese(String text) {
        if (prefs.getString(cardPrefs.getString("nextcard", "translateform"), "english").equals("japanese")) {
            String speakText = prepareForSpeech(text);

            if (englishTts.isSpeaking() || gestureHelper.isPlaying()) {
                englishTts.stop();
                gestureHelper.stop();
            }
            if (japaneseTts.isSpeaking() || backHelper.isPlaying()) {
                japaneseTts.stop();
                backHelper.stop();
            }
            if (speakText.length() > 0) {
                if (!gestureHelper.play(
                        speakText,
                        prefs.getFloat("pitche", 1),
                        prefs.getFloat("readinge", 1),
                        prefs.getFloat("volumee", 1))) {
                    HashMap<String, String> hash = new HashMap<>();
                    hash.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(prefs.getFloat("volumee", 1)));
                    englishTts.setPitch(prefs.getFloat("pitche", 1));
                    englishTts.setSpeechRate(prefs.getFloat("readinge", 1));
                    englishTts.speak(speakText, TextToSpeech.QUEUE_FLUSH, hash);
                }
            }
        }
    }

    public void hideCard() {
        showCard(false);
    }

}
