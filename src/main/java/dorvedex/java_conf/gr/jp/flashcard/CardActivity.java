package dorvedex.java_conf.gr.jp.flashcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.Locale;

public class CardActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

  // 最小スワイプ距離
  private static int iconPadding = 96;

  static {
    System.loadLibrary("keys");
  }

  AppCompatEditText answerInput;
  ArrayList<String> answerList;
  Drawable pauseIcon;
  Drawable playIcon;
  SeekBar progressBar;
  TextView cardCategory;
  TextView counterView;
  TextView detailLabel;
  TextView exampleText;
  TextView firstLabel;
  TextView fromNoText;
  TextView modeText;
  TextView nowNoText;
  TextView prepareHint;
  TextView tipsText;
  Button editButton;
  Button noRepeatButton;
  Button playButton;
  Button actionButton;
  Button speakButton;
  Button firstButton;
  Button hintButton;
  ImageButton nextButton;
  ImageButton repeatButton;
  ImageButton backButton;
  ImageButton addButton;
  ImageButton prevButton;
  ImageView detailIcon;
  CardDatabaseHelper dbHelper;
  SharedPreferences prefs;
  SharedPreferences cardPrefs;
  CountDownTimer countDownTimer;
  Toast toast;
  Resources resources;
  int questionCount = 0;
  int sessionStep = 0;
  int answeredCount = 0;
  int nextValue = 1;
  TagPicker cardStore;
  ArrayList<String[]> cardRows;
  LayerDrawable nextDrawable;
  LayerDrawable nextDrawableBackward;
  androidx.appcompat.app.b_2 alertDialog;
  androidx.appcompat.app.b_2 alertDialog2;
  androidx.appcompat.app.b_2 alertDialog3;
  Long speechStartTime = 0L;
  private TextToSpeech englishTts;
  private TextToSpeech japaneseTts;
  ImageView imageView;Group langGroup;
  ScrollView frontScroll;ScrollView backScroll;TextView cardCounter;TextView issueLabel;
  TextView visibilityText;TextView hint2;TextView statusText;
  LinearLayout frontLayout;
  TextView cardTitle;
  /**
   * These limits bound the swipe distances compared against offsets in the touch handling.
   */
  private Uri audioUri;private final int shortSwipeLimit = 140;private final int longSwipeLimit = 280;
  private float offsetX = 0, offsetY = 0, startRotation = -1.2f;private boolean isSwiped = false;
  TextView frontText;TextView centerText;TextView backText2;TextView backText;
  int pageSize = 10;
  int adIntervalCount = 6;
  ArrayList<String> englishList;
  String inputDate = "";
  final int smallFontSize = 20;
  final int mediumFontSize = 32;
  final int largeFontSize = 40;
  float baseTextSize = mediumFontSize;
  float answerTextSize = mediumFontSize;
  float fontScale = 0;
  int memorizedFlag = 0;
  int notRepeatFlag = 0;
  Boolean adShownFlag = false;
  MyApplication app;
  Boolean isShowingAnswer = false;
  int pendingMode = 0;
  Boolean isFinished = false;
  int pendingCount = 0;
  int nextStep = 1;
  float scaleFactor = 3.0f;
  CardController cardController;
  CardHelper cardHelper;
  private AdView adView;
  /**
   * The handler posts hideRunnable on the main thread to hide the detail views later.
   */
  private final Handler uiHandler = new Handler();
  private final Runnable hideRunnable = () -> hideDetailViews();
  private SpeechRecognizer speechRecognizer;
  private RecognitionListener recognitionListener =
    new RecognitionListener() {
      @Override
      public void onBeginningOfSpeech() {
        // This holds an absolute timestamp only until onEndOfSpeech rewrites it as a duration, so
        // onResults relies on that callback having run first.
        speechStartTime = System.currentTimeMillis();
        // A new utterance cancels any toast loop still running from the previous result, so two
        // loops never overlap.
        if (countDownTimer != null) {
          countDownTimer.cancel();
        }
        if (toast != null) {
          toast.cancel();
        }
      }

      @Override
      public void onError(int error) {
        switch (error) {
          case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
          case SpeechRecognizer.ERROR_NETWORK:
          case SpeechRecognizer.ERROR_AUDIO:
          case SpeechRecognizer.ERROR_SERVER:
          case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
          case SpeechRecognizer.ERROR_NO_MATCH:
          case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
            stopVoiceInput();
            break;
          case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            stopVoiceInput();
            // 認識エンジンを作り直す
            if (speechRecognizer != null) {
              try {
                speechRecognizer.destroy();
              } catch (IllegalArgumentException e) {
              }
              speechRecognizer = null;
            }
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(CardActivity.this);
            speechRecognizer.setRecognitionListener(recognitionListener);
            break;
          default:
            break;
        }
      }

      @Override
      public void onResults(Bundle results) {
        ArrayList<String> resultList = results.getStringArrayList("results_recognition");
        String[] texts = new String[0];
        if (resultList != null) {
          texts = new String[resultList.size()];
        }
        if (resultList != null) {
          resultList.toArray(texts);
        }
        if (texts.length > 0) {
          String result = texts[0];
          if (toast != null) {
            toast.cancel();
          }
          toast = new Toast(CardActivity.this);
          MyApplication.showToast(CardActivity.this, result, 1, toast);
          // 発話時間が長い場合は、その間トーストを出し続ける
          if (speechStartTime > 2000L) {
            // The timer reuses the spoken duration as its own length and ticks once a second,
            // replacing the toast each tick; a five-second utterance gives about five re-shows.
            countDownTimer = new CountDownTimer(speechStartTime, 1000L) {
              @Override
              public void onTick(long millisUntilFinished) {
                toast.cancel();
                toast = new Toast(CardActivity.this);
                MyApplication.showToast(CardActivity.this, result, 1, toast);
              }

              @Override
              public void onFinish() {
              }
            };
            countDownTimer.start();
          }
        }
        stopVoiceInput();
      }

      @Override
      public void onBufferReceived(byte[] buffer) {
      }

      @Override
      public void onEndOfSpeech() {
        speechStartTime = System.currentTimeMillis() - speechStartTime;
      }

      @Override
      public void onEvent(int eventType, Bundle params) {
      }

      @Override
      public void onPartialResults(Bundle partialResults) {
      }

      @Override
      public void onReadyForSpeech(Bundle params) {
      }

      @Override
      public void onRmsChanged(float rmsdB) {
      }
    };
  View.OnTouchListener leftDrawableTouch =
    new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          TextView textView = (EditText) v;
          // 画像のある方をクリックした場合
          boolean isImageClicked;
          // In right-to-left layouts the end drawable sits on the left edge, so the hit test is
          // mirrored; index 2 of the relative drawables is the end drawable.
          if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            isImageClicked = event.getX() <= v.getLeft() + textView.getCompoundDrawablesRelative()[2].getBounds()
              .width();
          } else {
            isImageClicked = event.getX() >= v.getRight() - textView.getCompoundDrawablesRelative()[2].getBounds()
              .width();
          }
          // Only an ACTION_UP on the microphone icon is consumed; touches elsewhere return false
          // so normal text editing still works.
          if (isImageClicked) {
            // This field starts English recognition, while the field below uses the "j" speech
            // locale.
            startVoiceInput(v, getSpeechLocale(prefs, "e"));
            return true;
          }
        }
        return false;
      }
    };
  View.OnTouchListener japaneseDrawableTouch =
    new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          TextView textView = (EditText) v;
          // 画像のある方をクリックした場合
          boolean isImageClicked;
          if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            isImageClicked = event.getX() <= v.getLeft() + textView.getCompoundDrawablesRelative()[2].getBounds()
              .width();
          } else {
            isImageClicked = event.getX() >= v.getRight() - textView.getCompoundDrawablesRelative()[2].getBounds()
              .width();
          }
          if (isImageClicked) {
            startVoiceInput(v, getSpeechLocale(prefs, "j"));
            return true;
          }
        }
        return false;
      }
    };
  private final GestureDetector.SimpleOnGestureListener gestureListener =
    new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        try {
          // X軸の移動距離のほうが大きい場合、左または右方向にスワイプしていると判岖する
          if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
            return false;
          }
          // 左方向にスワイプ
          if ((e1.getX() - e2.getX() > iconPadding) && (Math.abs(vX) > 200)) {
            if (nextButton.isEnabled()) {
              // スクロール可能にする
              frontText.setMovementMethod(ScrollingMovementMethod.getInstance());
              backText2.setMovementMethod(ScrollingMovementMethod.getInstance());
              resetState();
              isSwiped = true;
              return true;
            } else if (repeatButton.isEnabled() && repeatButton.getVisibility() == View.VISIBLE) {
              handleSwipeHint();
            }
            // 右方向にスワイプ
          } else if ((e2.getX() - e1.getX() > iconPadding) && (Math.abs(vX) > 200)) {
            if (prevButton.isEnabled()) {
              // スクロール可能にする
              frontText.setMovementMethod(ScrollingMovementMethod.getInstance());
              backText2.setMovementMethod(ScrollingMovementMethod.getInstance());
              showCurrentCard();
              isSwiped = true;
              return true;
            }
          }
        } catch (Exception e) {
        }
        return false;
      }
    };
  private Boolean englishTtsReady = true;
  private Boolean isSpeechEnabled = true;
  private GestureDetector gestureDetector;
  private boolean isAdDisplayed = false;
  private BroadcastReceiver commandReceiver =
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Every broadcast must carry a "greeting" extra; with no extras or no such key, the switch
        // throws.
        String greeting = intent.getExtras().getString("greeting");
        switch (greeting) {
          case "next2":
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.apply();
            resetState();
            break;
          case "prev2":
            SharedPreferences.Editor editor2 = cardPrefs.edit();
            editor2.putString("nextcard", "translateinto");
            // Both "prev" variants raise nowno by one before showCurrentCard reads it.
            editor2.putInt("nowno", cardPrefs.getInt("nowno", 0) + 1);
            editor2.apply();
            showCurrentCard();
            break;
          case "next":
            SharedPreferences.Editor editorr = cardPrefs.edit();
            // "next" toggles the nextcard side; moving from translatefrom to translateinto also
            // steps nowno back by one so the following display lands on the same card index.
            if (cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
              editorr.putString("nextcard", "translateinto");
              editorr.putInt("nowno", cardPrefs.getInt("nowno", 0) - 1);
            } else {
              editorr.putString("nextcard", "translatefrom");
            }
            editorr.apply();
            resetState();
            break;
          case "prev":
            SharedPreferences.Editor edito = cardPrefs.edit();
            edito.putString("nextcard", "translatefrom");
            edito.putInt("nowno", cardPrefs.getInt("nowno", 0) + 1);
            edito.apply();
            showCurrentCard();
            break;
          case "playRepeat":
            nextButton.setEnabled(true);
            repeatButton.setVisibility(View.INVISIBLE);
            prevButton.setEnabled(false);
            break;
          case "serviceEnd":
            // A pending mode of 1 advances to 2 only when playback ends; other values are kept.
            if (pendingMode == 1) {
              pendingMode = 2;
            }
            playButton
              .getCompoundDrawables()[1]
              .setColorFilter(
                ContextCompat.getColor(
                  CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
            playButton.setTextColor(
              ContextCompat.getColor(
                CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.color.colorPrimary));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            break;
          case "serviceEndIS":
            playButton
              .getCompoundDrawables()[1]
              .setColorFilter(
                ContextCompat.getColor(
                  CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
            playButton.setTextColor(
              ContextCompat.getColor(
                CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.color.colorPrimary));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            MyApplication.showToastRes(
              CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.string.end, 0);
            Intent intentcancel =
              new Intent(getApplicationContext(), NotificationReceiver.class);
            intentcancel.setAction("alarm_cancel");
            sendBroadcast(intentcancel);
            // Purchased users skip the ad flow and the resets of repeated and nexttime.
            if (!cardPrefs.getBoolean("purchased", false)) {
              SharedPreferences.Editor edit = cardPrefs.edit();
              edit.putBoolean("repeated", false);
              edit.putInt("nexttime", 0);
              edit.apply();
              // After more than adMaxShowCount interstitials, or when none is loaded, the banner
              // and donate interstitial are used instead.
              if (cardPrefs.getInt("interstitialshowed", 0) > adMaxShowCount
                || interstitialAd == null
                || !adLoaded) {
                loadBanner();
                openDonateInterstitial();
              } else {
                interstitialAd.f(CardActivity.this);
              }
            }
            break;
        }
      }
    };
  private SpeechRecognizer speechRecognizer2;
  private RecognitionListener inputSpeechListener =
    new RecognitionListener() {
      int selectionStart;
      int selectionEnd;
      int textLength;

      @Override
      public void onReadyForSpeech(Bundle params) {
        selectionStart = answerInput.getSelectionStart();
        selectionEnd = answerInput.getSelectionEnd();
        textLength = answerInput.getText().toString().length();
      }

      @Override
      public void onResults(Bundle results) {
        ArrayList<String> resultList = results.getStringArrayList("results_recognition");
        String[] texts = new String[0];
        if (resultList != null) {
          texts = new String[resultList.size()];
        }
        if (resultList != null) {
          resultList.toArray(texts);
        }
        if (texts.length > 0) {
          AppCompatEditText editText = answerInput;
          if (editText != null) {
            // 認識中に入力内容が変わった場合は選択範囲を取り直す
            if (textLength != editText.getText().toString().length()) {
              selectionStart = answerInput.getSelectionStart();
              selectionEnd = answerInput.getSelectionEnd();
            }
            String recognized = texts[0];
            // The cursor goes right after the inserted words; for a selection starting at 4 and a
            // recognized "apple", it lands at 9.
            int cursor = selectionStart + recognized.length();
            // The recognized text replaces the selected range, or is inserted at the caret when
            // start equals end.
            String before = answerInput.getText().subSequence(0, selectionStart).toString();
            String after = answerInput.getText()
              .subSequence(selectionEnd, answerInput.getText().length()).toString();
            answerInput.setText(before + recognized + after);
            answerInput.requestFocus();
            // The cursor is set only when text remains after it; otherwise setText leaves the
            // caret where it is.
            if (answerInput.getText().toString().length() > cursor) {
              answerInput.setSelection(cursor);
            }
          }
        }
        // Listening restarts after every result, so dictation into the answer field continues
        // until it is stopped elsewhere.
        speechRecognizer2 = InputActivity.restartListening(CardActivity.this, answerInput, speechRecognizer2);
      }

      @Override
      public void onBeginningOfSpeech() {
      }

      @Override
      public void onBufferReceived(byte[] buffer) {
      }

      @Override
      public void onEndOfSpeech() {
      }

      @Override
      public void onError(int error) {
        switch (error) {
          case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
          case SpeechRecognizer.ERROR_NETWORK:
          case SpeechRecognizer.ERROR_AUDIO:
          case SpeechRecognizer.ERROR_SERVER:
          case SpeechRecognizer.ERROR_CLIENT:
          case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
          case SpeechRecognizer.ERROR_NO_MATCH:
          case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
          case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
            // Every listed error, busy included, restarts listening through the same helper
            // instead of ending input.
            speechRecognizer2 = InputActivity.restartListening(CardActivity.this, answerInput, speechRecognizer2);
            break;
          default:
            break;
        }
      }

      @Override
      public void onEvent(int eventType, Bundle params) {
      }

      @Override
      public void onPartialResults(Bundle partialResults) {
      }

      @Override
      public void onRmsChanged(float rmsdB) {
      }
    };
  int focusTarget = 0;
  private y3.a_2 interstitialAd;
  private SpeechPlayer backHelper;
  private SpeechPlayer gestureHelper;
  int accentColor, checkBoxRes, radioButtonRes, accentAlphaRes, hyousiTuiki, alphaColor, adjuster;
  Group playGroup;
  final int adMaxShowCount = 7;
  Boolean adLoaded = false;
  Boolean autoPlayStarted = false;
  Boolean adShown = false;
  ProgressBar progressBar2;
  private final int defaultTheme = 1011;
  int teamVersion;

  private String formatSmallText(String target, Float fontSize) {
    // The float is compared to int constants by value, so only exactly 20, 32 or 40 change the
    // markup; any other size returns the text unchanged.
    if (fontSize == smallFontSize) {
      // At the small size, wrapping breaks are added and the double small around bracketed parts
      // is cut to one so that text stays readable.
      target = "<br>" + target + "<br>";
      target = target.replace("<small><small>[", "<small>[");
      target = target.replace("]</small></small>", "]</small>");
      target = target.replace("]<br></small>", "]<br>");
    } else if (fontSize == mediumFontSize) {
      // At medium, padding breaks shrunk four times are added at both ends and each double small
      // becomes triple.
      target = "<small><small><small><small><br></small></small></small></small>"
        + target + "<small><small><small><small><br></small></small></small></small>";
      target = target.replace("<small><small>", "<small><small><small>");
      target = target.replace("</small></small>", "</small></small></small>");
    } else if (fontSize == largeFontSize) {
      // At large, double small becomes quadruple so the secondary text does not grow with the main
      // text.
      target = target.replace("<small><small>", "<small><small><small><small>");
      target = target.replace("</small></small>", "</small></small></small></small>");
    }
    return target;
  }

  private void stopPlayAndShowAd() {
    // Background playback is stopped and its flag cleared before leaving, so the play button and
    // the keep-screen-on flag are reset at the same time.
    if (cardPrefs.getBoolean("play", false)) {
      stopService(new Intent(getApplicationContext(), PlayService.class));
      SharedPreferences.Editor editor = cardPrefs.edit();
      editor.putBoolean("play", false);
      editor.apply();
      playButton
        .getCompoundDrawables()[1]
        .setColorFilter(
          ContextCompat.getColor(
            CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.color.colorPrimary),
          PorterDuff.Mode.SRC_IN);
      playButton.setTextColor(
        ContextCompat.getColor(
          CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.color.colorPrimary));
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // No interstitial is shown to purchased users, while nexttime is at most adIntervalCount, or
    // during the first three opens.
    if (cardPrefs.getBoolean("purchased", false)
      || cardPrefs.getInt("nexttime", 0) <= adIntervalCount
      || cardPrefs.getInt("opencount", 0) <= 3) {
      returnToMain(false);
     } else if (interstitialAd == null
      || cardPrefs.getInt("interstitialshowed", 0) > adMaxShowCount
      || !adLoaded) {
      returnToMain(true);
    } else {
      returnToMain(false);
      interstitialAd.f(CardActivity.this);
    }
  }

}
