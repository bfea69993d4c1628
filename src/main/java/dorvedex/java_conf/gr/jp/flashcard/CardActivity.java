/*
 * Runs the flashcard study screen. Each card shows its question side first and its answer side
 * next. The position lives in the default SharedPreferences (cardPrefs keys nowno, nextcard,
 * inputedno and totalcardsno), and card rows are read from the SQLite table cardstable by their
 * numorder. showCard moves forward and numbers the next undrawn card when needed; showCurrentCard
 * steps back. Buttons, swipes, the seek bar and broadcast commands all go through these two
 * methods. Per-theme settings come from prefs, which onCreate chooses, and column names such as
 * english or japanese are looked up there under the nextcard value. The class also holds the add
 * and edit dialog, voice input, speech output, machine translation and ads.
 */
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.util.ArrayList;
import java.util.Locale;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.ads.mediation.admob.AdMobAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.text.HtmlCompat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import java.util.Timer;
import java.util.TimerTask;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import java.util.HashMap;
import android.content.IntentFilter;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import java.util.Set;

/**
 * Implements TextToSpeech.OnInitListener because onCreate creates both englishTts and japaneseTts
 * with this activity as their listener. Both engines therefore report to onInit, once each.
 */
public class CardActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

  // 最小スワイプ距離
  private static int minSwipeDistance = 96;

  static {
    // Loads the native library that provides getNativeKey. translateText Base64-decodes that key
    // when it builds the request header. The static block runs once, when the class is first
    // loaded, before any instance exists.
    System.loadLibrary("keys");
  }

  /**
   * The edit field that voice input currently targets. startVoiceInput(View, String) reassigns it
   * to the tapped field, and inputSpeechListener writes recognized text into whatever it points to
   * at result time.
   */
  AppCompatEditText answerInput;
  /**
   * Undo history for the second edit field. afterTextChanged appends each recordable change
   * through addIfNotUnderlined, and popPreviousItem walks back through it. The edit dialog
   * recreates the list each time it opens.
   */
  ArrayList<String> answerList;
  Drawable pauseIcon;
  Drawable playIcon;
  SeekBar progressBar;
  TextView periodText;
  TextView tagFilterText;
  TextView maxCountText;
  TextView undoButton;
  TextView silentButton;
  TextView fromNoText;
  TextView totalNoText;
  TextView nowNoText;
  TextView prepareHint;
  TextView tipsText;
  Button memorizedButton;
  Button noRepeatButton;
  Button playButton;
  Button actionButton;
  Button speakButton;
  Button imageSearchButton;
  Button webSearchButton;
  ImageButton nextButton;
  ImageButton editButton;
  ImageButton addButton;
  ImageButton prevButton;
  ImageView detailIcon;
  FlashcardDatabaseHelper dbHelper;
  SharedPreferences prefs;
  SharedPreferences cardPrefs;
  CountDownTimer countDownTimer;
  Toast toast;
  Resources resources;
  int questionCount = 0;
  int switchThumbRes = 0;
  int answeredCount = 0;
  int nextValue = 1;
  TagSelector tagSelector;
  /**
   * Pairs of old and new tag strings collected while the tag selector is open. When the edit
   * dialog is dismissed, these replacements are applied in order to the tag filter label and the
   * card tag label, and then the list is cleared.
   */
  ArrayList<String[]> tagChanges;
  /**
   * The two icons for the next button. nextDrawable is set after a question is shown and
   * nextDrawableBackward after an answer. onCreate tints both: the front layer gets the accent
   * colour and the back layer the light background.
   */
  LayerDrawable nextDrawable;
  LayerDrawable nextDrawableBackward;
  AlertDialog alertDialog;
  AlertDialog alertDialog2;
  AlertDialog alertDialog3;
  /**
   * Holds the wall-clock start in milliseconds from onBeginningOfSpeech until onEndOfSpeech
   * subtracts it, leaving the spoken duration. onResults then reads it as a duration to decide how
   * long the result toast stays visible.
   */
  Long speechStartTime = 0L;
  private TextToSpeech englishTts;
  private TextToSpeech japaneseTts;
  ImageView imageView;Group langGroup;
  ScrollView frontScroll;ScrollView backScroll;TextView cardCounter;TextView issueLabel;
  TextView visibilityText;TextView hint2;TextView statusText;
  LinearLayout frontLayout;
  TextView cardTitle;
  private Uri cameraImageUri;private final int shortSwipeLimit = 140;private final int longSwipeLimit = 280;
  private float offsetX = 0, offsetY = 0, startRotation = -1.2f;private boolean isSwiped = false;
  TextView frontText;TextView centerText;TextView backText;TextView exampleButton;
  /**
   * Rows per page of duplicate suggestions in the edit dialog. The load-more entry calls
   * showSearchResults again with the offset raised by this amount. The same value also caps how
   * many rows the loop adds to a page.
   */
  int pageSize = 10;
  /**
   * stopPlayAndShowAd considers an ad only when cardPrefs nexttime is greater than this value.
   * showCard raises nexttime once per question shown, and returnToMain and a redirecting onCreate
   * reset it to 0.
   */
  int adIntervalCount = 6;
  ArrayList<String> englishList;
  String inputDate = "";
  /**
   * Text sizes in sp that match the size settings 1, 2 and 3. formatSmallText compares its
   * argument with these exact values, so any other size leaves the small-tag nesting unchanged.
   */
  final int smallFontSize = 20;
  final int mediumFontSize = 32;
  final int largeFontSize = 40;
  float baseTextSize = mediumFontSize;
  float answerTextSize = mediumFontSize;
  /**
   * Added to every card text size. applyTextSizeMode sets it to 10 in mode 2 (landscape) and to 0
   * otherwise. For example, 32 becomes 42 sp in landscape.
   */
  float fontScale = 0;
  /**
   * For the card on screen, memorizedFlag is 1 or 0 and notRepeatFlag is -1 or 0. showCard and
   * showCurrentCard load them from the row, and the star and not-repeat buttons write them back to
   * the memorized and notrepeat columns.
   */
  int memorizedFlag = 0;
  int notRepeatFlag = 0;
  /**
   * State of the card screen's mic button. startVoiceInput() sets it, stopVoiceInput clears it,
   * and the button click uses it to choose between starting and stopping.
   */
  Boolean isVoiceInputOn = false;
  MyApplication app;
  /**
   * Set during a confirmed single tap while that tap is replayed to frontText. A link click clears
   * it, which tells onSingleTapConfirmed that the tap opened a link and must not toggle the detail
   * views.
   */
  Boolean isShowingAnswer = false;
  /**
   * Counts how many times the banner was opened in this activity. After the third opening,
   * onAdOpened hides the ad view and shows the donation layout instead.
   */
  int adOpenCount = 0;
  Boolean isFinished = false;
  int switchTrackRes = 0;
  int nextStep = 1;
  float scaleFactor = 3.0f;
  private AdView adView;
  /**
   * uiHandler posts hideRunnable 15 seconds after a landscape tap shows the detail views. The
   * callback is removed when the configuration changes, on a second tap and in onDestroy, so it
   * never fires for a screen that has gone.
   */
  private final Handler uiHandler = new Handler();
  private final Runnable hideRunnable = () -> hideDetailViews();
  private SpeechRecognizer speechRecognizer;
  /**
   * Listener for the card screen's mic button (speechRecognizer). Results are shown only in a
   * toast; nothing is saved. onResume creates the recognizer, and onPause destroys it.
   */
  private RecognitionListener recognitionListener =
    new RecognitionListener() {
      @Override
      public void onBeginningOfSpeech() {
        // A new utterance cancels any toast or timer left from the previous result, so only the
        // newest text is shown.
        speechStartTime = System.currentTimeMillis();
        if (countDownTimer != null) {
          countDownTimer.cancel();
        }
        if (toast != null) {
          toast.cancel();
        }
      }

      @Override
      public void onError(int error) {
        // Each listed error only resets the mic button. A busy recognizer is also destroyed and
        // replaced, so the next tap starts on a fresh instance. Error codes not listed leave the
        // button state as it is.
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
                // An IllegalArgumentException from destroy is ignored; the reference is set to
                // null either way before the replacement is created.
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
        // Reads the list stored under the key that SpeechRecognizer.RESULTS_RECOGNITION names. The
        // texts are ordered by confidence, so only the first entry is shown. A missing list leaves
        // the array empty, and nothing is displayed.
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
          // A new Toast is created each time and kept in the field, so the next utterance, the
          // countdown timer or onDestroy's timer cancel can reach it.
          toast = new Toast(CardActivity.this);
          MyApplication.showCustomToast(CardActivity.this, result, Toast.LENGTH_LONG, toast);
          // 発話時間が長い場合は、その間トーストを出し続ける
          if (speechStartTime > 2000L) {
            // speechStartTime now holds the duration that onEndOfSpeech set. For example, 3500 ms
            // of speech gives a 3500 ms timer that ticks every second. Each tick replaces the
            // toast, so the text stays visible about as long as the user spoke. Speech of 2
            // seconds or less gets a single toast.
            countDownTimer = new CountDownTimer(speechStartTime, 1000L) {
              @Override
              public void onTick(long millisUntilFinished) {
                toast.cancel();
                toast = new Toast(CardActivity.this);
                MyApplication.showCustomToast(CardActivity.this, result, Toast.LENGTH_LONG, toast);
              }

              @Override
              public void onFinish() {
              }
            };
            countDownTimer.start();
          }
        }
        // The mic button is reset after every result, including when the list is empty, because
        // recognition ends with each result.
        stopVoiceInput();
      }

      @Override
      public void onBufferReceived(byte[] buffer) {
      }

      @Override
      public void onEndOfSpeech() {
        // Turns the stored start time into the elapsed time in milliseconds. onResults depends on
        // this having run first.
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
        // Only the finger lifting counts, so a drag or scroll that starts on the field does not
        // start voice input.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          TextView textView = (EditText) v;
          // 画像のある方をクリックした場合
          boolean isImageClicked;
          // Index 2 of getCompoundDrawablesRelative is the end drawable, which the edit dialog
          // sets to the mic icon. In right-to-left layouts the end is at the left edge, so a tap
          // counts when x is within the icon's width from the left. Otherwise it counts within
          // that width of the right edge.
          if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            isImageClicked = event.getX() <= textView.getCompoundDrawablesRelative()[2].getBounds()
              .width();
          } else {
            isImageClicked = event.getX() >= v.getWidth() - textView.getCompoundDrawablesRelative()[2].getBounds()
              .width();
          }
          if (isImageClicked) {
            // Returning true consumes the touch, so a tap on the icon does not also move the
            // cursor. The recognition locale is the English one from getSpeechLocale with "e".
            startVoiceInput(v, getSpeechLocale(prefs, "e"));
            return true;
          }
        }
        return false;
      }
    };
  /**
   * Same hit test as leftDrawableTouch, but for the second field. A tap on its end icon starts
   * recognition with the locale from getSpeechLocale with "j".
   */
  View.OnTouchListener japaneseDrawableTouch =
    new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          TextView textView = (EditText) v;
          // 画像のある方をクリックした場合
          boolean isImageClicked;
          if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            isImageClicked = event.getX() <= textView.getCompoundDrawablesRelative()[2].getBounds()
              .width();
          } else {
            isImageClicked = event.getX() >= v.getWidth() - textView.getCompoundDrawablesRelative()[2].getBounds()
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
          if ((e1.getX() - e2.getX() > minSwipeDistance) && (Math.abs(vX) > 200)) {
            // At the end of the deck the next button is disabled. A left swipe then goes to
            // handleSwipeHint, but only while the shuffle button is visible and enabled.
            if (nextButton.isEnabled()) {
              // スクロール可能にする
              frontText.setMovementMethod(ScrollingMovementMethod.getInstance());
              backText.setMovementMethod(ScrollingMovementMethod.getInstance());
              hideCard();
              isSwiped = true;
              return true;
            } else if (shuffleButton.isEnabled() && shuffleButton.getVisibility() == View.VISIBLE) {
              handleSwipeHint();
            }
            // 右方向にスワイプ
          } else if ((e2.getX() - e1.getX() > minSwipeDistance) && (Math.abs(vX) > 200)) {
            // A right swipe on the first question does nothing, because showCard disables the
            // previous button when nowno is 1.
            if (prevButton.isEnabled()) {
              // スクロール可能にする
              frontText.setMovementMethod(ScrollingMovementMethod.getInstance());
              backText.setMovementMethod(ScrollingMovementMethod.getInstance());
              showCurrentCard();
              isSwiped = true;
              return true;
            }
          }
        } catch (Exception e) {
        }
        // Any exception raised while checking the events is swallowed, and the fling is reported
        // as unhandled.
        return false;
      }
    };
  /**
   * Both flags start true. onInit clears englishTtsReady when the default engine is not the one
   * named there, and clears isSpeechEnabled when initialisation fails. The play and speak clicks
   * then offer showTtsDialog.
   */
  private Boolean englishTtsReady = true;
  private Boolean isSpeechEnabled = true;
  private GestureDetector gestureDetector;
  private boolean isAdDisplayed = false;
  /**
   * Receives commands through a greeting extra. onResume registers it and onPause unregisters it,
   * so commands act only while the screen is in front. Each navigation case rewrites nextcard and
   * nowno so that the following hideCard or showCurrentCard renders the intended side of the
   * intended card.
   */
  private BroadcastReceiver commandReceiver =
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String greeting = intent.getExtras().getString("greeting");
        switch (greeting) {
          // Stores translatefrom, so hideCard shows the question of card nowno. When nowno is
          // above inputedno, showCard first numbers a new card.
          case "next2":
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.apply();
            hideCard();
            break;
          // Stores translateinto and nowno plus one. showCurrentCard then switches to
          // translatefrom and steps back one, so the question of the original nowno slides in from
          // the left.
          case "prev2":
            SharedPreferences.Editor editor2 = cardPrefs.edit();
            editor2.putString("nextcard", "translateinto");
            editor2.putInt("nowno", cardPrefs.getInt("nowno", 0) + 1);
            editor2.apply();
            showCurrentCard();
            break;
          // With translatefrom and nowno N, it stores translateinto and N-1, so hideCard shows the
          // answer of card N-1. With translateinto it stores translatefrom, so hideCard shows the
          // question of card N.
          case "next":
            SharedPreferences.Editor nextEditor = cardPrefs.edit();
            if (cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
              nextEditor.putString("nextcard", "translateinto");
              nextEditor.putInt("nowno", cardPrefs.getInt("nowno", 0) - 1);
            } else {
              nextEditor.putString("nextcard", "translatefrom");
            }
            nextEditor.apply();
            hideCard();
            break;
          // Stores translatefrom and nowno plus one. showCurrentCard steps back to the original
          // nowno and flips to that card's question.
          case "prev":
            SharedPreferences.Editor prevEditor = cardPrefs.edit();
            prevEditor.putString("nextcard", "translatefrom");
            prevEditor.putInt("nowno", cardPrefs.getInt("nowno", 0) + 1);
            prevEditor.apply();
            showCurrentCard();
            break;
          // Makes forward navigation possible from the start of a repeated pass: next is enabled,
          // shuffle is hidden and previous is disabled, as on card 1.
          case "playRepeat":
            nextButton.setEnabled(true);
            shuffleButton.setVisibility(View.INVISIBLE);
            prevButton.setEnabled(false);
            break;
          case "serviceEnd":
            // A seek pause of 1 advances to 2 only when playback ends; other values are kept.
            if (seekPauseState == 1) {
              seekPauseState = 2;
            }
            // Playback has ended, so the play icon and label go back to the primary colour and the
            // screen is allowed to sleep again.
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
          // Same as serviceEnd, plus an end toast and an alarm_cancel broadcast to
          // NotificationReceiver. For users who have not purchased, an ad follows: the loaded
          // interstitial when no more than seven have been counted, otherwise the banner and the
          // donation screen.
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
              CardActivity.this, dorvedex.java_conf.gr.jp.flashcard.R.string.end, Toast.LENGTH_SHORT);
            Intent intentcancel =
              new Intent(getApplicationContext(), NotificationReceiver.class);
            intentcancel.setAction("alarm_cancel");
            sendBroadcast(intentcancel);
            if (!cardPrefs.getBoolean("purchased", false)) {
              // repeated and nexttime are reset, so the ad checks in stopPlayAndShowAd and in the
              // play button start counting again from zero.
              SharedPreferences.Editor edit = cardPrefs.edit();
              edit.putBoolean("repeated", false);
              edit.putInt("nexttime", 0);
              edit.apply();
              if (cardPrefs.getInt("interstitialshowed", 0) > adMaxShowCount
                || interstitialAd == null
                || !adLoaded) {
                loadBanner();
                openDonateInterstitial();
              } else {
                interstitialAd.show(CardActivity.this);
              }
            }
            break;
        }
      }
    };
  /**
   * Recognizer for the edit dialog fields. It always holds whatever
   * InputActivity.startSpeechRecognition or stopSpeechRecognition returned last.
   * startVoiceInput(View, String) treats null as "not listening".
   */
  private SpeechRecognizer speechRecognizer2;
  /**
   * Listener for voice input into the edit fields. The field's selection is recorded when the
   * recognizer is ready, so the result can replace exactly that range.
   */
  private RecognitionListener inputSpeechListener =
    new RecognitionListener() {
      int selectionStart;
      int selectionEnd;
      int textLength;

      @Override
      public void onReadyForSpeech(Bundle params) {
        // The text length is recorded as well, so onResults can detect that the user typed while
        // recognition was running.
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
            int cursor = selectionStart + recognized.length();
            String before = answerInput.getText().subSequence(0, selectionStart).toString();
            String after = answerInput.getText()
              .subSequence(selectionEnd, answerInput.getText().length()).toString();
            answerInput.setText(before + recognized + after);
            answerInput.requestFocus();
            // The cursor is set whenever the new text reaches it, also at the very end.
            if (answerInput.getText().toString().length() >= cursor) {
              answerInput.setSelection(cursor);
            }
          }
        }
        // Listening ends after every result; the mic icon is reset and the recognizer destroyed.
        speechRecognizer2 = InputActivity.stopSpeechRecognition(CardActivity.this, answerInput, speechRecognizer2);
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
        // Unlike the card screen's listener, a busy recognizer here is not rebuilt. Every listed
        // error, ERROR_CLIENT included, goes through the same stop helper, which also resets the
        // field's mic icon.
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
            // Every listed error, busy included, ends listening through the same helper.
            speechRecognizer2 = InputActivity.stopSpeechRecognition(CardActivity.this, answerInput, speechRecognizer2);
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
  /**
   * Set in onResume from the widget action (0 to 3) and read once when the add dialog shows. 0 and
   * 2 focus the first or second field; 1 and 3 start voice input in that field. It is reset to 0
   * after use.
   */
  int focusTarget = 0;
  /**
   * Holds the most recently loaded interstitial. Callers also check adLoaded, because this
   * reference stays set after a later load fails. onResume clears it for users who have purchased.
   */
  private InterstitialAd interstitialAd;
  /**
   * Voice players tried before the platform engines. When speak returns false, the caller falls
   * back to englishTts or japaneseTts with the same settings. onDestroy releases both.
   */
  private SpeechPlayer japaneseSpeechPlayer;
  private SpeechPlayer englishSpeechPlayer;
  /**
   * These hold resource ids resolved from theme attributes in onCreate, not colour values.
   * accentColor, for instance, always goes through ContextCompat.getColor before it is applied.
   */
  int accentColor, checkBoxRes, radioButtonRes, accentAlphaRes, hyousiTuiki, alphaColor, adjuster;
  Group playGroup;
  /**
   * Interstitials are skipped once cardPrefs interstitialshowed is above this value.
   * onAdShowedFullScreenContent raises that count, and an ad click or openDonateInterstitial
   * resets it to 0.
   */
  final int adMaxShowCount = 7;
  /**
   * True only between a successful interstitial load and the next loadInterstitialAd call or load
   * failure. Callers show the interstitial only while it is true.
   */
  Boolean adLoaded = false;
  /**
   * handleBackPress uses this as the first-press flag of the double back press. A timer clears it
   * 3 seconds later.
   */
  Boolean autoPlayStarted = false;
  /**
   * handleSwipeHint uses this as the first-swipe flag at the end of the deck. It is cleared 3
   * seconds after the hint toast.
   */
  Boolean adShown = false;
  ProgressBar progressBar2;
  private final int defaultTheme = 1011;
  int teamVersion;

  /**
   * Adjusts the nested small tags that formatCardHtml produces to the card's text size. At 20,
   * bracketed parts drop to one small level and break wrappers are framed with plain breaks. At
   * 32, each pair of smalls becomes three and extra break wrappers frame the text. At 40, each
   * pair becomes four. replace works left to right without overlap, so a run of four smalls
   * becomes six at 32.
   */
  private String formatSmallText(String target, Float fontSize) {
    if (fontSize == smallFontSize) {
      target = "<br>" + target + "<br>";
      target = target.replace("<small><small>[", "<small>[");
      target = target.replace("]</small></small>", "]</small>");
      target = target.replace("]<br></small>", "]<br>");
    } else if (fontSize == mediumFontSize) {
      target = "<small><small><small><small><br></small></small></small></small>"
        + target + "<small><small><small><small><br></small></small></small></small>";
      target = target.replace("<small><small>", "<small><small><small>");
      target = target.replace("</small></small>", "</small></small></small>");
    } else if (fontSize == largeFontSize) {
      target = target.replace("<small><small>", "<small><small><small><small>");
      target = target.replace("</small></small>", "</small></small></small></small>");
    }
    return target;
  }

  /**
   * Ends the session from the end button or from a confirmed back press. It stops autoplay if it
   * is running, then returns to MainActivity with one of three ad outcomes.
   */
  private void stopPlayAndShowAd() {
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
    // No ad is shown when the user has purchased, when no more than adIntervalCount questions have
    // been shown since returning, or when opencount is 3 or less. Example: nexttime 7, opencount
    // 5, interstitialshowed 2 and a loaded ad lead to the last branch, which shows the
    // interstitial.
    if (cardPrefs.getBoolean("purchased", false)
      || cardPrefs.getInt("nexttime", 0) <= adIntervalCount
      || cardPrefs.getInt("opencount", 0) <= 3) {
      returnToMain(false);
     } else if (interstitialAd == null
      || cardPrefs.getInt("interstitialshowed", 0) > adMaxShowCount
      || !adLoaded) {
      // The interstitial is missing, not loaded or over its cap, so the donation screen opens
      // instead.
      returnToMain(true);
    } else {
      // returnToMain starts MainActivity and requests finish before the interstitial is shown over
      // it.
      returnToMain(false);
      interstitialAd.show(CardActivity.this);
    }
  }
    AlertDialog dialog;
    SeekBar seekBar;
    TextView detailTitle;
    TextView cat1Label;
    TextView cat1Text;
    TextView cat2Label;
    TextView cat2Text;
    TextView cat3Text;
    TextView memoText;
    TextView infoLabel;
    TextView infoText;
    Group detailGroup;
    Group hintGroup;
    /**
     * One LinkTouchMovement instance is shared by both card text views. Its click listener in
     * onCreate opens content URIs in an image viewer and all other links in a custom tab.
     */
    LinkTouchMovement linkMovement;
    int displayMode;
    /**
     * Display density, set in onCreate. Every dp value in this class is multiplied by it; for
     * example, 16 dp at density 3.0 gives 48 px.
     */
    float density;

    // Shows or hides the navigation buttons and the detail views according to the display preferences.
    final void applyDisplayVisibility() {
        // With displaybutton off, the next, previous and edit buttons are removed from the layout.
        // Navigation is still possible through swipes and double taps.
        if (prefs.getBoolean("displaybutton", false) == false) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }
        // With displaydetail off, the detail group and the period and maximum labels disappear.
        // The else branch turns each detail view on one by one instead of through the group.
        if (prefs.getBoolean("displaydetail", false) == false) {
            detailGroup.setVisibility(View.GONE);
            periodText.setVisibility(View.GONE);
            maxCountText.setVisibility(View.GONE);
            detailIcon.setVisibility(View.GONE);
            // Without the details, the title label is re-anchored to the bottom end of the back
            // card's scroll view. -1 is ConstraintLayout's UNSET value and clears the top
            // constraint. The margin is 4 dp rounded to pixels; at density 2.5 that is (int)(10 +
            // 0.5) = 10.
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) cardTitle.getLayoutParams();
            layoutParams.topToTop = -1;
            layoutParams.bottomToBottom = R.id.oldCardTextScroll;
            layoutParams.endToEnd = R.id.oldCardTextScroll;
            layoutParams.bottomMargin = (int) (4.0F *
                    density + 0.5);
            cardTitle.setLayoutParams(layoutParams);
        } else {
            cat1Label.setVisibility(View.VISIBLE);
            findViewById(R.id.bar1).setVisibility(View.VISIBLE);
            cat1Text.setVisibility(View.VISIBLE);
            cat2Label.setVisibility(View.VISIBLE);
            cat2Text.setVisibility(View.VISIBLE);
            cat3Text.setVisibility(View.VISIBLE);
            findViewById(R.id.into).setVisibility(View.VISIBLE);
            findViewById(R.id.bar1).setVisibility(View.VISIBLE);
            findViewById(R.id.bar2).setVisibility(View.VISIBLE);
            memoText.setVisibility(View.VISIBLE);
            infoLabel.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            periodText.setVisibility(View.VISIBLE);
            maxCountText.setVisibility(View.VISIBLE);
            detailIcon.setVisibility(View.VISIBLE);
            detailTitle.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) cardTitle.getLayoutParams();
            // With the details shown, the title is aligned to the category label inside the
            // constraint container, with no bottom margin.
            layoutParams.topToTop = R.id.category;
            layoutParams.bottomToBottom = R.id.category;
            layoutParams.endToEnd = R.id.constraint;
            layoutParams.bottomMargin = (int) (0.0F *
                    density + 0.5);
            cardTitle.setLayoutParams(layoutParams);
        }
    }

    // Goes back to MainActivity and closes this screen.
    private void returnToMain(Boolean showInterstitialAd) {
        // activity is set to main, so a later onCreate of this class redirects straight to
        // MainActivity unless a widget opens it. nexttime restarts the question count that the ad
        // check uses.
        SharedPreferences.Editor prefsEditor = cardPrefs.edit();
        prefsEditor.putString("activity", "main");
        prefsEditor.putInt("nexttime", 0);
        prefsEditor.apply();
        Intent intent = new Intent(getApplication(), MainActivity.class);
        startActivity(intent);
        // The donation screen is started after MainActivity, so it opens on top of it. finish then
        // removes this screen from the back stack.
        if (showInterstitialAd) {
            openDonateInterstitial();
        }
        finish();
    }

    /**
     * Returns the current local time as 14 digits in the order year, month, day, hour, minute,
     * second. kk counts hours 1 to 24, so the hour after midnight is written as 24. When cards are
     * saved, the result is stored as inputdate and written into the SQL without quotes.
     */
    public static String currentTimestamp() {
        Date dateNow;
        dateNow = new Date(System.currentTimeMillis());
        // Locale.ENGLISH keeps the digits plain ASCII whatever the app's language, because the
        // string is used in SQL and in file names.
        SimpleDateFormat
                dateformatyyyyMMddkkmmss =
                new SimpleDateFormat("yyyyMMddkkmmss", Locale.ENGLISH);
        return dateformatyyyyMMddkkmmss.format(dateNow);
    }

    // Folder id for the images of one import, read as Images/dAFc_<id>/ (ImportClickListener).
    public static String getImageFolderId() {
        return currentTimestamp();
    }

    // Timestamp with an underscore after the date and a trailing underscore.
    public static String timestampedFileName () {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(currentTimestamp ());
        // Offset 8 falls just after the eight date digits, so the result has the shape of eight
        // digits, an underscore, six digits and a trailing underscore.
        strBuilder.insert ( 8 , "_" );
        strBuilder.append ( "_" );

        return  strBuilder.toString();
    }


    // Switches text sizes and view positions between mode 2 (full screen) and the normal layout.
    private void applyTextSizeMode (int textSizeMode) {
        ConstraintLayout.LayoutParams layoutParams;
        View decorView = getWindow().getDecorView();
        // Callers pass Configuration.orientation, whose landscape value is 2, so this branch is
        // the landscape layout. The text grows by 10 sp, the system bars hide in sticky immersive
        // mode, memo moves beside cat3, the edit button sits beside the previous button, and the
        // detail views are hidden.
        if ( textSizeMode == 2 ) {
            fontScale = 10;
            frontText.setTextSize(baseTextSize + fontScale);
            backText.setTextSize(answerTextSize + fontScale);
            decorView
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // Before each new constraint is set, the opposing attribute is set to -1 (unset), so
            // no view stays bound to both its old and its new anchor.
            layoutParams = (ConstraintLayout.LayoutParams) cat3Text.getLayoutParams();
            layoutParams.endToEnd = -1;
            layoutParams.endToStart = R.id.memo;
            cat3Text.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) memoText.getLayoutParams();
            layoutParams.startToStart = -1;
            layoutParams.topToBottom = -1;
            layoutParams.topToTop = R.id.cat3;
            layoutParams.startToEnd = R.id.cat3;
            layoutParams.topMargin = 0;

            memoText.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) editButton.getLayoutParams();
            layoutParams.bottomToTop = R.id.mobLinear;
            layoutParams.leftToLeft = -1;
            layoutParams.leftToRight = R.id.prevbutton;
            editButton.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) prevButton.getLayoutParams();
            layoutParams.rightToLeft = R.id.editbutton;
            prevButton.setLayoutParams(layoutParams);

            hideDetailViews();
        } else {
            // Portrait or other orientations: the size offset goes back to 0, the system bars show
            // again and the stacked detail layout returns. endToEnd 0 is ConstraintLayout's
            // PARENT_ID.
            fontScale = 0;
            frontText.setTextSize(baseTextSize + fontScale);
            backText.setTextSize(answerTextSize + fontScale);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            layoutParams = (ConstraintLayout.LayoutParams) cat3Text.getLayoutParams();
            layoutParams.endToStart = -1;
            layoutParams.endToEnd = 0;
            cat3Text.setLayoutParams(layoutParams);
            layoutParams = (ConstraintLayout.LayoutParams) memoText.getLayoutParams();
            layoutParams.topToTop = -1;
            layoutParams.startToEnd = -1;
            layoutParams.startToStart = 0;
            layoutParams.topToBottom = R.id.cat3;
            // Sets a 2 dp gap between cat3 and memo, rounded to whole pixels.
            layoutParams.topMargin = (int) (2.0F * density + 0.5);
            memoText.setLayoutParams(layoutParams);
            layoutParams = (ConstraintLayout.LayoutParams) editButton.getLayoutParams();
            layoutParams.bottomToTop = R.id.prevbutton;
            layoutParams.leftToLeft = R.id.prevbutton;
            layoutParams.leftToRight = -1;
            editButton.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) prevButton.getLayoutParams();
            layoutParams.rightToLeft = R.id.nextbutton;
            prevButton.setLayoutParams(layoutParams);
            // The detail group and the buttons come back only when their preferences are on. The
            // hint group is always shown in this layout.
            if ( prefs.getBoolean("displaydetail", false) == true ) {
                detailGroup.setVisibility(View.VISIBLE);
            }
            if ( prefs.getBoolean("displaybutton", false) == true ) {
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
            }
            hintGroup.setVisibility(View.VISIBLE);
        }
    }

    // Converts card text with [link], [image], [b] and [r] markup into HTML.
    public static String formatCardHtml (String text, Context context) {
        // Escaping comes first, so card text can never form HTML of its own; later steps add only
        // the tags they build. Square brackets are not escaped because they drive all the markup
        // below.
        String formattedText = text
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;")
                ;

        int start_anchor;
        int end_anchor;
        String tag;

        // Work backwards from the last bracketed link or image.
        while ( true ) {
            // The largest of the five lastIndexOf results is the rightmost marker. Each pass
            // rewrites that marker so the text after its bracket no longer starts with a scheme or
            // dAFc_. That is why the scan eventually finds -1 and ends.
            int[] vec = { formattedText.lastIndexOf("[http:"),
                    formattedText.lastIndexOf("[https:"),
                    formattedText.lastIndexOf("[mailto:"),
                    formattedText.lastIndexOf("[tel:"),
                    formattedText.lastIndexOf("[dAFc_") };
            int max = vec[0];
            for ( int i = 1; i < vec.length; i++ )
                    max = Math.max(max, vec[i]);
            if ( max == -1 ) {
                break;
            }

            // Only the first closing bracket after the marker ends the tag, so a tag cannot
            // contain a closing bracket.
            end_anchor = formattedText.indexOf("]", max);
            if (end_anchor != -1) {
                start_anchor = max + 1;
                tag = formattedText.substring(start_anchor, end_anchor);
                // A tag counts as an image when it ends with one of the listed extensions, in all
                // lower or all upper case, or starts with the listed thumbnail prefix. A
                // mixed-case extension such as .Jpg falls through to the link branch.
                if ( tag.startsWith("https://encrypted-tbn")
                        || tag.endsWith(".jpg")
                        || tag.endsWith(".JPG")
                        || tag.endsWith(".jpeg")
                        || tag.endsWith(".JPEG")
                        || tag.endsWith(".png")
                        || tag.endsWith(".PNG")
                        || tag.endsWith(".gif")
                        || tag.endsWith(".GIF")
                ) {
                    // dAFc_ names are files in the Images folder under the app's external files
                    // directory. The link gets a FileProvider content URI, which the link click
                    // handler opens in an image viewer, while the img source uses a file path.
                    if ( tag.startsWith("dAFc_") ) {
                        File file = new File ( context.getExternalFilesDir(null) + "/Images/" + tag );
                        Uri fileUri = FileProvider.getUriForFile(
                                context,
                                "dorvedex.java_conf.gr.jp.flashcard.fileprovider",
                                file);

                        // replace rewrites every copy of the same bracketed tag, so a repeated
                        // image is converted in one pass.
                        formattedText = formattedText.replace(
                                "[" + tag + "]",
                                "<a href='" +
                                        fileUri.toString() +
                                        "'><img src='" +
                                        "file://" +
                                        context.getExternalFilesDir(null).getPath() +
                                        "/Images/" +
                                        tag +
                                        "'></a>"
                        );
                    } else {
                        // Remote images become an img wrapped in a link to the same address, so
                        // tapping the picture opens it.
                        formattedText = formattedText.replace(
                                "[" + tag + "]",
                                "<a href='" + tag + "'>" +
                                        "<img src='" + tag + "'></a>");
                    }
                } else {
                    // [label[link]] becomes a link showing the label.
                    Pattern pattern = Pattern.compile("\\[[^\\[]+\\["
                            + Pattern.quote(tag) + "\\]\\]");

                    Matcher matcher = pattern.matcher(formattedText);

                    if (matcher.find()) {
                        String matchedString = matcher.group();
                        String text_link = "[" + "<u>" + "<a href='" + tag
                                + "'>" + matchedString.substring(1,
                                matchedString.indexOf("[", 1))
                                + "</a>" + "</u>" + "]";
                        formattedText = formattedText.replace(matchedString,
                                text_link);
                    } else {
                        // Without a label, the link shows its own target as its visible text,
                        // underlined and still inside brackets.
                        formattedText = formattedText.replace(
                                "[" + tag + "]",
                                "[" + "<u>" + "<a href='" + tag + "'>" + tag + "</a>"
                                + "</u>" + "]"
                        );
                    }
                }
            }
            else {
                // No closing bracket: the link runs to the end of the text.
                start_anchor = max + 1;
                // Without a closing bracket the tag runs to the end of the text, and the
                // replacement adds the missing bracket.
                tag = formattedText.substring ( start_anchor );

                formattedText =  formattedText.replace ( "[" + tag,
                        "[" + "<u>" + "<a href='" + tag + "'>" + tag + "</a>"
                        + "</u>" + "]" );
            }
        }


        // Each line break becomes a double break wrapped in four small tags, so the gap between
        // lines is much shorter than a full blank line.
        formattedText = formattedText.replace("\n",
                "<small><small><small><small><br><br></small></small></small></small>");
        // Alpha is masked off before the colour goes into the font tag as a # hex value.
        String hexColor = "#" + Integer.toHexString(
                ContextCompat.getColor(context, R.color.AlertRed) & 0xffffff);
        // [b] and [r] are converted to tags before the bracket step below. Otherwise that step
        // would wrap these markers in small tags too.
        formattedText = formattedText
                .replace("[b]", "<b>")
                .replace("[/b]", "</b>")
                .replace("[r]", "<font color=" + hexColor + ">")
                .replace("[/r]", "</font>");
        // Break wrappers at both ends give the example pattern a terminator for the last line. The
        // end of this method turns them back into single breaks.
        formattedText = "<small><small><small><small><br><br></small></small></small></small>"
                + formattedText
        + "<small><small><small><small><br><br></small></small></small></small>";
        // Bracketed parts are shown smaller.
        formattedText = formattedText.replace("[", "<small><small>[")
                .replace("]", "]</small></small>");
        // Dots and square brackets in the example label are escaped so they match literally. The
        // pattern then runs lazily to the next line-break wrapper, so each match covers the label
        // and the rest of its line.
        String regex = context.getResources().getString(R.string.eg).replace(".", "\\.");
        regex = regex.replace("[", "\\[");
        regex = regex.replace("]", "\\]");
        regex += ".*?<small><small><small><small>"
                + "<br><br></small></small></small></small>";

        // Text from the example label to the end of its line is shown smaller too.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(formattedText);
        while (matcher.find()) {
            String matchedString = matcher.group();
            // Inside a match, an opening small follows the label's closing bracket wrapper, inner
            // bracket wrappers are rebalanced, and a closing small is placed before the line-break
            // wrapper. The line after the label is thus one small level below normal text.
            matchedString = matchedString.replaceFirst("]</small></small>",
                    "]</small></small>" + "<small>")
                    .replace("<small><small>[", "</small><small"
                            + "><small>[")
                    .replace("<small><small><small><small><br><br></small>"
                            + "</small></small></small>",
                            "</small>"
                                    + "<small><small><small><small><br><br></small>"
                                    + "</small></small></small>");
            formattedText = formattedText.replace(matcher.group(),
                    matchedString);

        }
        // Replace the line breaks added at the beginning and at the end.
        String worryingString = "<small><small><small><small><br><br></small></small></small></small>";
        // replaceFirst takes a regex, and the wrapper contains no regex specials. The $ anchor
        // makes the second call match only the trailing wrapper.
        formattedText = formattedText.replaceFirst(worryingString, "<br>");
        formattedText = formattedText.replaceFirst(worryingString + "$", "<br>");
        // Breaks are moved inside the closing small tags, so the line break also takes the small
        // size and the gap after small text stays short.
        formattedText = formattedText.replace("]</small></small><br>", "]<br></small></small>");
        formattedText = formattedText.replace("</small><br>", "<br></small>");
        return formattedText;

    }

    // Loads an interstitial ad, non-personalized unless the consent state allows otherwise.
    private void loadInterstitialAd() {
        // adLoaded is cleared at the start, so callers do not show the old ad while a new load is
        // pending.
        adLoaded = false;
        AdRequest adRequest;
        // npa=1 in the AdMob network extras requests non-personalized ads. Only PERSONALIZED and
        // NO_NEED send a plain request.
        if ( this.app.consentState.equals("PERSONALIZED")
                ||
                this.app.consentState.equals("NO_NEED")
        ) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        // The load is asynchronous. Until onAdLoaded runs, adLoaded stays false and callers fall
        // back to the donation screen.
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d("interstitialAd", "loadAdError");
                        adLoaded = false;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        adLoaded = true;
                        // The full-screen callback is attached to each newly loaded ad, so the
                        // counters and the banner reload below apply to every ad that is shown.
                        interstitialAd = ad;
                        Log.d("interstitialAd", "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // Clicked: reset the ad counters.
                                SharedPreferences.Editor prefsEditor = cardPrefs.edit();
                                prefsEditor.putInt("interstitialshowed", 0);
                                prefsEditor.putInt("bannershowed", 0);
                                prefsEditor.apply();
                                Log.d("interstitialAd", "Ad was clicked.");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("interstitialAd", "Ad dismissed fullscreen content.");
                                // Dismissal reloads the banner. The banner listener loads the next
                                // interstitial when opencount is above 3.
                                loadBanner();
                            }

                            @Override
                            public void onAdImpression() {
                                Log.d("interstitialAd", "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Shown: count it.
                                SharedPreferences.Editor prefsEditor = cardPrefs.edit();
                                // Each impression shown raises the count that callers compare with
                                // adMaxShowCount.
                                prefsEditor.putInt("interstitialshowed", cardPrefs.getInt("interstitialshowed", 0) + 1);
                                prefsEditor.apply();

                                Log.d("interstitialAd", "Ad showed fullscreen content.");
                            }
                        });

                    }
                });
    }


    // Hides the hint and detail groups, showing the buttons if they are enabled.
    private void hideDetailViews() {
        hintGroup.setVisibility(View.GONE);
        detailGroup.setVisibility(View.GONE);

        // Buttons are only made visible here, never hidden. With displaybutton off they keep
        // whatever state they had.
        if (prefs.getBoolean("displaybutton", false) == true) {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }

    }

    // Shows the hint group and hides the buttons; the detail group only if enabled.
    private void showDetailViews() {
        hintGroup.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);

        // The detail group is shown only when displaydetail is on. The navigation buttons are
        // always hidden while the hint group shows.
        if (prefs.getBoolean("displaydetail", false)== true)
                detailGroup.setVisibility(View.VISIBLE);
    }

    // Removes link tags, lines starting with the keyword or the mute mark,
    // bracketed parts and line breaks.
    public static String removeBracketedNotes(String input, String keyword) {
        int startIndex, endIndex;
        String removedText;
        // Link tags are removed as text, and .*? makes each match end at the first >. The object
        // replacement character that TextView uses for embedded images is removed too.
        String inputStrMinusLinkText = input
                .replaceAll("<a href=.*?>", "")
                .replace("\uFFFC", "")
        ;
        // Scans from the last keyword back to the first. Each pass removes from the keyword to the
        // end of its line, and replace removes every identical copy of that text. Example with
        // keyword K: "cat\nK a pet" becomes "cat\n".
        startIndex = inputStrMinusLinkText.lastIndexOf(keyword);
        while ( startIndex != -1 ) {
            endIndex = inputStrMinusLinkText.indexOf("\n", startIndex);
            if (endIndex == -1) {
                removedText = inputStrMinusLinkText.substring(startIndex);
                inputStrMinusLinkText
                        = inputStrMinusLinkText.replace(removedText, "");

            } else {
                removedText = inputStrMinusLinkText.substring(startIndex, endIndex);
                inputStrMinusLinkText = inputStrMinusLinkText.replace(removedText, "");
            }
            startIndex = inputStrMinusLinkText.lastIndexOf(keyword);
        }

        // The silent mark that the helper bar inserts works the same way: from the mark to the end
        // of its line is removed.
        startIndex = inputStrMinusLinkText.lastIndexOf("[\ud83d\udd07]");
        while ( startIndex != -1 ) {
            endIndex = inputStrMinusLinkText.indexOf("\n", startIndex);
            if (endIndex == -1) {
                removedText = inputStrMinusLinkText.substring(startIndex);
                inputStrMinusLinkText = inputStrMinusLinkText.replace(removedText, "");

            } else {
                removedText = inputStrMinusLinkText.substring(startIndex, endIndex);
                inputStrMinusLinkText = inputStrMinusLinkText.replace(removedText, "");
            }
            startIndex = inputStrMinusLinkText.lastIndexOf("[\ud83d\udd07]");
        }


        // An unclosed bracket gets a closing one appended, so everything after it goes. Example:
        // "apple [n] [fruit" loses "[fruit]", then "[n]", leaving "apple" once spaces are
        // collapsed and trimmed.
        startIndex = inputStrMinusLinkText.lastIndexOf("[");
        while ( startIndex != -1 ) {
            endIndex = inputStrMinusLinkText.indexOf("]", startIndex);
            if ( endIndex == -1 ) {
                endIndex = inputStrMinusLinkText.length();
                inputStrMinusLinkText += "]";
            }
            removedText = inputStrMinusLinkText.substring ( startIndex, ++endIndex );
            inputStrMinusLinkText = inputStrMinusLinkText.replace ( removedText, "" );
            startIndex = inputStrMinusLinkText.lastIndexOf("[");
        }

        // Line breaks are removed without adding a space, so the last word of one line joins the
        // first word of the next.
        inputStrMinusLinkText = inputStrMinusLinkText.replace("\n", "");
        // Repeated double spaces are merged until only single spaces remain, so three spaces
        // become one.
        while ( inputStrMinusLinkText.contains("  ") ) {
            inputStrMinusLinkText = inputStrMinusLinkText.replace("  ", " ");
        }

        return inputStrMinusLinkText.trim();
    }

    // Modify string for better talking experience by Text-To-Speech
    public static String prepareForSpeech ( String sourceText ) {
        // Prepares card text for speech. Links, the object replacement character, silent-mark
        // lines and bracketed notes are removed as in removeBracketedNotes, but line breaks are
        // kept so each one can become a pause.
        String sourceLinkText = Pattern.compile("<a href=.*?>")
                .matcher(sourceText)
                .replaceAll("")
                .replace("\uFFFC", "")
        ;
        // Remove lines starting with the mute mark, then bracketed parts.
        int startIndex = sourceLinkText.lastIndexOf("[\ud83d\udd07]");
        int endIndex;
        String removedText;
        // Scans from the last silent mark backwards, removing it and the rest of its line each
        // time.
        while ( startIndex != -1 ) {
            endIndex = sourceLinkText.indexOf("\n", startIndex);
            if ( endIndex == -1 ) {
                removedText = sourceLinkText.substring ( startIndex );
                sourceLinkText
                        = sourceLinkText.replace(removedText, "");

            } else {
                removedText = sourceLinkText.substring ( startIndex, endIndex );
                sourceLinkText = sourceLinkText.replace ( removedText, "" );
            }
            startIndex = sourceLinkText.lastIndexOf("[\ud83d\udd07]");
        }


        // An unclosed bracket removes everything after it, by appending the missing closing
        // bracket first.
        startIndex = sourceLinkText.lastIndexOf("[");
        while ( startIndex != -1 ) {
            endIndex = sourceLinkText.indexOf("]", startIndex);
            if ( endIndex == -1 ) {
                endIndex = sourceLinkText.length();
                sourceLinkText += "]";
            }
            removedText = sourceLinkText.substring ( startIndex, ++endIndex );
            sourceLinkText = sourceLinkText.replace ( removedText, "" );
            startIndex = sourceLinkText.lastIndexOf("[");
        }


        // "..." and the other characters listed first are read as " X ". The last three
        // replacements add a period after the listed symbol or swap it for another symbol followed
        // by a period, so the engine pauses after it.
        sourceLinkText =   sourceLinkText
                .replace ( "\uFF5E", " X " )
                .replace ( "\u301C", " X " )
                .replace ( "...", " X " )
                .replace ( " \u2026", " X " )
                .replace ( " \u2026", " X " )
                .replace ( "\u2B55\uFE0F", "\u25CB." )
                .replace ( "\u25EF", "\u25CB." )
                .replace("\u274C", "\u274C.")
                .trim()
        ;
        // Blank lines are collapsed and spaces before line breaks removed, so the pause marker
        // below never lands on an empty or space-only line.
        while ( sourceLinkText.contains ( "\n\n" ) ) {
            sourceLinkText = sourceLinkText.replace ( "\n\n", "\n" );
        }
        while ( sourceLinkText.contains(" \n") ) {
            sourceLinkText = sourceLinkText.replace ( " \n", "\n" );
        }
        // End every line with ",." before the line break.
        sourceLinkText = sourceLinkText.replace("\n", ",.\n");
        return sourceLinkText;
    }


    // Starts voice input into the given field, or stops it if it is running.
    private void startVoiceInput ( View inputEditBox, String languageCode ) {

        // A null speechRecognizer2 means no field is listening. Any earlier session on answerInput
        // is stopped first, then answerInput switches to the tapped field so the results and the
        // mic icon belong to it. On API 23 and up without RECORD_AUDIO, only the permission is
        // requested, with code 1011.
        if ( speechRecognizer2 == null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ( ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO )
                        == PackageManager.PERMISSION_GRANTED) {

                    speechRecognizer2 = InputActivity.stopSpeechRecognition(
                            this,
                            answerInput,
                            speechRecognizer2);
                    answerInput = (AppCompatEditText) inputEditBox;
                    speechRecognizer2 = InputActivity.startSpeechRecognition(
                            this, answerInput,
                            languageCode, inputSpeechListener,
                            accentColor);
                } else {
                    // After the permission is granted, onRequestPermissionsResult does not start
                    // recognition, so the user has to tap the mic again.
                    ActivityCompat.requestPermissions (
                            this,
                            new String[]{ Manifest.permission.RECORD_AUDIO},
                            1011 );
                }
            } else {
                speechRecognizer2 = InputActivity.stopSpeechRecognition(
                        this,
                        answerInput,
                        speechRecognizer2);
                answerInput = (AppCompatEditText) inputEditBox;
                speechRecognizer2 = InputActivity.startSpeechRecognition(
                        this, answerInput,
                        languageCode, inputSpeechListener,
                        accentColor);
            }
        } else {
            // While recognition is running, a tap on either mic stops it. The tapped field only
            // gets the focus.
            inputEditBox.requestFocus();
            speechRecognizer2 = InputActivity.stopSpeechRecognition(
                    this,
                    answerInput,
                    speechRecognizer2);

        }
    }

    // Copies the front text to the answer view and optionally speaks it.
    private void refreshAnswerView () {
        if (Build.VERSION.SDK_INT >= 21) {
            // The flip animations set elevation to 0. Here it goes back to 4 dp, scaled by
            // density, on both scroll views.
            backScroll.setElevation(4 * density);
            frontScroll.setElevation(4 * density);
        }
        frontScroll.setScrollY(0);

        // backText mirrors frontText, so the next slide or flip starts from the text now visible.
        // answerTextSize follows baseTextSize.
        backText.setText(frontText.getText());
        answerTextSize = baseTextSize;
        backText.setTextSize(answerTextSize + fontScale);
        backText.setGravity(frontText.getGravity() );

        // Automatic speech runs only while cardPrefs play is false, so it does not overlap
        // autoplay.
        if (cardPrefs.getBoolean("autospeech", false) &&
                ! cardPrefs.getBoolean("play", false)) {
            speakTextIfJapanese(backText.getText().toString());
        }
        // linkMovement replaces the ScrollingMovementMethod that swipes set, so links on the card
        // are clickable again.
        frontText.setMovementMethod ( linkMovement );
        backText.setMovementMethod ( linkMovement );

    }


    // Returns the selected text of a focused field and offers the "show" item
    // when the selection is a link or an image name.
    public static String addImageMenuItem(Menu menu, EditText activeEditText) {
        String formattedText = "";
        // Only the focused field's selection is read; an unfocused field returns the empty string
        // and leaves the menu untouched.
        if (activeEditText.isFocused() == true) {
            try {
                Editable editableItems = activeEditText.getText();
                formattedText = editableItems.subSequence ( activeEditText.getSelectionStart (),
                        activeEditText.getSelectionEnd()).toString();

                // Below API 23, the selected text is taken one character longer when the text
                // continues past the selection end.
                if (Build.VERSION.SDK_INT < 23 &&
                        activeEditText.getText ().toString().length()
                                > activeEditText.getSelectionEnd()) {
                    formattedText = editableItems.subSequence ( activeEditText.getSelectionStart (),
                            activeEditText.getSelectionEnd() + 1).toString();
                }

                // The show item is removed first, so repeated prepare calls never add it twice. It
                // is added back only for a link scheme or a dAFc_ name.
                menu.removeItem(R.id.displayimage);
                if (formattedText.startsWith("http:") == true ||
                        formattedText.startsWith("https:") == true ||
                        formattedText.startsWith("mailto:") == true ||
                        formattedText.startsWith("tel:") == true ||
                        formattedText.startsWith("dAFc_") == true
                ) {
                    menu.add(0, R.id.displayimage, 0, R.string.show)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } catch (StringIndexOutOfBoundsException E) {
                menu.removeItem(R.id.displayimage);
            }
        }
        return formattedText;
    }

    TextView cardTagText;
    int selectedIndex =0;
    private boolean isKeyboardShown;

    int colorIndex;


    // A stored locale such as "en_US" is split into its language and region.
    static Locale parseLocale(String storedLocale) {
        // forLanguageTag needs dashes, so "en_US" becomes "en-US" and yields language en with
        // region US.
        return Locale.forLanguageTag(storedLocale.replace('_', '-'));
    }

    /**
     * Returns a recognition locale for lang "e" or "j", with underscores. With hqtts on,
     * hqlocale_<lang> is used: a cmn prefix becomes zh, dashes become underscores and ar_XA
     * becomes ar, so cmn-CN gives zh_CN. Otherwise locale_<lang> is read, defaulting to en_US for
     * e and the device locale for j.
     */
    static String getSpeechLocale(SharedPreferences prefs, String lang){
        String speechLocale;
        if(prefs.getBoolean("hqtts", false)) {
            speechLocale = prefs.getString("hqlocale_" + lang, "en-US");
            if (speechLocale.startsWith("cmn")) {
                speechLocale = speechLocale.replace("cmn", "zh");
            }
            speechLocale = speechLocale.replace("-", "_");
            if (speechLocale.equals("ar_XA")) {
                speechLocale = "ar";
            }
        }else{
            String defaultLocale = lang.equals("j") ?Locale.getDefault().toString():"en_US";
            speechLocale = prefs.getString("locale_"+lang, defaultLocale);
            // Cuts a script suffix from a Locale string, so "zh_TW_#Hant" becomes "zh_TW".
            speechLocale = speechLocale.replaceFirst("_#.*$", "");
        }
        return speechLocale;
    }


    /**
     * Shows the ripple in its pressed state for 200 ms as feedback for a double tap on the card.
     * Backgrounds that are not RippleDrawable, or devices below API 21, get nothing.
     */
    private void flashPressed(View v){
        Drawable b = v.getBackground();
        if (android.os.Build.VERSION.SDK_INT >= 21){
        if (b instanceof RippleDrawable) {
            final RippleDrawable ripple = (RippleDrawable) b;
            ripple.setState(new int[]{
                    android.R.attr.state_pressed,
                    android.R.attr.state_enabled});
            // An empty state array returns the ripple to rest. Handler() binds to the calling
            // thread's looper, here the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ripple.setState(new int[]{
                    });
                }
            }, 200);
        }
        }
    }

    private void flipToFront(final View v){
        // First half of the flip to an answer. showCard passes backScroll, which still shows the
        // old text. A FlipAnimation built with angles 0 and 90 and the view's centre runs for 140
        // ms, then the views swap and revealCard turns the front in.
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(0, 90, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // clearAnimation runs before the visibility swap so the finished rotation does not
                // stay applied to the hidden view.
                v.clearAnimation();
                frontScroll.setVisibility(View.VISIBLE);
                backScroll.setVisibility(View.INVISIBLE);
                revealCard(frontScroll);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Elevation is 0 during the turn, so no shadow is drawn at the edge. refreshAnswerView
        // restores it.
        if (android.os.Build.VERSION.SDK_INT >= 21){
            frontScroll.setElevation(0);
            backScroll.setElevation(0);

        }
        v.startAnimation(anim);
    }

    private void revealCard(final View v){
        // Second half after flipToFront: angles -90 to 0 on the front view, with fill-after off,
        // so the view draws normally once the animation ends.
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(-90, 0, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the front has turned in, refreshAnswerView copies the new text into the
                // back view and may speak it.
                v.clearAnimation();
                refreshAnswerView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    private void settleCard(final View v){
        // Second half after flipToBack. It starts from 90 instead of revealCard's -90, so the turn
        // runs in the opposite direction.
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(90, 0, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                refreshAnswerView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= 21){
            v.setElevation(0);
        }
        v.startAnimation(anim);
    }

    private void flipToBack(final View v){
        // First half of the flip back to a question, used by showCurrentCard: angles 0 to -90 on
        // backScroll. The front then becomes visible and settleCard turns it in.
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(0, -90, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                frontScroll.setVisibility(View.VISIBLE);
                backScroll.setVisibility(View.INVISIBLE);
                settleCard(frontScroll);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= 21){
            frontScroll.setElevation(0);
            backScroll.setElevation(0);
        }
        v.startAnimation(anim);
    }


    private void launchImagePicker(){
        // Above API 28, the camera target is a new MediaStore image row titled with the current
        // milliseconds. Older versions reuse temp.jpg in the cache directory through the
        // FileProvider authority, creating the file when it is missing.
        if(Build.VERSION.SDK_INT>28){

            String filename = System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        }
        else{
            File file = new File(getCacheDir(), "temp.jpg");
            if( !file.exists() ){
                try{
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            cameraImageUri = FileProvider.getUriForFile(this, "dorvedex.java_conf.gr.jp.flashcard.fileprovider", file);
        }
        // The camera writes to cameraImageUri and needs write permission on it. onActivityResult
        // passes that same URI on.
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Storage Access Framework
        Intent intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
        // Opens a chooser for the document picker with multiple images allowed, and offers the
        // camera as an extra choice. Both results come back under request code 1100.
        intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);//複数選択を許可
        intentGallery.setType("image/*");
        Intent intentChooser = Intent.createChooser(intentGallery,this.getString(R.string.selectimg));
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
        startActivityForResult(intentChooser, 1100);
    }


    private void resetCardOrder(int cardsNo){
            // Starts a new pass for the shuffle button. Cards never reached (numorder 0) become
            // -1, and numbered cards take their notrepeat value. Cards marked not to repeat (-1)
            // thus leave the pool, and the others return to 0. cardsNo is the count countCards
            // returned for them.
            FlashcardDatabaseHelper helper = dbHelper;
            SQLiteDatabase db = helper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            String sql = sb.append(" UPDATE").append(" cardstable"). append( " SET").append(" numorder = -1").append(" WHERE").append(" numorder = 0").append(";").toString();
            String sql2 = sb2.append(" UPDATE").append(" cardstable"). append( " SET").append(" numorder = notrepeat").append(" WHERE").append(" numorder > 0").append(";").toString();

            db.beginTransaction();
            Cursor cursor =null;
            Cursor cursor2 =null;
            try{
                // rawQuery only prepares the statement; stepping the cursor with moveToNext is
                // what runs each UPDATE. The first UPDATE must run first, or the rows the second
                // one returns to 0 would be set to -1 as well.
                cursor = db.rawQuery(sql,null);
                cursor.moveToNext();
                cursor2 =db.rawQuery(sql2,null);
                cursor2.moveToNext();
                db.setTransactionSuccessful();
            } catch(Exception e){
                // without setTransactionSuccessful the changes are rolled back
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (cursor2 != null) {
                    cursor2.close();
                }

                db.endTransaction();

            }

            // The position restarts at card 1 with nothing numbered. hideCard then numbers the
            // first card of the new pass and shows its question.
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.putInt("nowno", 1);
            editor.putInt("inputedno", 0);
            editor.putInt("totalcardsno", cardsNo);
            editor.apply();
            nextButton.setEnabled(true);
            shuffleButton.setVisibility(View.INVISIBLE);
            hideCard();
            prevButton.setEnabled(false);

            MyApplication.showToast(CardActivity.this,this.getString(R.string.start), Toast.LENGTH_SHORT);
    }

    private void startVoiceInput() {
        speakButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this,accentColor), PorterDuff.Mode.SRC_IN);
        speakButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
        isVoiceInputOn = true;
        // Starts free-form recognition on the card screen with the English locale. Before
        // listening, the mic button turns accent-coloured and isVoiceInputOn is set.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getSpeechLocale(prefs,"e"));
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());

        try {
            speechRecognizer.startListening(intent);
        } catch (SecurityException | NullPointerException eA) {
            if (speechRecognizer != null) {
                try{
                    speechRecognizer.destroy();
                }catch(IllegalArgumentException ignored){

                }
                speechRecognizer = null;
            }
            // If speechRecognizer is missing or refuses, it is replaced by one bound to the named
            // recognition service and tried once more. A second failure is recorded and reported
            // with a toast.
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(
                    CardActivity.this,
                    ComponentName.unflattenFromString(
                            "com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
            speechRecognizer.setRecognitionListener(recognitionListener);
            try {
                speechRecognizer.startListening(intent);
            }catch (SecurityException | NullPointerException eB){
                FirebaseCrashlytics.getInstance().recordException(eB);
                MyApplication.showToastRes(CardActivity.this, R.string.notexcuted, Toast.LENGTH_LONG);
            }
        }
    }

    private void stopVoiceInput() {
        // Resets the mic button and asks the recognizer to stop. stopListening still lets what was
        // already heard arrive through onResults.
        speakButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this,R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        speakButton.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
        isVoiceInputOn = false;
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Fills translatedText with a machine translation of originalText, but only when
     * autotranslation is on and the target field is empty. Locales are cut to their language part,
     * and equal languages skip the call. The request runs in an AsyncTask. onPostExecute writes
     * the joined lines into the target view on the main thread.
     */
    public static void translateText(final Activity act, final TextView originalText,final TextView translatedText,
                                     String fromLocale, String toLocale, SharedPreferences prefs, final SharedPreferences translatePrefs){

        if (!prefs.getBoolean("autotranslation", false) || !translatedText.getText().toString().trim().equals(""))
            return;
        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH);
        String currentDate = sdf.format(dt);
        // The daily character count in translatePrefs restarts at 0 whenever the stored yyyyMMdd
        // date differs from today's.
        if(!translatePrefs.getString("lasttranslationdate", "").equals(currentDate)) {
            SharedPreferences.Editor editor = translatePrefs.edit();
            editor.putString("lasttranslationdate", currentDate);
            editor.putInt("charsTPD", 0);
            editor.apply();
        }
        final String fLocale;
        final String tLocale;

        // For example, en_US gives en and ja stays ja. zh_TW and yue_HK both become zh-TW, because
        // cutting at the underscore would lose the region.
        if (fromLocale.startsWith("zh_TW") ||fromLocale.startsWith("yue_HK")){
            fLocale ="zh-TW";
        } else if(fromLocale.contains("_")){
            fLocale = fromLocale.substring(0,fromLocale.indexOf("_"));
        }else{
            fLocale =fromLocale;
        }
        if (toLocale.startsWith("zh_TW") ||toLocale.startsWith("yue_HK")){
            tLocale ="zh-TW";
        }else if(toLocale.contains("_")){
            tLocale = toLocale.substring(0,toLocale.indexOf("_"));
        }else{
            tLocale =toLocale;
        }
        if(fLocale.equals(tLocale))
            return;
        // Links, image characters and bracketed notes are removed before sending, and blank lines
        // are collapsed, so notes are not translated or counted.
        String textToTranslate = originalText.getText().toString().trim();
        textToTranslate = textToTranslate.replaceAll("<a href=.*?>", "");
        textToTranslate = textToTranslate.replace("\uFFFC", "");
        // drop bracketed parts before translating
        int x = textToTranslate.lastIndexOf("[");
        while (x!=-1){
            int y =textToTranslate.indexOf("]",x);
            if(y==-1){
                y=textToTranslate.length();
                textToTranslate=textToTranslate+"]";
            }
            textToTranslate = textToTranslate.replace(textToTranslate.substring(x,y+1),"");
            x = textToTranslate.lastIndexOf("[");
        }

        while (textToTranslate.contains("\n\n")){
            textToTranslate =textToTranslate.replace("\n\n","\n");
        }
        textToTranslate=textToTranslate.trim();


        final int langLimit = 500;
        int dailyLimit = 20000;
        if(textToTranslate.equals(""))
            return;
        // The check uses the count from before this text is added. For example, 19990 used with a
        // limit of 20000 still lets a 500-character text through.
        if (translatePrefs.getInt("charsTPD",0)>translatePrefs.getInt("limitTPD",dailyLimit)) {
            MyApplication.showToastRes(act,R.string.toomanychars,Toast.LENGTH_SHORT);
            return;
        }
        // A text longer than limitT (default 500) is logged to analytics with its length and
        // refused. Without billingavailable, the call is refused as well.
        if(textToTranslate.length()>translatePrefs.getInt("limitT",langLimit)){
            Bundle bundle= new Bundle();
            bundle.putInt("over_once_limit",textToTranslate.length());
            FirebaseAnalytics analytics=((MyApplication)act.getApplication()).analytics;
            if(analytics!=null) analytics.logEvent("translation_log",bundle);
            MyApplication.showToastRes(act,R.string.toomanychars,Toast.LENGTH_SHORT);
            return;
        }else if(!translatePrefs.getBoolean("billingavailable",false)){
            MyApplication application = ((MyApplication)act.getApplication());
            MyApplication.showToastRes(act,R.string.authorizationerror,Toast.LENGTH_SHORT);
            return;
        }
        // The length is added to the daily count when the request is queued, before any response
        // comes back.
        translatePrefs.edit().putInt("charsTPD",translatePrefs.getInt("charsTPD",0)+textToTranslate.length()).apply();

        JsonObject jsonObjSend = new JsonObject();
        JsonArray jsonArr_q = new JsonArray();
        // Each line is sent as a separate q entry. The response holds one translation per line,
        // and onPostExecute joins them with line breaks.
        String[] linesToTranslate=textToTranslate.split("\n");

        for(String s: linesToTranslate){
            jsonArr_q.add(new JsonPrimitive(s));
        }
        jsonObjSend.add("q",jsonArr_q);
        jsonObjSend.addProperty("source",fLocale);
        jsonObjSend.addProperty("target",tLocale);
        Gson gson = new Gson();
        final String postParam =gson.toJson(jsonObjSend) ;
        final StringBuilder output = new StringBuilder();
        AsyncTask<Void,Integer,String> task = new AsyncTask<Void,Integer,String>(){
            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection con = null;
                try {
                    URL url = new URL("https://translation.googleapis.com/language/translate/v2");
                    con = (HttpURLConnection)url.openConnection();
                    con.setRequestMethod("POST");
                    con.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // The API key header value is the Base64-decoded result of getNativeKey.
                    String decodedKey = new String(Base64.decode(getNativeKey(), Base64.DEFAULT));
                    con.addRequestProperty("Referer", "https://www.vocab-studio.example/");
                    con.addRequestProperty("X-Goog-Api-Key",decodedKey);
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setConnectTimeout(5 * 1000);
                    con.setReadTimeout(5 * 1000);
                    con.connect();

                    OutputStream os = con.getOutputStream();
                    PrintStream ps = new PrintStream(con.getOutputStream());
                    ps.print(postParam);
                    ps.close();
                    os.close();
                    int status = con.getResponseCode();
                    // On HTTP 302 the Location header is followed with a GET until another status
                    // comes back. Only an HTTP 200 body is read into output.
                    while(status == HttpURLConnection.HTTP_MOVED_TEMP) {
                        Map<String, List<String>> headerFields = con.getHeaderFields();
                        if (headerFields.containsKey("Location")) {
                            url = new URL(headerFields.get("Location").get(0));
                        } else if (headerFields.containsKey("location")) {
                            url = new URL(headerFields.get("location").get(0));
                        }
                        con.getInputStream().close();
                        con.disconnect();
                        con = (HttpURLConnection)url.openConnection();
                        con.setRequestMethod("GET");
                        con.connect();
                        status = con.getResponseCode();
                    }

                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream is = con.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String input;
                        while ((input = br.readLine()) != null) {
                            output.append(input).append("\n");
                        }
                        br.close();
                        is.close();
                    }
                }catch(MalformedURLException ex){
                }catch(ProtocolException ex){
                }catch(IOException ex){
                }finally {
                    if (con != null)
                        con.disconnect();
                }
                // Network and protocol errors leave output empty. Parsing then fails in
                // onPostExecute, which shows an error toast.
                return output.toString();
            }
            @Override
            protected void onPostExecute(String jsonResult){
                String jsonStr ="";
                try{
                    JSONObject root = new JSONObject(jsonResult);
                    JSONObject dataObject = root.getJSONObject("data");
                    JSONArray translations = dataObject.getJSONArray("translations");
                    for (int i=0;i<translations.length();i++){
                        JSONObject eachtranslation = translations.getJSONObject(i);
                        String translatedText = eachtranslation.getString("translatedText");
                        if (fLocale.equals("ja") && tLocale.equals("en") && translatedText.length()>1) {
                            if (!translatedText.contains(".") &&
                                    !translatedText.contains("!") && !translatedText.contains("?")) {
                                translatedText = (" " + translatedText.substring(0, 1).toLowerCase() + translatedText.substring(1) + " ").
                                        replace(" x ", " X ").replace(" y ", " Y ").replace(" i ", " I ").trim();
                            }
                        }
                        jsonStr =jsonStr+translatedText+"\n";
                    }
                } catch(JSONException e){
                    MyApplication.showToastRes(act,R.string.error,Toast.LENGTH_SHORT);
                }
                // The response encodes HTML entities. These five are turned back into characters
                // before the text is set.
                jsonStr =jsonStr.replace("&amp;","&").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">").replace("&#39;","'");
                translatedText.setText(jsonStr.trim());
            }
            @Override
            protected void onCancelled(){
            }
        };
        task.execute();
    }

    public static int addIfNotUnderlined(ArrayList<String> cardsArray,int frontLinkLevel, Editable s, int linkLength){
        // TextWatcher helper for the undo history. When linkLength (the caller's focusedField) is
        // -1, nothing is recorded, which keeps text set by an undo out of the history. Text with
        // any UnderlineSpan is skipped too. The method always returns frontLinkLevel, which the
        // caller stores back into focusedField.
        if (linkLength!=-1) {
            boolean alreadyLined =false;
            Object[] leftSpans = s.getSpans(0, s.length(), Object.class);
            if(leftSpans!=null) {
                for (Object o : leftSpans) {
                    if (o instanceof UnderlineSpan) {
                        alreadyLined = true;
                    }
                }
            }
            if (!alreadyLined) {
                cardsArray.add(s.toString());
            }
        }
        return frontLinkLevel;
    }


    public static String popPreviousItem(ArrayList<String> cardsArray){
        // Returns the entry before the last and drops the last, so each undo goes one change back.
        // Example: ["", "a", "ab"] returns "a" and leaves ["", "a"]. A single entry is returned
        // without being removed, so the oldest state stays; an empty list returns "".
        if (cardsArray.size()>1){
            String cName = cardsArray.get(cardsArray.size()-2);
            cardsArray.remove(cardsArray.size()-1);
            return cName;
        }else if(cardsArray.size()==1){
            return cardsArray.get(0);
        }else{
            return "";
        }
    }
	/**
	 * True only while the progress bar is being dragged. dispatchTouchEvent stops feeding the
	 * fling detector, and onProgressChanged shows the target number.
	 */
	Boolean isSeeking = false;
	/**
	 * Covers the screen while a long seek numbers many cards in the background. Its empty click
	 * listener makes it swallow taps.
	 */
	ImageView loadingCover;
	TextView orderText;
	TextView boldButton;
	TextView redButton;
	int memorizedValue = 0;
	/**
	 * The image getter for the latest formatHtml call. formatHtml and onDestroy cancel its tasks.
	 */
	HtmlImageGetter htmlImageGetter;

	/**
	 * Opens url in a custom tab that has a copy URL action, tinted back and copy icons and a share
	 * item. newTask adds FLAG_ACTIVITY_NEW_TASK and is used from the edit dialog. Without a usable
	 * browser, a toast is shown.
	 */
	public void openInBrowser(String url, Boolean newTask) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(getApplicationContext(), CopyActivity.class);
		// The action button starts CopyActivity through a mutable pending intent, so the custom
		// tab can fill in the current URL.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 10,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		Bitmap tintBitmap = tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contacts_black_24dp), ContextCompat.getColor(this, this.accentColor));
		Bitmap tintBitmap2 = tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp), ContextCompat.getColor(this, this.accentColor));

		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true)
				.setToolbarColor(ContextCompat.getColor(this, R.color.BackgroundLight))
				.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
				.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right)
				.setCloseButtonIcon(tintBitmap2).setActionButton(tintBitmap, "copy URL", pendingIntent).addDefaultShareMenuItem()
				.build();
		if (newTask) {
				customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// When BrowserResolver finds a package, the tab is pinned to it; otherwise the system
		// picks one.
		String findBrowserPackage = BrowserResolver.getPackageNameToUse(this, uri);
		if (findBrowserPackage != null) {
			customTabsIntent.intent.setPackage(findBrowserPackage);
		}
		try {
			customTabsIntent.launchUrl(this, uri);
		} catch (ActivityNotFoundException | SecurityException e) {
			MyApplication.showToastRes(this, R.string.needbrowserapp, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Switches the input helper bar to selection mode: bold and red replace silent, example and
	 * undo. Called when a selection menu opens in an edit field.
	 */
	public void showAnswerViews() {
		silentButton.setVisibility(View.GONE);
		exampleButton.setVisibility(View.GONE);
		undoButton.setVisibility(View.GONE);
		boldButton.setVisibility(View.VISIBLE);
		redButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the helper bar to insertion mode when the selection menu closes.
	 */
	public void showQuestionViews() {
		silentButton.setVisibility(View.VISIBLE);
		exampleButton.setVisibility(View.VISIBLE);
		undoButton.setVisibility(View.VISIBLE);
		boldButton.setVisibility(View.GONE);
		redButton.setVisibility(View.GONE);
	}

	/**
	 * Shows the ad view instead of the donation layout and loads a banner by consent state. YET or
	 * UNKNOWN asks for consent first. PERSONALIZED or NO_NEED loads personalized ads, and any
	 * other state loads non-personalized ads; both also start an interstitial load.
	 */
	public void loadBanner() {
		this.bannerLayout.setVisibility(View.GONE);
		this.adView.setVisibility(View.VISIBLE);

		this.adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// A failed banner falls back to the donation layout. The interstitial is still
				// loaded when opencount is above 3.
				CardActivity.this.adView.setVisibility(View.GONE);
				CardActivity.this.bannerLayout.setVisibility(View.VISIBLE);
				int i = CardActivity.this.cardPrefs.getInt("opencount", 0);
				if (i > 3) {
					CardActivity.this.loadInterstitialAd();
				}
            }

			@Override
			public void onAdLoaded() {
				SharedPreferences.Editor editor = CardActivity.this.cardPrefs.edit();
				editor.putInt("bannershowed1", CardActivity.this.cardPrefs.getInt("bannershowed1", 0) + 1);
				// The check reads the stored value from before this edit is applied. With 20
				// stored, the load writes 21 and still shows the ad. With 21 stored, it writes 0
				// and shows the donation layout instead.
				if (CardActivity.this.cardPrefs.getInt("bannershowed1", 0) > 20) {
					editor.putInt("bannershowed1", 0);
					CardActivity.this.adView.setVisibility(View.GONE);
					CardActivity.this.bannerLayout.setVisibility(View.VISIBLE);
				} else {
					CardActivity.this.bannerLayout.setVisibility(View.GONE);
					CardActivity.this.adView.setVisibility(View.VISIBLE);
				}
				editor.apply();
				int i = CardActivity.this.cardPrefs.getInt("opencount", 0);
				if (i > 3) {
					CardActivity.this.loadInterstitialAd();
				}
			}

			@Override
			public void onAdOpened() {
				// adOpenCount only grows within this activity, so from the third opening on the
				// banner stays replaced until the screen is recreated.
				CardActivity.this.adOpenCount++;
				if (CardActivity.this.adOpenCount > 2) {
					CardActivity.this.adView.setVisibility(View.GONE);
					CardActivity.this.bannerLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		// The nested checks send YET and UNKNOWN to requestConsent, PERSONALIZED and NO_NEED to
		// personalized loading, and every other state to non-personalized loading.
		if (!this.app.consentState.equals("YET")) {
			if (!this.app.consentState.equals("UNKNOWN")) {
				if (!this.app.consentState.equals("PERSONALIZED")) {
					if (!this.app.consentState.equals("NO_NEED")) {
						loadInterstitialAd();
						this.app.loadNonPersonalizedAd(this.adView);
						return;
					}
				}
				loadInterstitialAd();
				this.app.loadPersonalizedAd(this.adView);
				return;
			}
		}
		this.app.requestConsent(this, this.adView);
	}

	/**
	 * Tells the user that a speech app is needed and offers a button to its store page. The
	 * don't-show button appears only when TTS initialised. It sets ttsok and englishTtsReady, so
	 * the play and speak checks stop opening this dialog.
	 */
	public void showTtsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(this);
		textView.setText(R.string.needttsapp);
		textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		textView.setTextSize(20.0f);
		textView.setPadding((int) (density * 16.0f), (int) (density * 16.0f), (int) (density * 16.0f), (int) (density * 16.0f));
		TextView textView2 = new TextView(this);
		textView2.setText(R.string.needttsapptext);
		textView2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		textView2.setTextSize(15.0f);
		textView2.setPadding((int) (density * 16.0f), 0, (int) (density * 16.0f), (int) (density * 16.0f));
		linearLayout.addView(textView);
		linearLayout.addView(textView2);
		builder.setView(linearLayout);
		builder.setPositiveButton(getString(R.string.downloadtts), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// A missing store app is recorded in Crashlytics instead of crashing.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.tts"));
				try {
					CardActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		});
		if (this.isSpeechEnabled.booleanValue()) {
			builder.setNeutralButton(getString(R.string.donotshow), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					SharedPreferences.Editor edit = CardActivity.this.cardPrefs.edit();
					edit.putBoolean("ttsok", true);
					edit.apply();
					CardActivity.this.englishTtsReady = true;
				}
			});
		}
		builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		builder.show();
	}

	/**
	 * Lists cards whose first or second text contains searchTerm, so duplicates show while typing
	 * or selecting in the edit dialog. Up to pageSize rows are shown from offset, skipping the
	 * card being edited. Tapping a row turns the dialog into an edit of that card. The view
	 * parameters are the dialog's widgets, passed so the row handler can fill them.
	 */
	public void showSearchResults(final String searchTerm, final LinearLayout innerContainer, final TextView title, final CheckBox memoBox, final AppCompatEditText englishInput, final AppCompatEditText answerInput, 
								  final LinearLayout radioGroup, final RadioButton radioOptionOne, final RadioButton radioOptionTwo, final RadioButton radioOptionThree, final TextView selectedValue, final int offset) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append((" SELECT") + " _id");
		sb.append((" ,english"));
		sb.append((" ,japanese"));
		sb.append((" FROM cardstable"));
		// The term is escaped for LIKE with $ as the escape character and quotes doubled, so 50%
		// becomes 50$%. $ itself is escaped first, so the escapes added afterwards are not
		// doubled.
		String escaped = searchTerm.replace("$", "$$").replace("'", "''").replace("%", "$%").replace("_", "$_");
		sb.append((" WHERE english LIKE '%" + escaped + "%' ESCAPE '$'"));
		sb.append((" OR japanese LIKE '%" + escaped + "%' ESCAPE '$'"));
		sb.append((" LIMIT " + offset + "," + this.pageSize));
		sb.append((1 + ";"));
		final String query = sb.toString();
		final ArrayList<TextView> items = new ArrayList<TextView>();
		ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, (int) (this.density * 2.0f));
		// On the first page the container stays hidden until a row passes the editid filter.
		if (offset == 0) {
			innerContainer.setVisibility(View.GONE);
		}
		Cursor cursor = null;

		db.beginTransaction();
		int j = 0; 
		try { 
			cursor = db.rawQuery(query, null);
			// The loop stops at pageSize rows. A skipped edited card does not use a slot, because
			// j only grows for rows that are added.
			while (cursor.moveToNext() && j < this.pageSize) {
				// Skip the card that is currently being edited
				if (!this.cardPrefs.getString("editid", "null").equals("null")
						&& cursor.getInt(0) == Integer.parseInt(this.cardPrefs.getString("editid", "null"))) {
					continue;
				}
				// The first row of the first page adds a header line with a close button that
				// hides the whole suggestion box.
				if (j == 0 && offset == 0) {
					innerContainer.setVisibility(View.VISIBLE);
					TextView textView = new TextView(this);
					textView.setText(R.string.dup);
					textView.setPadding((int) (this.density * 4.0f), 0, 0, 0);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setTextColor(ContextCompat.getColor(this, R.color.color666));
					ImageButton imageButton = new ImageButton(this);
					imageButton.setImageResource(R.drawable.ic_menu_close_small);
					LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
					View view = new View(this);
					linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					linearLayout.addView(imageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					imageButton.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View view2) {
							innerContainer.setVisibility(View.GONE);
						}
					});
					innerContainer.addView(linearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				items.add(new TextView(this));
				items.get(j).setTextColor(ContextCompat.getColor(this, R.color.color666));
				items.get(j).setText(cursor.getString(1) + " | " + cursor.getString(2));
				items.get(j).setBackgroundResource(R.drawable.radius_windowbg_ripple);
				items.get(j).setLayoutParams(layoutParams);
				items.get(j).setPadding((int) (this.density * 2.0f), (int) (this.density * 2.0f), (int) (this.density * 2.0f), (int) (this.density * 2.0f));
				innerContainer.addView(items.get(j));

				// cardId is copied into a final local, so each row's click handler opens its own
				// card.
				final int cardId = cursor.getInt(0);
				items.get(j).setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View view) {
						// The tapped card becomes the edited card: editid is set, the delete
						// button shown, the title switched to edit, the CheckBox passed as memoBox
						// cleared and shown. The row's values then replace the dialog contents.
						SharedPreferences.Editor editorEdit = cardPrefs.edit();
						editorEdit.putString("editid", String.valueOf(cardId));
						editorEdit.apply();

						alertDialog.getButton(-3).setVisibility(View.VISIBLE);
						title.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
						title.setText(getString(R.string.editalerttitle));
						memoBox.setChecked(false);
						memoBox.setVisibility(View.VISIBLE);

						SQLiteDatabase db = CardActivity.this.dbHelper.getWritableDatabase();

						StringBuilder sb = new StringBuilder();
						sb.append((" SELECT") + " english");
						sb.append((" ,japanese"));
						sb.append((" ,memorized"));
						sb.append((" ,category"));
						sb.append((" ,numorder"));
						sb.append((" ,inputdate"));
						sb.append((" ,tag"));
						sb.append((" FROM cardstable"));
						sb.append((" WHERE" + " _id = " + CardActivity.this.cardPrefs.getString("editid", "0")));
						sb.append((";"));

						Cursor cursor = null;
						try { 
							cursor = db.rawQuery(sb.toString(), null);
							while (cursor.moveToNext()) {
								// The undo histories are cleared before setText. The watchers then
								// record the loaded texts as new first entries whenever
								// focusedField is not -1.
								CardActivity.this.englishList.clear();
								CardActivity.this.answerList.clear();
								englishInput.setText(cursor.getString(0));
								answerInput.setText(cursor.getString(1));
								// The memo toggle is clicked only when the stored state differs
								// from memorizedState, so clicking flips it to match.
								if (cursor.getInt(2) != CardActivity.this.memorizedState) {
									radioGroup.performClick();
								}
								// Category 1 to 3 checks its radio button; any other value falls
								// back to the first.
								switch (cursor.getInt(3) ) {
									case 1:
										radioOptionOne.setChecked(true);
										break;
									case 2:
										radioOptionTwo.setChecked(true);
										break;
									case 3:
										radioOptionThree.setChecked(true);
										break;
									default:
										radioOptionOne.setChecked(true);
										break;
								}
								// editno keeps the card's numorder, so saving writes the row back
								// at the same position.
								SharedPreferences.Editor editorEdit2 = CardActivity.this.cardPrefs.edit();
								editorEdit2.putInt("editno", cursor.getInt(4));
								editorEdit2.apply();
								CardActivity.this.inputDate = cursor.getString(5);
								String string = cursor.getString(6);
								// Tags are stored wrapped in | (a bare | means none). The outer
								// bars are stripped for display, so |a|b| shows a|b.
								if (!string.equals("|")) {
									selectedValue.setText(string.substring(1, string.length() - 1));
								} else {
									selectedValue.setText("");
								}
							}
						} catch (SQLiteException exception) {
							if (cursor == null) return;
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				});
				j++;
			}
			// More rows than one page: add a "load more" entry
			if (cursor.getCount() > this.pageSize) {
				// The query can return more rows than pageSize. In that case, a down-arrow entry
				// is added after the rows to load the next page.
				items.add(new TextView(this));
				items.get(j).setTextColor(ContextCompat.getColor(this, R.color.color666));
				items.get(j).setText("\u2193");
				items.get(j).setBackgroundResource(R.drawable.radius_windowbg_ripple);
				ViewGroup.MarginLayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams2.setMargins(0, 0, 0, (int) (this.density * 2.0f));
				items.get(j).setLayoutParams(layoutParams2);
				items.get(j).setPadding((int) (this.density * 4.0f), (int) (this.density * 2.0f), (int) (this.density * 4.0f), (int) (this.density * 2.0f));
				innerContainer.addView(items.get(j));
				items.get(j).setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View view) {
						// The load-more entry removes itself and its list slot, then the next page
						// is appended below the rows already shown.
						innerContainer.removeView(view);
						items.remove(items.size() - 1);
						CardActivity.this.showSearchResults(searchTerm, innerContainer, title, memoBox, englishInput, answerInput, radioGroup, radioOptionOne, radioOptionTwo, radioOptionThree, selectedValue, offset + CardActivity.this.pageSize);
					}
				});
			}
			db.setTransactionSuccessful();

		} catch (Exception e) { 

		} finally { 
			if (cursor != null) { 
				cursor.close();
			} 
			db.endTransaction();
		} 
	}

	/**
	 * Away from card 1, the first back press only shows a toast and starts a 3-second window. A
	 * second press inside that window leaves through stopPlayAndShowAd. On card 1 the first press
	 * leaves at once.
	 */
	public void handleBackPress() {
		if (!this.autoPlayStarted && this.cardPrefs.getInt("nowno", 1) != 1) {
			this.autoPlayStarted = true;
			MyApplication.showToastRes(this, R.string.taptofinish, Toast.LENGTH_SHORT);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override 
				public void run() {
					CardActivity.this.autoPlayStarted = false;
					timer.cancel();
				}
			}, 3000L);
			return;
		}
		// Reached on card 1 or on the second press inside the window.
		stopPlayAndShowAd();
	}

	/**
	 * Counts cardstable rows that match title AND the stored condition fragments, closed by ")"
	 * and followed by hint. The shuffle button counts numbered, repeatable cards. The edit
	 * dialog's dismiss passes numorder = 0 with " OR numorder > 0". Errors leave the count at 0.
	 */
	public int countCards(String title, String hint) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		sb.append((" SELECT") + " COUNT(*)");
		sb.append((" FROM cardstable"));
		// The fragments are read from cardPrefs as stored. The closing parenthesis added here ends
		// the group they open.
		sb.append((" WHERE " + title + " AND " + this.cardPrefs.getString("conditionssql", " numorder = 0") + this.cardPrefs.getString("tagconditionssql", " tag != ''") + ")" + hint));
		sb.append((";"));
		db.beginTransaction();
		int i = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), null);
			while (cursor.moveToNext()) {
				i = cursor.getInt(0);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		// When a maximum is set, the count is capped at the number shown in maxCountText. For
		// example, 120 matches with a cap of 50 returns 50. That label must hold a plain integer.
		if (this.prefs.getInt("maxnum", 0) != 0) {
			int amount = Integer.parseInt(this.maxCountText.getText().toString());
			if (i > amount) {
				i = amount;
			}
		}
		return i;
	}

	/**
	 * Parses HTML with an HtmlImageGetter bound to textView. The previous getter's tasks are
	 * cancelled first, so image loading for an old card stops when the card changes.
	 */
	public Spanned formatHtml(String str, TextView textView) {
		HtmlImageGetter previousGetter = this.htmlImageGetter;
		if (previousGetter != null) {
			previousGetter.cancelTasks();
		}
		HtmlImageGetter imageGetter = new HtmlImageGetter(this, textView, false, this.frontScroll);
		this.htmlImageGetter = imageGetter;
		// The new getter is kept in htmlImageGetter so the next call can cancel its tasks.
		return HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT, imageGetter, null);
	}

    int state = 0;

    private float X = 0;

    TextView categoryText;
    TextView cardHeader;
    TextView counterView2;
    // 1: english, 2: answer
    int focusedField;


    /**
     * Moves forward one side. With translatefrom, it shows the question of card nowno, numbering a
     * new card first when nowno is above inputedno, and stores translateinto. With translateinto,
     * it shows that card's answer, raises nowno and stores translatefrom. backFlag true skips the
     * animations; onCreate and onResume use it.
     */
    public void showCard(Boolean backFlag) {
        frontScroll.clearAnimation();
        backScroll.clearAnimation();
        stopVoiceInput();
        prevButton.setEnabled(true);


        // backText first receives the text now on screen, so the exit animation shows the previous
        // card.
        backText.setText(frontText.getText());

        SpannableStringBuilder sp = new SpannableStringBuilder();

        Cursor cursor = null;
        int categoryInt = 0;

        String textSizeKey;
        String gravityKey;
        textSizeKey = "fontsize2";
        gravityKey = "textalign2";
        int textSizeIndex = 2;
        int gravityIndex = 2;
        int idInt = 0;

        String cardText = "";

        // A card is numbered only when the position is beyond the cards numbered so far. apply
        // updates the in-memory value at once, so the statement below already sees the raised
        // inputedno.
        if (cardPrefs.getInt("nowno", 1) > cardPrefs.getInt("inputedno", 0)) {
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putInt("inputedno", cardPrefs.getInt("inputedno", 0) + 1);
            editor.apply();
            String sqlOrderDESC = prefs.getString("order", "inputdate DESC");

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder insertSQL = new StringBuilder();
            // REPLACE INTO copies the first undrawn row that matches the filters, in the chosen
            // order, back into the table with the new numorder. The row keeps its _id, so it is
            // rewritten in place.
            insertSQL.append(" REPLACE INTO cardstable (_id,category,english,japanese,memorized,numorder,inputdate,tag)")
                    .append(" SELECT _id,category,english,japanese,memorized,'")
                    .append(cardPrefs.getInt("inputedno", 0))
                    .append("',inputdate,tag")
                    .append(" FROM cardstable").append(" WHERE numorder = 0 AND")
                    .append(cardPrefs.getString("conditionssql", " numorder = 0"))
                    .append(cardPrefs.getString("tagconditionssql", " tag != ''"))
                    .append(")")
                    .append(" ORDER BY ").append(sqlOrderDESC).append(" LIMIT 1")
                    .append(";");

            db.beginTransaction();
            try {
                cursor = db.rawQuery(insertSQL.toString(), null);

                cursor.moveToNext();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                // the transaction is left unmarked and rolls back, and the counter goes back
                editor.putInt("inputedno", cardPrefs.getInt("inputedno", 0) - 1);
                editor.apply();
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        }


            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder mwSQLBuilder = new StringBuilder();
            // The column is looked up in prefs under the nextcard key. prefs translatefrom and
            // translateinto hold english or japanese, so one query serves both sides.
            mwSQLBuilder.append(" SELECT")
                    .append(" _id")
                    .append(" ,")
                    .append(prefs.getString(cardPrefs.getString("nextcard", "translatefrom"), "english"))
                    .append(" ,memorized")
                    .append(" ,category")
                    .append(" ,tag")
                    .append(" ,notrepeat")
                    .append(" FROM cardstable")
                    .append(" WHERE")
                    .append(" numorder = ").append(cardPrefs.getInt("nowno", 1))
                    .append(" LIMIT 1")
                    .append(";");

            sp = new SpannableStringBuilder();
            final Spannable shownText = sp;
            try {
                cursor = db.rawQuery(mwSQLBuilder.toString(), null);
                while (cursor.moveToNext()) {

                    idInt = cursor.getInt(0);
                    cardText = cursor.getString(1);

                    cardText = formatCardHtml(cardText,this);

                    // The flags are normalised: any non-zero memorized gives 1, and any non-zero
                    // notrepeat gives -1.
                    memorizedFlag = 0;
                    if (cursor.getInt(2) != 0) {
                        memorizedFlag = 1;
                    }

                    notRepeatFlag = 0;
                    if (cursor.getInt(5) != 0) {
                        notRepeatFlag = -1;
                    }

                    categoryInt = cursor.getInt(3);

                    // The category picks the label and the size and alignment keys. Category 1
                    // uses size default 3 (40 sp), 2 uses 2 (32 sp), and 3 uses 1 (20 sp) with
                    // left alignment. Other values keep the fontsize2 defaults but show the
                    // category 1 label.
                    switch (categoryInt) {
                        case 1:
                            categoryText.setText(prefs.getString("category_1", resources.getString(R.string.word)));
                            textSizeKey = "fontsize1";
                            gravityKey = "textalign1";
                            textSizeIndex = 3;
                            gravityIndex = 2;
                            break;
                        case 2:
                            categoryText.setText(prefs.getString("category_2", resources.getString(R.string.phrase)));
                            textSizeKey = "fontsize2";
                            gravityKey = "textalign2";
                            textSizeIndex = 2;
                            gravityIndex = 2;
                            break;
                        case 3:
                            categoryText.setText(prefs.getString("category_3", resources.getString(R.string.sentence)));
                            textSizeKey = "fontsize3";
                            gravityKey = "textalign3";
                            textSizeIndex = 1;
                            gravityIndex = 1;
                            break;
                        default:
                            categoryText.setText(prefs.getString("category_1", resources.getString(R.string.word)));
                    }

                    // Japanese text has its own size and alignment settings under keys ending in
                    // _j.
                    if (prefs.getString(cardPrefs.getString("nextcard", "translatefrom"), "english").equals("japanese")) {
                        textSizeKey += "_j";
                        gravityKey += "_j";
                    }

                    // A tag of | means none and hides the tag label. Otherwise the outer bars are
                    // stripped, but only when details are on.
                    String detailText = cursor.getString(4);

                    if (detailText.equals("|")){
                        cardTagText.setText("");
                        cardTagText.setVisibility(View.GONE);
                        detailIcon.setVisibility(View.GONE);
                    }else if(prefs.getBoolean("displaydetail",false)){
                        cardTagText.setText(detailText.substring(1, detailText.length() - 1));
                        cardTagText.setVisibility(View.VISIBLE);
                        detailIcon.setVisibility(View.VISIBLE);
                    }
                }

            } catch (SQLiteException e) {
                // keep whatever was read so far
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }


        if (cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
            backText.setTextColor(frontText.getCurrentTextColor());
            backScroll.setScrollY(frontScroll.getScrollY());
            // Setting 1, 2 or 3 maps to 20, 32 or 40 sp. Any other value keeps the previous
            // baseTextSize.
            switch (prefs.getInt(textSizeKey,textSizeIndex)) {
                case 1:
                    baseTextSize = 20;
                    break;
                case 2:
                    baseTextSize = 32;
                    break;
                case 3:

                    baseTextSize = 40;
                    break;
            }
            // formatSmallText needs the size just chosen, so the size switch has to run before the
            // text is built.
            sp.append(formatHtml(formatSmallText(cardText, baseTextSize),frontText));
            frontText.setText(sp);
            frontText.setTextSize(baseTextSize + fontScale);
            switch (prefs.getInt(gravityKey, gravityIndex)) {
                case 1:
                    frontText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    break;
                case 2:
                    frontText.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    frontText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    break;
            }
            frontText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            frontScroll.setScrollY(0);
            // backScroll stays visible with the old text, so the exit animation below has
            // something to move.
            backScroll.setVisibility(View.VISIBLE);

            // the old card slides out to the left while the new one fades in
            Animation transAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1.3f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
            transAnimation.setDuration(280);

            // Scales to 110% around the top-right corner while sliding 1.3 widths to the left,
            // over 280 ms.
            Animation scaleAnimation = new ScaleAnimation(1, 1.1f, 1, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
            scaleAnimation.setDuration(280);
            scaleAnimation.setRepeatCount(0);
            scaleAnimation.setFillAfter(false);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(transAnimation);

            final Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(280);

            // The rotation joins the set, so the old card tilts by up to 11 degrees as it leaves.
            RotateAnimation animation = new RotateAnimation(0F, -11F);
            animation.setDuration(280);
            animationSet.addAnimation(animation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // backText holds the old text only for the exit animation. Once the animation
                    // ends, the back view is hidden and loaded with the new card, so both views
                    // agree.
                    backScroll.setVisibility(View.INVISIBLE);
                    backText.setText(shownText);
                    backText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));

                    backScroll.setScrollY(0);
                    answerTextSize = baseTextSize;
                    backText.setTextSize(answerTextSize + fontScale);
                    backText.setGravity(frontText.getGravity());

                    if (cardPrefs.getBoolean("autospeech",false)) {
                        if (!cardPrefs.getBoolean("play",false)){
                            speakTextIfJapanese(backText.getText().toString());
                        }
                    }
                    frontText.setMovementMethod(linkMovement);
                    backText.setMovementMethod(linkMovement);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Without animation, the back view is loaded with the new text directly, repeating the
            // steps of onAnimationEnd.
            if (!backFlag) {

                frontScroll.startAnimation(alphaAnimation);
                backScroll.startAnimation(animationSet);

            } else {
                backScroll.setVisibility(View.INVISIBLE);
                backText.setText(sp);
                backText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));

                backScroll.setScrollY(0);
                answerTextSize = baseTextSize;
                backText.setTextSize(answerTextSize + fontScale);
                backText.setGravity(frontText.getGravity());

                if (cardPrefs.getBoolean("autospeech",false)) {
                    if (!cardPrefs.getBoolean("play",false)){
                        speakTextIfJapanese(backText.getText().toString());
                    }
                }
                frontText.setMovementMethod(linkMovement);
                backText.setMovementMethod(linkMovement);
            }

            // nexttime counts questions shown since the screen was entered, for stopPlayAndShowAd.
            // nowid records the card's _id as the default for editing.
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translateinto");
            editor.putInt("nexttime", cardPrefs.getInt("nexttime", 0) + 1);
            editor.putInt("nowid", idInt);
            editor.apply();

            // On card 1 there is nothing to step back to, so previous is disabled.
            if (cardPrefs.getInt("nowno", 1) == 1) {
                prevButton.setEnabled(false);
            }

            nowNoText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            nowNoText.setText("" + cardPrefs.getInt("nowno", 1));
            progressBar.setMax(cardPrefs.getInt("totalcardsno", 1));
            progressBar.setProgress(cardPrefs.getInt("nowno", 1));
            totalNoText.setText("/" + cardPrefs.getInt("totalcardsno", 1));
            // The icons differ by side: nextDrawable and playIcon after a question,
            // nextDrawableBackward and pauseIcon after an answer.
            nextButton.setImageDrawable(nextDrawable);
            prevButton.setImageDrawable(playIcon);

            X = 0;

        } else {

            // The old question stays in backScroll for the flip, while the answer goes into the
            // hidden front view in the accent colour.
            backText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            backScroll.setScrollY(frontScroll.getScrollY());
            backScroll.setVisibility(View.VISIBLE);
            frontScroll.setVisibility(View.INVISIBLE);
            frontText.setTextColor(ContextCompat.getColor(this, accentColor));

            frontScroll.setScrollY(0);
            switch (prefs.getInt(textSizeKey,textSizeIndex)) {
                case 1:
                    baseTextSize = 20;
                    break;
                case 2:
                    baseTextSize = 32;
                    break;
                case 3:

                    baseTextSize = 40;
                    break;
            }


            sp.append(formatHtml(formatSmallText(cardText, baseTextSize),frontText));
            frontText.setText(sp);
            frontText.setTextSize(baseTextSize + fontScale);
            switch (prefs.getInt(gravityKey, gravityIndex)) {
                case 1:
                    frontText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    break;
                case 2:
                    frontText.setGravity(Gravity.CENTER);
                    break;
                case 3:
                    frontText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    break;
            }

            // flipToFront turns the old question away, then shows the front. refreshAnswerView
            // afterwards copies the answer to the back view.
            if (!backFlag) {
                flipToFront(backScroll);
            } else {

                backScroll.setVisibility(View.INVISIBLE);
                frontScroll.setVisibility(View.VISIBLE);
                refreshAnswerView();
            }

            // nowno moves past the card whose answer is now shown. After card N's answer, nowno is
            // N+1, and the next showCard shows or numbers card N+1.
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.putInt("nowno", cardPrefs.getInt("nowno", 1) + 1);
            editor.putInt("nowid", idInt);
            editor.apply();

            // Past the last card, next is disabled and shuffle appears. Example: totalcardsno 10,
            // card 10's answer shown, nowno 11.
            if (cardPrefs.getInt("nowno", 1) > cardPrefs.getInt("totalcardsno", 1)) {
                nextButton.setEnabled(false);
                shuffleButton.setVisibility(View.VISIBLE);

            }

            nowNoText.setTextColor(ContextCompat.getColor(this, accentColor));
            // The label and the progress bar show nowno - 1, the card whose answer is on screen.
            nowNoText.setText("" + (cardPrefs.getInt("nowno", 1) - 1));
            progressBar.setMax(cardPrefs.getInt("totalcardsno", 1));
            progressBar.setProgress(cardPrefs.getInt("nowno", 1) - 1);
            totalNoText.setText("/" + cardPrefs.getInt("totalcardsno", 1));
            nextButton.setImageDrawable(nextDrawableBackward);
            prevButton.setImageDrawable(pauseIcon);
        }


        // The star and not-repeat buttons take the accent colour when set, and the primary colour
        // otherwise.
        if (memorizedFlag == 1) {
            memorizedButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), PorterDuff.Mode.SRC_IN);
            memorizedButton.setTextColor(ContextCompat.getColor(this, accentColor));
        }else{
            memorizedButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            memorizedButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        if ( notRepeatFlag == -1){
            noRepeatButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), PorterDuff.Mode.SRC_IN);
            noRepeatButton.setTextColor(ContextCompat.getColor(this, accentColor));
        }else{
            noRepeatButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            noRepeatButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Handles the insertion menu's part-of-speech items by inserting the matching label at the
     * cursor and placing the cursor after it. Other items return false, so the system handles
     * them.
     */
    public Boolean insertPartOfSpeech (ActionMode actionMode,MenuItem menuItem,AppCompatEditText editText){
        String insertText = "";
        String smallPart = "";
        int alphaAdjust = 0;
        switch (menuItem.getItemId()) {
            case R.id.idm:
                smallPart += getString(R.string.idm);
                insertText += smallPart;
                break;
            case R.id.n:
                smallPart += getString(R.string.n);
                insertText += smallPart;
                break;
            case R.id.adj:
                smallPart += getString(R.string.adj);
                insertText += smallPart;
                break;
            case R.id.adv:
                smallPart += getString(R.string.adv);
                insertText += smallPart;
                break;
            case R.id.v:
                smallPart += getString(R.string.v);
                insertText += smallPart;
                break;
            case R.id.vt:
                smallPart += getString(R.string.vt);
                insertText += smallPart;
                break;
            case R.id.vi:
                smallPart += getString(R.string.vi);
                insertText += smallPart;
                break;
            default:
        }

        // An empty insertText means the item was not one of the seven labels.
        if (insertText.equals("")) {
            return false;
        } else {

            int cursorPositionInt = 0;
            int startInt;
            String editTextTemp;

            // alphaAdjust stays 0 here, so the cursor lands right after the inserted label.
            cursorPositionInt = cursorPositionInt + insertText.length();
            startInt = editText.getSelectionStart() + alphaAdjust;
            editTextTemp = editText.getText().subSequence(0, startInt).toString() + insertText
                    + editText.getText().subSequence(startInt, editText.getText().length()).toString();
            editText.setText(editTextTemp);

            editText.setSelection(startInt + cursorPositionInt);

            // Closing the action mode removes the floating menu after the insertion.
            actionMode.finish();
            return true;
        }

    }

    /**
     * Fling detection is done at the activity level, so it sees touches before any child view can
     * consume them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e){
        // While isSeeking is set, card gestures are not detected. The gesture detector only
        // observes events; they are always passed on to the normal dispatch as well.
        if (isSeeking) {
            return super.dispatchTouchEvent(e);
        } else {
            gestureDetector.onTouchEvent(e);
            return super.dispatchTouchEvent(e);
        }
    }

    /**
     * Applies an input helper button by replacing the selection with built text and placing the
     * cursor. alphaAdjust starts at -1, and only the small-font case with an empty selection keeps
     * it, so the cursor lands between the brackets.
     */
    public void applyFormat(int id,AppCompatEditText editText){
        String insertText = "";
        String smallPart;
        int startInt = editText.getSelectionStart();
        int endInt = editText.getSelectionEnd();
        int alphaAdjust = -1;

        ClipboardManager clipboardManager;
        ClipData clipData;
        ClipData.Item clipItem;


        switch (id) {
            case R.id.undo:
                // Undo replaces the whole text with the previous history entry of the focused
                // field. focusedField becomes -1, so the watcher does not record the restored
                // text.
                endInt = editText.getText().length();
                switch(focusedField){
                    case 1:
                        insertText = popPreviousItem(englishList);
                        break;
                    case 2:
                        insertText = popPreviousItem(answerList);
                        break;
                }
                focusedField = -1;
                startInt = 0;
                alphaAdjust = 0;
                break;
            case R.id.paste:
                // Paste inserts the first clip item's text over the selection.
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    clipItem = clipData.getItemAt(0);
                    if (clipItem.getText() != null) {
                        insertText = clipItem.getText().toString();
                    }
                }
                alphaAdjust = 0;
                break;
            // [b] and [r] wrap the selection, so "cat" becomes [b]cat[/b], and the cursor goes
            // after the closing tag.
            case R.id.b:
                smallPart = editText.getText().subSequence(startInt, endInt).toString();
                smallPart = "[b]"+smallPart+"[/b]";
                insertText = smallPart;
                alphaAdjust = 0;
                break;
            case R.id.r:
                smallPart = editText.getText().subSequence(startInt, endInt).toString();
                smallPart = "[r]"+smallPart+"[/r]";
                insertText = smallPart;
                alphaAdjust = 0;
                break;
            // Inserts the silent mark. prepareForSpeech and removeBracketedNotes use it to drop
            // the rest of its line.
            case R.id.silent:
                insertText = "[\ud83d\udd07]";
                alphaAdjust = 0;
                break;
            // With an empty selection, "[]" is inserted, and the -1 kept in alphaAdjust places the
            // cursor inside it.
            case R.id.smallfont:
                smallPart = editText.getText().subSequence(startInt, endInt).toString();
                smallPart = "["+smallPart+"]";
                insertText = smallPart;
                // with nothing selected the cursor ends up between the brackets
                if(!smallPart.equals("[]")){
                    alphaAdjust = 0;
                }
                break;
            // Inserts the example label, the same string that formatCardHtml shrinks and that
            // removeBracketedNotes uses as its keyword.
            case R.id.eg:
                insertText = getString(R.string.eg);
                alphaAdjust = 0;
                break;
            default:
                alphaAdjust = 0;
        }

        int cursorPositionInt;
        String editTextTemp;

        // The cursor goes to start + alphaAdjust + inserted length. Example: cursor at 5 and "[]"
        // gives 5 + (-1 + 2) = 6.
        cursorPositionInt = alphaAdjust + insertText.length();
        editTextTemp = editText.getText().subSequence(0, startInt).toString() + insertText
                + editText.getText().subSequence(endInt, editText.getText().length()).toString();
        editText.setText(editTextTemp);

        editText.setSelection(startInt + cursorPositionInt);

    }

    /**
     * Callback for setKeyboardListener. It is called only when the estimated keyboard state
     * changes.
     */
    public interface BooleanCallback {
        void onKeyboardToggled(boolean keyboardShown);
    }

    int mode = 0;


    /**
     * Moves back one side: from a question (translateinto) to the previous card's question, or
     * from an answer (translatefrom) to the same card's question. On card 1's question nothing
     * happens. nowno drops by one and nextcard ends at translateinto, so the next forward step
     * shows that card's answer.
     */
    public void showCurrentCard() {
    // 全面再描画
    frontScroll.clearAnimation();
    backScroll.clearAnimation();

    stopVoiceInput();

    // side keeps the value from before this method changes nextcard; it later chooses between
    // sliding and flipping.
    String side = cardPrefs.getString("nextcard", "translateinto");
    nextButton.setEnabled(true);
    shuffleButton.setVisibility(View.INVISIBLE);

    // Returning here still leaves next enabled and shuffle hidden, because both were set just
    // above.
    if (side.equals("translateinto")) {
        if (cardPrefs.getInt("nowno", 1) == 1) return;
        else {
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.apply();
        }
    }

    SharedPreferences.Editor ed = cardPrefs.edit();
    ed.putInt("nowno", cardPrefs.getInt("nowno", 1) - 1);
    ed.apply();

    // This reads the lowered nowno, so arriving at card 1 disables previous.
    if (cardPrefs.getInt("nowno", 1) == 1) prevButton.setEnabled(false);

    // nextcard is translatefrom at this point in both cases, so the question column is read.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    StringBuilder sbvocab = new StringBuilder()
            .append(" SELECT")
            .append(" _id").append(" ,")
            .append(prefs.getString(cardPrefs.getString("nextcard", "translatefrom"), "english")).append(" ,memorized")
            .append(" ,category").append(" ,tag").append(" ,notrepeat")
            .append(" FROM cardstable")
            .append(" WHERE")
            .append(" numorder").append(" = ").append(cardPrefs.getInt("nowno", 1))
            .append(" LIMIT 1").append(";");

    SpannableStringBuilder displaystringword = new SpannableStringBuilder();
    Cursor cursor = null;


    int fsize = 2;
    String language = "textalign2";
    int align = 2;
    String text = "";
    String source = "fontsize2";
    int contentid = 0;

    try {
        cursor = db.rawQuery(sbvocab.toString(), null);
        while (cursor.moveToNext()) {
            contentid = cursor.getInt(0);
            String vocabulary = cursor.getString(1);
            text = formatCardHtml(vocabulary, this);

            memorizedFlag = 0;
            int memorized = cursor.getInt(2);
            if (memorized != 0) {
                memorizedFlag = 1;
            }

            notRepeatFlag = 0;
            int notrepeat = cursor.getInt(5);
            if (notrepeat != 0) {
                notRepeatFlag = -1;
            }

            // Same category mapping as in showCard: label, size key and default, and alignment key
            // and default.
            switch (cursor.getInt(3)) {
                // category
                case 1:
                    categoryText.setText(prefs.getString("category_1", resources.getString(R.string.word)));
                    fsize = 3;
                    source = "fontsize1";
                    language = "textalign1";
                    align = 2;
                    break;
                case 2:
                    categoryText.setText(prefs.getString("category_2", resources.getString(R.string.phrase)));
                    fsize = 2;
                    source = "fontsize2";
                    language = "textalign2";
                    align = 2;
                    break;
                case 3:
                    categoryText.setText(prefs.getString("category_3", resources.getString(R.string.sentence)));
                    fsize = 1;
                    source = "fontsize3";
                    language = "textalign3";
                    align = 1;
                    break;
                default:
                    categoryText.setText(prefs.getString("category_1", resources.getString(R.string.word)));
                    break;
            }

            String cardlang = "";
            cardlang = prefs.getString(cardPrefs.getString("nextcard", "translatefrom"), "english");
            if (cardlang.equals("japanese")) {
                source = source + "_j";
                language = language + "_j";

            }

            String word2 = "";
            word2 = cursor.getString(4);
            // A tag of | hides the label. Otherwise the outer bars are stripped, but only when
            // details are on.
            if (word2.equals("|")) {
                cardTagText.setText("");
                cardTagText.setVisibility(View.GONE);
                detailIcon.setVisibility(View.GONE);
            } else {
                if (prefs.getBoolean("displaydetail", false)) {
                    cardTagText.setText(word2.substring(1, word2.length() - 1));

                    cardTagText.setVisibility(View.VISIBLE);
                    detailIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    } catch (SQLiteException ignored) {
    } finally {
        if (cursor != null) cursor.close();
    }

    // Going back from a question: the previous card's question is built in backText and slides in
    // from the left while the front fades out. When the slide ends, it is copied to frontText.
    if (side.equals("translateinto")) {
        backText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        backScroll.setVisibility(View.INVISIBLE);

        // Setting 1, 2 or 3 maps to 20, 32 or 40 sp. Other values keep the current answerTextSize.
        switch (prefs.getInt(source, fsize)) {
            case 1:
                answerTextSize = 20f;
                break;
            case 2:
                answerTextSize = 32f;
                break;
            case 3:
                answerTextSize = 40f;
                break;
        }

        // formatSmallText uses answerTextSize, set just above from the same keys.
        text = formatSmallText(text, answerTextSize);

        displaystringword.append(formatHtml(text, backText));
        backText.setText(displaystringword);
        backScroll.setRotationY(0);
        backScroll.setScrollY(0);
        backText.setTextSize(answerTextSize + fontScale);

        switch (prefs.getInt(language, align)) {
            case 1:
                backText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

                break;
            case 2:
                backText.setGravity(Gravity.CENTER);
                break;
            case 3:
                backText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                break;
        }


        // Starts 1.2 widths to the left and moves into place over 280 ms, while a scale from 110%
        // back to 100% runs alongside.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.2f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(280);

        // The front fades out over the same 280 ms as the slide.
        Animation anim2 = new AlphaAnimation(1.0f, 0.0f);
        anim2.setDuration(280);
        frontScroll.startAnimation(anim2);

        // When the slide ends, the same Spanned goes into frontText with matching size and
        // gravity, and backScroll is hidden again.
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                frontText.setText(displaystringword);

                frontText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));

                frontScroll.setScrollY(0);
                baseTextSize = answerTextSize;
                frontText.setTextSize(baseTextSize + fontScale);
                frontText.setGravity(backText.getGravity());

                backScroll.setVisibility(View.INVISIBLE);

                if (cardPrefs.getBoolean("autospeech", false)) {
                    if (!cardPrefs.getBoolean("play", false)) {
                        speakTextIfJapanese(backText.getText().toString());
                    }
                }

                frontText.setMovementMethod(linkMovement);
                backText.setMovementMethod(linkMovement);
            }

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        Animation animScale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale.setDuration(280);
        animScale.setRepeatCount(0);
        animScale.setFillAfter(false);
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.addAnimation(animScale);
        animSet.addAnimation(anim);
        backScroll.startAnimation(animSet);
        backScroll.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editpref = cardPrefs.edit();
        editpref.putString("nextcard", "translateinto");
        editpref.putInt("nowid", contentid);
        editpref.apply();
        startRotation = -1.2f;

    } else {
    // Going back from an answer: the answer stays in backScroll in the accent colour and flips
    // away, while the question is rendered into frontText.
    backText.setTextColor(ContextCompat.getColor(this, accentColor));
    backScroll.setScrollY(frontScroll.getScrollY());
    backScroll.setVisibility(View.VISIBLE);
    frontScroll.setVisibility(View.INVISIBLE);

    frontText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));
    switch (prefs.getInt(source, fsize)) {
        case 1:
            baseTextSize = 20f;
            break;
        case 2:
            baseTextSize = 32f;
            break;
        case 3:
            baseTextSize = 40f;
            break;
    }

    text = formatSmallText(text, baseTextSize);

    displaystringword.append(formatHtml(text, frontText));
    frontText.setText(displaystringword);

    frontScroll.setScrollY(0);
    frontText.setTextSize(baseTextSize + fontScale);
    switch (prefs.getInt(language, align)) {
        case 1:
            frontText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;
        case 2:
            frontText.setGravity(Gravity.CENTER);
            break;
        case 3:
            frontText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
    }

    // flipToBack turns the answer away, then settleCard turns the question in.
    flipToBack(backScroll);

    SharedPreferences.Editor editpref = cardPrefs.edit();
    editpref.putString("nextcard", "translateinto");
    editpref.putInt("nowid", contentid);
    editpref.apply();
}

    // Icons and counters for a question: nowno is shown as it is, because a question is on screen.
    nextButton.setImageDrawable(nextDrawable);
    prevButton.setImageDrawable(playIcon);
    nowNoText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    nowNoText.setText("" + cardPrefs.getInt("nowno", 1));
    progressBar.setMax(cardPrefs.getInt("totalcardsno", 1));
    progressBar.setProgress(cardPrefs.getInt("nowno", 1));
    totalNoText.setText("/" + cardPrefs.getInt("totalcardsno", 1));


    if (memorizedFlag == 1) {
        memorizedButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), android.graphics.PorterDuff.Mode.SRC_IN);
        memorizedButton.setTextColor(ContextCompat.getColor(this, accentColor));
    } else {
        memorizedButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        memorizedButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    if (notRepeatFlag == -1) {
        noRepeatButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), android.graphics.PorterDuff.Mode.SRC_IN);
        noRepeatButton.setTextColor(ContextCompat.getColor(this, accentColor));
    } else {
        noRepeatButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        noRepeatButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    }
    /**
     * Returns a mutable ARGB_8888 copy, drawn through a LightingColorFilter that multiplies by the
     * colour of pixel (0,0) and adds tint. The filter leaves alpha alone, so the icon's shape is
     * kept.
     */
    public Bitmap tintBitmap(Bitmap src, int tint) {
        // The source bitmap is recycled right after copying and must not be used by the caller
        // afterwards.
        Bitmap mASrc = src.copy(Bitmap.Config.ARGB_8888, true);
        src.recycle();
        Canvas mCanvas = new Canvas(mASrc);
        int color = mASrc.getPixel(0, 0);
        Paint tintPaint = new Paint();
        LightingColorFilter tintFilter = new LightingColorFilter(color, tint);
        tintPaint.setColorFilter(tintFilter);
        mCanvas.drawBitmap(mASrc, 0, 0, tintPaint);
        return mASrc;
    }
    /**
     * Estimates soft keyboard visibility from layout changes of the first content child. The gap
     * between the root height and the visible frame counts as a keyboard when it exceeds 160 dp.
     * Example at density 2.0: a 700 px gap is above 320 px, so the keyboard counts as shown.
     */
    public final void setKeyboardListener(final BooleanCallback callback) {
        final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private final Rect r = new Rect();

                    @Override
                    public void onGlobalLayout() {
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        // The Rect is reused across layouts. isKeyboardShown is compared, so the
                        // callback fires only when the state flips.
                        int heightDiff = activityRootView.getRootView().getHeight() - r.height();

                        // A height difference above 160dp is taken as the soft keyboard being shown
                        boolean keyboardShown = heightDiff > density * 160;

                        if (keyboardShown == isKeyboardShown) {
                            return;
                        }

                        isKeyboardShown = keyboardShown;
                        callback.onKeyboardToggled(keyboardShown);
                    }
                });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1100 is the request code for the picker whose result is passed on with the saved
        // cameraImageUri.
        if (requestCode == 1100){
            InputActivity.handlePickedUris(resultCode, intent, getContentResolver(), cameraImageUri, this);

        }
    }


    /**
     * The layout mode follows the new orientation, and the banner strip becomes 32 dp high in
     * landscape and 50 dp otherwise. For users who have not purchased, the banner view is rebuilt.
     * A missing view is recorded instead of thrown.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        uiHandler.removeCallbacks(hideRunnable);
        int orientation = newConfig.orientation;
        try {
            applyTextSizeMode(orientation);

            // applyTextSizeMode receives the orientation number, so landscape (2) selects its
            // full-screen mode.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //横向き
                bannerLayout.getLayoutParams().height = (int)(32f*density);

            }else{
                //縦向き
                bannerLayout.getLayoutParams().height = (int)(50f*density);
            }

            // Admob
            if(adView != null) {
                // The old banner is paused, destroyed and removed, and a new smart banner with the
                // same id goes into the same container before loadBanner runs.
                if (!cardPrefs.getBoolean("purchased", false)) {
                    adView.pause();
                    adView.destroy();

                    LinearLayout linearLayout = findViewById(R.id.mobLinear);
                    linearLayout.removeView(adView);
                    adView = new com.google.android.gms.ads.AdView(this);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setId(R.id.adView);
                    linearLayout.addView(adView);
                    loadBanner();
                }
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onConfigurationChanged(newConfig);

    }
    Boolean menuOriginalFavorite;
    /**
     * 0 means no pause. 1 means autoplay was stopped for a seek drag. 2 means the serviceEnd
     * broadcast arrived afterwards, so the seek handler restarts playback.
     */
    int seekPauseState;
    int editBoxNo;

    //card list operate variables
    int memorizedState=0, originalMemorized=0, notRepeatValue=0;
    int categoryValue=1;
    int editDialogStartMode;
    int seekBarProgressRes;

    //Dialog
    AlertDialog donateDialog;
    /**
     * Shown at the end of the deck. A click starts a new pass through resetCardOrder.
     */
    ImageButton shuffleButton;
    LinearLayout bannerLayout;

    /**
     * Sets up the screen in a fixed order: redirect unless the stored activity is card or a widget
     * opened it, apply the language, pick the theme and its prefs before setContentView, look up
     * views, build TTS, ads and listeners, redraw the card with showCard(true), then wire the menu
     * and the helper bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MyApplication.startupMillis =System.currentTimeMillis()- MyApplication.startTime;
        Log.d("onCreate","CardOnCreate:"+ MyApplication.startupMillis);

        cardPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Opening from a widget marks the session as card. Any other entry while activity is not
        // card resets nexttime and redirects to MainActivity.
        if(cardPrefs.getString("activity","main").equals("card") || getIntent().getStringExtra("from_widget_action") != null){
            SharedPreferences.Editor e = cardPrefs.edit();
            e.putString("activity","card");
            e.apply();
        }else{
            SharedPreferences.Editor e = cardPrefs.edit();
            e.putInt("nexttime",0);
            e.apply();
            startActivity(new Intent(getApplication(), MainActivity.class));
            finish();
            return;
        }

        resources = getResources();

        // The saved app language is set: zh_CN and zh_TW map to the Chinese locale constants, and
        // anything else is used as a language code. It becomes the default and is pushed into the
        // resources before any string is read.
        String locale=cardPrefs.getString("locale",null);
        if(locale != null) {
            Locale currentLocale;
            if (locale.equals("zh_CN")) {
                currentLocale = Locale.SIMPLIFIED_CHINESE;
            } else if (locale.equals("zh_TW")) {
                currentLocale = Locale.TRADITIONAL_CHINESE;
            } else {
                currentLocale = new Locale(locale);
            }
            Locale.setDefault(currentLocale);
            Configuration config = new Configuration();
            config.locale = currentLocale;
            resources.updateConfiguration(config, null);
        }

        // Themes 1 to 4 pick a colour style and prefs file theme1 to theme4; any other value uses
        // the orange style and theme0. Every per-theme setting read later comes from this prefs.
        int theme=cardPrefs.getInt("theme", 0);
        switch (theme) {
            case 1:
                colorIndex=R.style.AppTheme_Green;
                prefs=getSharedPreferences("theme1",MODE_PRIVATE);
                break;
            case 2:
                colorIndex=R.style.AppTheme_Purple;
                prefs=getSharedPreferences("theme2",MODE_PRIVATE);
                break;
            case 3:
                colorIndex=R.style.AppTheme_Blue;
                prefs=getSharedPreferences("theme3",MODE_PRIVATE);
                break;
            case 4:
                colorIndex=R.style.AppTheme_Pink;
                prefs=getSharedPreferences("theme4",MODE_PRIVATE);
                break;
            default:
                colorIndex=R.style.AppTheme_Orange;
                prefs=getSharedPreferences("theme0",MODE_PRIVATE);
                break;
        }

        // setTheme runs before setContentView and the attribute lookups below, so the layout and
        // attributes resolve against the chosen theme.
        setTheme(colorIndex);

        Resources.Theme mtheme = getTheme();
        TypedValue value3 = new TypedValue();
        TypedValue accentValue = new TypedValue();
        // Each lookup stores the attribute's resource id; that id becomes a colour or drawable
        // later.
        mtheme.resolveAttribute(R.attr.customColorAccent, value3, true);
        mtheme.resolveAttribute(R.attr.customColorAccentAlpha, accentValue, true);
        accentColor=value3.resourceId;
        accentAlphaRes=accentValue.resourceId;
        TypedValue checkBoxDrawable = new TypedValue();
        mtheme.resolveAttribute(R.attr.customCheckBoxDrawable, checkBoxDrawable, true);
        checkBoxRes=checkBoxDrawable.resourceId;
        TypedValue radioButtonDrawable = new TypedValue();
        mtheme.resolveAttribute(R.attr.customRadioButtonDrawable, radioButtonDrawable, true);
        radioButtonRes=radioButtonDrawable.resourceId;
        TypedValue seekBarDrawable = new TypedValue();
        mtheme.resolveAttribute(R.attr.customProgress, seekBarDrawable, true);
        seekBarProgressRes=seekBarDrawable.resourceId;
        TypedValue thumbDrawable = new TypedValue();
        mtheme.resolveAttribute(R.attr.customSwitchThumb, thumbDrawable, true);
        switchThumbRes=thumbDrawable.resourceId;
        TypedValue trackDrawable = new TypedValue();
        mtheme.resolveAttribute(R.attr.customSwitchBackground, trackDrawable, true);
        switchTrackRes=trackDrawable.resourceId;

        nextDrawable = (LayerDrawable) ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_next_a, getTheme());
        Drawable arrowToNext = DrawableCompat.wrap(nextDrawable.findDrawableByLayerId(R.id.front));
        DrawableCompat.setTint(arrowToNext, ContextCompat.getColor(this, accentColor));
        Drawable rectToNext = DrawableCompat.wrap(nextDrawable.findDrawableByLayerId(R.id.back));
        DrawableCompat.setTint(rectToNext, ContextCompat.getColor(this, R.color.BackgroundLight));

        nextDrawableBackward = (LayerDrawable) ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_next_q, getTheme());
        Drawable arrowToNext2 = DrawableCompat.wrap(nextDrawableBackward.findDrawableByLayerId(R.id.front));
        DrawableCompat.setTint(arrowToNext2, ContextCompat.getColor(this, accentColor));
        Drawable rectToNext2 = DrawableCompat.wrap(nextDrawableBackward.findDrawableByLayerId(R.id.back));
        DrawableCompat.setTint(rectToNext2, ContextCompat.getColor(this, R.color.BackgroundLight));

        // playIcon and pauseIcon are the previous button's icons after a question and after an
        // answer.
        pauseIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_prev_aq, getTheme());
        playIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_prev_qq, getTheme());

        setContentView(R.layout.activity_card);

        // density is needed by applyDisplayVisibility below and by every dp conversion.
        density = resources.getDisplayMetrics().density;

        //Buttons in menu
        detailGroup=findViewById(R.id.detailGroup);
        hintGroup=findViewById(R.id.menuGroup);

        nextButton=findViewById(R.id.nextbutton);
        prevButton = findViewById(R.id.prevbutton);
        editButton = findViewById(R.id.editbutton);
        categoryText=findViewById(R.id.category);
        cardTagText=findViewById(R.id.tagText);
        detailIcon=findViewById(R.id.tagImage);
        totalNoText =findViewById(R.id.totalnoText);

        cardHeader =findViewById(R.id.fromlanguage);
        cardTitle =findViewById(R.id.intolanguage);
        cat1Text =findViewById(R.id.cat1);
        cat2Text =findViewById(R.id.cat2);
        cat3Text =findViewById(R.id.cat3);
        detailTitle =findViewById(R.id.detailTitle);
        cat1Label =findViewById(R.id.cat1Label);
        cat2Label =findViewById(R.id.cat2Label);
        infoLabel =findViewById(R.id.infoLabel);
        infoText =findViewById(R.id.infoText);
        memoText = findViewById(R.id.memo);
        orderText =findViewById(R.id.random);
        periodText=findViewById(R.id.period);
        maxCountText=findViewById(R.id.max);
        // applyDisplayVisibility needs the views found just above and reads density.
        applyDisplayVisibility();

        tagSelector = new TagSelector();
        tagChanges = new ArrayList<>();
        dbHelper = new FlashcardDatabaseHelper(getApplicationContext());

        // Both engines use this activity as their listener, so onInit runs once for each. The
        // engine package comes from ttsengineE or ttsengineJ.
        englishTts = new TextToSpeech(this, this, prefs.getString("ttsengineE", "com.google.android.tts"));
        japaneseTts = new TextToSpeech(this, this, prefs.getString("ttsengineJ","com.google.android.tts"));
        // englishSpeechPlayer and japaneseSpeechPlayer are the voice players used before platform TTS. Each is
        // given a locale and a voice name from the theme prefs.
        englishSpeechPlayer= new SpeechPlayer(CardActivity.this, this, prefs.getString("hqlocale_e", "en-US"), prefs.getString("hqvoice_e", "en-US-Wavenet-A"), prefs);
        japaneseSpeechPlayer= new SpeechPlayer(CardActivity.this, this, prefs.getString("hqlocale_j", "en-US"), prefs.getString("hqvoice_j", "en-US-Wavenet-A"), prefs);

        // The minimum swipe distance is 15% of the screen dpi, for example 480 dpi gives 72.
        minSwipeDistance=(int)(resources.getDisplayMetrics().densityDpi*0.15);

        // Any sound from SoundService is stopped when the study screen opens.
        stopService(new Intent(getApplicationContext(), SoundService.class));

        bannerLayout =findViewById(R.id.donateL);
        Button donateButton = findViewById(R.id.donateB);
        // The donation button and the whole donation layout both open the settings screen with
        // askdonate set.
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), SettingsActivity.class);
                intent.putExtra("askdonate",true);
                startActivity(intent);
            }
        });
        bannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), SettingsActivity.class);
                intent.putExtra("askdonate",true);
                startActivity(intent);
            }
        });

        app=((MyApplication)getApplication());
        // Users who have not purchased get the banner and, through loadBanner, interstitials.
        // Purchased users have the ad views hidden and interstitialAd cleared.
        if(!cardPrefs.getBoolean("purchased", false)) {
            adView = findViewById(R.id.adView);
            adView.setMinimumHeight(AdSize.SMART_BANNER.getHeightInPixels(this));
            loadBanner();
        }else{
            interstitialAd=null;
            findViewById(R.id.mobLinear).setVisibility(View.GONE);
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        // dispatchTouchEvent feeds this detector for the whole window, so swipes work over any
        // view.
        gestureDetector = new GestureDetector(this, gestureListener);

        // Header and title swap when the question column is not english, so the header always
        // names the question language.
        if(prefs.getString("translatefrom","english").equals("english")){
            cardHeader.setText(prefs.getString("language_1",getString(R.string.english)));
            cardTitle.setText(prefs.getString("language_2",getString(R.string.japanese)));
        }else{
            cardTitle.setText(prefs.getString("language_1",getString(R.string.english)));
            cardHeader.setText(prefs.getString("language_2",getString(R.string.japanese)));
        }
        tagFilterText=findViewById(R.id.tag);
        String[] maxItems = resources.getStringArray(R.array.maxItems);
        // maxnum indexes the maxItems array, and a non-zero index means a cap. countCards parses
        // this label's text as that cap, so the array entries must be plain integers from index 1
        // on.
        maxCountText.setText(maxItems[prefs.getInt("maxnum", 0)]);
        if(prefs.getInt("maxnum", 0)!=0){
            maxCountText.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        tagFilterText.setText(prefs.getString("tag",getString(R.string.alltags)));
        // A | in the tag filter means several tags, which are shown in a smaller size.
        if(!tagFilterText.getText().toString().contains("|")) {
            tagFilterText.setTextSize(20);
        }else{
            tagFilterText.setTextSize(15);
        }
        cat1Text.setText(prefs.getString("category_1",getString(R.string.word)));
        cat2Text.setText(prefs.getString("category_2",getString(R.string.phrase)));
        cat3Text.setText(prefs.getString("category_3",getString(R.string.sentence)));
        // Each filter label is highlighted by searching the stored SQL fragment for the condition
        // text that filter adds.
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("category = 1")) {
            cat1Text.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("category = 2")) {
            cat2Text.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("category = 3")) {
            cat3Text.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        // memorized < 2 includes both states, so the memo label shows a star, a plus sign and a
        // faded star.
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized < 2")) {
            memoText.setTextColor(ContextCompat.getColor(this, accentColor));
            String accentHex="#"+Integer.toHexString(ContextCompat.getColor(this,R.color.color666)& 0x00ffffff);
            String primaryAHex="#"+Integer.toHexString(ContextCompat.getColor(this,R.color.colorPrimary)& 0x00ffffff)+"a";
            memoText.setText(HtmlCompat.fromHtml("★<font color=\""+accentHex+"\">+</font>"+"<font color=\""+primaryAHex+"\">★</font>",HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else if (cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")) {
            memoText.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        orderText.setTextColor(ContextCompat.getColor(this, accentColor));
        // Only these three order clauses have labels; any other stored clause leaves the label's
        // layout text.
        switch (prefs.getString("order", "inputdate DESC")){
            case "RANDOM()" :
                orderText.setText(R.string.random);
                break;
            case "inputdate ASC":
                orderText.setText(R.string.oldnew);
                break;
            case "inputdate DESC":
                orderText.setText(R.string.newold);
                break;
        }
        // Periods 2 and 3 show a week or month count, stored zero-based, so 0 shows 1. Period 4
        // shows a range whose years are stored as offsets added to 2008, with months and days
        // stored zero-based. Period 1 leaves the label as it is.
        switch (prefs.getInt("period", 1)) {
            case 2:
                periodText.setText(prefs.getInt("weeknum", 0) + 1 + resources.getString(R.string.week));
                break;
            case 3:
                periodText.setText(prefs.getInt("monthnum", 0) + 1 + resources.getString(R.string.month));
                break;
            case 4:
                periodText.setText(prefs.getInt("fromyear", 0) + 2008 + "/" + (prefs.getInt("frommonth", 0) + 1) + "/" + (prefs.getInt("fromdate", 0) + 1) + "-" + (prefs.getInt("toyear", 0) + 2008) + "/" + (prefs.getInt("tomonth", 0) + 1) + "/" + (prefs.getInt("todate", 0) + 1));
                break;
        }
        if(TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())==ViewCompat.LAYOUT_DIRECTION_RTL)detailIcon.setScaleType(ImageView.ScaleType.FIT_START);

        nowNoText =findViewById(R.id.nownoText);
        frontScroll=findViewById(R.id.cardTextScroll);
        backScroll=findViewById(R.id.oldCardTextScroll);
        frontText=findViewById(R.id.cardText);
        backText =findViewById(R.id.oldCardText);
        // Hardware layers let the rotate, scale and flip animations redraw both card views from
        // cached layers.
        frontScroll.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        backScroll.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        // links in the card texts are clickable, the texts are not editable
        linkMovement = new LinkTouchMovement();
        linkMovement.setOnLinkClickListener(new LinkTouchMovement.OnLinkClickListener() {
            @Override
            public void onLinkClick(TextView textView, Uri uri) {
                isShowingAnswer = false;
                // Content URIs come from dAFc_ image links and open in an image viewer with URI
                // grants. Other links open in a custom tab, set up as in openInBrowser.
                if(uri.toString().startsWith("content")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    }catch(ActivityNotFoundException e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return;
                }
                // Clearing isShowingAnswer above tells onSingleTapConfirmed that this tap opened a
                // link.
                Intent clipIntent = new Intent(getApplicationContext(), CopyActivity.class);
                PendingIntent clipPendingIntent = PendingIntent.getActivity(getApplicationContext(), 10, clipIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                Bitmap copyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contacts_black_24dp);
                copyBitmap = tintBitmap(copyBitmap, ContextCompat.getColor(CardActivity.this, accentColor));
                Bitmap closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp);
                closeBitmap = tintBitmap(closeBitmap, ContextCompat.getColor(CardActivity.this, accentColor));

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setToolbarColor(ContextCompat.getColor(CardActivity.this, R.color.BackgroundLight))
                        .setStartAnimations(CardActivity.this, R.anim.slide_in_right, R.anim.slide_out_left)
                        .setExitAnimations(CardActivity.this, R.anim.slide_in_left, R.anim.slide_out_right)
                        .setCloseButtonIcon(closeBitmap)
                        .setActionButton(copyBitmap, "copy URL", clipPendingIntent)
                        .addDefaultShareMenuItem()
                        .build();

                String browserPackage = BrowserResolver.getPackageNameToUse(CardActivity.this, uri);
                if (browserPackage != null) customTabsIntent.intent.setPackage(browserPackage);

                try {
                    customTabsIntent.launchUrl(CardActivity.this, uri);
                } catch (ActivityNotFoundException | SecurityException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MyApplication.showToastRes(CardActivity.this, R.string.needbrowserapp, Toast.LENGTH_SHORT);
                }
            }
        });
        frontText.setMovementMethod(linkMovement);
        backText.setMovementMethod(linkMovement);

        memorizedButton = findViewById(R.id.memorizedcheckswitch);
        noRepeatButton = findViewById(R.id.notrepeatswitch);

        shuffleButton = findViewById(R.id.shufflebutton);
        shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.BackgroundLight));
        speakButton = findViewById(R.id.micImage);
        imageSearchButton = findViewById(R.id.imageImage);
        webSearchButton = findViewById(R.id.searchImage);
        actionButton = findViewById(R.id.voiceImage);

        // The tutorial hint stays until the first long press on the speech button sets tuto3.
        if(!cardPrefs.getBoolean("tuto3",false)){
            findViewById(R.id.tuto3).setVisibility(View.VISIBLE);
            findViewById(R.id.tuto3bal).setVisibility(View.VISIBLE);
        }

        playButton = findViewById(R.id.playImage);

        //edit button in card layout
        Drawable itemToUnderline = DrawableCompat.wrap(((LayerDrawable)editButton.getDrawable()).findDrawableByLayerId(R.id.front));
        DrawableCompat.setTint(itemToUnderline, ContextCompat.getColor(this, accentColor));

        loadingCover =findViewById(R.id.whiteSquare);
        progressBar2 =findViewById(R.id.loadingBar);
        loadingCover.setOnClickListener(new View.OnClickListener() {
            //to be clickable
            @Override
            public void onClick(View view) {
            }
        });

        fromNoText = findViewById(R.id.fromnoText);
        progressBar =findViewById(R.id.cardSeek);
        SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // isSeeking is true only while the user drags the seek bar. Position 0 is
                // pushed up to 1 because card numbers start at 1.
                if(isSeeking) {
                    if (i == 0) {
                        progressBar.setProgress(1);
                        i = 1;
                    }
                    nowNoText.setText("" + i);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // When dragging starts, the starting number is shown with an arrow, and autoplay,
                // if running, is stopped by clicking play.
                isSeeking = true;
                fromNoText.setText(nowNoText.getText()+"→");
                fromNoText.setVisibility(View.VISIBLE);
                // seekPauseState 1 records that autoplay was running and has been paused for the
                // drag. The play button is pressed again only once the value has become 2.
                if (cardPrefs.getBoolean("play",false)) {
                    seekPauseState = 1;
                    playButton.performClick();
                }else{
                    seekPauseState = 0;
                }
                nowNoText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Moves to the question of card targetNo. Cards already numbered are reached
                // directly. Beyond inputedno, the missing cards are numbered in the background
                // first.
                int targetNo=progressBar.getProgress();
                fromNoText.setVisibility(View.GONE);

                // nowno equal to targetNo: if an answer is showing (translatefrom), hideCard shows
                // the target's question; if its question is already showing, nothing changes.
                if (cardPrefs.getInt("nowno", 1) == targetNo) {
                    //return to same card
                    if (cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
                        hideCard();
                    }
                    isSeeking=false;
                    return;
                } else if (cardPrefs.getInt("nowno", 1) == targetNo + 1 && cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
                    //return to former question (same card)
                    showCurrentCard();
                    isSeeking=false;
                    return;
                }

                // Previous is enabled only for targets above card 1, and next is always enabled
                // after a seek.
                if(targetNo<=1){
                    prevButton.setEnabled(false);
                }else{
                    prevButton.setEnabled(true);
                }
                nextButton.setEnabled(true);
                shuffleButton.setVisibility(View.INVISIBLE);

                // Target already numbered, going forward: nowno becomes the target with
                // translatefrom, and hideCard shows its question. Going back: nowno becomes target
                // + 1 with translateinto, so showCurrentCard steps down to the target's question.
                if (cardPrefs.getInt("inputedno", 0) >= targetNo) {
                    SharedPreferences.Editor e = cardPrefs.edit();
                        if (cardPrefs.getInt("nowno", 1) < targetNo) {//answer side
                            e.putString("nextcard", "translatefrom");
                            e.putInt("nowno", targetNo);
                            e.apply();
                            hideCard();
                        } else {
                            e.putString("nextcard", "translateinto");
                            e.putInt("nowno", targetNo + 1);
                            e.apply();
                            showCurrentCard();
                        }
                    isSeeking=false;
                    // If autoplay was stopped for the drag, the restart waits 200 ms and happens
                    // only if serviceEnd has turned the state into 2 by then. The state is cleared
                    // either way.
                    if (seekPauseState == 1) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void test) {
                                if(seekPauseState ==2)playButton.performClick();
                                seekPauseState = 0;
                            }

                        }.execute();
                    }else if(seekPauseState ==2){
                        playButton.performClick();
                        seekPauseState = 0;
                    }
                } else {
                    // Jumps of more than 350 new cards show the loading cover while numbering
                    // runs.
                    if (targetNo - cardPrefs.getInt("inputedno", 0) > 350) {
                        loadingCover.setVisibility(View.VISIBLE);
                        progressBar2.setVisibility(View.VISIBLE);
                    }
                    // number the cards up to the target position in the chosen order
                    new AsyncTask<Void, Void, Void>() {
                        // inputed is read when the task is created and carried into onPostExecute
                        // as the new inputedno.
                        int inputed=cardPrefs.getInt("inputedno", 0);
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // When autoplay was stopped for the drag, numbering waits 200 ms
                            // before touching the table.
                            if(seekPauseState ==1){
                                try {Thread.sleep(200);} catch (InterruptedException e) {}
                            }
                            SQLiteDatabase sqldb;
                            sqldb = dbHelper.getWritableDatabase();

                            String query2;
                            Cursor cursor=null;
                            sqldb.beginTransaction();
                            try {
                                String order=prefs.getString("order","inputdate DESC");
                                // Numbers up to targetNo - inputed undrawn cards in the chosen
                                // order as inputed + 1, inputed + 2 and so on. Example: inputedno
                                // 5 and target 9 select 4 rows and give them 6 to 9.
                                int step = targetNo - inputed;
                                query2 = "SELECT _id"
                                        + " FROM cardstable"
                                        + " WHERE numorder = 0 AND" +
                                        cardPrefs.getString("conditionssql", " numorder = 0") +
                                        cardPrefs.getString("tagconditionssql", " tag != ''")
                                        + ") ORDER BY " + order + " LIMIT " + step + ";";
                                cursor = sqldb.rawQuery(query2, null);
                                while (cursor.moveToNext()) {
                                    inputed++;
                                    query2 ="UPDATE cardstable"
                                            + " SET numorder = "+inputed +" WHERE _id = " + cursor.getInt(0)+";";
                                    sqldb.execSQL(query2);
                                }
                                // All updates commit together in one transaction; an exception
                                // leaves it unmarked and endTransaction rolls it back.
                                sqldb.setTransactionSuccessful();
                            } catch (Exception e) {
                            } finally {
                                sqldb.endTransaction();
                                if(cursor!=null){
                                    cursor.close();
                                }
                            }
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void test) {
                            // Afterwards the position is the target's question: translatefrom with
                            // nowno at the target, so hideCard renders it.
                            loadingCover.setVisibility(View.GONE);
                            progressBar2.setVisibility(View.GONE);
                            SharedPreferences.Editor e = cardPrefs.edit();
                            e.putString("nextcard", "translatefrom");
                            e.putInt("nowno", targetNo);
                            e.putInt("inputedno", inputed);
                            e.apply();
                            hideCard();
                            isSeeking=false;
                            if(seekPauseState ==2) {
                                playButton.performClick();
                                seekPauseState=0;
                            }
                        }

                        // A cancelled task ends the same way as a finished one, removing the cover
                        // and showing the target.
                        @Override
                        protected void onCancelled() {
                            loadingCover.setVisibility(View.GONE);
                            progressBar2.setVisibility(View.GONE);
                            SharedPreferences.Editor e = cardPrefs.edit();
                            e.putString("nextcard", "translatefrom");
                            e.putInt("nowno", targetNo);
                            e.putInt("inputedno", inputed);
                            e.apply();
                            hideCard();
                            isSeeking=false;
                            if(seekPauseState ==2) {
                                playButton.performClick();
                                seekPauseState=0;
                            }
                        }
                    }.execute();
                }
            }
        };
        progressBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // The add button's front layer takes the accent colour, like the edit button's.
        addButton = findViewById(R.id.Buttonnew1);
        Drawable drawable1 = DrawableCompat.wrap(((LayerDrawable)addButton.getDrawable()).findDrawableByLayerId(R.id.front));
        DrawableCompat.setTint(drawable1, ContextCompat.getColor(this, accentColor));

        imageSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Image search uses the back view's text with notes and example lines removed,
                // URL-encoded into the query.
                String Question2=removeBracketedNotes(backText.getText().toString(), getString(R.string.eg));

                String encodedWord = "https://www.google.com/search?q=" + Uri.encode(Question2)+"&tbm=isch";
                openInBrowser(encodedWord,false);
            }
        });
        webSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //with "", and auxtext.
                String Question2=removeBracketedNotes(backText.getText().toString(), getString(R.string.eg));
                // With searchaux on, the text is quoted and followed by the first language's name
                // to narrow the web search.
                if(prefs.getBoolean("searchaux",true))Question2="\""+Question2+"\" "+prefs.getString("language_1",resources.getString(R.string.english));
                String encodedWord = "https://www.google.com/search?q=" + Uri.encode(Question2);
                openInBrowser(encodedWord,false);
            }
        });

        // A long press toggles cardPrefs autospeech and dismisses the tutorial hint for good.
        // While autoplay runs, the service gets autoSpeechOff or autoSpeechOn along with the
        // prepared front text.
        actionButton.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!cardPrefs.getBoolean("tuto3",false)){
                    cardPrefs.edit().putBoolean("tuto3",true).apply();
                    findViewById(R.id.tuto3).setVisibility(View.GONE);
                    findViewById(R.id.tuto3bal).setVisibility(View.GONE);
                }

                if (cardPrefs.getBoolean("autospeech", false)) {
                    actionButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    actionButton.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                    SharedPreferences.Editor e = cardPrefs.edit();
                    e.putBoolean("autospeech", false);
                    e.apply();
                    if(cardPrefs.getBoolean("play",false)){
                        PlayService.startSpeech(getApplicationContext(), prepareForSpeech(frontText.getText().toString()),"autoSpeechOff");
                    }
                } else {
                    actionButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, accentColor), PorterDuff.Mode.SRC_IN);
                    actionButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                    SharedPreferences.Editor e = cardPrefs.edit();
                    e.putBoolean("autospeech", true);
                    e.apply();
                    if(cardPrefs.getBoolean("play",false)){
                        PlayService.startSpeech(getApplicationContext(), prepareForSpeech(frontText.getText().toString()),"autoSpeechOn");
                    }
                }
                    return true;
                }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap speaks the back view's text or stops speech already running; see
                // speakText. The TTS help dialog follows when the engines are not usable.
                String Question3=backText.getText().toString();
                speakText(Question3);
                if(!isSpeechEnabled || (!englishTtsReady && !cardPrefs.getBoolean("ttsok",false))){
                    showTtsDialog();
                }
            }
        });

        // The builder is shared by every long press; the view and buttons are set on it again each
        // time.
        AlertDialog.Builder reReadViewBuilder = new AlertDialog.Builder(CardActivity.this);
        // Opens the autoplay settings: repeat, two question-answer-question switches, and bars for
        // speed, thinking, answer, pitch and volume per language. Each bar stores progress / 10:
        // speed 0.1 to 4.0, times 0.1 to 20.0, pitch 0.1 to 2.0, and volume 0 to 1.0.
        playButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                LinearLayout layout = new LinearLayout(CardActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView titleView=new TextView(CardActivity.this);
                titleView.setText(getString(R.string.settingsforautoplay));
                titleView.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));
                titleView.setTextSize(20);
                titleView.setPadding((int) (16* density), (int) (16* density), (int) (16* density), (int) (16* density));
                ScrollView scrollView=new ScrollView(CardActivity.this);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

                LinearLayout layout2 = new LinearLayout(CardActivity.this);
                layout2.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (4 * density));
                layout2.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView ej_speedtext = new TextView(CardActivity.this), je_speedtext = new TextView(CardActivity.this),
                        ej_thinktext = new TextView(CardActivity.this), je_thinktext = new TextView(CardActivity.this),
                        ej_anstext = new TextView(CardActivity.this), je_anstext = new TextView(CardActivity.this),
                        ej_pitchtext = new TextView(CardActivity.this), je_pitchtext = new TextView(CardActivity.this),
                        ej_volumetext = new TextView(CardActivity.this), je_volumetext = new TextView(CardActivity.this);

                String language_1=prefs.getString("language_1",getString(R.string.english));
                String language_2= prefs.getString("language_2",getString(R.string.japanese));

                ej_speedtext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                je_speedtext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                ej_thinktext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                je_thinktext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                ej_anstext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                je_anstext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                ej_pitchtext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                je_pitchtext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                ej_volumetext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                je_volumetext.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));

                ej_speedtext.setText(getString(R.string.readingspeed)+language_1);
                je_speedtext.setText(getString(R.string.readingspeed)+language_2);
                ej_thinktext.setText(getString(R.string.thinkingtime)+language_1+getString(R.string.into)+language_2);
                je_thinktext.setText(getString(R.string.thinkingtime)+language_2+getString(R.string.into)+language_1);
                ej_anstext.setText(getString(R.string.answertime)+language_1+getString(R.string.into)+language_2);
                je_anstext.setText(getString(R.string.answertime)+language_2+getString(R.string.into)+language_1);
                ej_pitchtext.setText(getString(R.string.pitch)+language_1);
                je_pitchtext.setText(getString(R.string.pitch)+language_2);
                ej_volumetext.setText(getString(R.string.volume)+language_1);
                je_volumetext.setText(getString(R.string.volume)+language_2);

                ej_speedtext.setLayoutParams(txtParams);
                je_speedtext.setLayoutParams(txtParams);
                ej_thinktext.setLayoutParams(txtParams);
                je_thinktext.setLayoutParams(txtParams);
                ej_anstext.setLayoutParams(txtParams);
                je_anstext.setLayoutParams(txtParams);
                ej_pitchtext.setLayoutParams(txtParams);
                je_pitchtext.setLayoutParams(txtParams);
                ej_volumetext.setLayoutParams(txtParams);
                je_volumetext.setLayoutParams(txtParams);

                SwitchCompat playRepeatSwitch = new SwitchCompat(new ContextThemeWrapper(CardActivity.this, colorIndex));
                playRepeatSwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, switchThumbRes, getTheme()));
                playRepeatSwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, switchTrackRes, getTheme()));
                playRepeatSwitch.setPadding(0, (int) (8 * density), (int) (16 * density), (int) (8 * density));
                playRepeatSwitch.setText(getString(R.string.repeat));
                playRepeatSwitch.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                playRepeatSwitch.setChecked(prefs.getBoolean("playrepeat", false));
                playRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("playrepeat", isChecked);
                        e.apply();
                    }
                });

                SwitchCompat qaqEJSwitch = new SwitchCompat(new ContextThemeWrapper(CardActivity.this, colorIndex));
                qaqEJSwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, switchThumbRes, getTheme()));
                qaqEJSwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, switchTrackRes, getTheme()));
                qaqEJSwitch.setPadding(0, (int) (8 * density), (int) (16 * density), (int) (8 * density));
                qaqEJSwitch.setText(getString(R.string.qaq) + language_1 + getString(R.string.into) + language_2);
                SwitchCompat qaqJESwitch = new SwitchCompat(new ContextThemeWrapper(CardActivity.this, colorIndex));
                qaqJESwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, switchThumbRes, getTheme()));
                qaqJESwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, switchTrackRes, getTheme()));
                qaqJESwitch.setPadding(0, (int) (8 * density), (int) (16 * density), (int) (16 * density));
                qaqJESwitch.setText(getString(R.string.qaq) + language_2 + getString(R.string.into) + language_1);
                qaqEJSwitch.setChecked(prefs.getBoolean("qaqej", false));
                qaqJESwitch.setChecked(prefs.getBoolean("qaqje", false));
                qaqEJSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("qaqej", isChecked);
                        e.apply();
                    }
                });
                qaqJESwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("qaqje", isChecked);
                        e.apply();
                    }
                });

                // Margins are set on txtParams after the labels received it. All views share this
                // object, so labels and bars all get the margins.
                txtParams.setMargins((int) (8 * density), 0, (int) (8 * density), (int) (8 * density));
                SeekBar ej_speedbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        je_speedbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        ej_thinkbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        je_thinkbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        ej_ansbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        je_ansbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        ej_pitchbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        je_pitchbar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        ej_volumebar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                        je_volumebar = new SeekBar(new ContextThemeWrapper(CardActivity.this, colorIndex));

                ej_speedbar.setPadding(0,0,0,0);
                je_speedbar.setPadding(0,0,0,0);
                ej_thinkbar.setPadding(0,0,0,0);
                je_thinkbar.setPadding(0,0,0,0);
                ej_ansbar.setPadding(0,0,0,0);
                je_ansbar.setPadding(0,0,0,0);
                ej_pitchbar.setPadding(0,0,0,0);
                je_pitchbar.setPadding(0,0,0,0);
                ej_volumebar.setPadding(0,0,0,0);
                je_volumebar.setPadding(0,0,0,0);

                if(Build.VERSION.SDK_INT>23){
                    ej_speedbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    je_speedbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    ej_thinkbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    je_thinkbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    ej_ansbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    je_ansbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    ej_pitchbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    je_pitchbar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    ej_volumebar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                    je_volumebar.setForeground(ContextCompat.getDrawable(CardActivity.this, R.drawable.ripple_seek));
                }
                ej_speedbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                je_speedbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                ej_thinkbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                je_thinkbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                ej_ansbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                je_ansbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                ej_pitchbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                je_pitchbar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                ej_volumebar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));
                je_volumebar.setBackgroundColor(ContextCompat.getColor(CardActivity.this, R.color.Transparent));

                ej_speedbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                je_speedbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                ej_thinkbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                je_thinkbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                ej_ansbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                je_ansbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                ej_pitchbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                je_pitchbar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                ej_volumebar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                je_volumebar.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));

                ej_speedbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                je_speedbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));

                // The thinking and answer bars for the inactive direction are drawn gray, and the
                // active direction's switch label takes the accent colour.
                if (prefs.getString("translatefrom","english").equals("english")) {
                    ej_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                    je_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    ej_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                    je_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    qaqEJSwitch.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                    qaqJESwitch.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                }else{
                    ej_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    je_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                    ej_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    je_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                    qaqEJSwitch.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                    qaqJESwitch.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                }
                ej_pitchbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                je_pitchbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                ej_volumebar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));
                je_volumebar.setProgressDrawable(ResourcesCompat.getDrawable(resources, seekBarProgressRes, getTheme()));

                ej_speedbar.setLayoutParams(txtParams);
                je_speedbar.setLayoutParams(txtParams);
                ej_thinkbar.setLayoutParams(txtParams);
                je_thinkbar.setLayoutParams(txtParams);
                ej_ansbar.setLayoutParams(txtParams);
                je_ansbar.setLayoutParams(txtParams);
                ej_pitchbar.setLayoutParams(txtParams);
                je_pitchbar.setLayoutParams(txtParams);
                ej_volumebar.setLayoutParams(txtParams);
                je_volumebar.setLayoutParams(txtParams);

                ej_speedbar.setMax(40);
                je_speedbar.setMax(40);
                ej_thinkbar.setMax(200);
                je_thinkbar.setMax(200);
                ej_ansbar.setMax(200);
                je_ansbar.setMax(200);
                ej_pitchbar.setMax(20);
                je_pitchbar.setMax(20);
                ej_volumebar.setMax(10);
                je_volumebar.setMax(10);

                // Stored floats are shown times 10; for example, readinge 1.5 puts the bar at 15.
                ej_speedbar.setProgress((int) (10 * prefs.getFloat("readinge", 1)));
                je_speedbar.setProgress((int) (10 * prefs.getFloat("readingj", 1)));
                ej_thinkbar.setProgress((int) (10 * prefs.getFloat("thinkinge", 5)));
                je_thinkbar.setProgress((int) (10 * prefs.getFloat("thinkingj", 5)));
                ej_ansbar.setProgress((int) (10 * prefs.getFloat("answere", 5)));
                je_ansbar.setProgress((int) (10 * prefs.getFloat("answerj", 5)));
                ej_pitchbar.setProgress((int) (10 * prefs.getFloat("pitche", 1)));
                je_pitchbar.setProgress((int) (10 * prefs.getFloat("pitchj", 1)));
                ej_volumebar.setProgress((int) (10 * prefs.getFloat("volumee", 1)));
                je_volumebar.setProgress((int) (10 * prefs.getFloat("volumej", 1)));
                SeekBar.OnSeekBarChangeListener ej_speedBarListener =    new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only the volume bars may go down to 0
                        if (progress == 0) {
                            if(seekBar!=ej_volumebar && seekBar!=je_volumebar){
                                seekBar.setProgress(1);
                                progress=1;
                            }
                        }
                        // One listener serves all ten bars, and the seekBar identity decides which
                        // key is written.
                        SharedPreferences.Editor edit = prefs.edit();
                        if (seekBar == ej_speedbar) {
                            edit.putFloat("readinge", progress / 10f);
                        }
                        if (seekBar == je_speedbar) {
                            edit.putFloat("readingj", progress / 10f);
                        }
                        if (seekBar == ej_thinkbar) {
                            edit.putFloat("thinkinge", progress / 10f);
                        }
                        if (seekBar == je_thinkbar) {
                            edit.putFloat("thinkingj", progress / 10f);
                        }
                        if (seekBar == ej_ansbar) {
                            edit.putFloat("answere", progress / 10f);
                        }
                        if (seekBar == je_ansbar) {
                            edit.putFloat("answerj", progress / 10f);
                        }
                        if (seekBar == ej_pitchbar) {
                            edit.putFloat("pitche", progress / 10f);
                        }
                        if (seekBar == je_pitchbar) {
                            edit.putFloat("pitchj", progress / 10f);
                        }
                        if (seekBar == ej_volumebar) {
                            edit.putFloat("volumee", progress / 10f);
                        }
                        if (seekBar == je_volumebar) {
                            edit.putFloat("volumej", progress / 10f);
                        }
                        edit.apply();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                };
                ej_speedbar.setOnSeekBarChangeListener(ej_speedBarListener);
                je_speedbar.setOnSeekBarChangeListener(ej_speedBarListener);
                ej_thinkbar.setOnSeekBarChangeListener(ej_speedBarListener);
                je_thinkbar.setOnSeekBarChangeListener(ej_speedBarListener);
                ej_ansbar.setOnSeekBarChangeListener(ej_speedBarListener);
                je_ansbar.setOnSeekBarChangeListener(ej_speedBarListener);
                ej_pitchbar.setOnSeekBarChangeListener(ej_speedBarListener);
                je_pitchbar.setOnSeekBarChangeListener(ej_speedBarListener);
                ej_volumebar.setOnSeekBarChangeListener(ej_speedBarListener);
                je_volumebar.setOnSeekBarChangeListener(ej_speedBarListener);

                layout2.addView(playRepeatSwitch);
                layout2.addView(qaqEJSwitch);
                layout2.addView(qaqJESwitch);
                layout2.addView(ej_speedtext);
                layout2.addView(ej_speedbar);
                layout2.addView(je_speedtext);
                layout2.addView(je_speedbar);
                layout2.addView(ej_thinktext);
                layout2.addView(ej_thinkbar);
                layout2.addView(ej_anstext);
                layout2.addView(ej_ansbar);
                layout2.addView(je_thinktext);
                layout2.addView(je_thinkbar);
                layout2.addView(je_anstext);
                layout2.addView(je_ansbar);
                layout2.addView(ej_pitchtext);
                layout2.addView(ej_pitchbar);
                layout2.addView(je_pitchtext);
                layout2.addView(je_pitchbar);
                layout2.addView(ej_volumetext);
                layout2.addView(ej_volumebar);
                layout2.addView(je_volumetext);
                layout2.addView(je_volumebar);

                scrollView.addView(layout2);

                layout.addView(titleView);
                layout.addView(scrollView);

                reReadViewBuilder.setView(layout);
                reReadViewBuilder.setPositiveButton(getString(R.string.reset),null);
                reReadViewBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                reReadViewBuilder.setNeutralButton(getString(R.string.reiteration), null);
                final AlertDialog reReadView=reReadViewBuilder.create();
                // Reset and reiteration are rewired in onShow, so clicking them changes the bars
                // without closing the dialog.
                reReadView.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button resetButton = reReadView.getButton(AlertDialog.BUTTON_POSITIVE);
                        resetButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Defaults: speeds 1.0, thinking and answer times 5.0, pitch 1.0,
                                // volume 1.0, and both question-answer-question switches off.
                                ej_speedbar.setProgress(10);
                                je_speedbar.setProgress(10);
                                ej_thinkbar.setProgress(50);
                                je_thinkbar.setProgress(50);
                                ej_ansbar.setProgress(50);
                                je_ansbar.setProgress(50);
                                ej_pitchbar.setProgress(10);
                                je_pitchbar.setProgress(10);
                                ej_volumebar.setProgress(10);
                                je_volumebar.setProgress(10);
                                qaqEJSwitch.setChecked(false);
                                qaqJESwitch.setChecked(false);
                            }
                        });
                        Button reiterationButton = reReadView.getButton(AlertDialog.BUTTON_NEUTRAL);
                        reiterationButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Preset: first-language speed 1.0 and second 4.0; thinking times
                                // 5.0 and 0.1; answer times 0.1 and 5.0; volumes 1.0 and 0; qaqej
                                // on and qaqje off.
                                ej_speedbar.setProgress(10);
                                je_speedbar.setProgress(40);
                                ej_thinkbar.setProgress(50);
                                je_thinkbar.setProgress(1);
                                ej_ansbar.setProgress(1);
                                je_ansbar.setProgress(50);
                                ej_volumebar.setProgress(10);
                                je_volumebar.setProgress(0);
                                qaqEJSwitch.setChecked(true);
                                qaqJESwitch.setChecked(false);
                            }
                        });
                    }
                });
                reReadView.show();
                return true;
            }
        });

       // The play button reflects cardPrefs play when the screen is built.
       if (cardPrefs.getBoolean("play",false)) {
           playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), PorterDuff.Mode.SRC_IN);
           playButton.setTextColor(ContextCompat.getColor(this, accentColor));
       } else {
           playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
           playButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
       }
        Intent playIntent = new Intent(getApplicationContext(), PlayService.class);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Stopping halts the service. For users who have not purchased, with repeat
                    // on, after a repeated pass and not during a seek, the counters reset and an
                    // interstitial (at most seven counted) or the banner and donation screen
                    // follow.
                    if (cardPrefs.getBoolean("play",false)) {//going to stop
                        SharedPreferences.Editor e = cardPrefs.edit();
                        e.putBoolean("play",false);
                        e.apply();
                        playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                        playButton.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                        stopService(playIntent);
                        if (!cardPrefs.getBoolean("purchased", false)) {
                            if(prefs.getBoolean("playrepeat", false)) {
                                if (cardPrefs.getBoolean("repeated", false)) {
                                    if (seekPauseState == 0) {
                                        SharedPreferences.Editor e2 = cardPrefs.edit();
                                        e2.putBoolean("repeated", false);
                                        e2.putInt("nexttime", 0);
                                        e2.apply();
                                        if (cardPrefs.getInt("interstitialshowed", 0) <= 7 && interstitialAd!=null && adLoaded) {
                                            interstitialAd.show(CardActivity.this);
                                        }else {
                                            loadBanner();openDonateInterstitial();
                                        }
                                    }
                                }
                            }
                        }
                    } else {//going to start
                        // Starting works only while next is enabled, that is, not at the end of
                        // the deck. Speech already running is stopped, play is set, and the
                        // service gets the prepared front text with the start command.
                        if (nextButton.isEnabled()){
                            if (englishTts.isSpeaking()||japaneseTts.isSpeaking() || englishSpeechPlayer.isPlaying() || japaneseSpeechPlayer.isPlaying()) {
                                englishTts.stop();japaneseTts.stop();englishSpeechPlayer.stop();japaneseSpeechPlayer.stop();
                            }
                            SharedPreferences.Editor e = cardPrefs.edit();
                            e.putBoolean("play",true);
                            e.apply();
                            playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, accentColor), PorterDuff.Mode.SRC_IN);
                            playButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                            PlayService.startSpeech(getApplicationContext(), prepareForSpeech(frontText.getText().toString()), "start");
                            // The screen stays on until serviceEnd, serviceEndIS, the stop click
                            // or onPause clears the flag.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                // After either branch, the TTS help dialog appears when no engine initialised, or
                // when the default engine is not the expected one and the user has not dismissed
                // it.
                if(!isSpeechEnabled || (!englishTtsReady && !cardPrefs.getBoolean("ttsok",false))){
                    showTtsDialog();
                }

            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // isVoiceInputOn serves as the listening state here: while it is set, the button
                // stops voice input.
                if(!isVoiceInputOn) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(CardActivity.this,
                                Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED) {
                            startVoiceInput();
                        } else {
                            ActivityCompat.requestPermissions(CardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1011);
                        }
                    } else {
                        startVoiceInput();
                    }
                }else{
                    stopVoiceInput();
                }
            }
        });

        // Toggles the star for the card on screen and writes memorized for that position.
        // Not-repeat follows the star, except with a memorized = 1 filter: there, starring leaves
        // it alone, and unstarring sets it, so the card leaves that pass.
        memorizedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(memorizedFlag==0) {
                    Drawable iconToBold = memorizedButton.getCompoundDrawables()[1];
                    iconToBold.setColorFilter(ContextCompat.getColor(CardActivity.this, accentColor), PorterDuff.Mode.SRC_IN);
                    memorizedButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                    memorizedFlag=1;
                    if(notRepeatFlag==0 && !cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")){
                        noRepeatButton.performClick();
                    }
                } else{
                    memorizedButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    memorizedButton.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                    memorizedFlag=0;
                    if(notRepeatFlag==-1 && !cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")){
                        noRepeatButton.performClick();
                    }else if(notRepeatFlag==0 && cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")){
                        noRepeatButton.performClick();
                    }
                }

                // The card on screen is at nowno, or at nowno - 1 when an answer is showing.
                // Positions outside 1..totalcardsno are not written.
                int targetNo=cardPrefs.getInt("nowno", 1);
                if(cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom"))targetNo--;
                if(targetNo>=1 && targetNo<=cardPrefs.getInt("totalcardsno",0)) {
                    SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
                    String query2 = " UPDATE"
                            + " cardstable"
                            + " SET"
                            + " memorized = " + memorizedFlag
                            + " WHERE"
                            + " numorder = " + targetNo + ";";
                    Cursor cursor = null;
                    sqldb.beginTransaction();
                    try {
                        cursor = sqldb.rawQuery(query2, null);
                        cursor.moveToNext();
                        sqldb.setTransactionSuccessful();
                    } catch (Exception e) {
                    } finally {
                        if(cursor!=null){
                            cursor.close();
                        }
                        sqldb.endTransaction();
                    }
                }
            }
        });

        noRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears not-repeat when it is set, unless the star and filter conflict (starred
                // with memorized = 0, or unstarred with memorized = 1). In those cases, and
                // whenever it was clear, it sets -1.
                if(notRepeatFlag!=0 && !(memorizedFlag==1 && cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 0")) &&
                        !(memorizedFlag==0 && cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1"))){
                    noRepeatButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    noRepeatButton.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                    notRepeatFlag=0;
                }else{
                    Drawable iconToBold = noRepeatButton.getCompoundDrawables()[1];
                    iconToBold.setColorFilter(ContextCompat.getColor(CardActivity.this, accentColor), PorterDuff.Mode.SRC_IN);
                    noRepeatButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                    notRepeatFlag=-1;
                }

                int targetNo=cardPrefs.getInt("nowno", 1);
                if(cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom"))targetNo--;
                if(targetNo>=1 && targetNo<=cardPrefs.getInt("totalcardsno",0)) {

                    SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
                    String query2 = " UPDATE"
                            + " cardstable"
                            + " SET"
                            + " notrepeat = " + notRepeatFlag
                            + " WHERE"
                            + " numorder = " + targetNo + ";";

                    Cursor cursor = null;
                    sqldb.beginTransaction();
                    try {
                        cursor = sqldb.rawQuery(query2, null);
                        cursor.moveToNext();
                        sqldb.setTransactionSuccessful();
                    } catch (Exception e) {
                    } finally {
                        if(cursor!=null){
                            cursor.close();
                        }
                        sqldb.endTransaction();
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCard();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCurrentCard();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts numbered cards not marked not-repeat. With none left, a toast is shown
                // instead of a new pass.
                int cardCounts = countCards(" numorder > 0 AND notrepeat = 0","");
                if (cardCounts>0) {
                    resetCardOrder(cardCounts);
                } else {
                    MyApplication.showToast(CardActivity.this, getString(R.string.nocards), Toast.LENGTH_SHORT);
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CardActivity.this);
        // Builds and shows the add or edit dialog for both the edit and add buttons; v tells them
        // apart. Clicks while the dialog is showing do nothing. The widgets are created in code
        // each time, and both undo lists start fresh.
        final View.OnClickListener editButton2_ClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean alertDialogVisible;
                if (alertDialog!=null){
                    alertDialogVisible=alertDialog.isShowing();
                }else{
                    alertDialogVisible=false;
                }

                if (alertDialogVisible==false) {
                    tagChanges.clear();

                    TextView titleView = new TextView(CardActivity.this);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    titleView.setTextSize(15);
                    titleView.setPadding((int) (2* density), (int) (2* density), (int) (2* density), (int) (2* density));

                    TextView ej_view = new TextView(CardActivity.this), je_view = new TextView(CardActivity.this);
                    ej_view.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                    je_view.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color666));
                    ej_view.setText(prefs.getString("language_1", getString(R.string.english)));
                    je_view.setText(prefs.getString("language_2", getString(R.string.japanese)));

                    // Tapping the tag area opens TagSelector on tagTextView.
                    ImageButton tagImageButton = new ImageButton(CardActivity.this);
                    tagImageButton.setImageResource(R.drawable.ic_menu_tag);
                    tagImageButton.setPadding((int) (2* density), (int) (2* density), (int) (2* density), (int) (2* density));

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = 1.0f;

                    final TextView tagTextView = new TextView(CardActivity.this);
                    tagTextView.setPadding(0, 0, (int) (2* density), 0);
                    tagTextView.setLayoutParams(layoutParams);
                    tagTextView.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.color333));
                    tagTextView.setGravity(Gravity.CENTER_VERTICAL);

                    tagTextView.setSingleLine();//for marquee
                    tagTextView.setFocusable(true);
                    tagTextView.setFocusableInTouchMode(false);
                    tagTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tagTextView.setMarqueeRepeatLimit(-1);//for marquee

                    ImageButton imagePick = new ImageButton(CardActivity.this);
                    imagePick.setImageResource(R.drawable.ic_menu_camera);
                    imagePick.setPadding((int) (2* density), (int) (2* density), (int) (2* density), (int) (2* density));

                    ImageButton imageSearch = new ImageButton(CardActivity.this);
                    imageSearch.setImageResource(R.drawable.ic_menu_image);
                    imageSearch.setPadding((int) (2* density), (int) (2* density), (int) (2* density), (int) (2* density));

                    ImageButton WebSearch = new ImageButton(CardActivity.this);
                    WebSearch.setImageResource(R.drawable.ic_menu_search);
                    WebSearch.setPadding((int) (2* density), (int) (2* density), (int) (2* density), (int) (2* density));

                    ImageButton listen = new ImageButton(CardActivity.this);
                    listen.setImageResource(R.drawable.ic_menu_speech_gray);
                    listen.setPadding((int) (2* density), (int) (2* density), (int) (2* density), (int) (2* density));

                    final AppCompatEditText ej_edit = new AppCompatEditText(new ContextThemeWrapper(CardActivity.this, colorIndex)),
                            je_edit =new AppCompatEditText(new ContextThemeWrapper(CardActivity.this, colorIndex));

                    // The end drawable is the mic icon that the two touch listeners below
                    // hit-test.
                    ej_edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_menu_mic_gray, 0);
                    je_edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_menu_mic_gray, 0);

                    ej_edit.setOnTouchListener(leftDrawableTouch);
                    je_edit.setOnTouchListener(japaneseDrawableTouch);

                    englishList = new ArrayList<>();
                    answerList = new ArrayList<>();

                    final TextView text1State;

                    LinearLayout recallLayout = new LinearLayout(CardActivity.this);
                    recallLayout.setVerticalGravity(Gravity.CENTER);
                    recallLayout.setPadding((int)(6*density), 0, 0, 0);
                    text1State = new TextView(CardActivity.this);
                    text1State.setText(getString(R.string.switchmemorized));
                    text1State.setTextColor(ContextCompat.getColor(CardActivity.this,R.color.colorPrimary));
                    ImageButton memorizedImage = new ImageButton(CardActivity.this);
                    memorizedImage.setImageResource(R.drawable.ic_menu_star);
                    memorizedImage.setColorFilter(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                    recallLayout.addView(text1State);
                    recallLayout.addView(memorizedImage);
                    // memorizedState starts at 0. For an edit, the row's value is applied by
                    // clicking recallLayout, which flips both the state and its colours.
                    memorizedState=0;
                    originalMemorized=0;
                    notRepeatValue=0;
                    recallLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(memorizedState!=0) {
                                memorizedState = 0;
                                memorizedImage.setColorFilter(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                                text1State.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                            }else{
                                memorizedState = 1;
                                memorizedImage.setColorFilter(ContextCompat.getColor(CardActivity.this, accentColor));
                                text1State.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                            }
                        }
                    });

                    RadioButton radio1 = new RadioButton(new ContextThemeWrapper(CardActivity.this, colorIndex));
                    RadioButton radio2 = new RadioButton(new ContextThemeWrapper(CardActivity.this, colorIndex));
                    RadioButton radio3 = new RadioButton(new ContextThemeWrapper(CardActivity.this, colorIndex));

                    radio1.setButtonDrawable(radioButtonRes);
                    radio2.setButtonDrawable(radioButtonRes);
                    radio3.setButtonDrawable(radioButtonRes);

                    radio1.setText(prefs.getString("category_1", getString(R.string.word)));
                    radio2.setText(prefs.getString("category_2", getString(R.string.phrase)));
                    radio3.setText(prefs.getString("category_3", getString(R.string.sentence)));

                    radio1.setId(R.id.radio1);
                    radio2.setId(R.id.radio2);
                    radio3.setId(R.id.radio3);

                    RadioGroup radioGroup = new RadioGroup(new ContextThemeWrapper(CardActivity.this, colorIndex));
                    radioGroup.addView(radio1);
                    radioGroup.addView(radio2);
                    radioGroup.addView(radio3);

                    final CheckBox dateCheck = new CheckBox(new ContextThemeWrapper(CardActivity.this, colorIndex));
                    dateCheck.setButtonDrawable(checkBoxRes);
                    dateCheck.setText(R.string.datechecktext);

                    // editid defaults to the card on screen (nowid). The add branch removes it,
                    // since putString with null removes the key and later reads return the default
                    // "null".
                    SharedPreferences.Editor editCardPrefEditor = cardPrefs.edit();
                    editCardPrefEditor.putString("editid", String.valueOf(cardPrefs.getInt("nowid", 0))); //default taken from NowID
                    editCardPrefEditor.apply();

                    // New card: the histories start with an empty entry, category 1 is preset, and
                    // the date check is ticked but hidden, so a new card always gets the current
                    // time. editno 0 puts the new row among the undrawn cards.
                    if (v.getId() == addButton.getId()) {
                        //new alertdialog
                        englishList.add("");
                        answerList.add("");

                        titleView.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));
                        titleView.setText(getString(R.string.newalerttitle));
                        radio1.setChecked(true);
                        dateCheck.setChecked(true);
                        dateCheck.setVisibility(View.GONE);

                        SharedPreferences.Editor editEditPrefEditor = cardPrefs.edit();
                        editEditPrefEditor.putString("editid", null);
                        editEditPrefEditor.putInt("editno", 0);
                        editEditPrefEditor.apply();
                    } else {//edit dialog
                        titleView.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                        titleView.setText(getString(R.string.editalerttitle));
                        dateCheck.setChecked(false);
                        SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
                        // Loads the edited row by _id and fills both fields, the star, the
                        // category, the position, the date and the tag.
                        String query = " SELECT"+ " english"
                                +" ,japanese"+" ,memorized"+" ,category"+" ,numorder"
                                +" ,inputdate"+" ,tag"+" ,notrepeat"+" FROM cardstable"
                                +" WHERE"+" _id = "+cardPrefs.getString("editid","0")+";";
                        Cursor cursor = null;
                        try {
                            cursor = sqldb.rawQuery(query, null);
                            while (cursor.moveToNext()) {
                                englishList.add(cursor.getString(0));
                                answerList.add(cursor.getString(1));
                                ej_edit.setText(cursor.getString(0));
                                je_edit.setText(cursor.getString(1));
                                originalMemorized=cursor.getInt(2);
                                notRepeatValue=cursor.getInt(7);
                                if (cursor.getInt(2) != memorizedState) {
                                    recallLayout.performClick();
                                }
                                switch (cursor.getInt(3)) {//category
                                    case 1://word
                                        radio1.setChecked(true);
                                        break;
                                    case 2://phrase
                                        radio2.setChecked(true);
                                        break;
                                    case 3://sentence
                                        radio3.setChecked(true);
                                        break;
                                    default:
                                        radio1.setChecked(true);
                                        break;
                                }
                                SharedPreferences.Editor e2 = cardPrefs.edit();
                                e2.putInt("editno",cursor.getInt(4));
                                e2.apply();
                                inputDate=cursor.getString(5);
                                String tag=cursor.getString(6);//tag "|" if no tag
                                if(!tag.equals("|")){
                                    tagTextView.setText(tag.substring(1,tag.length()-1));
                                }
                            }
                        } finally{
                            if(cursor!=null){
                                cursor.close();
                            }
                        }
                    }

                    LinearLayout tagLayout = new LinearLayout(CardActivity.this);
                    tagLayout.setLayoutParams(layoutParams);
                    tagLayout.addView(tagImageButton);
                    tagLayout.addView(tagTextView);

                    tagLayout.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // TagSelector edits tagTextView and records renames in tagChanges.
                            // Focusing the label for a moment starts its marquee.
                            tagSelector.show(CardActivity.this,resources,tagTextView,tagChanges);
                            tagTextView.setFocusableInTouchMode(true);
                            tagTextView.requestFocus();
                            tagTextView.setFocusableInTouchMode(false);
                        }
                    });

                    imagePick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchImagePicker();
                        }
                    });

                    imageSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The search text is the first field's selection, else the second's,
                            // else the first field's whole text (or the second's when the first is
                            // empty) with notes and example lines removed.
                            String selectedEnglish=ej_edit.getText().subSequence(ej_edit.getSelectionStart(),ej_edit.getSelectionEnd()).toString();
                            if(selectedEnglish.equals("")) {
                                String selectedJapanese=je_edit.getText().subSequence(je_edit.getSelectionStart(),je_edit.getSelectionEnd()).toString();
                                if(selectedJapanese.equals("")) {
                                    String ej_text=ej_edit.getText().toString();
                                    if(ej_text.equals(""))ej_text=je_edit.getText().toString();
                                    selectedJapanese=removeBracketedNotes(ej_text, getString(R.string.eg));
                                }
                                selectedEnglish=selectedJapanese;
                            }

                            String encodedImageWord = "https://www.google.com/search?q=" + Uri.encode(selectedEnglish.replace("\n", " "))+"&tbm=isch";
                            openInBrowser(encodedImageWord,true);
                        }
                    });

                    WebSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String selectedEnglish=ej_edit.getText().subSequence(ej_edit.getSelectionStart(),ej_edit.getSelectionEnd()).toString();
                            if(selectedEnglish.equals("")) {
                                String selectedJapanese=je_edit.getText().subSequence(je_edit.getSelectionStart(),je_edit.getSelectionEnd()).toString();
                                if(selectedJapanese.equals("")) {
                                    String ej_text=ej_edit.getText().toString();
                                    if(ej_text.equals(""))ej_text=je_edit.getText().toString();
                                    selectedJapanese=removeBracketedNotes(ej_text, getString(R.string.eg));
                                }
                                selectedEnglish=selectedJapanese;
                            }
                            // Line breaks become spaces so the query stays on one line before the
                            // optional quoting.
                            selectedEnglish=selectedEnglish.replace("\n", " ");
                            if(prefs.getBoolean("searchaux",true))selectedEnglish="\""+selectedEnglish+"\" "+prefs.getString("language_1",resources.getString(R.string.english));

                            String encodedWord = "https://www.google.com/search?q=" + Uri.encode(selectedEnglish);
                            openInBrowser(encodedWord,true);
                        }
                    });

                    //if not selected send whole doc
                    listen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {//speech selection
                            // englishFlag picks the player and becomes false when the text comes
                            // from the second field. Whole-field text goes through
                            // prepareForSpeech; selections only lose [b] and [r].
                            boolean englishFlag=true;
                            String selectedEnglish=ej_edit.getText().subSequence(ej_edit.getSelectionStart(),ej_edit.getSelectionEnd()).toString();
                            if(selectedEnglish.equals("")) {
                                String selectedJapanese=je_edit.getText().subSequence(je_edit.getSelectionStart(),je_edit.getSelectionEnd()).toString();
                                if(selectedJapanese.equals("")) {
                                    String ej_text=ej_edit.getText().toString();
                                    if(ej_text.equals("")){
                                        ej_text=je_edit.getText().toString();
                                        englishFlag=false;
                                    }
                                    selectedJapanese=prepareForSpeech(ej_text);
                                }else{
                                    englishFlag=false;
                                }
                                selectedEnglish=selectedJapanese;
                            }
                            selectedEnglish=selectedEnglish.replace("[r]","").replace("[/r]","")
                                    .replace("[b]","").replace("[/b]","");
                            // A tap while anything is speaking stops all speech instead of
                            // starting new speech.
                            if (englishTts.isSpeaking()||japaneseTts.isSpeaking() || englishSpeechPlayer.isPlaying() || japaneseSpeechPlayer.isPlaying()) {
                                englishTts.stop();
                                japaneseTts.stop();
                                englishSpeechPlayer.stop();
                                japaneseSpeechPlayer.stop();

                            }else{
                                if(selectedEnglish.length() > 0) {

                                    if(englishFlag) {
                                        // Speed and pitch are fixed at 1.0 here, and the volume is
                                        // the larger of the two stored volumes. If the
                                        // SpeechPlayer declines, the platform engine speaks
                                        // instead.
                                        boolean exitPtsActive =englishSpeechPlayer.speak(selectedEnglish, 1.0f, 1.0f,
                                                Math.max(prefs.getFloat("volumee", 1.0f), prefs.getFloat("volumej", 1.0f)));
                                        if (!exitPtsActive) {
                                            HashMap<String, String> hash = new HashMap<String, String>();
                                            hash.put("volume", String.valueOf(Math.max(prefs.getFloat("volumee", 1.0f),
                                                    prefs.getFloat("volumej", 1.0f))));
                                            englishTts.setPitch(1.0f);
                                            englishTts.setSpeechRate(1.0f);
                                            englishTts.speak(selectedEnglish, TextToSpeech.QUEUE_FLUSH, hash);
                                        }
                                    }else{
                                        boolean exitPtsActive= japaneseSpeechPlayer.speak(selectedEnglish, 1.0f, 1.0f,
                                                Math.max(prefs.getFloat("volumee", 1.0f), prefs.getFloat("volumej", 1.0f)));
                                        if (!exitPtsActive) {
                                            HashMap<String, String> hash = new HashMap<String, String>();
                                            hash.put("volume", String.valueOf(Math.max(prefs.getFloat("volumee", 1.0f),
                                                    prefs.getFloat("volumej", 1.0f))));
                                            japaneseTts.setPitch(1.0f);
                                            japaneseTts.setSpeechRate(1.0f);
                                            japaneseTts.speak(selectedEnglish, TextToSpeech.QUEUE_FLUSH, hash);
                                        }
                                    }
                                }
                            }
                        }
                    });

                    ScrollView editLayoutScrollView = new ScrollView(CardActivity.this);
                    editLayoutScrollView.setVerticalScrollBarEnabled(false);
                    editLayoutScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

                    LinearLayout editLayout = new LinearLayout(CardActivity.this); //create as linear Layout
                    editLayout.setPadding((int) (8* density), (int) (8* density), (int) (8* density), (int) (4* density));
                    editLayout.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout editMenuLayout=new LinearLayout(CardActivity.this);
                    final LinearLayout suggestLayout=new LinearLayout(CardActivity.this);
                    suggestLayout.setOrientation(LinearLayout.VERTICAL);
                    suggestLayout.setBackgroundResource(R.drawable.radius_bgdark);
                    suggestLayout.setPadding((int) (2* density), 0, (int) (2* density), 0);

                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearParams.setMargins(0,0,0,(int)(9* density));
                    LinearLayout.LayoutParams txtParams2= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams txtParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    txtParams3.setMargins(0,0,0,(int)(9* density));
                    editMenuLayout.setLayoutParams(linearParams);
                    editMenuLayout.addView(tagLayout);
                    editMenuLayout.addView(imagePick);
                    editMenuLayout.addView(imageSearch);
                    editMenuLayout.addView(WebSearch);
                    editMenuLayout.addView(listen);
                    imagePick.setLayoutParams(txtParams2);
                    imageSearch.setLayoutParams(txtParams2);
                    WebSearch.setLayoutParams(txtParams2);
                    listen.setLayoutParams(txtParams2);

                    recallLayout.setLayoutParams(txtParams3);
                    radioGroup.setLayoutParams(linearParams);
                    suggestLayout.setLayoutParams(linearParams);

                    editLayout.addView(ej_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editLayout.addView(ej_edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editLayout.addView(je_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editLayout.addView(je_edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editLayout.addView(editMenuLayout);
                    editLayout.addView(suggestLayout);
                    editLayout.addView(recallLayout);
                    editLayout.addView(radioGroup);
                    editLayout.addView(dateCheck);
                    // The suggestion box starts hidden; showSearchResults makes it visible when a
                    // match is found.
                    suggestLayout.setVisibility(View.GONE);

                    editLayoutScrollView.addView(editLayout);

                    LinearLayout titleLayout=new LinearLayout(CardActivity.this);
                    titleLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    titleLayout.addView(titleView,params4);
                    titleLayout.addView(editLayoutScrollView);
                    alertDialogBuilder.setView(titleLayout);

                    // Selection menu for the first field. It switches the helper bar to bold and
                    // red, offers show for links and images, and lists duplicate cards for
                    // selections longer than one character.
                    ActionMode.Callback enMenuCallback = new ActionMode.Callback() {

                        // Called when the action mode is created; startActionMode() was called
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            showAnswerViews();
                            return true;
                        }
                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            String preSelectedString=addImageMenuItem(menu,ej_edit);

                            suggestLayout.removeAllViews();
                            if (preSelectedString.length() > 1) {
                                showSearchResults(preSelectedString, suggestLayout, titleView, dateCheck, ej_edit, je_edit, recallLayout, radio1, radio2, radio3,tagTextView,0);
                            }
                            // Returning false reports that the menu was not changed by this call.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            // show opens dAFc_ names as image files (adding .jpg when missing)
                            // through the FileProvider, and opens anything else as a link in a new
                            // task.
                            if(item.getItemId()== R.id.displayimage) {
                                String selection=ej_edit.getText().subSequence(ej_edit.getSelectionStart(),ej_edit.getSelectionEnd()).toString();
                                if(selection.startsWith("dAFc_")) {
                                    if(!selection.endsWith(".jpg"))selection=selection+".jpg";
                                    File imageFile = new File(getExternalFilesDir(null) + "/Images/" + selection);
                                    Uri imageUri = FileProvider.getUriForFile(CardActivity.this, "dorvedex.java_conf.gr.jp.flashcard.fileprovider", imageFile);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(imageUri, "image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    startActivity(intent);
                                }else {
                                    openInBrowser(selection,true);
                                }
                                mode.finish(); // フローティングツールバー閉じる
                                return true;
                            }
                            return false;
                        }

                        // Called when the user exits the action mode
                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            showQuestionViews();
                            suggestLayout.removeAllViews();
                        }
                    };

                    ej_edit.setCustomSelectionActionModeCallback(enMenuCallback);

                    // Same as for the first field, except that any non-empty selection triggers
                    // suggestions.
                    ActionMode.Callback jaMenuCallback = new ActionMode.Callback(){
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            showAnswerViews();
                            return true;
                        }
                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            String preSelectedString=addImageMenuItem(menu,je_edit);
                            suggestLayout.removeAllViews();
                            if (preSelectedString.length() > 0) {
                                showSearchResults(preSelectedString, suggestLayout, titleView, dateCheck, ej_edit, je_edit, recallLayout, radio1, radio2, radio3,tagTextView,0);
                            }
                            return false;
                        }
                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if(item.getItemId()== R.id.displayimage) {
                                String selection=je_edit.getText().subSequence(je_edit.getSelectionStart(),je_edit.getSelectionEnd()).toString();

                                if(selection.startsWith("dAFc_")) {
                                    if(!selection.endsWith(".jpg"))selection=selection+".jpg";
                                    File imageFile = new File(getExternalFilesDir(null) + "/Images/" + selection);
                                    Uri imageUri = FileProvider.getUriForFile(CardActivity.this, "dorvedex.java_conf.gr.jp.flashcard.fileprovider", imageFile);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(imageUri, "image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    startActivity(intent);
                                }else {
                                    openInBrowser(selection,true);
                                }
                                mode.finish(); // フローティングツールバー閉じる
                                return true;
                            }
                            return false;
                        }
                        // Called when the user exits the action mode
                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            showQuestionViews();
                            suggestLayout.removeAllViews();
                        }
                    };

                    je_edit.setCustomSelectionActionModeCallback(jaMenuCallback);

                    //insertion menu
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and up, the insertion menu offers part-of-speech labels when
                        // inputaux is on. insertPartOfSpeech handles the clicks.
                        ej_edit.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                if(prefs.getBoolean("inputaux",true)) {
                                    menu.add(Menu.NONE, R.id.n, Menu.NONE, getString(R.string.n));
                                    menu.add(Menu.NONE, R.id.v, Menu.NONE, getString(R.string.v));
                                    menu.add(Menu.NONE, R.id.adj, Menu.NONE, getString(R.string.adj));
                                    menu.add(Menu.NONE, R.id.adv, Menu.NONE, getString(R.string.adv));
                                    menu.add(Menu.NONE, R.id.idm, Menu.NONE, getString(R.string.idm));
                                    menu.add(Menu.NONE, R.id.vi, Menu.NONE, getString(R.string.vi));
                                    menu.add(Menu.NONE, R.id.vt, Menu.NONE, getString(R.string.vt));
                                }
                                return true;
                            }
                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                return insertPartOfSpeech(mode,item,ej_edit);
                            }
                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                            }
                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }
                        });
                        je_edit.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                if(prefs.getBoolean("inputaux",true)) {
                                    menu.add(Menu.NONE, R.id.n, Menu.NONE, getString(R.string.n));
                                    menu.add(Menu.NONE, R.id.v, Menu.NONE, getString(R.string.v));
                                    menu.add(Menu.NONE, R.id.adj, Menu.NONE, getString(R.string.adj));
                                    menu.add(Menu.NONE, R.id.adv, Menu.NONE, getString(R.string.adv));
                                    menu.add(Menu.NONE, R.id.idm, Menu.NONE, getString(R.string.idm));
                                    menu.add(Menu.NONE, R.id.vi, Menu.NONE, getString(R.string.vi));
                                    menu.add(Menu.NONE, R.id.vt, Menu.NONE, getString(R.string.vt));
                                }
                                return true;
                            }
                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                return insertPartOfSpeech(mode,item,je_edit);
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }
                        });
                    }

                    // Each change clears the suggestions and searches again for text longer than
                    // one character, then records the text in the undo history unless focusedField
                    // is -1.
                    ej_edit.addTextChangedListener(new TextWatcher(){
                        @Override
                        public void afterTextChanged(Editable s) {
                            suggestLayout.removeAllViews();
                            if(s.length()>1){
                                String Question1FirstTemp=s.toString();
                                showSearchResults(Question1FirstTemp,suggestLayout,titleView,dateCheck,ej_edit,je_edit,recallLayout,radio1,radio2,radio3,tagTextView,0);
                            }
                            focusedField=addIfNotUnderlined(englishList,1,s,focusedField);

                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    final TextWatcher je_watcher;
                    // The second field searches from the first character.
                    je_watcher=new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            suggestLayout.removeAllViews();
                            if(s.length()>0){
                                String Question1FirstTemp=s.toString();
                                showSearchResults(Question1FirstTemp,suggestLayout,titleView,dateCheck,ej_edit,je_edit,recallLayout,radio1,radio2,radio3,tagTextView,0);
                            }
                            focusedField=addIfNotUnderlined(answerList,2,s,focusedField);
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    };

                    je_edit.addTextChangedListener(je_watcher);

                    // Saves with one REPLACE INTO. editid "null" creates a new row; otherwise the
                    // row with that _id is rewritten with editno as its numorder. If both fields
                    // are empty, only a toast is shown.
                    alertDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (TextUtils.isEmpty(ej_edit.getText().toString().trim()) && TextUtils.isEmpty(je_edit.getText().toString().trim())) {
                                MyApplication.showToastRes(CardActivity.this, R.string.empty, Toast.LENGTH_LONG);
                            } else {
                                // If the question was on screen, nowno is raised and the side set
                                // to translatefrom, so showCurrentCard in the finally block
                                // returns to the same card's question.
                                if (cardPrefs.getString("nextcard", "translateinto").equals("translateinto")) {
                                    //if edit of answer side
                                    SharedPreferences.Editor e2 = cardPrefs.edit();
                                    e2.putString("nextcard", "translatefrom");
                                    e2.putInt("nowno", cardPrefs.getInt("nowno", 1) + 1);
                                    e2.apply();
                                }

                                if (radioGroup.getCheckedRadioButtonId() == radio1.getId()) {
                                    categoryValue = 1;
                                } else if (radioGroup.getCheckedRadioButtonId() == radio2.getId()) {
                                    categoryValue = 2;
                                } else if (radioGroup.getCheckedRadioButtonId() == radio3.getId()) {
                                    categoryValue = 3;
                                }
                                if (dateCheck.isChecked()) {
                                    inputDate = currentTimestamp();
                                }
                                // Tags are stored as |a|b|, with the no-tags and all-tags labels
                                // removed and quotes doubled. No tags is stored as |.
                                String tagsql, TagValues=tagTextView.getText().toString();
                                if(TagValues.equals("")){
                                    tagsql="'|'";
                                }else{
                                    TagValues="|" + TagValues + "|";
                                    TagValues=TagValues.replace("|" + getResources().getString(R.string.notags) + "|", "|");
                                    TagValues=TagValues.replace("|" + getResources().getString(R.string.alltags) + "|", "|");

                                    TagValues=TagValues.replace("'","''");
                                    tagsql="'" + TagValues + "'";
                                }

                                // Only a changed star touches notrepeat. With neither memorized <
                                // 2 nor memorized = 0 in the filter, unstarring sets -1. Otherwise
                                // starring sets -1 and unstarring sets 0.
                                if(originalMemorized!=memorizedState) {
                                    if (!cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized < 2")
                                            && !cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 0")) {
                                        if (memorizedState == 0) notRepeatValue = -1;
                                    } else {
                                        if (memorizedState == 1) notRepeatValue = -1;
                                        else notRepeatValue = 0;
                                    }
                                }

                                SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
                                // Texts are trimmed and quotes doubled. inputDate goes in
                                // unquoted, as currentTimestamp's digits or the stored value.
                                String query = " REPLACE INTO cardstable"
                                        + " (_id,category,english,japanese,memorized,numorder,inputdate,tag,notrepeat)"
                                        + " VALUES(" + " " + cardPrefs.getString("editid", "null")
                                        + " ," + categoryValue
                                        + " ,'" + ej_edit.getText().toString().trim().replace("'", "''") + "'"
                                        + " ,'" + je_edit.getText().toString().trim().replace("'", "''") + "'"
                                        + " ," + memorizedState
                                        + " ," + cardPrefs.getInt("editno", 0)
                                        + " ," + inputDate
                                        + " ," + tagsql
                                        + " ," + notRepeatValue
                                        + " );";
                                Cursor cursor = null;
                                sqldb.beginTransaction();
                                try {
                                    cursor = sqldb.rawQuery(query, null);
                                    cursor.moveToNext();
                                    sqldb.setTransactionSuccessful();
                                    MyApplication.showToastRes(CardActivity.this, R.string.inputcomplete, Toast.LENGTH_SHORT);
                                } catch (Exception e) {
                                    MyApplication.showToastRes(CardActivity.this, R.string.inputerror, Toast.LENGTH_LONG);
                                } finally {
                                    if(cursor!=null){
                                        cursor.close();
                                    }
                                    sqldb.endTransaction();
                                    // The card is redrawn from the table whether the save
                                    // succeeded or failed.
                                    showCurrentCard();
                                }
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialogBuilder.setNeutralButton(R.string.delete, null);

                    alertDialog = alertDialogBuilder.create();
                    // A tap outside does not close the dialog.
                    alertDialog.setCanceledOnTouchOutside(false);
                    // For a new card, focusing a field forces the keyboard open. In both modes,
                    // focusing sets focusedField and machine-translates the other field into it
                    // when autotranslation is on and the field is empty.
                    if(cardPrefs.getString("editid", "null").equals("null")){
                        ej_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(v, 0);
                                    focusedField=1;
                                    translateText(CardActivity.this,je_edit,(TextView)v,prefs.getString("locale_j", Locale.getDefault().toString()),prefs.getString("locale_e", "en_US"),prefs,cardPrefs);

                                }
                            }
                        });
                        je_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {

                                if (hasFocus) {
                                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(v, 0);
                                    focusedField=2;
                                    translateText(CardActivity.this,ej_edit,(TextView)v,prefs.getString("locale_e", "en_US"),prefs.getString("locale_j", Locale.getDefault().toString()),prefs,cardPrefs);
                                }
                            }
                        });
                    }else{
                        ej_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    focusedField=1;
                                    translateText(CardActivity.this,je_edit,(TextView)v,prefs.getString("locale_j", Locale.getDefault().toString()),prefs.getString("locale_e", "en_US"),prefs,cardPrefs);
                                }
                            }
                        });
                        je_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    focusedField=2;
                                    translateText(CardActivity.this,ej_edit,(TextView)v,prefs.getString("locale_e", "en_US"),prefs.getString("locale_j", Locale.getDefault().toString()),prefs,cardPrefs);
                                }
                            }
                        });
                    }

                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The first field gets the focus when the dialog shows.
                            ej_edit.requestFocus();
                            // The delete button is rewired in onShow, so the confirmation opens
                            // without the edit dialog closing. Only one confirmation can be open
                            // at a time.
                            Button deleteButton=alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                            deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Boolean alertDialogVisible;
                                    if (alertDialog2!=null){
                                        alertDialogVisible=alertDialog2.isShowing();
                                    }else{
                                        alertDialogVisible=false;
                                    }
                                    if (alertDialogVisible==false) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CardActivity.this);
                                        TextView messageText = new TextView(CardActivity.this);
                                        messageText.setText(getString(R.string.deletealert));
                                        messageText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));
                                        messageText.setTextSize(20);
                                        messageText.setPadding((int) (16* density), (int) (16* density), (int) (16* density), (int) (16* density));

                                        builder.setView(messageText);
                                        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Before deleting, the position is moved back: from
                                                // a question the side becomes translatefrom, and
                                                // from an answer nowno drops by one. The hideCard
                                                // below then shows the question at that position.
                                                if (cardPrefs.getString("nextcard", "translateinto").equals("translateinto")) {
                                                    //if back side edit and delete
                                                    SharedPreferences.Editor e1 = cardPrefs.edit();
                                                    e1.putString("nextcard", "translatefrom");
                                                    e1.apply();
                                                } else {
                                                    SharedPreferences.Editor e1 = cardPrefs.edit();
                                                    e1.putInt("nowno", cardPrefs.getInt("nowno", 1) - 1);
                                                    e1.apply();
                                                }
                                                SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
                                                String query = " DELETE"
                                                        + " FROM cardstable"
                                                        + " WHERE _id = " + cardPrefs.getString("editid", "null") + ";";
                                                Cursor cursor = null;
                                                boolean deleted = false;
                                                sqldb.beginTransaction();
                                                try {
                                                    cursor = sqldb.rawQuery(query, null);
                                                    cursor.moveToNext();
                                                    sqldb.setTransactionSuccessful();
                                                    MyApplication.showToastRes(CardActivity.this, R.string.deletecomplete, Toast.LENGTH_SHORT);
                                                    deleted = true;
                                                } catch (Exception e) {
                                                    MyApplication.showToastRes(CardActivity.this, R.string.deleteerror, Toast.LENGTH_SHORT);
                                                } catch (Throwable t) {
                                                    // If an Error is thrown, the cleanup and screen
                                                    // refresh run before it is rethrown. Exceptions only
                                                    // show a toast and continue normally.
                                                    if(cursor!=null){
                                                        cursor.close();
                                                    }
                                                    sqldb.endTransaction();
                                                    hideCard();
                                                    if (cardPrefs.getInt("nowno", 1) == 1) {
                                                        prevButton.setEnabled(false);
                                                    }
                                                    nextButton.setEnabled(true);
                                                    shuffleButton.setVisibility(View.INVISIBLE);
                                                    throw t;
                                                }
                                                if(cursor!=null){
                                                    cursor.close();
                                                }
                                                sqldb.endTransaction();
                                                // Only numbered cards (editno above 0) change the
                                                // counts: the total and inputedno drop by one.
                                                if (deleted && cardPrefs.getInt("editno", 0) > 0) {
                                                    //numorder not zero
                                                    SharedPreferences.Editor e1 = cardPrefs.edit();
                                                    e1.putInt("totalcardsno", cardPrefs.getInt("totalcardsno", 1) - 1);
                                                    e1.putInt("inputedno", cardPrefs.getInt("inputedno", 1) - 1);
                                                    e1.apply();
                                                    // Deleting the last card of the pass returns to
                                                    // MainActivity.
                                                    if (cardPrefs.getInt("totalcardsno", 1) == 0) {
                                                        //if cards are decreased and becomes null
                                                        MyApplication.showToastRes(CardActivity.this, R.string.nocards, Toast.LENGTH_LONG);
                                                        returnToMain(false);
                                                    } else {
                                                        // nowno also drops when it was just past the last
                                                        // card, or when it was after the deleted position.
                                                        if (cardPrefs.getInt("totalcardsno", 1) + 1 == cardPrefs.getInt("nowno", 1)
                                                                || cardPrefs.getInt("editno", 1) < cardPrefs.getInt("nowno", 0)) {
                                                            SharedPreferences.Editor e3 = cardPrefs.edit();
                                                            e3.putInt("nowno", cardPrefs.getInt("nowno", 1) - 1);
                                                            e3.apply();
                                                        }

                                                        // close the gap in the numbering left by the deleted card
                                                        SQLiteDatabase sqldb2 = dbHelper.getWritableDatabase();
                                                        // Every later numorder moves down by one to close
                                                        // the gap left by the deleted card.
                                                        String query2 = " UPDATE cardstable"
                                                                + " SET numorder = numorder-1"
                                                                + " WHERE numorder > " + cardPrefs.getInt("editno", 0) + ";";
                                                        Cursor cursor2 = null;
                                                        sqldb2.beginTransaction();
                                                        try {
                                                            cursor2 = sqldb2.rawQuery(query2, null);
                                                            cursor2.moveToNext();
                                                            sqldb2.setTransactionSuccessful();
                                                        } catch (Exception e) {
                                                        } finally {
                                                            if(cursor2!=null){
                                                                cursor2.close();
                                                            }
                                                            sqldb2.endTransaction();
                                                        }
                                                    }
                                                }
                                                hideCard();
                                                if (cardPrefs.getInt("nowno", 1) == 1) {
                                                    prevButton.setEnabled(false);
                                                }
                                                nextButton.setEnabled(true);
                                                shuffleButton.setVisibility(View.INVISIBLE);
                                                alertDialog.dismiss();
                                            }
                                        });
                                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        alertDialog2 = builder.create();
                                        alertDialog2.show();
                                    }
                                }
                            });


                            // The delete button is hidden for new cards. focusTarget picks
                            // the first field or voice input, then goes back to 0.
                            if (cardPrefs.getString("editid", "null").equals("null")) {//impossible to delete
                                // For new cards there is nothing to delete. focusTarget picks the
                                // field or voice input, then returns to 0.
                                deleteButton.setVisibility(View.GONE);
                                switch (focusTarget){
                                    case 0:
                                        ej_edit.requestFocus();
                                        break;
                                    case 1:
                                        startVoiceInput(ej_edit, getSpeechLocale(prefs,"e"));
                                        break;
                                    case 2:
                                        je_edit.requestFocus();
                                        break;
                                    case 3:
                                        startVoiceInput(je_edit, getSpeechLocale(prefs,"j"));
                                        break;
                                }
                                focusTarget=0;
                            }
                        }
                    });

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // A total label of "/0" means the pass is empty, so the screen closes.
                            if (totalNoText.getText().equals("/0")) {
                                returnToMain(false);
                            } else {
                                if(tagChanges.size()>0) {
                                    // Each tagChanges pair replaces an old tag name with a new one.
                                    // The "|" padding makes whole-tag matches at both ends
                                    // possible.
                                    String preString="|"+tagFilterText.getText().toString()+"|";
                                    // Replacements are applied in the order they were recorded, so
                                    // a tag renamed twice ends with its last name.
                                    for (String[] value : tagChanges) {
                                        preString = preString.replace(value[0], value[1]);
                                    }
                                    if (preString.equals("|")) {
                                        tagFilterText.setText("");
                                    } else {
                                        tagFilterText.setText(preString.substring(1, preString.length() - 1));
                                    }
                                    String preString2="|"+cardTagText.getText().toString()+"|";
                                    for (String[] value : tagChanges) {
                                        preString2 = preString2.replace(value[0], value[1]);
                                    }
                                    if (preString2.equals("|")) {
                                        cardTagText.setText("");
                                    } else {
                                        cardTagText.setText(preString2.substring(1, preString2.length() - 1));
                                    }
                                    tagChanges.clear();
                                }

                                // The pass total is recounted after any add, edit or delete, and
                                // the progress bar and end-of-deck state follow it.
                                int cardCounts=countCards(" numorder = 0"," OR numorder > 0");
                                SharedPreferences.Editor e1 = cardPrefs.edit();
                                e1.putInt("totalcardsno", cardCounts);
                                e1.apply();
                                totalNoText.setText("/" + cardCounts);
                                progressBar.setMax(cardCounts);
                                if(cardPrefs.getString("nextcard", "translateinto").equals("translatefrom")){
                                    progressBar.setProgress(cardPrefs.getInt("nowno", 1)-1);
                                }else{
                                    progressBar.setProgress(cardPrefs.getInt("nowno", 1));
                                }

                                // Next is disabled when the displayed number equals the new total
                                // and an answer is showing.
                                if (nowNoText.getText().toString().equals(String.valueOf(cardCounts))
                                        && cardPrefs.getString("nextcard", "translateinto").equals("translatefrom")) {
                                    nextButton.setEnabled(false);
                                    shuffleButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    alertDialog.show();
                }
            }
        };
        editButton.setOnClickListener(editButton2_ClickListener);
        addButton.setOnClickListener(editButton2_ClickListener);

        // Tap handling for frontText only, separate from the window-wide fling detector.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onDown(MotionEvent e) {
                // Each down event is forwarded to frontText's own touch handling as well.
                e.setAction(MotionEvent.ACTION_DOWN);
                frontText.onTouchEvent(e);

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }


            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                //activate link and press button
                isShowingAnswer =true;
                android.util.Log.d("click処理順","onSingleTapConfirmed");
                android.util.Log.d("click処理順",e.toString());
                // The tap is replayed to frontText as a down and an up, so its movement method can
                // act on a link under it.
                e.setAction(MotionEvent.ACTION_DOWN);
                frontText.onTouchEvent(e);
                e.setAction(MotionEvent.ACTION_UP);
                frontText.onTouchEvent(e);
                // In landscape, a tap that did not open a link toggles the detail views. Once
                // shown, they hide again after 15 seconds unless tapped away first.
                if(isShowingAnswer && resources.getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
                    if(hintGroup.getVisibility()==View.GONE) {
                        showDetailViews();
                        uiHandler.removeCallbacks(hideRunnable);
                        uiHandler.postDelayed(hideRunnable, 15000); // hide again in 15 seconds
                    }else{
                        uiHandler.removeCallbacks(hideRunnable);
                        hideDetailViews();
                    }
                }
                isShowingAnswer =false;
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                flashPressed(frontScroll);
                // A double tap flashes the card and opens the edit dialog, unless it is already
                // showing.
                if(alertDialog==null || !alertDialog.isShowing())editButton.performClick();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

        };

        final GestureDetector detector = new GestureDetector(this, simpleOnGestureListener);


        frontText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // While a replayed tap is in progress, the event falls through to frontText's own
                // handling; otherwise the detector decides.
                if(isShowingAnswer){
                    android.util.Log.d("click処理順","onTouch:singleTap");
                    isShowingAnswer=false;
                    return false;
                }else{
                    android.util.Log.d("click処理順","onTouch:notSingleTap");

                }
                return detector.onTouchEvent(event);
            }
        });

        // Pause markers are saved now, so onResume can tell whether the position changed while
        // away.
        SharedPreferences.Editor e = cardPrefs.edit();
        e.putInt("nownopause",cardPrefs.getInt("nowno",1));
        e.putString("nextcardpause",cardPrefs.getString("nextcard","translateinto"));
        // The stored side is turned back one step so showCard(true) draws the same side again:
        // after a question, translatefrom; after an answer, translateinto with nowno - 1. With
        // nothing numbered, showCard draws card 1.
        if (cardPrefs.getInt("inputedno", 0) == 0) {
            prevButton.setEnabled(false);
            MyApplication.showToastRes(CardActivity.this, R.string.start, Toast.LENGTH_SHORT);
        } else {
            if (cardPrefs.getString("nextcard", "translateinto").equals("translateinto")) {
                e.putString("nextcard", "translatefrom");
                e.apply();
            } else {
                e.putString("nextcard", "translateinto");
                e.putInt("nowno", cardPrefs.getInt("nowno", 1) - 1);
                e.apply();
            }
        }

        // Commits the pause markers when the first branch skipped apply.
        e.apply();
        showCard(true);

        //bottom buttons with except popup menu
        ImageButton Buttonmenu = findViewById(R.id.Buttonmenu);
        // The menu receives three index-aligned arrays: texts, icons (0 for none) and prefs keys
        // for toggle entries (empty for actions).
        String language_1=prefs.getString("language_1",getString(R.string.english));
        String language_2= prefs.getString("language_2",getString(R.string.japanese));
        // The fourth entry names the translation direction opposite to the current one.
        String showTransNavImage=prefs.getString("translatefrom","english").equals("english")?language_2+getString(R.string.into)+language_1: language_1+ getString(R.string.into)+language_2;

        String[] extraText={
                resources.getString(R.string.editalerttitle),
                resources.getString(R.string.settingsforautoplay),
                resources.getString(R.string.autottsonoff),
                showTransNavImage,
                resources.getString(R.string.detail),
                resources.getString(R.string.button)
        };
        int[] extraImage={
                R.drawable.ic_menu_edit,
                R.drawable.ic_menu_playsettings,
                R.drawable.ic_menu_speechonoff,
                R.drawable.ic_menu_qaaq,
                0,
                0
        };
        String[] extraTag={
                "",
                "",
                "",
                "",
                "displaydetail",
                "displaybutton"
        };
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        Buttonmenu.setOnClickListener(new MenuClickListener(this,inflater,extraImage,extraText,extraTag));

        ImageButton Buttonend = findViewById(R.id.Buttonend);
        // The end button leaves through stopPlayAndShowAd, the same as a confirmed back press.
        Buttonend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayAndShowAd();
            }
        });

        // bar of input helpers shown above the keyboard while the edit dialog is open
        View inputMenuView = LayoutInflater.from(this) .inflate(R.layout.inputmenu, null);
        // The NoDim style and FLAG_NOT_FOCUSABLE keep the helper bar from taking focus away from
        // the edit field or dimming the dialog.
        donateDialog = new AlertDialog.Builder(this,R.style.NoDimDialogStyle).create();
        donateDialog.setView(inputMenuView, 0, 0, 0, 0);

        Window window = donateDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        window.setGravity(Gravity.BOTTOM);

        TextView smallInputMenu = inputMenuView.findViewById(R.id.smallfontbtn);
        silentButton = inputMenuView.findViewById(R.id.silentbtn);
        exampleButton = inputMenuView.findViewById(R.id.egbtn);
        undoButton = inputMenuView.findViewById(R.id.undobtn);
        TextView copyAndPaste = inputMenuView.findViewById(R.id.pastebtn);
        boldButton = inputMenuView.findViewById(R.id.boldbtn);
        redButton = inputMenuView.findViewById(R.id.redbtn);

        // In right-to-left layouts, the undo button shows an arrow pointing the other way.
        if(TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())==ViewCompat.LAYOUT_DIRECTION_RTL)undoButton.setText("→");
        // The silent button's text is the same mark that applyFormat inserts.
        silentButton.setText("[\uD83D\uDD07]");

        // Maps each helper button to the id applyFormat expects and applies it to the focused edit
        // field. The edit dialog's focus is used when the dialog is showing. Taps with no edit
        // field focused do nothing.
        View.OnClickListener imClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentFocus = getWindow().getCurrentFocus();
                if (alertDialog != null && alertDialog.isShowing()) {
                    currentFocus = alertDialog.getCurrentFocus();
                }
                if (currentFocus instanceof AppCompatEditText) {
                    int skey;
                    if(v==smallInputMenu){
                        skey= R.id.smallfont;
                    }else if(v==silentButton){
                        skey= R.id.silent;
                    }else if(v==exampleButton){
                        skey= R.id.eg;
                    }else if(v==undoButton){
                        skey= R.id.undo;
                    }else if(v==copyAndPaste){
                        skey= R.id.paste;
                    }else if(v==boldButton){
                        skey= R.id.b;
                    }else if(v==redButton){
                        skey= R.id.r;
                    }else{
                        skey=-1;
                    }
                   applyFormat(skey,(AppCompatEditText) currentFocus);
                }
            }
        };
        smallInputMenu.setOnClickListener(imClickListener);
        silentButton.setOnClickListener(imClickListener);
        exampleButton.setOnClickListener(imClickListener);
        undoButton.setOnClickListener(imClickListener);
        copyAndPaste.setOnClickListener(imClickListener);
        boldButton.setOnClickListener(imClickListener);
        redButton.setOnClickListener(imClickListener);

        setKeyboardListener(new BooleanCallback(){
            @Override
            public void onKeyboardToggled(boolean visible) {
                // When the keyboard opens over the edit dialog and no tag dialog is showing, the
                // helper bar appears 36 dp high, the dialog gets 18 dp of bottom padding and
                // switches to adjust-resize.
                if(visible){
                    Dialog tagDialog = TagSelector.dialog;
                    if(tagDialog==null || !tagDialog.isShowing()) {
                        if(alertDialog!=null && alertDialog.isShowing()) {
                            donateDialog.show();
                            donateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (36 * density));
                            alertDialog.findViewById(R.id.parentPanel).setPadding(0, 0, 0, (int) (18 * density));
                            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                    }
                }else{
                    // When the keyboard closes, the padding and pan mode are restored and the bar
                    // is dismissed.
                    if(alertDialog!=null && alertDialog.isShowing()) {
                        alertDialog.findViewById(R.id.parentPanel).setPadding(0, 0, 0, 0);
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    donateDialog.dismiss();
                }
            }
        });

    }

    /**
     * Implemented in the keys library that the static block loads. translateText Base64-decodes
     * its result.
     */
    static native String getNativeKey();
    private Uri imageUri;

    int modeFlag = 0;
    int stepCount = 0;
    int selectedPosition;

    @Override
    protected void onDestroy() {

        // うっかりハンドラーが残らないように（Runnable）
        uiHandler.removeCallbacks(hideRunnable);
        // Releases everything bound to this screen: the banner, image tasks, both TTS engines,
        // both speech players and the toast timer.
        if (adView != null) {
            adView.destroy();
        }
        if (htmlImageGetter != null) {
            htmlImageGetter.cancelTasks();
        }
        if (englishTts != null) {
            englishTts.shutdown();
        }

        if (japaneseTts != null) {
            japaneseTts.shutdown();
        }

        if (englishSpeechPlayer != null) {
            englishSpeechPlayer.release();
        }

        if (japaneseSpeechPlayer != null) {
            japaneseSpeechPlayer.release();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(final int status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = parseLocale(prefs.getString("locale_e", "en_US"));
                    if (englishTts.isLanguageAvailable(locale) >= 0) {
                        englishTts.setLanguage(locale);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !prefs.getString("voice_e", "").equals("")) {
                            Set<Voice> voices = null;
                            try {
                                voices = englishTts.getVoices();
                            } catch (NullPointerException e) {
                            }
                            if (voices != null) {
                                // Voices are matched by exact name; when names repeat, the last
                                // match is set.
                                for (Voice voice : voices) {
                                    if (voice.getName().equals(prefs.getString("voice_e", ""))) {
                                        englishTts.setVoice(voice);
                                    }
                                }
                            }
                        }

                        Locale defaultLocale = Locale.getDefault();
                        locale = parseLocale(prefs.getString("locale_j", defaultLocale.toString()));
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
                    // englishTtsReady becomes false when the default engine is missing or is not
                    // the listed package.
                    if (englishTts.getDefaultEngine() == null
                            || !englishTts.getDefaultEngine().equals("com.google.android.tts")) {
                        englishTtsReady = false;
                    }

                } else {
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
        // Back is handled here instead of finishing, so the double-press rule in handleBackPress
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (TagSelector.dialog != null && TagSelector.dialog.isShowing()) {
            TagSelector.dialog.dismiss();
        }

        if (speechRecognizer2 != null) {
            speechRecognizer2 = InputActivity.stopSpeechRecognition(this, answerInput, speechRecognizer2);
        }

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
            // An IllegalArgumentException from an unregistered receiver is ignored.
            unregisterReceiver(commandReceiver);
        } catch (IllegalArgumentException iae) {}
        SharedPreferences.Editor editor = cardPrefs.edit();
        // Autoplay keeps running in the background only while automatic speech is on; otherwise it
        // stops here.
        if (cardPrefs.getBoolean("play", false) && !cardPrefs.getBoolean("autospeech", false)) {
            stopService(new Intent(getApplicationContext(), PlayService.class));
            editor.putBoolean("play", false);
            playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            playButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        editor.putInt("nownopause", cardPrefs.getInt("nowno", 1));
        editor.putString("nextcardpause", cardPrefs.getString("nextcard", "translateinto"));
        editor.apply();

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.findViewById(R.id.parentPanel).setPadding(0, 0, 0, 0);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        if (donateDialog != null && donateDialog.isShowing()) {
            donateDialog.dismiss();
        }

        isKeyboardShown = false;
        MyApplication.deleteNotificationIfUnused(this);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1011) {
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

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(recognitionListener);

        if (adView != null && !cardPrefs.getBoolean("purchased", false)) {
            adView.resume();
        }

        if (interstitialAd != null && cardPrefs.getBoolean("purchased", false)) {
            interstitialAd = null;
        }

        registerReceiver(commandReceiver, new IntentFilter(" dorvedex.java_conf.gr.jp.flashcard"));

        // With autoplay off, automatic speech is switched off too; with it on, the speech button
        // shows the accent colour.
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

        // If the position moved while paused (the markers differ), the side is turned back one
        // step and showCard(true) redraws the current side without animation.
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
            shuffleButton.setVisibility(View.INVISIBLE);
            showCard(true);
        }

        Intent intent = getIntent();
        String sharedText = intent.getStringExtra("sharedText");
        // Shared text opens the add dialog once. The extra is removed, so later resumes do not
        // open it again.
        intent.removeExtra("sharedText");
        if (sharedText != null && !sharedText.equals("")) {
            if (alertDialog == null) {
                addButton.callOnClick();
            }
            else if (!alertDialog.isShowing()) {
                addButton.callOnClick();
            }
        }

        String fromWidget = intent.getStringExtra("from_widget_action");
        intent.removeExtra("from_widget_action");
        // Widget actions other than timer open the add dialog with focusTarget set from the
        // action. Unknown actions keep the previous target.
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
                    bannerLayout.getLayoutParams().height = (int)(32 * density);
                }
                else {
                    bannerLayout.getLayoutParams().height = (int)(50 * density);
                }
            }
            catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Resets the interstitial count and opens DonateInterstitialActivity.
     */
    public void openDonateInterstitial() {
        SharedPreferences.Editor editor = cardPrefs.edit();
        editor.putInt("interstitialshowed", 0);
        editor.apply();

        startActivity(new Intent(getApplication(), DonateInterstitialActivity.class));
    }

    /**
     * Handles a left swipe at the end of the deck. The first one shows a hint toast. A second one
     * within 3 seconds starts a new pass through the shuffle button.
     */
    public void handleSwipeHint() {
        if (!adShown) {
            adShown = true;
            MyApplication.showToastRes(this, R.string.swipetorepeat, Toast.LENGTH_SHORT);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    adShown = false;
                    timer.cancel();
                }
            }, 3000);
        }
        else {
            shuffleButton.performClick();
        }
    }

    /**
     * Stops any running speech, or else speaks the prepared text. The side on screen is the
     * opposite of nextcard, so a japanese nextcard column uses the English player and e settings.
     * The SpeechPlayer is tried first; if it returns false, the platform engine speaks.
     */
    public void speakText(String text) {
        String speakText = prepareForSpeech(text);

        if (englishTts.isSpeaking() || japaneseTts.isSpeaking() || englishSpeechPlayer.isPlaying() || japaneseSpeechPlayer.isPlaying()) {
            englishTts.stop();
            japaneseTts.stop();
            englishSpeechPlayer.stop();
            japaneseSpeechPlayer.stop();
        }
        else {
            if (speakText.length() > 0) {
                if (prefs.getString(cardPrefs.getString("nextcard", "translateform"), "english").equals("japanese")) {
                    if (!englishSpeechPlayer.speak(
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
                    if (!japaneseSpeechPlayer.speak(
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
     * Automatic speech after a card appears. It speaks only when the nextcard column is japanese,
     * using the English player and e settings. Running speech is stopped first, so a new card
     * never waits for the old one.
     */
    public void speakTextIfJapanese(String text) {
        if (prefs.getString(cardPrefs.getString("nextcard", "translateform"), "english").equals("japanese")) {
            String speakText = prepareForSpeech(text);

            if (englishTts.isSpeaking() || englishSpeechPlayer.isPlaying()) {
                englishTts.stop();
                englishSpeechPlayer.stop();
            }
            if (japaneseTts.isSpeaking() || japaneseSpeechPlayer.isPlaying()) {
                japaneseTts.stop();
                japaneseSpeechPlayer.stop();
            }
            if (speakText.length() > 0) {
                if (!englishSpeechPlayer.speak(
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

    /**
     * The animated forward step. The next button, swipes and broadcasts all call this.
     */
    public void hideCard() {
        showCard(false);
    }
}
