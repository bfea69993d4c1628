/*
 * Hosts the flashcard entry screen and the media player and voice tools that feed it. A broadcast
 * receiver turns messages from the playback service into UI changes: play and pause icons, time
 * labels, seek bar, subtitles and video size. It also records whether playback is running in the
 * player preferences under "splaying". Two touch listeners start voice input when the mic icon at
 * the end of a field is tapped. A shared RecognitionListener writes the first recognition result
 * into that field and then stops recognition through the static start and stop helpers. An image
 * picker offers both the document chooser and the camera, and formatTime renders the millisecond
 * positions the service sends.
 */
package dorvedex.java_conf.gr.jp.flashcard;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.TextUtilsCompat;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.OpenableColumns;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import java.util.HashMap;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.app.ActivityManager;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import androidx.annotation.NonNull;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements TextToSpeech.OnInitListener and TextureView.SurfaceTextureListener, so the speech
 * engines and the video texture report back to this same instance.
 */
public class InputActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, TextureView.SurfaceTextureListener {

    /**
     * Static, so the texture is shared by every instance of this class; the "videoSizeUpdate" case
     * resizes it to match the source video.
     */
    static TextureView videoTexture;
    SeekBar seekBar;
    TextView nowPlayTimeView;
    ArrayList<String> japaneseWords;
    ImageButton playButton;
    ImageButton abRepeatButton;
    TextView totalTimeView;
    AlertDialog activeDialog;
    /**
     * Last seek bar position set from playback, in thousandths of the total time (0 to 1000).
     */
    int seekProgress;
    SharedPreferences settingsPrefs;
    FrameLayout frameLayout;
    AppCompatEditText activeEditText;
    FlashcardDatabaseHelper dbHelper;
    ImageView movieBorderView;
    Resources resources = null;
    int videoWidth;
    /**
     * Height last applied to the video texture; the compact-layout scroll correction reads the old
     * value before it is overwritten.
     */
    int videoHeight;
    ArrayList<String[]> tagChanges;
    ImageButton addLineButton;
    /**
     * Output location handed to the camera by launchImagePicker, so the captured photo can be
     * found when the picker returns.
     */
    private Uri pendingUri;
    int accentColor;
    int radioDrawable;
    Drawable playIcon;
    private TextToSpeech englishTts;
    Drawable pauseIcon;
    private TextToSpeech japaneseTts;
    private SpeechPlayer englishPlayer;
    AlertDialog cardDialog;
    AlertDialog deleteDialog;
    int lineCount = 0;
    ArrayList<LinearLayout> cardLayouts = new ArrayList<>();
    ArrayList<LinearLayout> rowLayoutsAlt = new ArrayList<>();
    ArrayList<AppCompatEditText> editTexts = new ArrayList<>();
    ArrayList<AppCompatEditText> backInputs = new ArrayList<>();
    ArrayList<RadioButton> radio1Buttons = new ArrayList<>();
    ArrayList<RadioButton> radio2Buttons = new ArrayList<>();
    ArrayList<RadioButton> radio3Buttons = new ArrayList<>();
    ArrayList<RadioGroup> categoryGroups = new ArrayList<>();
    ArrayList<ImageButton> tagButtons = new ArrayList<>();
    ArrayList<ImageButton> imageSearchButtons = new ArrayList<>();
    ArrayList<ImageButton> webSearchButtons = new ArrayList<>();
    ArrayList<ImageButton> speechButtons = new ArrayList<>();
    ArrayList<ImageButton> removeButtons = new ArrayList<>();
    ArrayList<TextView> tagLabels = new ArrayList<>();
    ArrayList<LinearLayout> duplicateRows = new ArrayList<>();
    int cardLimit = 100;
    Boolean removingCard;
    int pageSize;
    int categoryIndex;
    int memorizedState;
    String bulkTags;
    long totalTimeMs;
    /**
     * While true, "controlUpdate" still updates the time label but leaves the seek bar where the
     * user is dragging it.
     */
    Boolean seeking;
    Boolean keyboardVisible;
    /**
     * When true, the next "controlUpdate" also loads the total time and media name, then clears
     * the flag so this happens only once.
     */
    Boolean needsControlInit;
    int jumpPosition;
    String filePath;
    String inputDate;
    Boolean autoDateFlag;
    String mediaType;
    Boolean compactLayout;
    int focusedField;
    ArrayList<ArrayList<String>> frontHistory;
    ArrayList<ArrayList<String>> backHistory;
    /**
     * Screen density multiplier for converting dp to pixels; it starts at 3.0 until it is set from
     * the real display.
     */
    float density;
    private BroadcastReceiver playbackReceiver;
    private final int imageRequestCode;
    private RecognitionListener recognitionListener;

    ImageButton dotsButton;
    ImageButton controlCloseButton;
    ImageButton rew15Button;
    ImageButton rew3Button;
    TextView tuto22Text;
    View tuto22Balloon;
    TextView tuto24Text;
    ImageButton forward15Button;
    View tuto24Balloon;
    TextView tuto26Text;
    View tuto26Balloon;
    AlertDialog inputMenu;
    SharedPreferences pref;
    ImageView movieSub;
    ImageView movieCapture;
    TextView subtitles1;
    TextView subtitles2;
    TextView firstUriLabel;
    TextView secondUriLabel;
    /**
     * Drawable resource id of the theme's progress style, used for the speed bar in the speed
     * dialog.
     */
    int progressid;
    int selectedTheme;
    int color_accentAlpha;
    int checkboxid;
    AlertDialog alertDialog;
    ConstraintLayout menuBar;
    String fileUri;
    TextView silentBtn;
    TextView egBtn;
    TextView undoBtn;
    TextView boldBtn;
    TextView redBtn;
    ImageButton resetButton;
    int addWord;
    /**
     * 1 or 2, set by whichever subtitle label started request 1002, since both labels use the same
     * request code.
     */
    int whichFile;
    String audioPath;
    String firstSelectedUri;
    String secondSelectedUri;

    TextView fileNameField;
    LinearLayout containerLayout;
    ImageButton backButton;
    ImageButton clearButton;
    ImageButton nextButton;
    ImageButton nextButton2;
    ImageButton abButton;
    private SpeechRecognizer speechRecognizer;

    /**
     * Opens the tag dialog for a card's tag label, with tagChanges passed along.
     */
    TagSelector tagSelector;
    TextView titleView;
    TextView countView;
    TextView statusView;
    TextView hintView;
    ImageButton actionButton;
    int currentPosition;
    int currentMode;
    String inputText;
    private SpeechPlayer japanesePlayer;
    /**
     * Shared by every front field and every back field respectively; addRow only attaches them and
     * never creates new ones.
     */
    View.OnTouchListener englishTouchListener, backTouchListener;

    String selectedUri;
    private TextToSpeech jToEn, toText;
    ImageButton imageButton,forward3Button;
    LinearLayout tableLayout;

    /**
     * Recreated by every showEditDialog call. It starts with "" for a new card or with the stored
     * text when editing, and it is passed to CardActivity.addIfNotUnderlined after each change to
     * the first field.
     */
    ArrayList<String> englishWords;
    ImageView previewImage;
    ImageButton toolButton;
    TextView statusText;
    TextView infoText;
    ImageButton menuButton;

    /**
     * Set on the first back press and cleared from the timer's thread after two seconds.
     */
    Boolean tapToFinishShown = false;

    /**
     * Sets field defaults and builds the broadcast receiver, the two mic touch listeners and the
     * recognition listener, so these objects exist before any lifecycle callback registers or uses
     * them.
     */
    public InputActivity() {
        Boolean no = Boolean.FALSE;
        removingCard = no;
        pageSize = 10;
        categoryIndex = 0;
        memorizedState = 1;
        bulkTags = "";
        totalTimeMs = 1000L;
        seeking = no;
        keyboardVisible = no;
        needsControlInit = no;
        jumpPosition = 0;
        firstSelectedUri = "";
        secondSelectedUri = "";
        filePath = "";
        inputDate = "";
        autoDateFlag = no;
        mediaType = "sound";
        compactLayout = no;
        focusedField = 0;
        frontHistory = new ArrayList<>();
        backHistory = new ArrayList<>();
        density = 3.0F;

        // Receives state updates from the playback service
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "greeting" extra chooses the action; any name not listed below falls through
                // to default and is ignored.
                String greeting = intent.getExtras().getString("greeting");
                switch (greeting) {
                    // Playback began: shows the pause icon, both time labels and the player panel,
                    // clears the subtitles and keeps the screen on while media plays.
                    case "startPlay": {
                        updateVideoVisibility(intent.getExtras().getString("mediadata"));
                        playButton.setImageDrawable(pauseIcon);
                        totalTimeMs = intent.getExtras().getLong("totaltime");
                        long nowTime = intent.getExtras().getLong("nowtime");
                        nowPlayTimeView.setText(formatTime(nowTime));
                        totalTimeView.setText(formatTime(totalTimeMs));
                        fileUri = intent.getExtras().getString("mediadata");
                        updateVideoVisibility(fileUri);
                        fileNameField.setText(intent.getExtras().getString("medianame"));
                        containerLayout.setVisibility(View.VISIBLE);
                        subtitles1.setText("");
                        subtitles2.setText("");
                        // "splaying" is the flag in the player preferences that records whether
                        // the service is playing; every case below that changes play state
                        // rewrites it.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("splaying", true);
                        editor.apply();
                        InputActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    // Service stopped: clears the play flag and the A-B repeat state ("abfase",
                    // "repeata", "repeatb"), refreshes the A-B icon and hides the player before
                    // resetting position to 0:00.
                    case "serviceEnd": {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("splaying", false);
                        editor.putInt("abfase", 0);
                        editor.putLong("repeata", 0L);
                        editor.putLong("repeatb", 0L);
                        editor.apply();
                        tintRepeatIcon();
                        containerLayout.setVisibility(View.GONE);
                        playButton.setImageDrawable(playIcon);
                        seekBar.setProgress(0);
                        nowPlayTimeView.setText("0:00");
                        InputActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    // Service stopped but another item should follow: resets the controls, stores
                    // the new media name and data, then calls startPlayback(TRUE) with them.
                    case "serviceEndStart": {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("splaying", false);
                        editor.apply();
                        playButton.setImageDrawable(playIcon);
                        seekBar.setProgress(0);
                        nowPlayTimeView.setText("0:00");
                        filePath = intent.getExtras().getString("medianame");
                        fileUri = intent.getExtras().getString("mediadata");
                        InputActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        startPlayback(Boolean.TRUE);
                        break;
                    }
                    case "videoSizeUpdate": {
                        int sourceHeight = intent.getExtras().getInt("video_height");
                        int sourceWidth = intent.getExtras().getInt("video_width");
                        // A zero dimension would divide by zero in the aspect-ratio math, so the
                        // texture is resized only when both are known.
                        if (sourceHeight != 0 && sourceWidth != 0) {
                            // Width is the add-line button width minus 8dp. Example at density 3
                            // with a 1080px button and a 1920x1080 video: width 1056, height
                            // 1080*1056/1920 = 594.
                            int viewWidth = addLineButton.getWidth() - (int) (density * 8.0F);
                            int viewHeight = sourceHeight * viewWidth / sourceWidth;
                            // Maximum height as a share of the width, in sixteenths
                            int heightRatio;
                            // In the compact layout the control bar is hidden and the video may be
                            // at most 3/16 of the width tall; otherwise the limit is 16/16, that
                            // is the full width.
                            if (compactLayout) {
                                menuBar.setVisibility(View.GONE);
                                heightRatio = 3;
                            } else {
                                heightRatio = 16;
                            }
                            // With the example above, a compact cap of 1080*3/16 = 202 is below
                            // 594, so height becomes 1056*3/16 = 198 and width 1920*198/1080 =
                            // 352, which keeps the aspect ratio.
                            if (addLineButton.getWidth() * heightRatio / 16 < viewHeight) {
                                viewHeight = (addLineButton.getWidth() - (int) (density * 8.0F)) * heightRatio / 16;
                                viewWidth = sourceWidth * viewHeight / sourceHeight;
                            }
                            // Scrolls the record view up by the height the video lost, so content
                            // below stays in place; it must run before videoHeight is overwritten,
                            // because it needs the old height.
                            if (compactLayout) {
                                InputActivity.this.findViewById(R.id.recordScrollView)
                                        .scrollBy(0, -(videoHeight - viewHeight));
                            }
                            // In landscape the height is the real screen height minus 148dp, which
                            // overrides both earlier caps, and the width follows from the source
                            // aspect ratio.
                            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                Display defaultDisplay = InputActivity.this.getWindowManager().getDefaultDisplay();
                                Point point = new Point(0, 0);
                                defaultDisplay.getRealSize(point);
                                viewHeight = point.y - (int) (density * 148.0F);
                                viewWidth = sourceWidth * viewHeight / sourceHeight;
                            }
                            videoHeight = viewHeight;
                            FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
                            textureParams.gravity = Gravity.CENTER_HORIZONTAL;
                            // Margins of 4dp on three sides and 8dp below; the border view is 8dp
                            // larger in each direction, which leaves a 4dp frame around the
                            // texture.
                            textureParams.setMargins((int) (density * 4.0F), (int) (density * 4.0F),
                                    (int) (density * 4.0F), (int) (density * 8.0F));
                            videoTexture.setLayoutParams(textureParams);
                            FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(
                                    viewWidth + (int) (density * 8.0F), viewHeight + (int) (density * 8.0F));
                            borderParams.gravity = Gravity.CENTER_HORIZONTAL;
                            movieBorderView.setLayoutParams(borderParams);
                        }
                        // Media data is refreshed even when the size was zero and no layout change
                        // was made.
                        updateVideoVisibility(intent.getExtras().getString("mediadata"));
                        break;
                    }
                    case "abiconUpdate":
                        tintRepeatIcon();
                        break;
                    // "toastshort" and "toast" differ only in the last argument to showToast,
                    // Toast.LENGTH_SHORT versus Toast.LENGTH_LONG.
                    case "toastshort":
                        MyApplication.showToast(context, intent.getExtras().getString("toasttext"), Toast.LENGTH_SHORT);
                        break;
                    case "pause": {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("splaying", false);
                        editor.apply();
                        playButton.setImageDrawable(playIcon);
                        InputActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    case "toast":
                        MyApplication.showToast(context, intent.getExtras().getString("toasttext"), Toast.LENGTH_LONG);
                        break;
                    case "subtitlesUpdate":
                        subtitles1.setText(intent.getExtras().getString("subtitles"));
                        break;
                    case "subtitlesUpdate2":
                        subtitles2.setText(intent.getExtras().getString("subtitles"));
                        break;
                    // Periodic position update; the time label changes on every message, while the
                    // seek bar changes only when the user is not dragging it.
                    case "controlUpdate": {
                        long nowTime = intent.getExtras().getLong("nowtime");
                        if (needsControlInit) {
                            totalTimeMs = intent.getExtras().getLong("totaltime");
                            totalTimeView.setText(formatTime(totalTimeMs));
                            fileNameField.setText(intent.getExtras().getString("medianame"));
                            needsControlInit = Boolean.FALSE;
                        }
                        if (!seeking) {
                            long total = totalTimeMs;
                            if (total != 0L) {
                                // Position in thousandths: 30000ms played of 120000ms gives
                                // 1000*30000/120000 = 250. A zero total is skipped to avoid
                                // division by zero.
                                int progress = seekProgress = (int) (1000L * nowTime / total);
                                seekBar.setProgress(progress);
                            }
                        }
                        nowPlayTimeView.setText(formatTime(nowTime));
                        break;
                    }
                    // Playback resumed after a pause: sets the play flag again, shows the pause
                    // icon and keeps the screen on.
                    case "restart": {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("splaying", true);
                        editor.apply();
                        playButton.setImageDrawable(pauseIcon);
                        InputActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // Final field, so it has to be assigned in the constructor; launchImagePicker uses its own
        // request code of 1000.
        imageRequestCode = 1011;

        // Tapping the mic icon at the end of the field starts voice input
        englishTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts only on finger release; every other touch event returns false, so the field
                // keeps its normal touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText editText = (EditText) view;
                    // Compound drawable index 2 is the end icon. In right-to-left layouts it is on
                    // the left, so the tap must fall within its width from the left edge;
                    // otherwise within its width from the right edge.
                    boolean onIcon = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
                            ? event.getX() <= editText.getCompoundDrawablesRelative()[2].getBounds().width()
                            : event.getX() >= view.getWidth() - editText.getCompoundDrawablesRelative()[2].getBounds().width();
                    if (onIcon) {
                        // The front field passes "e" to CardActivity.getSpeechLocale, while the
                        // back listener below passes "j"; returning true consumes the tap so the
                        // cursor does not move.
                        startSpeechInput(view, CardActivity.getSpeechLocale(settingsPrefs, "e"));
                        return true;
                    }
                }
                return false;
            }
        };
        backTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText editText = (EditText) view;
                    boolean onIcon = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
                            ? event.getX() <= editText.getCompoundDrawablesRelative()[2].getBounds().width()
                            : event.getX() >= view.getWidth() - editText.getCompoundDrawablesRelative()[2].getBounds().width();
                    if (onIcon) {
                        startSpeechInput(view, CardActivity.getSpeechLocale(settingsPrefs, "j"));
                        return true;
                    }
                }
                return false;
            }
        };
        // Shared by both fields. It saves the selection when listening starts and writes the
        // result into that selection, which is why it holds per-session state.
        recognitionListener = new RecognitionListener() {
            int selectionStart;
            int selectionEnd;
            int resultCount = 0;

            @Override
            public void onError(int error) {
                Log.d("speech", "error" + error);
                switch (error) {
                    // SpeechRecognizer error codes 1 to 9
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Codes 1 to 9 cover the recognizer's errors from network timeout to
                        // missing permission; each one resets the mic icon and destroys the
                        // recognizer, while other codes leave it running.
                        speechRecognizer = stopSpeechRecognition(InputActivity.this, activeEditText, speechRecognizer);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onReadyForSpeech(Bundle bundle) {
                Log.d("speech", "ready");
                // The selection is captured here, before the user speaks, so the result replaces
                // what was selected at the start even if the text changes later.
                selectionStart = activeEditText.getSelectionStart();
                selectionEnd = activeEditText.getSelectionEnd();
                resultCount = 0;
            }

            @Override
            public void onResults(Bundle bundle) {
                resultCount++;
                Log.d("speech", "result" + resultCount);
                ArrayList<String> results = bundle.getStringArrayList("results_recognition");
                String[] words = new String[0];
                if (results != null) {
                    words = new String[results.size()];
                }
                if (results != null) {
                    results.toArray(words);
                }
                // The first hypothesis replaces the saved selection. Example: "abcdef" with both
                // ends at 3 and spoken "xy" gives "abcxydef", with the cursor at 3+2 = 5.
                if (words.length > 0 && activeEditText != null) {
                    String spoken = words[0];
                    int cursor = selectionStart + spoken.length();
                    String text = activeEditText.getText().toString();
                    int length = text.length();
                    // If the text got shorter while listening, both ends are clamped to the
                    // current length, so the substring calls cannot go out of range.
                    if (selectionStart > length) {
                        selectionStart = length;
                        selectionEnd = length;
                    }
                    if (selectionEnd > length) {
                        selectionEnd = length;
                    }
                    String before = text.substring(0, selectionStart);
                    String after = text.substring(selectionEnd, length);
                    activeEditText.setText(before + spoken + after);
                    activeEditText.requestFocus();
                    // The cursor is placed only if the new text is long enough to contain it.
                    if (activeEditText.getText().toString().length() >= cursor) {
                        activeEditText.setSelection(cursor);
                    }
                }
                // Recognition ends after one result; the returned null is stored so the next tap
                // creates a fresh recognizer.
                speechRecognizer = stopSpeechRecognition(InputActivity.this, activeEditText, speechRecognizer);
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.d("speech", "begin" + resultCount);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.d("speech", "bufferreceived" + resultCount);
            }

            @Override
            public void onEndOfSpeech() {
                Log.d("speech", "end" + resultCount);
            }

            @Override
            public void onEvent(int eventType, Bundle bundle) {
                Log.d("speech", "event" + eventType);
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                Log.d("speech", "partial" + resultCount);
            }

            @Override
            public void onRmsChanged(float rms) {}
        };
    }

    // Ripple-press visual feedback
    private void pressRipple(View targetView) {
        // Shows a brief press highlight in code; it only acts on Lollipop and later, and only when
        // the background is a RippleDrawable.
        Drawable background = targetView.getBackground();
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP
                && background instanceof RippleDrawable){
            RippleDrawable ripple = (RippleDrawable)background;
            ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            // Posts a reset of the ripple to an empty state after 300ms, which ends the pressed
            // look.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ripple.setState(new int[]{});
                }
            },300);
        }
    }

    /**
     * Opens a chooser whose main option is a multi-select image document picker, with the camera
     * offered as an extra option; the result returns with request code 1000.
     */
    private void launchImagePicker(){
        final Intent fileChooserIntent;
        // Above Android P a new MediaStore image row, titled with the current time in
        // milliseconds, gives the camera its output location. Older versions instead use a
        // temp.jpg in the cache directory, shared through a FileProvider.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            final String fileName = System.currentTimeMillis() + ".jpg";

            final ContentValues contentValues;

            contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.TITLE, fileName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            pendingUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }else {
            File file = new File(getCacheDir(),"temp.jpg");
            // The file is created only if it is missing, so later captures reuse the same
            // temp.jpg; a creation failure is only printed, and the URI is still built.
            if(!file.exists()) {
                try {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            // This authority string has to match the FileProvider declared for the app, or
            // getUriForFile cannot build the URI.
            pendingUri = FileProvider.getUriForFile(this,"dorvedex.java_conf.gr.jp.flashcard.fileprovider",file);
        }
        final Intent fileCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        // The camera needs write permission on the URI to store the photo there.
        fileCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        fileChooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fileChooserIntent.setType("image/*");

        final Intent chooserIntent = Intent.createChooser(fileChooserIntent, getString(R.string.selectimg));

        // Adding the camera intent as an initial intent makes it appear beside the document picker
        // in the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[]{fileCaptureIntent});

        startActivityForResult(chooserIntent, 1000);
    }

    /**
     * Creates a recognizer, attaches the listener, tints the field's end icon with the given color
     * and starts free-form listening in the given language. The caller must keep the returned
     * recognizer so that stopSpeechRecognition can destroy it later.
     */
    static SpeechRecognizer startSpeechRecognition(Context context, AppCompatEditText editText, String language, RecognitionListener listener, int color) {
        SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(listener);
        editText.requestFocus();
        // Switching the end icon to the colored mic marks which field is listening;
        // stopSpeechRecognition restores the gray icon.
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_menu_mic_color, 0);
        editText.getCompoundDrawablesRelative()[2].setColorFilter(
                ContextCompat.getColor(context, color),
                PorterDuff.Mode.SRC_IN);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

        // If the default service refuses with a SecurityException, the recognizer is destroyed and
        // recreated against a fixed recognition service component, with the same listener and
        // intent.
        try {
            recognizer.startListening(intent);
        } catch (SecurityException se) {
            recognizer.destroy();
            recognizer = SpeechRecognizer.createSpeechRecognizer(
                    context,
                    ComponentName.unflattenFromString(
                            "com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"
                    )
            );
            recognizer.setRecognitionListener(listener);
            recognizer.startListening(intent);
        }
        return recognizer;
    }

    /**
     * Restores the gray mic icon tinted with the primary color and destroys the recognizer. It
     * always returns null, so callers assign the result back to clear their reference.
     */
    static SpeechRecognizer stopSpeechRecognition(Context context, AppCompatEditText editText, SpeechRecognizer recognizer) {
        if (editText != null) {
            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_menu_mic_gray, 0);
            editText.getCompoundDrawablesRelative()[2].setColorFilter(
                    ContextCompat.getColor(context, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);
        }
        if (recognizer != null) {
            // An IllegalArgumentException from destroy is ignored, so stopping still completes and
            // the reference is still cleared.
            try {
                recognizer.destroy();
            } catch (IllegalArgumentException e){}
            recognizer = null;
        }
        return recognizer;
    }

    /**
     * Turns milliseconds into a clock string without padding on the first unit. Hours wrap at 24,
     * so the hour part never goes past 23.
     */
    private static String formatTime(long millis) {
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;

        String time = String.format("%02d:%02d:%02d", hour, minute, second);

        // Removes leading zeros until a non-zero digit or a colon shows. 65000ms gives "00:01:05",
        // which becomes ":01:05"; 3725000ms gives "01:02:05", which becomes "1:02:05".
        while (time.substring(0, 1).equals("0")) {
            time = time.substring(1);
        }

        // If all hours were stripped, the leading colon goes too: ":01:05" becomes "01:05".
        if (time.substring(0, 1).equals(":")) {
            time = time.substring(1);
        }

        // One more leading zero is removed from the minutes: "01:05" becomes "1:05". Zero
        // milliseconds ends as "0:00" because only one zero is removed here.
        if (time.substring(0, 1).equals("0")) {
            time = time.substring(1);
        }
        return time;
    }


/*
 * Backs a card-entry screen whose helpers edit text fields, capture speech, drive media playback
 * and show dialogs. applyTextFormat rewrites the focused field with bracket markup, pasted text or
 * a popped history entry; startSpeechInput toggles one field's recognition through speechRecognizer
 * and activeEditText. startPlayback and showStreamDialog send start commands to SoundService,
 * while updateVideoVisibility shows the video frame only for video file extensions. A layout
 * listener detects the soft keyboard and pads views, unless the tag dialog or activeDialog is
 * open. SharedPreferences, density, accentColor and the dialog fields are shared by all of these
 * helpers.
 */

    /**
     * Called by addKeyboardListener with the new keyboard state, only when that state changes.
     */
    public interface KeyboardListener {
        void onKeyboardChanged(boolean visible);
    }


    /**
     * Reads "abfase" and tints the two layers of the repeat icon: 0 gives both layers the primary
     * colour, 1 gives front accent and back primary, 2 gives both accent. Any other value leaves
     * the freshly loaded drawable untinted. The drawable must be a LayerDrawable with layers
     * R.id.front and R.id.back, or the cast and lookups fail.
     */
    private void tintRepeatIcon(){
        Drawable abRepeat= ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_abrepeat, null);
        abRepeatButton.setImageDrawable(abRepeat);

        LayerDrawable layerDrawable = (LayerDrawable) abRepeatButton.getDrawable();
        Drawable front = DrawableCompat.wrap(layerDrawable.findDrawableByLayerId(R.id.front));
        Drawable back = DrawableCompat.wrap(layerDrawable.findDrawableByLayerId(R.id.back));
        int ab=pref.getInt("abfase", 0);
        switch (ab) {
            case 0:
                DrawableCompat.setTint(front, ContextCompat.getColor(this, R.color.colorPrimary));
                DrawableCompat.setTint(back, ContextCompat.getColor(this, R.color.colorPrimary));
                break;
            case 2:
                DrawableCompat.setTint(front, ContextCompat.getColor(this, accentColor));
                DrawableCompat.setTint(back, ContextCompat.getColor(this, accentColor));
                break;
            case 1:
                DrawableCompat.setTint(front, ContextCompat.getColor(this, accentColor));
                DrawableCompat.setTint(back, ContextCompat.getColor(this, R.color.colorPrimary));
                break;
        }
    }

    static String getFileName(Uri uri, Context context) {
        String result = null;
        if(uri!=null) {
            String scheme = uri.getScheme();
            if (scheme==null)
                result=null;
            else if (scheme.equals("file")) {
                File file = new File(uri.getPath());
                result = file.getName();
            } else {
                result="Media File";
                if (scheme.equals("content")) {
                    String[] projection = { OpenableColumns.DISPLAY_NAME };
                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // getColumnIndexOrThrow throws IllegalArgumentException if the
                            // provider returns no DISPLAY_NAME column.
                            result=cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                        }
                        cursor.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears the keyboardVisible flag even when nothing has focus and so nothing is hidden.
     */
    private void hideKeyboard(){
        keyboardVisible = false;
        InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if ( getCurrentFocus() != null )
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Handles an image-pick result. On RESULT_OK, each chosen image is saved under a generated
     * name by ImageSaveTask, and the bracketed names are put on the clipboard with a toast so they
     * can be pasted into card text. A single URI comes from data.getData(); several come from
     * ClipData; with neither, imageUri is used. On any other result code, imageUri is deleted
     * through the resolver.
     */
    static void handlePickedUris(int resultCode, Intent data, ContentResolver resolver, Uri imageUri, Context context) {
        String imagename;
        if (resultCode == RESULT_OK) {
            Uri imageUriChoose = null;
            if (data!=null) {
                imageUriChoose = data.getData();
            }

            if (imageUriChoose == null && data != null && data.getClipData() != null) {
                ClipData clipData=data.getClipData();
                int count = clipData.getItemCount();
                String str="";
                for (int idx = 0; idx < count; ++idx) {
                    ClipData.Item item = clipData.getItemAt(idx);
                    Uri sUri=null;
                    if(item!=null) {
                        sUri = item.getUri();
                    }
                    if(sUri!=null) {
                        String imageToSave = sUri.toString();
                        // For item index 0 at time 1000 the name is "dAFc_1000_1.jpg"; the index
                        // suffix keeps names distinct when several items share one millisecond.
                        imagename = "dAFc_" + System.currentTimeMillis()+"_"+(idx+1) + ".jpg";
                        new ImageSaveTask().execute(imageToSave, context, imagename, null, null);
                        // Separates names with newlines, so two images give
                        // "[dAFc_1000_1.jpg]\n[dAFc_1000_2.jpg]".
                        if(idx!=0)
                            str += "\n";
                        str += "[" + imagename + "]";
                    }
                    // The clipboard is overwritten on every pass with the text built so far, so
                    // the final clip holds every saved name and one toast appears per item.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("", str);
                        clipboard.setPrimaryClip(clip);
                        MyApplication.showToast(context, context.getString(R.string.copied) + str, Toast.LENGTH_SHORT);
                    }
                }
            } else {
                // Reached when data is null or has neither a data URI nor clip data, so the
                // caller-supplied imageUri stands in.
                if (imageUriChoose == null) {
                    imageUriChoose = imageUri;
                }
                if (imageUriChoose!=null) {
                    String imageToSave = imageUriChoose.toString();
                    imagename="dAFc_" + System.currentTimeMillis() + ".jpg";
                    // Only this single-image path passes imageUri as the fourth argument; the
                    // multi-select path passes null.
                    new ImageSaveTask().execute(imageToSave, context, imagename, imageUri, null);

                    String str = "["+imagename+"]";
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("", str);
                        clipboard.setPrimaryClip(clip);
                        MyApplication.showToast(context, context.getString(R.string.copied) + str, Toast.LENGTH_SHORT);
                    }
                }
            }
        } else {
            try {
                // Any exception from the delete, including one from a null imageUri, is caught and
                // only printed.
                resolver.delete(imageUri, null, null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Shows the video frame when the path ends in .mp4, .mov, .m4v or .3gp, case-insensitively, so
     * "clip.MOV" counts. Layout changes happen only when the visibility actually flips, and the
     * texture width is set to 0 while the frame is hidden.
     */
    private void updateVideoVisibility(String fileUri) {
        if (fileUri != null && (fileUri.toLowerCase().endsWith(".mp4")
                || fileUri.toLowerCase().endsWith(".mov") || fileUri.toLowerCase().endsWith(".m4v") || fileUri.toLowerCase().endsWith(".3gp"))) {
            if (frameLayout.getVisibility()==View.GONE) {
                frameLayout.setVisibility(View.VISIBLE);
                videoTexture.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } else {
            if (frameLayout.getVisibility()==View.VISIBLE) {
                videoTexture.getLayoutParams().width = 0;
                frameLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles speech input. When speechRecognizer is null, recognition starts on editText, after a
     * RECORD_AUDIO check on Android M and later. When speechRecognizer is set, the session stops and
     * editText regains focus. A missing permission only triggers the request with code 1011;
     * recognition does not start in that call.
     */
    private void startSpeechInput(View editText, String lang){
        if(speechRecognizer ==null) {
            // Below Android M, permissions are granted at install, so the runtime check is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {      //Android M runtime permission check
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    // activeEditText is reassigned only after this call, so the stop call still
                    // receives the previous field.
                    speechRecognizer =stopSpeechRecognition(this, activeEditText, speechRecognizer);
                    activeEditText = (AppCompatEditText) editText;
                    speechRecognizer =startSpeechRecognition(this, activeEditText, lang, recognitionListener, accentColor);
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            1011
                    );
                }
            } else {
                speechRecognizer =stopSpeechRecognition(this, activeEditText, speechRecognizer);
                activeEditText = (AppCompatEditText) editText;
                speechRecognizer =startSpeechRecognition(this, activeEditText, lang, recognitionListener, accentColor);
            }
        }else{
            // Refocuses the tapped field before stopping recognition.
            editText.requestFocus();
            speechRecognizer =stopSpeechRecognition(this, activeEditText, speechRecognizer);
        }
    }

    /**
     * Replaces the selection [start, end) of editText with insertText and places the cursor at
     * start plus insertText's length plus cursorOffset. For example, with "abc" and "b" selected
     * (1,2), the bold control gives "a[b]b[/b]c" with the cursor at 1+7=8.
     */
    public void applyTextFormat(int controlId, AppCompatEditText editText) {

        String insertText = "";
        String setTextSpan = "";
        String endTextSpan = "";
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int cursorOffset = 0;
        String copiedText="";

        switch (controlId) {
            case R.id.eg:
                insertText = getString(R.string.eg);
                setTextSpan = "";
                endTextSpan = "";
                cursorOffset = 0;
                break;
            case R.id.b:
                setTextSpan = "[b]";
                endTextSpan = "[/b]";
                cursorOffset = 0;
                // An empty selection still produces the tags, giving "[b][/b]" at the cursor.
                CharSequence selection = editText.getText().subSequence(start, end);
                insertText = setTextSpan + selection.toString() + endTextSpan;
                break;
            case R.id.r:
                setTextSpan = "[r]";
                endTextSpan = "[/r]";
                cursorOffset = 0;
                selection = editText.getText().subSequence(start, end);
                insertText = setTextSpan + selection.toString() + endTextSpan;
                break;
            case R.id.smallfont:
                setTextSpan = "[";
                endTextSpan = "]";
                cursorOffset = 0;

                CharSequence selected = editText.getText().subSequence(start, end);
                insertText = setTextSpan + selected.toString() + endTextSpan;
                // With an empty selection at index 3, "[]" is inserted and the offset becomes
                // -1+2=1, leaving the cursor at 4, between the brackets.
                if (insertText.equals("[]")) {
                    // nothing selected: place the cursor between the brackets
                    cursorOffset = -1;
                }
                break;
            case R.id.silent:
                setTextSpan = "";
                endTextSpan = "";
                insertText = "[\ud83d\udd07]";
                cursorOffset = 0;
                break;
            // Takes only the first clip item's text; with no text, insertText stays empty and the
            // selection is simply removed.
            case R.id.paste: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item.getText() != null) {
                        copiedText = item.getText().toString();
                    }
                }
                setTextSpan = copiedText;
                endTextSpan = "";
                insertText = setTextSpan;
                cursorOffset = 0;
                break;
            }
            // Undo replaces the whole field (start 0, end length) with the entry popped from the
            // history list chosen by focusedField.
            case R.id.undo:
                insertText = "";
                setTextSpan = "";
                endTextSpan = "";
                end = editText.getText().length();
                start = 0;
                cursorOffset = 0;

                switch (focusedField) {
                    case 1:
                        insertText = CardActivity.popPreviousItem(englishWords);
                        break;
                    case 2:
                        insertText = CardActivity.popPreviousItem(japaneseWords);
                        break;
                    case 3:
                        // The field's position in editTexts selects its history in frontHistory,
                        // so the two lists must stay parallel.
                        insertText = CardActivity.popPreviousItem(frontHistory.get(editTexts.indexOf(editText)));
                        break;
                    case 4:
                        insertText = CardActivity.popPreviousItem(backHistory.get(backInputs.indexOf(editText)));
                        break;
                }
                // With -1 matching no case, a repeated undo pops nothing until focusedField is set
                // again.
                focusedField = -1;
                break;
        }

        // Makes the offset relative to start, covering the inserted text.
        cursorOffset += insertText.length();

        String firstPart = editText.getText().subSequence(0, start).toString();
        String secondPart = editText.getText().subSequence(end, editText.getText().length()).toString();
        // Rebuilds the content as a plain string, so any spans already in the field are dropped.
        editText.setText(firstPart + insertText + secondPart);

        editText.setSelection(start + cursorOffset);
    }

    /**
     * Puts the player bar into its loading state, then sends a start command to SoundService.
     * Passing any argument, even false, selects "endstart" instead of "start", because only the
     * argument count is checked.
     */
    public void startPlayback(Boolean... e) {
        fileNameField.setText(filePath);
        subtitles1.setText("");
        subtitles2.setText("");
        playButton.setImageDrawable(pauseIcon);
        nowPlayTimeView.setText("");
        totalTimeView.setText(R.string.loading);
        seekBar.setProgress(0);
        updateVideoVisibility(fileUri);
        containerLayout.setVisibility(View.VISIBLE);
        if(e.length > 0) {
            SoundService.startPlaybackCommand(getApplicationContext(), fileUri, "endstart", filePath);
        }
        else {
            SoundService.startPlaybackCommand(getApplicationContext(), fileUri, "start",filePath);
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy tinted with color and recycles the input, so the caller
     * must not use the original afterwards. The top-left pixel serves as the LightingColorFilter
     * multiplier, and the copy is redrawn onto itself through that filter. If that pixel is
     * transparent black, the multiplier is 0, so every pixel's RGB becomes color while its alpha
     * is kept.
     */
    public Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap bmp= bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
        Canvas canvas = new Canvas(bmp);

        int colorPixel = bmp.getPixel(0, 0);
        LightingColorFilter filter = new LightingColorFilter(colorPixel,color);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bmp;
    }

    /**
     * Watches global layout on the content root and treats the keyboard as shown when the root
     * height exceeds the visible frame by more than 160dp. For example, at density 2.0 the
     * threshold is 320 px, and a 1920 px root with an 1100 px visible frame gives 820, which
     * counts as shown.
     */
    public final void addKeyboardListener(final KeyboardListener listener) {
        final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Rect r = new Rect();

            private int lastHeight;
            private boolean keyboardShown;

            @Override
            public void onGlobalLayout() {
                activityRootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = activityRootView.getRootView().getHeight();

                int heightDifference = screenHeight - r.height();

                boolean isShown = heightDifference > density*160;

                lastHeight = heightDifference;

                // Acts only on transitions; repeated layouts with the same state are ignored.
                if (isShown == keyboardShown) {
                    return;
                }
                keyboardShown = isShown;
                Dialog d=TagSelector.dialog;
                // Layout adjustments and notification for both states happen only when neither the
                // tag dialog nor activeDialog is showing; otherwise only a hide is reported and
                // the root padding cleared.
                if ((d==null || !d.isShowing()) && (activeDialog==null || !activeDialog.isShowing())) {
                    // While cardDialog is open, the dialog itself is adjusted instead: its panel gets
                    // 18dp bottom padding and resize mode when shown, and pan mode when hidden.
                    if(cardDialog!=null && cardDialog.isShowing()) {
                        if (isShown) {
                            cardDialog.findViewById(R.id.parentPanel).setPadding(0,0,0, ((int)(18*density)));
                            cardDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else {
                            cardDialog.findViewById(R.id.parentPanel).setPadding(0,0,0,0);
                            cardDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                    } else if (isShown) {
                        // In landscape mode buttons above the keyboard are not visible, so restore the
                        // system UI and lift the buttons; otherwise pad the root view
                        if(resources.getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
                            View decorView =getWindow().getDecorView();
                            decorView.setSystemUiVisibility(0);
                            ((LinearLayout.LayoutParams)addLineButton.getLayoutParams()).bottomMargin=(int)(36*density);
                        } else {
                            // In portrait, 36dp of bottom padding on the root view lifts the
                            // content above the keyboard.
                            activityRootView.getRootView().setPadding(0, 0, 0, (int) (36 * density));
                        }
                    } else if(resources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                        //hide system ui again in landscape mode
                        View decorView =getWindow().getDecorView();
                        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        decorView.setSystemUiVisibility(uiOptions);
                    }
                    // On hide, the padding and the add-line button margin are reset in either
                    // orientation, undoing both branches above.
                    if(!isShown) {
                        activityRootView.getRootView().setPadding(0, 0, 0, 0);
                        ((LinearLayout.LayoutParams)addLineButton.getLayoutParams()).bottomMargin=0;
                    }
                    listener.onKeyboardChanged(isShown);
                    return;
                }
                if(!isShown) {
                    listener.onKeyboardChanged(isShown);
                    activityRootView.getRootView().setPadding(0, 0, 0, 0);
                }
            }
        });
    }

    /**
     * Shows a URL dialog with an input field prefilled from "streamingurl" and a list from
     * "streamhistory", which is a JSON array of String pairs: index 0 is shown, index 1 is the
     * URL. Tapping a row or Play starts streaming and saves the URL as "streamingurl". The method
     * returns early if the dialog is already showing.
     */
    public void showStreamDialog(){
        if(activeDialog!=null && activeDialog.isShowing())
            return;
        ArrayList<String[]> arrayList;
        arrayList=new ArrayList<>();
        String streamHistory=pref.getString("streamhistory", "");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1);
        if(!streamHistory.equals("")) {
            Type listType;
            Gson gson = new Gson();
            listType = new TypeToken<ArrayList<String[]>>() {
            }.getType();
            arrayList=gson.fromJson(streamHistory, listType);
            for(String[] strs:arrayList){
                adapter.add(strs[0]);
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LinearLayout layout=new LinearLayout(this);
        layout.setPadding((int)(16*density),(int)(16*density),(int)(16*density),(int)(16*density));
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title=new TextView(this);
        title.setText(getString(R.string.inputurl));
        title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        title.setTextSize((float) 20);
        title.setPadding(0,0,0,(int)(16*density));
        // Wraps the context with selectedTheme so the input field picks up the activity theme.
        final AppCompatEditText editText=new AppCompatEditText(new ContextThemeWrapper(this, selectedTheme));
        editText.setText(pref.getString("streamingurl",""));
        final ListView lv=new ListView(this);
        lv.setAdapter(adapter);
        // Final copy so the click listener can read the parsed history.
        final ArrayList<String[]> historyList = arrayList;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> alertDialogBuilder, View view, int position, long id) {
                String streamurl=historyList.get(position)[1];

                SoundService.startPlaybackCommand(getApplicationContext(),streamurl, "start","Streaming");
                SharedPreferences.Editor prefsEditor = pref.edit();
                prefsEditor.putString("streamingurl", streamurl);
                prefsEditor.apply();
                // activeDialog is assigned below before the dialog can be shown, so it is set by
                // the time a row is tapped.
                activeDialog.dismiss();
            }
        });
        layout.addView(title);
        layout.addView(editText);
        layout.addView(lv);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder
                .setNeutralButton(getString(R.string.paste), null)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        })
                .setPositiveButton(getString(R.string.play),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String streamurl=editText.getText().toString();
                                SoundService.startPlaybackCommand(getApplicationContext(),streamurl, "start","Streaming");
                                SharedPreferences.Editor prefsEditor = pref.edit();
                                prefsEditor.putString("streamingurl", streamurl);
                                prefsEditor.apply();
                            }
                        });
        activeDialog=alertDialogBuilder.create();
        // Paste button override
        activeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button neutralButton = activeDialog
                        .getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null) {
                            ClipData.Item item = clip.getItemAt(0);
                            if (item.getText() != null) {
                                editText.setText(item.getText());
                            }
                        }
                    }
                });
            }
        });
        activeDialog.show();
    }

    /**
     * Opens url in a custom tab. Two icons are tinted with the accent colour; c attaches the
     * tinted icon, the label "copy URL" and a pending intent for CopyActivity. The builder chain
     * also receives the BackgroundLight colour, two slide animation pairs and iconBack. A missing
     * browser or a security refusal only shows a toast.
     */
    public void openInCustomTab(String url){
        Uri uri=Uri.parse(url);

        Intent intent = new Intent(getApplicationContext(), CopyActivity.class);
        // Request code 10 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its
        // extras; FLAG_MUTABLE lets the sender fill in the intent when it fires.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 10, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        int iconResId = R.drawable.ic_contacts_black_24dp;
        // decodeResource returns null for resources it cannot decode as a bitmap, so the drawable
        // path is tried next.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconResId);
        if (icon == null) {
            Drawable drawable = ResourcesCompat.getDrawable(resources, iconResId, null);
            icon = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
        }
        icon = tintBitmap(icon, ContextCompat.getColor(this, accentColor));

        iconResId = R.drawable.ic_arrow_back_24dp;
        Bitmap iconBack = BitmapFactory.decodeResource(getResources(), iconResId);
        if (iconBack == null) {
            Drawable drawable = ResourcesCompat.getDrawable(resources, iconResId, null);
            iconBack = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
        }
        iconBack = tintBitmap(iconBack, ContextCompat.getColor(this, accentColor));


        androidx.browser.customtabs.CustomTabsIntent.Builder builder=new androidx.browser.customtabs.CustomTabsIntent.Builder().setShowTitle(true)
                .setToolbarColor(ContextCompat.getColor(this,R.color.BackgroundLight))
                .setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
                .setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right).setCloseButtonIcon(iconBack);
        builder.setActionButton(icon, "copy URL", pendingIntent);

        androidx.browser.customtabs.CustomTabsIntent customTab=builder.addDefaultShareMenuItem().build();
        // The package is set only when BrowserResolver names one; otherwise the system picks the
        // handler.
        String packageName=BrowserResolver.getPackageNameToUse(this, uri);
        if(packageName!=null)
            customTab.intent.setPackage(packageName);
        customTab.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            customTab.launchUrl(this, uri);
        } catch (ActivityNotFoundException | SecurityException e) {
            MyApplication.showToastRes(this, R.string.needbrowserapp, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reverses showLoadingViews: hides the two labels and the example button, and shows the bold
     * button and counter.
     */
    public void showReadyViews(){
        silentBtn.setVisibility(View.GONE);
        egBtn.setVisibility(View.GONE);
        undoBtn.setVisibility(View.GONE);
        boldBtn.setVisibility(View.VISIBLE);
        redBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Exact inverse of showReadyViews for the same five views.
     */
    public void showLoadingViews(){
        silentBtn.setVisibility(View.VISIBLE);
        egBtn.setVisibility(View.VISIBLE);
        undoBtn.setVisibility(View.VISIBLE);
        boldBtn.setVisibility(View.GONE);
        redBtn.setVisibility(View.GONE);
    }

/*
 * Builds flashcard input cards at runtime, one per call to addRow, each holding front and back
 * text fields, a three-way category choice, a tag label, image-search, web-search, speech and
 * remove buttons, and a hidden panel for matching entries. Every widget of a card is stored at the
 * same index in a set of parallel ArrayLists. Listeners never keep a fixed index; they look up
 * their view's current position with indexOf, so removing an earlier card shifts indices without
 * breaking later cards. lineCount, focusedField, the per-card history lists and the removingCard
 * guard are shared by all cards. density, selectedTheme, settingsPrefs, histories, speech engines,
 * touch listeners and addLineButton must be set before the first addRow call.
 */

    // Builds one input card (text fields, category radio buttons, tag, search and speech
    // buttons, remove button and duplicate panel), adds it to the layout and returns the new row count.
    @SuppressLint("ClickableViewAccessibility")
    public Integer addRow(final LinearLayout scrollViewLayout) {
        // Because every parallel list has exactly lineCount entries before the call, each add()
        // below places the new widget at index i; with two cards present, i is 2 and the card
        // fills slot 2 of every list.
        int i = lineCount;

        // Set layouts
        cardLayouts.add(new LinearLayout(this));
        // Elevation exists only from Lollipop on, so older devices get the card without a shadow;
        // 4 dp here.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            cardLayouts.get(i).setElevation(density * 4f);
        }
        // Padding of 8 dp on all sides, cast to int so fractional densities round down, e.g. 8 ×
        // 1.5 = 12 px.
        cardLayouts.get(i).setPadding((int)(8*density), (int)(8*density), (int)(8*density), (int)(8*density));
        cardLayouts.get(i).setBackgroundResource(R.drawable.radius_white);
        ViewGroup.LayoutParams cardLayoutsParams;
        cardLayoutsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup.MarginLayoutParams) cardLayoutsParams).setMargins(0, 0, 0, (int) (8f * density));
        // The layout params give each card full width, content height and an 8 dp bottom margin,
        // which separates consecutive cards.
        cardLayouts.get(i).setLayoutParams(cardLayoutsParams);
        cardLayouts.get(i).setOrientation(LinearLayout.VERTICAL);

        // Create front and back inputs
        editTexts.add(new AppCompatEditText(new ContextThemeWrapper(this, selectedTheme)));
        // Wrapping the context in selectedTheme gives both fields the radio buttons' theme.
        backInputs.add(new AppCompatEditText(new ContextThemeWrapper(this, selectedTheme)));

        // Seeds each new card's history with one empty string, so the first real edit is recorded
        // after an empty starting state.
        frontHistory.add(new ArrayList<String>());
        frontHistory.get(i).add("");
        backHistory.add(new ArrayList<String>());
        backHistory.get(i).add("");

        // Captured by the listeners below as objects, not as index i; they call indexOf on these
        // views to find the card's current position after earlier cards are removed.
        final AppCompatEditText frontEdit = editTexts.get(i);
        final AppCompatEditText backEdit = backInputs.get(i);

        frontEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            focusedField = 3; // front field
                            // Passes the back field, this field and the two locales in front
                            // order: "locale_j" (device locale by default) then "locale_e"
                            // ("en_US" by default); the back field's listener swaps the fields and
                            // the locale order.
                            CardActivity.translateText(InputActivity.this, backEdit, (TextView) v,
                                    settingsPrefs.getString("locale_j",
                                            Locale.getDefault().toString()),
                                    settingsPrefs.getString("locale_e",
                                            "en_US"), settingsPrefs, pref);
                        }
                    }

                }
        );
        backEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            focusedField = 4; // back field
                            CardActivity.translateText(InputActivity.this, frontEdit, (TextView)v,
                                    settingsPrefs.getString("locale_e",
                                            "en_US"),
                                    settingsPrefs.getString("locale_j",
                                            Locale.getDefault().toString()),
                                    settingsPrefs, pref);
                        }
                    }

                }
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill ignores these fields; the call exists only from Android O on.
            frontEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            backEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // EditText
        frontEdit.setHint(settingsPrefs.getString("language_1", getString(R.string.english)));
        // Hints come from the "language_1" and "language_2" preferences, falling back to the
        // English and Japanese string resources.
        backEdit.setHint(settingsPrefs.getString("language_2", getString(R.string.japanese)));

        // Puts a gray mic icon at the end side of each field; touches on the field go to the
        // shared touch listeners attached just below.
        frontEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.ic_menu_mic_gray, 0);
        backEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.ic_menu_mic_gray, 0);
        frontEdit.setOnTouchListener(englishTouchListener);
        backEdit.setOnTouchListener(backTouchListener);

        // Horizontal row holding the tag button, the tag label and the image-search, web-search
        // and speech buttons, in that order.
        rowLayoutsAlt.add(new LinearLayout(this));
        rowLayoutsAlt.get(i).setPadding((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));
        rowLayoutsAlt.get(i).setVerticalGravity(Gravity.CENTER);

        // Create RadioButtons
        radio1Buttons.add(new RadioButton(new ContextThemeWrapper(this, selectedTheme)));
        radio2Buttons.add(new RadioButton(new ContextThemeWrapper(this, selectedTheme)));
        radio3Buttons.add(new RadioButton(new ContextThemeWrapper(this, selectedTheme)));
        // Each card gets three new radio buttons sharing one drawable; labels come from the
        // "category_1" to "category_3" preferences.
        radio1Buttons.get(i).setButtonDrawable(radioDrawable);
        radio2Buttons.get(i).setButtonDrawable(radioDrawable);
        radio3Buttons.get(i).setButtonDrawable(radioDrawable);
        radio1Buttons.get(i).setText(settingsPrefs.getString("category_1", getString(R.string.word)));
        radio2Buttons.get(i).setText(settingsPrefs.getString("category_2", getString(R.string.phrase)));
        radio3Buttons.get(i).setText(settingsPrefs.getString("category_3", getString(R.string.sentence)));
        radio1Buttons.get(i).setSingleLine();
        radio2Buttons.get(i).setSingleLine();
        radio3Buttons.get(i).setSingleLine();
        radio1Buttons.get(i).setPadding(0, (int)(4*density), 0, (int)(4*density));
        radio2Buttons.get(i).setPadding(0, (int)(4*density), 0, (int)(4*density));
        radio3Buttons.get(i).setPadding(0, (int)(4*density), 0, (int)(4*density));
        // Single line with an ellipsis at the end keeps long custom category names from wrapping
        // the row.
        radio1Buttons.get(i).setEllipsize(TextUtils.TruncateAt.END);
        radio2Buttons.get(i).setEllipsize(TextUtils.TruncateAt.END);
        radio3Buttons.get(i).setEllipsize(TextUtils.TruncateAt.END);
        // The same three ids are reused in every card; RadioGroup tracks its checked child by id
        // only among its own children, so each card's group stays independent.
        radio1Buttons.get(i).setId(R.id.radio1);
        radio2Buttons.get(i).setId(R.id.radio2);
        radio3Buttons.get(i).setId(R.id.radio3);
        categoryGroups.add(new RadioGroup(
                new ContextThemeWrapper(this, selectedTheme)));
        ViewGroup.LayoutParams radioParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup.MarginLayoutParams) radioParams).setMargins(0, (int) (4f * density), (int) (4f * density), (int) (4f * density));
        // The three buttons sit side by side, each with a 4 dp top, end and bottom margin.
        categoryGroups.get(i).setOrientation(LinearLayout.HORIZONTAL);
        categoryGroups.get(i).addView(radio1Buttons.get(i), radioParams);
        categoryGroups.get(i).addView(radio2Buttons.get(i), radioParams);
        categoryGroups.get(i).addView(radio3Buttons.get(i), radioParams);
        // Each new card starts with the first category selected, so every card always has one
        // category checked.
        radio1Buttons.get(i).setChecked(true);

        // Tag label of the card; set up as a single line that scrolls as an endless marquee (a
        // repeat limit of -1 means forever).
        final TextView tagLabel = new TextView(this);
        tagLabels.add(tagLabel);
        tagLabel.setTextColor(ContextCompat.getColor(this, R.color.color333));
        tagLabel.setGravity(Gravity.CENTER_VERTICAL);
        tagLabel.setSingleLine();
        tagLabel.setFocusable(true);
        tagLabel.setHorizontallyScrolling(true);
        // Focusable but not in touch mode, so a tap goes straight to the click listener instead of
        // first taking focus.
        tagLabel.setFocusableInTouchMode(false);
        tagLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tagLabel.setMarqueeRepeatLimit(-1);

        // One params object shared by the tag, image, search and remove buttons: content size with
        // a 2 dp end margin.
        ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup.MarginLayoutParams) buttonParams).setMargins(0, 0, (int) (2f * density), 0);
        ((ViewGroup.MarginLayoutParams) buttonParams).setMarginStart((int) (0f * density));
        ((ViewGroup.MarginLayoutParams) buttonParams).setMarginEnd((int) (2f * density));

        tagButtons.add(new ImageButton(this));
        tagButtons.get(i).setLayoutParams(buttonParams);
        tagButtons.get(i).setImageResource(R.drawable.ic_menu_tag);
        tagButtons.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        tagButtons.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        tagButtons.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // indexOf on the clicked button gives the card's current index, so the dialog
                // updates the right tag label even after earlier cards were removed.
                int j = tagButtons.indexOf(v);

                tagSelector.show(InputActivity.this, resources, tagLabels.get(j), tagChanges);
            }
        });
        rowLayoutsAlt.get(i).addView(tagButtons.get(i),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayoutsAlt.get(i).addView(tagLabel,
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // Tapping the label shows the tag button's ripple and runs its click handler, so the label
        // acts as a larger tag button.
        tagLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int j = tagLabels.indexOf(v);
                pressRipple(tagButtons.get(j));
                tagButtons.get(j).callOnClick();
            }
        });
        tagLabel.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Briefly take focus so the marquee starts scrolling
                tagLabel.setFocusableInTouchMode(true);
                tagLabel.requestFocus();
                // Turning touch-mode focus off again keeps later taps reaching the click listener.
                tagLabel.setFocusableInTouchMode(false);
            }
        });

        imageSearchButtons.add(new ImageButton(this));
        imageSearchButtons.get(i).setLayoutParams(buttonParams);
        imageSearchButtons.get(i).setImageResource(R.drawable.ic_menu_image);
        imageSearchButtons.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageSearchButtons.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        imageSearchButtons.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Picks the query in this order: the selected text of the front field, else the
                // selected text of the back field, else the whole front field, else the whole back
                // field; only whole-field text passes through CardActivity.prepareForSpeech.
                int j = imageSearchButtons.indexOf(v);
                String text = editTexts.get(j).getText().subSequence(
                        editTexts.get(j).getSelectionStart(),
                        editTexts.get(j).getSelectionEnd()).toString();
                if(text.equals("")) {
                    text = backInputs.get(j).getText().subSequence(
                            backInputs.get(j).getSelectionStart(),
                            backInputs.get(j).getSelectionEnd()).toString();
                    if(text.equals("")) {
                        text = editTexts.get(j).getText().toString();
                        if(text.equals("")) {
                            text = backInputs.get(j).getText().toString();
                        }
                        text = CardActivity.prepareForSpeech(text);
                    }
                }
                // Line breaks become spaces so a multi-line entry forms one query; the added
                // tbm=isch parameter asks for image results.
                String searchURL =
                        "https://www.google.com/search?q=" + Uri.encode(text.replace("\n"," ")) + "&tbm=isch";
                openInCustomTab(searchURL);
            }
        });
        rowLayoutsAlt.get(i).addView(imageSearchButtons.get(i));

        webSearchButtons.add(new ImageButton(this));
        webSearchButtons.get(i).setLayoutParams(buttonParams);
        webSearchButtons.get(i).setImageResource(R.drawable.ic_menu_search);
        webSearchButtons.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        webSearchButtons.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        webSearchButtons.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Chooses the text with the same four-step order as the image search button.
                int j = webSearchButtons.indexOf(v);
                String text = editTexts.get(j).getText().subSequence(
                        editTexts.get(j).getSelectionStart(),
                        editTexts.get(j).getSelectionEnd()).toString();
                if(text.equals("")) {
                    text = backInputs.get(j).getText().subSequence(
                            backInputs.get(j).getSelectionStart(),
                            backInputs.get(j).getSelectionEnd()).toString();
                    if(text.equals("")) {
                        text = editTexts.get(j).getText().toString();
                        if(text.equals("")) {
                            text = backInputs.get(j).getText().toString();
                        }
                        text = CardActivity.prepareForSpeech(text);
                    }
                }
                String searchStr = text.replace("\n", " ");
                // With "searchaux" on (the default), the text is quoted and followed by the
                // "language_1" label, e.g. apple becomes "apple" English.
                if(settingsPrefs.getBoolean("searchaux", true)) {
                    searchStr = "\"" + searchStr + "\" " +
                            settingsPrefs.getString("language_1",
                                    resources.getString(R.string.english));
                }
                String searchURL = "https://www.google.com/search?q=" + Uri.encode(searchStr);
                openInCustomTab(searchURL);
            }
        });
        rowLayoutsAlt.get(i).addView(webSearchButtons.get(i));

        speechButtons.add(new ImageButton(this));
        speechButtons.get(i).setLayoutParams(buttonParams);
        speechButtons.get(i).setImageResource(R.drawable.ic_menu_speech_gray);
        speechButtons.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        speechButtons.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        speechButtons.get(i).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                // langFlag true means the text is spoken with the front-language voices, false the
                // back-language voices.
                int j = speechButtons.indexOf(v);
                boolean langFlag = true;
                String text = editTexts.get(j).getText().subSequence(
                        editTexts.get(j).getSelectionStart(),
                        editTexts.get(j).getSelectionEnd()).toString();
                // Tracing the choice: front selection gives true; back selection alone gives
                // false; no selection but a non-empty front field gives true; only the back
                // field's whole text gives false.
                if(text.equals("")) {
                    text = backInputs.get(j).getText().subSequence(
                            backInputs.get(j).getSelectionStart(),
                            backInputs.get(j).getSelectionEnd()).toString();
                    if(text.equals("")) {
                        text = editTexts.get(j).getText().toString();
                        if(text.equals("")) {
                            langFlag = false;
                            text = backInputs.get(j).getText().toString();
                        }
                        text = CardActivity.prepareForSpeech(text);
                    } else {
                        langFlag = false;
                    }
                }
                // Strips the [r] and [b] markup tags so they are not read aloud.
                text = text.replace("[r]", "")
                        .replace("[/r]", "")
                        .replace("[b]", "")
                        .replace("[/b]", "");
                // Acts as a toggle: if any of the four voices is busy, a tap stops them all; only
                // when all are idle does it speak.
                if(!englishTts.isSpeaking() && !japaneseTts.isSpeaking()
                        && !englishPlayer.isPlaying() && !japanesePlayer.isPlaying()) {
                    // Empty text, e.g. both fields blank, speaks nothing.
                    if(text.length() > 0) {
                        if(!langFlag) {

                            // The player is tried first at rate and pitch 1; if speak returns
                            // false, the text-to-speech engine takes over. Volume is the larger of
                            // "volumee" and "volumej", so 0.4 and 0.8 give 0.8.
                            if(!japanesePlayer.speak(text, 1f, 1f,
                                    Math.max(settingsPrefs.getFloat("volumee", 1f),
                                            settingsPrefs.getFloat("volumej", 1f)))) {
                                HashMap<String, String> myHashAlarm = new HashMap<>();
                                myHashAlarm.put(
                                        TextToSpeech.Engine.KEY_PARAM_VOLUME,
                                        String.valueOf(
                                                Math.max(settingsPrefs.getFloat("volumee", 1f),
                                                        settingsPrefs.getFloat("volumej", 1f))
                                        )
                                );
                                // Pitch and rate stay set on a TextToSpeech engine between calls,
                                // so they are reset to normal before each fallback utterance.
                                japaneseTts.setPitch(1f);
                                japaneseTts.setSpeechRate(1f);
                                // QUEUE_FLUSH drops anything still queued; this HashMap overload
                                // is the deprecated one, hence the warning suppression on onClick.
                                japaneseTts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                            }
                        } else {
                            // Same player-then-engine fallback and same volume rule, using the
                            // front-language pair.
                            if(!englishPlayer.speak(text, 1f, 1f,
                                    Math.max(settingsPrefs.getFloat("volumee", 1f),
                                            settingsPrefs.getFloat("volumej", 1f)))) {
                                HashMap<String, String> myHashAlarm = new HashMap<>();
                                myHashAlarm.put(
                                        TextToSpeech.Engine.KEY_PARAM_VOLUME,
                                        String.valueOf(
                                                Math.max(settingsPrefs.getFloat("volumee", 1f),
                                                        settingsPrefs.getFloat("volumej", 1f))
                                        )
                                );
                                englishTts.setPitch(1f);
                                englishTts.setSpeechRate(1f);
                                englishTts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                            }
                        }
                    }
                } else {
                    englishTts.stop();
                    japaneseTts.stop();
                    englishPlayer.stop();
                    japanesePlayer.stop();

                }
            }
        });
        rowLayoutsAlt.get(i).addView(speechButtons.get(i));

        // The remove button fills the category row's height, unlike the other buttons.
        removeButtons.add(new ImageButton(this));
        ViewGroup.LayoutParams buttonEParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        removeButtons.get(i).setLayoutParams(buttonEParams);
        removeButtons.get(i).setImageResource(R.drawable.ic_menu_minus);
        removeButtons.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        removeButtons.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_IN);
        removeButtons.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finds the card's current index, then removes its view and its entry in every
                // parallel list, keeping all lists the same length as lineCount.
                int j = removeButtons.indexOf(v);
                scrollViewLayout.removeView(cardLayouts.get(j));

                // The guard is raised while the histories shrink so no text watcher runs searches
                // or history updates during removal.
                removingCard = true;
                frontHistory.remove(j);
                backHistory.remove(j);
                removingCard = false;

                lineCount--;
                editTexts.remove(j);
                backInputs.remove(j);
                radio1Buttons.remove(j);
                radio2Buttons.remove(j);
                radio3Buttons.remove(j);
                categoryGroups.remove(j);
                tagButtons.remove(j);
                imageSearchButtons.remove(j);
                webSearchButtons.remove(j);
                speechButtons.remove(j);
                removeButtons.remove(j);
                rowLayoutsAlt.remove(j);
                tagLabels.remove(j);
                duplicateRows.remove(j);
                cardLayouts.remove(j);
                // The count is now below cardLimit, so adding is allowed again.
                addLineButton.setEnabled(true);
                // Removing the last card builds a fresh one at once, so the screen never has zero
                // cards; the new count from addRow is stored back.
                if(lineCount == 0) {
                    lineCount = addRow(scrollViewLayout); //Minimum one line
                }

            }
        });

        // Vertical panel with a bar on top (a label, a flexible spacer and a close button);
        // showSearchResults is handed this panel for the card.
        duplicateRows.add(new LinearLayout(this));
        duplicateRows.get(i).setOrientation(LinearLayout.VERTICAL);
        duplicateRows.get(i).setPadding((int)(4*density), 0, (int)(4*density), (int)(2*density));
        duplicateRows.get(i).setBackgroundResource(R.drawable.radius_bgdark);

        final TextView similarTV = new TextView(this);
        similarTV.setText(R.string.dup);
        similarTV.setPadding((int)(4*density), 0, 0, 0);
        similarTV.setGravity(Gravity.CENTER_VERTICAL);
        similarTV.setTextColor(ContextCompat.getColor(this, R.color.color666));

        final ImageButton remDupButton = new ImageButton(this);
        remDupButton.setImageResource(R.drawable.ic_menu_close_small);

        LinearLayout dupDBar = new LinearLayout(this);
        dupDBar.addView(similarTV,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Weight 1 makes the empty view take the spare width, pushing the close button to the end
        // of the bar.
        dupDBar.addView(new View(this), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));
        dupDBar.addView(remDupButton,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        remDupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Climbs from the button to the bar and then to the panel, so the close button
                // hides its own panel without an index lookup; this depends on the button staying
                // a direct child of the bar.
                hideLayout((LinearLayout) (v.getParent().getParent()));
            }
        });
        duplicateRows.get(i).addView(dupDBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Card order, top to bottom: front field, back field, button row, category row with remove
        // button, match panel.
        cardLayouts.get(i).addView(frontEdit);
        cardLayouts.get(i).addView(backEdit);
        cardLayouts.get(i).addView(rowLayoutsAlt.get(i));
        LinearLayout categorySelectLayout = new LinearLayout(this);
        categorySelectLayout.setGravity(Gravity.CENTER_VERTICAL);
        categorySelectLayout.setOrientation(LinearLayout.HORIZONTAL);
        categorySelectLayout.addView(categoryGroups.get(i));
        // Weight 1 on the spacer pushes the remove button to the end of the category row.
        categorySelectLayout.addView(new View(this), new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
        ));
        categorySelectLayout.addView(removeButtons.get(i), buttonParams);
        cardLayouts.get(i).addView(categorySelectLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        cardLayouts.get(i).addView(duplicateRows.get(i));
        // Each panel starts hidden and is shown only once a search finds something to show.
        hideLayout(duplicateRows.get(i));
        // Animates the card's children, so showing or hiding the match panel slides instead of
        // jumping.
        LayoutTransition linearLayoutTransition = new LayoutTransition();
        cardLayouts.get(i).setLayoutTransition(linearLayoutTransition);
        // Inserts the card before the container's last child, keeping that child at the bottom:
        // with [card0, X] the new card goes to index 1, giving [card0, card1, X]; with no children
        // the index is -1, which addView treats as append.
        scrollViewLayout.addView(cardLayouts.get(i), scrollViewLayout.getChildCount()-1);
        frontEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // The selection menu switches the screen to its ready views; closing it switches
                // back to loading views in onDestroyActionMode.
                showReadyViews();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // CardActivity.addImageMenuItem returns a filename for the selection; a non-empty
                // one is searched into this card's panel, and an empty one hides the panel.
                int j = editTexts.indexOf(frontEdit);
                String filename = CardActivity.addImageMenuItem(
                        menu, editTexts.get(j));
                if(filename.length() > 0) {
                    showSearchResults(filename, duplicateRows.get(j), 0);
                } else {

                    hideLayout(duplicateRows.get(j));
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // The card may have been removed while the menu was open, so j can be -1 or past
                // the end; both cases skip hiding.
                int j = editTexts.indexOf(frontEdit);
                showLoadingViews();

                if(j != -1) {
                    if(duplicateRows.size() > j) {
                        hideLayout(duplicateRows.get(j));
                    }
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                int menuItemId = menuItem.getItemId();
                int j = editTexts.indexOf(frontEdit);
                // A selection starting with "dAFc_" is treated as an image file in the Images
                // folder of the app's external files directory, e.g. dAFc_12 becomes dAFc_12.jpg;
                // any other selection is opened in a custom tab.
                if(menuItemId == R.id.displayimage) {

                    String str = editTexts.get(j).getText().subSequence(editTexts
                            .get(j).getSelectionStart(), editTexts.get(j).getSelectionEnd())
                            .toString();
                    if(str.startsWith("dAFc_")) {
                        if (!str.endsWith(".jpg")) {
                            str = str + ".jpg";
                        }
                        File imageFile = new File(getExternalFilesDir(null) + "/Images/" + str);
                        // The file is shared through FileProvider as a content URI, and the read
                        // and write grant flags let the receiving viewer open it.
                        Uri imageUri = FileProvider.getUriForFile(InputActivity.this,
                                "dorvedex.java_conf.gr.jp.flashcard.fileprovider",
                                imageFile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        openInCustomTab(str);
                    }
                    // Closes the selection menu after either action and reports the click as
                    // handled; other items return false for default handling.
                    actionMode.finish();
                    return true;
                }
                return false;
            }

        });
        // Mirrors the front field's selection menu, using backInputs to find the card's index.
        backEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                showReadyViews();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                int j = backInputs.indexOf(backEdit);
                String filename = CardActivity.addImageMenuItem(
                        menu, backInputs.get(j));
                if(filename.length() > 0) {
                    showSearchResults(filename, duplicateRows.get(j), 0);
                } else {

                    hideLayout(duplicateRows.get(j));
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                int j = backInputs.indexOf(backEdit);
                showLoadingViews();

                if(j != -1) {
                    if(duplicateRows.size() > j) {
                        hideLayout(duplicateRows.get(j));
                    }
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                int menuItemId = menuItem.getItemId();
                int j = backInputs.indexOf(backEdit);
                if(menuItemId == R.id.displayimage) {

                    String str = backInputs.get(j)
                            .getText().subSequence(backInputs.get(j).getSelectionStart(),
                                    backInputs.get(j).getSelectionEnd()).toString();
                    if(str.startsWith("dAFc_")) {
                        if (!str.endsWith(".jpg")) {
                            str = str + ".jpg";
                        }
                        File imageFile = new File(getExternalFilesDir(null) + "/Images/" + str);
                        Uri imageUri = FileProvider.getUriForFile(InputActivity.this,
                                "dorvedex.java_conf.gr.jp.flashcard.fileprovider",
                                imageFile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        openInCustomTab(str);
                    }
                    actionMode.finish();
                    return true;
                }
                return false;
            }

        });

        // Custom insertion menus exist only from Android M on, so older devices get no word-class
        // shortcuts.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            frontEdit.setCustomInsertionActionModeCallback(
                    new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                            // When "inputaux" is on (the default), the cursor menu offers seven
                            // word-class items; a tap on one goes to insertWordClass with this
                            // field.
                            if(settingsPrefs.getBoolean("inputaux", true)) {
                                menu.add(0, R.id.n, 0, getString(R.string.n));
                                menu.add(0, R.id.v, 0, getString(R.string.v));
                                menu.add(0, R.id.adj, 0, getString(R.string.adj));
                                menu.add(0, R.id.adv, 0, getString(R.string.adv));
                                menu.add(0, R.id.idm, 0, getString(R.string.idm));
                                menu.add(0, R.id.vi, 0, getString(R.string.vi));
                                menu.add(0, R.id.vt, 0, getString(R.string.vt));
                            }
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            // Returning false tells the framework the menu was not changed after
                            // creation.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                            return insertWordClass(actionMode, menuItem, frontEdit);
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode actionMode) {

                        }

                    }
            );
            backEdit.setCustomInsertionActionModeCallback(
                    new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                            if(settingsPrefs.getBoolean("inputaux", true)) {
                                menu.add(0, R.id.n, 0, getString(R.string.n));
                                menu.add(0, R.id.v, 0, getString(R.string.v));
                                menu.add(0, R.id.adj, 0, getString(R.string.adj));
                                menu.add(0, R.id.adv, 0, getString(R.string.adv));
                                menu.add(0, R.id.idm, 0, getString(R.string.idm));
                                menu.add(0, R.id.vi, 0, getString(R.string.vi));
                                menu.add(0, R.id.vt, 0, getString(R.string.vt));
                            }
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                            return insertWordClass(actionMode, menuItem, backEdit);
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode actionMode) {

                        }

                    }
            );
        }

        frontEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // j is -1 for a removed card, and removingCard is true during removal; both skip
                // the work.
                int j = editTexts.indexOf(frontEdit);
                if(!removingCard && j != -1) {
                    // The front field searches only from two characters on, so typing "a" hides
                    // the panel and "ab" searches; the back field searches from one character.
                    if (s.length() > 1) {
                        String searchString = s.toString();
                        showSearchResults(searchString, duplicateRows.get(j), 0);
                    } else {
                        hideLayout(duplicateRows.get(j));
                    }
                    // Records the edit in this card's front history with field code 3 and keeps
                    // the returned value as the new focusedField.
                    focusedField = CardActivity.addIfNotUnderlined(frontHistory.get(j),
                            3, s, focusedField);
                }
            }

        });
        backEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int j = backInputs.indexOf(backEdit);
                if(!removingCard && j != -1) {
                    if (s.length() > 0) {
                        String searchString = s.toString();
                        showSearchResults(searchString, duplicateRows.get(j), 0);
                    } else {
                        hideLayout(duplicateRows.get(j));
                    }
                    // Same history update for the back field, with field code 4.
                    focusedField = CardActivity.addIfNotUnderlined(backHistory.get(j),
                            4, s, focusedField);
                }
            }

        });

        // Turns the new card's index into the new count, e.g. index 99 becomes 100.
        i++;
        // Reaching cardLimit (100 by default) disables adding more cards until one is removed.
        if (i == cardLimit) {
            addLineButton.setEnabled(false);
        }
        return i;
    }


/*
 * Drives a flashcard input screen whose cards live in the SQLite table cardstable, reached through
 * dbHelper. applyReplacements runs the pending tag change pairs over every tracked text view
 * and over bulkTags, then empties the pair list. showSearchResults and showSearchResultsForEdit
 * page through cards whose english or japanese column contains the typed text, adding one
 * clickable row per card and a "↓" row that loads the next page at the next offset. A clicked row
 * stores its _id in prefs under "editid". The edit variant uses that key to leave out the card
 * being edited and to load the picked card into the edit widgets. onActivityResult stores
 * documents picked by the user.
 */
    /**
     * Does nothing while tagChanges is empty. Each text is wrapped as "|text|" so a pair
     * whose key starts or ends with "|" can match only at the start or end. The markers are
     * stripped afterwards. Example: "cat" with pair {"|cat", "|dog"} becomes "|dog|", then "dog".
     */
    public void applyReplacements(){
        if(tagChanges.size()>0) {
            String result;
            for (TextView unit : tagLabels) {
                result = "|"+unit.getText().toString()+"|";
                for (String[] entry : tagChanges) {
                    result = result.replace(entry[0], entry[1]);
                }
                // If the replacements leave a single "|", substring(1, 0) would throw, so that
                // case is mapped to empty text instead.
                if(result.equals("|")) {
                    result = "";
                } else {
                    result = result.substring(1, result.length() - 1);
                }
                unit.setText(result);
                // Views emptied by the replacements are set to GONE so they take no space; nothing
                // here makes a view visible again.
                if (result.equals("")) {
                    unit.setVisibility(LinearLayout.GONE);
                }
            }
            // bulkTags goes through the same wrap, replace and strip steps as the views, so it
            // stays in line with what they show.
            result = "|"+bulkTags+"|";
            for (String[] entry : tagChanges) {
                result = result.replace(entry[0], entry[1]);
            }
            if(result.equals("|")) {
                result = "";
            } else {
                result = result.substring(1, result.length() - 1);
            }
            bulkTags = result;
            // Clearing here keeps the same pairs from being applied twice; new pairs must be added
            // before the next call does anything.
            tagChanges.clear();
        }
    }

    /**
     * Shows one page of matching cards, starting at row startPosition, in container. Only the
     * first page clears the old rows; later pages append below them. Tapping a row stores its id
     * and opens the edit dialog.
     */
    public void showSearchResults(String text, LinearLayout container,int startPosition) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //クォートの置き換え
        String escapedText = text.replace("$", "$$")
                .replace("'", "''").replace("%", "$%").replace("_", "$_");

        // one extra row beyond the page size tells whether a "more" button is needed
        StringBuilder sql = new StringBuilder()
                .append(" SELECT")
                .append(" _id")
                .append(" ,english")
                .append(" ,japanese")
                .append(" FROM cardstable")
                .append(" WHERE english LIKE '%").append(escapedText).append("%' ESCAPE '$'")
                .append(" OR japanese LIKE '%").append(escapedText).append("%' ESCAPE '$'")
                .append(" LIMIT ").append(startPosition).append(",").append(pageSize + 1)
                .append(";");

        // Holds only this call's rows plus the optional "↓" row, so the "↓" handler can find
        // itself as the last element.
        ArrayList<TextView> textViews = new ArrayList<>();

        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsText.setMargins(0, 0, 0, (int) (2 * density));

        Cursor c = null;
        int count = 0;

        // The query runs inside a transaction; endTransaction in finally closes it on every path.
        db.beginTransaction();

        try {
            c = db.rawQuery(sql.toString(), null);
            // The count check stops at pageSize rows even when the cursor holds more.
            while (c.moveToNext() && count < pageSize) {
                // Old results are cleared only when the first page has a row, so a search with no
                // match never runs clearExtraViews.
                if(count == 0 && startPosition == 0) {
                    clearExtraViews(container);
                }
                textViews.add(new TextView(this));
                textViews.get(count).setTextColor(ContextCompat.getColor(this,R.color.color666));
                textViews.get(count).setText(c.getString(1) + " | " + c.getString(2));
                textViews.get(count).setBackgroundResource(R.drawable.radius_windowbg_ripple);
                textViews.get(count).setLayoutParams(paramsText);
                textViews.get(count).setPadding((int) (2 * density), (int) (2 * density), (int) (2 * density), (int) (2 * density));
                container.addView(textViews.get(count));

                // The _id is copied into a final local because the click listener runs after the
                // cursor is closed.
                final int cardId = c.getInt(0);
                textViews.get(count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        SharedPreferences.Editor sp;
                        sp = pref.edit();
                        // The id is written to prefs before showEditDialog runs, so it is already
                        // stored when the dialog opens.
                        sp.putString("editid", String.valueOf(cardId));
                        sp.apply();
                        showEditDialog();
                        hideLayout(container);

                    }
                });
                count++;
            }
            // A page with no rows hides the container, including a later page reached through "↓".
            if(count == 0) {
                hideLayout(container);
            } else {
                showLayout(container);
            }
            // More cursor rows than one page means there are further matches, so a "↓" row is
            // added after this page.
            if(c.getCount() > pageSize){
                textViews.add(new TextView(this));
                textViews.get(count).setTextColor(ContextCompat.getColor(this,R.color.color666));
                textViews.get(count).setText("↓");
                textViews.get(count).setBackgroundResource(R.drawable.radius_windowbg_ripple);
                LinearLayout.LayoutParams paramsText0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsText0.setMargins(0, 0, 0, (int) (2 * density));
                textViews.get(count).setLayoutParams(paramsText0);
                textViews.get(count).setPadding((int)(4*density),(int)(2*density),(int)(4*density),(int)(2*density));
                container.addView(textViews.get(count));
                textViews.get(count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The "↓" row removes itself before loading the next page at startPosition
                        // + pageSize, e.g. 0, then 10, then 20 with a page size of 10.
                        container.removeView(textViews.get(textViews.size()-1));
                        textViews.remove(textViews.size()-1);
                        showSearchResults(text, container, startPosition + pageSize);
                    }
                });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Duplicate finder for the edit dialog. It uses the same paged query but skips the card whose
     * id is stored under "editid". On the first hit it adds a header with a close button. Tapping
     * a result switches the dialog to editing that card and fills the given widgets from its row.
     */
    public void showSearchResultsForEdit(String text, LinearLayout container, TextView alertTitle, CheckBox overwriteCheck, AppCompatEditText etEn, AppCompatEditText etJp, LinearLayout memorizedCheck, RadioButton radioEditLevel1, RadioButton radioEditLevel2, RadioButton radioEditLevel3, TextView tagText,int startPosition) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //クォートの置き換え
        String escapedText = text.replace("$", "$$")
                .replace("'", "''").replace("%", "$%").replace("_", "$_");

        // one extra row beyond the page size tells whether a "more" button is needed
        StringBuilder sql = new StringBuilder()
                .append(" SELECT")
                .append(" _id")
                .append(" ,english")
                .append(" ,japanese")
                .append(" FROM cardstable")
                .append(" WHERE english LIKE '%").append(escapedText).append("%' ESCAPE '$'")
                .append(" OR japanese LIKE '%").append(escapedText).append("%' ESCAPE '$'")
                .append(" LIMIT ").append(startPosition).append(",").append(pageSize + 1)
                .append(";");

        ArrayList<TextView> textViews = new ArrayList<>();

        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsText.setMargins(0, 0, 0, (int) (2 * density));

        // The first page starts hidden and is shown only once a row that is not the current card
        // turns up.
        if(startPosition == 0){
            container.setVisibility(LinearLayout.GONE);
        }

        Cursor c = null;
        int count = 0;

        db.beginTransaction();

        try {
            c = db.rawQuery(sql.toString(), null);
            while (c.moveToNext() && count < pageSize) {
                // skip the card that is currently being edited
                boolean editIdIsNull = pref.getString("editid","null").equals("null");
                // The string "null" marks that no card is chosen. A skipped row does not increase
                // count, so it uses up no page slot.
                if(!editIdIsNull && c.getInt(0) == Integer.parseInt(pref.getString("editid","null")) ) {
                    continue;
                }
                // The header row is built once, before the first result of the first page.
                if(count == 0 && startPosition == 0){
                    container.setVisibility(LinearLayout.VISIBLE);
                    TextView textFind = new TextView(this);
                    textFind.setText(R.string.dup);
                    textFind.setPadding((int)( 4 * density),0,0,0);
                    textFind.setGravity(Gravity.CENTER_VERTICAL);
                    textFind.setTextColor(ContextCompat.getColor(this,R.color.color666));
                    ImageButton imageFind = new ImageButton(this);
                    imageFind.setImageResource(R.drawable.ic_menu_close_small);
                    LinearLayout horizonLayout = new LinearLayout(this);
                    //横並びにする
                    horizonLayout.addView(textFind, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    View viewSpacer = new View(this);
                    // The spacer has layout weight 1, so it takes the free width and pushes the
                    // close button to the right edge.
                    horizonLayout.addView(viewSpacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                    horizonLayout.addView(imageFind, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageFind.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closing only hides the container; its rows stay attached.
                            container.setVisibility(LinearLayout.GONE);
                        }
                    });
                    container.addView(horizonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                textViews.add(new TextView(this));
                textViews.get(count).setTextColor(ContextCompat.getColor(this,R.color.color666));
                textViews.get(count).setText(c.getString(1) + " | " + c.getString(2));
                textViews.get(count).setBackgroundResource(R.drawable.radius_windowbg_ripple);
                textViews.get(count).setLayoutParams(paramsText);
                textViews.get(count).setPadding((int) (2 * density), (int) (2 * density), (int) (2 * density), (int) (2 * density));
                container.addView(textViews.get(count));

                final int cardId = c.getInt(0);
                textViews.get(count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor sp;
                        sp = pref.edit();
                        sp.putString("editid", String.valueOf(cardId));
                        sp.apply();
                        // Switches the dialog into edit mode: the title gets the accent color and
                        // the overwrite box is reset to unchecked and shown.
                        alertTitle.setTextColor(ContextCompat.getColor(InputActivity.this,accentColor));
                        alertTitle.setText(getString(R.string.editalerttitle));
                        overwriteCheck.setChecked(false);
                        overwriteCheck.setVisibility(CheckBox.VISIBLE);

                        // Reads the full row back by the id just written to prefs, so the fields
                        // always match the tapped card.
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        StringBuilder sqlEdit = new StringBuilder()
                                .append(" SELECT")
                                .append(" english")
                                .append(" ,japanese")
                                .append(" ,memorized")
                                .append(" ,category")
                                .append(" ,numorder")
                                .append(" ,inputdate")
                                .append(" ,tag")
                                .append(" FROM cardstable")
                                .append(" WHERE")
                                .append(" _id = ").append(pref.getString("editid", "0"))
                                .append(";");

                        Cursor c = null;

                        try {
                            c = db.rawQuery(sqlEdit.toString(), null);
                            while (c.moveToNext()) {
                                // Both lists are emptied for each row returned; a lookup by _id
                                // returns at most one row.
                                englishWords.clear();
                                japaneseWords.clear();

                                etEn.setText(c.getString(0));
                                etJp.setText(c.getString(1));
                                // Clicking rather than setting state lets the view's own click
                                // handling run; it happens only when the stored flag differs from
                                // memorizedState.
                                if (c.getInt(2) != memorizedState) {
                                    memorizedCheck.performClick();
                                }
                                // Categories 1 to 3 select the matching radio button; any other
                                // value falls back to level 1.
                                switch (c.getInt(3)) {
                                    case 1:
                                        radioEditLevel1.setChecked(true);
                                        break;
                                    case 2:
                                        radioEditLevel2.setChecked(true);
                                        break;
                                    case 3:
                                        radioEditLevel3.setChecked(true);
                                        break;
                                    default:
                                        radioEditLevel1.setChecked(true);
                                        break;
                                }
                                // Index 5 is inputdate; numorder at index 4 is read but never
                                // used.
                                inputDate = c.getString(5);
                                String tagTextBefore = c.getString(6);
                                // Tags are stored between "|" markers, e.g. "|a|b|" shows as
                                // "a|b". A lone "|" means no tags and clears the field.
                                if(!tagTextBefore.equals("|")) {
                                    tagText.setText(tagTextBefore.substring(1, tagTextBefore.length() - 1));
                                } else {
                                    tagText.setText("");
                                }
                            }
                        } catch (SQLiteException e) {

                            // On a query error the handler stops, leaving any fields it had
                            // already filled.
                            return;
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                });
                count++;
            }
            // Same paging rule as the plain search: extra cursor rows add a "↓" row that loads the
            // next offset.
            if(c.getCount() > pageSize){
                textViews.add(new TextView(this));
                textViews.get(count).setTextColor(ContextCompat.getColor(this,R.color.color666));
                textViews.get(count).setText("↓");
                textViews.get(count).setBackgroundResource(R.drawable.radius_windowbg_ripple);
                LinearLayout.LayoutParams paramsText0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsText0.setMargins(0, 0, 0, (int) (2 * density));
                textViews.get(count).setLayoutParams(paramsText0);
                textViews.get(count).setPadding((int)(4*density),(int)(2*density),(int)(4*density),(int)(2*density));
                container.addView(textViews.get(count));
                textViews.get(count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        container.removeView(textViews.get(textViews.size()-1));
                        textViews.remove(textViews.size()-1);
                        // The next page reuses the same widgets, so its results share this dialog.
                        showSearchResultsForEdit(text, container, alertTitle, overwriteCheck, etEn, etJp, memorizedCheck, radioEditLevel1, radioEditLevel2, radioEditLevel3, tagText, startPosition + pageSize);
                    }
                });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
            db.endTransaction();
        }
    }

    /**
     * The request code selects the picker: 1000 goes to handlePickedUris, 1001 loads a media file
     * or opens the stream dialog, and 1002 stores a document URI in one of two slots.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                // pendingUri is passed along as held when the result arrives.
                handlePickedUris(resultCode, data, getContentResolver(), pendingUri, this);
                break;
            case 1001:
                if (resultCode != RESULT_OK) return;
                // An "inputURL" extra sends the flow to showStreamDialog instead of reading a
                // picked file.
                if(data != null && data.getExtras()!=null && data.getExtras().getString("inputURL") != null) {
                    showStreamDialog();
                }else{
                    if(data!=null) {
                        // Only the read and write grant bits are kept from the result flags,
                        // because those are what takePersistableUriPermission accepts.
                        int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                        fileUri = data.getData().toString();
                        filePath = getFileName(data.getData(), this);
                        ContentResolver contentResolver = getContentResolver();
                        String type = contentResolver.getType(data.getData());
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(data.getData()));
                        // A "#.mp4" suffix marks any video type and "#.aac" marks AAC audio,
                        // matched either by MIME type or by the extension mapped from it. Other
                        // types get no suffix.
                        if (type != null) {
                            if (type.contains("video/")) {
                                fileUri += "#.mp4";
                            } else if (type.equals("audio/aac") || (extension != null && extension.equals("aac"))) {
                                fileUri += "#.aac";
                            }
                        }
                        // Order matters here: the keyboard is hidden, playback starts for the new
                        // fileUri, then focus moves to the file name field.
                        hideKeyboard();
                        startPlayback();
                        fileNameField.requestFocus();
                    }
                }
                break;
            case 1002:
                if(resultCode != RESULT_OK) return;
                if (data != null && data.getData() != null) {
                    selectedUri = data.getData().toString();
                    int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                    // whichFile sets which label shows the file name and which field keeps the
                    // URI.
                    if(whichFile==1) {
                        firstUriLabel.setText(getFileName(data.getData(), this));
                        firstSelectedUri = selectedUri;
                    }else{
                        secondUriLabel.setText(getFileName(data.getData(), this));
                        secondSelectedUri = selectedUri;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Immersive mode is applied again for the new orientation. When the "soundplay" preference
        // is on, SoundService receives a "sizeUpdate" command. super runs last.
        MainActivity.applyImmersiveMode(newConfig.orientation, this);
        if(pref.getBoolean("soundplay",false)){
            SoundService.startCommand(this,"sizeUpdate","");
        }
        super.onConfigurationChanged(newConfig);
    }

/*
 * Builds the card-entry screen: onCreate applies the saved locale and theme, then wires a growing
 * list of paired text editors (editTexts and backInputs), a media panel with seek bar and jump
 * buttons, speed and subtitle dialogs, and a formatting bar that appears with the soft keyboard.
 * Playback runs in SoundService, and every player control here only sends it a command string. The
 * default preferences, such as splaying, showsrt1/2, srt1/2 and playingspeed, are the state both
 * sides read. Order inside onCreate matters: theme before setContentView, views before their
 * listeners, and the first row before the final focus request.
 */



    /**
     * Runs all setup once. Besides the listeners it wires, it leaves theme-derived ids, two TTS
     * engines, two SpeechPlayers, the database helper and the inputMenu window in fields that
     * other methods use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PlayService is stopped at the start of every creation of this screen, before any other
        // setup.
        stopService(new Intent(getApplicationContext(), PlayService.class));
        resources = getResources();
        density = resources.getDisplayMetrics().density;

        //initialize settings
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        //Set Locale
        String language = pref.getString("locale", null);
        // A missing locale preference leaves the system language untouched. The two Chinese codes
        // map to the predefined constants because new Locale("zh_CN") would treat the whole string
        // as a language code instead of splitting off the region.
        if (language != null) {
            Locale locale;
            if (language.equals("zh_CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if (language.equals("zh_TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = new Locale(language);
            }
            // Sets both the JVM default, which the RTL check for the undo label reads later, and
            // the resource configuration, so later getString calls return the chosen language.
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;
            resources.updateConfiguration(config, null);
        }


        //Themes
        int theme  = pref.getInt("theme",0);
        // Theme 0 and any unknown value fall back to the orange theme and the theme0 file; for
        // example, theme 3 selects AppTheme_Blue and getSharedPreferences("theme3").
        switch (theme){
            case 1:
                selectedTheme = R.style.AppTheme_Green;
                settingsPrefs = getSharedPreferences ("theme1", Context.MODE_PRIVATE);
                break;
            case 2:
                selectedTheme = R.style.AppTheme_Purple;
                settingsPrefs = getSharedPreferences ("theme2", Context.MODE_PRIVATE);
                break;
            case 3:
                selectedTheme = R.style.AppTheme_Blue;
                settingsPrefs = getSharedPreferences ("theme3", Context.MODE_PRIVATE);
                break;
            case 4:
                selectedTheme = R.style.AppTheme_Pink;
                settingsPrefs = getSharedPreferences ("theme4", Context.MODE_PRIVATE);
                break;
            default:
                selectedTheme = R.style.AppTheme_Orange;
                settingsPrefs = getSharedPreferences ("theme0", Context.MODE_PRIVATE);
                break;
        }
        // setTheme must run before setContentView and before the attribute lookups below;
        // otherwise inflated views and resolved ids would come from the default theme.
        setTheme(selectedTheme);//Initial theme
        Resources.Theme theme_accent = this.getTheme();
        TypedValue typedValue_accent = new TypedValue();
        TypedValue typedValue_accentAlpha = new TypedValue();
        theme_accent.resolveAttribute(R.attr.customColorAccent, typedValue_accent, true);
        theme_accent.resolveAttribute(R.attr.customColorAccentAlpha, typedValue_accentAlpha, true);
        // Only the resourceId of each TypedValue is kept, so these fields are ids that later code
        // resolves through ContextCompat or ResourcesCompat.
        accentColor = typedValue_accent.resourceId;
        color_accentAlpha = typedValue_accentAlpha.resourceId;

        //CheckBox
        TypedValue typedValue_checkbox = new TypedValue();
        theme_accent.resolveAttribute(R.attr.customCheckBoxDrawable, typedValue_checkbox, true);
        checkboxid = typedValue_checkbox.resourceId;

        //RadioButton
        TypedValue typedValue_radiobutton = new TypedValue();
        theme_accent.resolveAttribute(R.attr.customRadioButtonDrawable, typedValue_radiobutton, true);
        radioDrawable = typedValue_radiobutton.resourceId;

        //progress
        TypedValue typedValue_progress = new TypedValue();
        theme_accent.resolveAttribute(R.attr.customProgress, typedValue_progress, true);
        progressid = typedValue_progress.resourceId;

        //play icon
        playIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, R.drawable.ic_music_play, this.getTheme()));
        pauseIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, R.drawable.ic_music_pause, this.getTheme()));

        //thumb
        TypedValue typedValue_thumb = new TypedValue();
        theme_accent.resolveAttribute(R.attr.customSwitchBackground, typedValue_thumb, true);

        setContentView(R.layout.activity_input);
        //record the current activity
        SharedPreferences.Editor editor = pref.edit();
        // Records this screen as "main" under the activity key in the app-wide preferences.
        editor.putString("activity", "main");
        editor.apply();
        // When no engine is stored, each engine uses com.google.android.tts. This activity is the
        // init listener for both, so onInit is called once per engine.
        englishTts = new TextToSpeech(this, this, settingsPrefs.getString("ttsengineE", "com.google.android.tts"));
        japaneseTts = new TextToSpeech(this, this, settingsPrefs.getString("ttsengineJ", "com.google.android.tts"));
        // Both SpeechPlayers fall back to the en-US locale and the en-US-Wavenet-A voice when the
        // theme file has no stored value; they also get settingsPrefs for further settings.
        englishPlayer = new SpeechPlayer(this, this, settingsPrefs.getString("hqlocale_e","en-US"), settingsPrefs.getString("hqvoice_e","en-US-Wavenet-A"), settingsPrefs);
        japanesePlayer = new SpeechPlayer(this, this, settingsPrefs.getString("hqlocale_j","en-US"), settingsPrefs.getString("hqvoice_j","en-US-Wavenet-A"), settingsPrefs);

        tagSelector=new TagSelector();
        tagChanges = new ArrayList<>();

        menuBar = findViewById(R.id.menubar);

        //back button
        ImageButton backArrow = findViewById(R.id.buttonback);
        backArrow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });


        // Uses the application context, so the helper is not tied to this activity instance.
        dbHelper = new FlashcardDatabaseHelper(getApplicationContext());

        final LinearLayout linerL = findViewById(R.id.linerL);
        // Enables CHANGING transitions so existing rows animate when the list resizes, not only
        // when rows appear. The first addRow here guarantees editTexts has an entry before the
        // focus request at the end of onCreate.
        linerL.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        lineCount = addRow(linerL);

        addLineButton = findViewById(R.id.addButton);
        addLineButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                lineCount = addRow(linerL);
            }
        });


        frameLayout = findViewById(R.id.surfaceFrame);
        videoTexture = findViewById(R.id.surfaceView);
        // Surface availability and size events of the video view come back to this activity's
        // SurfaceTextureListener methods.
        videoTexture.setSurfaceTextureListener(this);
        movieBorderView = findViewById(R.id.movieBorder);

        subtitles1 = findViewById(R.id.subtitles);
        subtitles2 = findViewById(R.id.subtitles2);
        // Both subtitle lines default to shown. They are only switched to visible here, so the
        // layout's initial visibility applies when a preference is false.
        if (pref.getBoolean("showsrt1", true)) subtitles1.setVisibility(View.VISIBLE);
        if (pref.getBoolean("showsrt2", true)) subtitles2.setVisibility(View.VISIBLE);
        movieSub = findViewById(R.id.movieSubtitles);
        movieCapture = findViewById(R.id.movieCapture);
        // Turns the current video frame into a new card row. Playback is paused first through
        // playButton, which sends pause when splaying is true. A file name is then built from the
        // current time in milliseconds, and SoundService is asked to save the capture under that
        // name.
        movieCapture.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //Stop if playing
                if (pref.getBoolean("splaying", false)) playButton.callOnClick();
                //Movie capture
                //1. Make file name
                String captureFile = "dAFc_"+System.currentTimeMillis()+".jpg";
                //2. start capture in service
                SoundService.startCommand(InputActivity.this, "takeCapture", captureFile);

                //3. put file name to the edit box in the same way of adding a text statement
                String capture_list = "["+captureFile+"]";
                //4. create a new row to put a new text
                lineCount = addRow(linerL);
                // The new row is last, at index lineCount-1. Its first editor gets the bracketed
                // name, a line break, then the first subtitle, e.g. "[dAFc_<millis>.jpg]" followed
                // by the caption. Its partner gets the second subtitle text.
                editTexts.get(lineCount-1).setText(capture_list+"\n"+subtitles1.getText().toString());
                backInputs.get(lineCount-1).setText(subtitles2.getText().toString());

                //5. copy into clipboard
                ClipboardManager clipBoard;
                clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the clipboard service is unavailable, the bracketed name is only placed in
                // the row, and no copy or toast happens.
                if(clipBoard != null){
                    ClipData clip = ClipData.newPlainText("",capture_list);
                    clipBoard.setPrimaryClip(clip);
                    MyApplication.showToast(InputActivity.this,getString(R.string.copied)+capture_list,Toast.LENGTH_SHORT);
                }
            }
        });

        //Tutorial View
        tuto22Text = findViewById(R.id.tuto22);
        tuto22Balloon = findViewById(R.id.tuto22bal);
        tuto24Text = findViewById(R.id.tuto24);
        tuto24Balloon = findViewById(R.id.tuto24bal);
        tuto26Text = findViewById(R.id.tuto26);
        tuto26Balloon = findViewById(R.id.tuto26bal);
        // Each tip and its balloon appear only while the matching flag is true. The speed and
        // subtitle buttons clear tuto24 and tuto22 the first time they are used.
        if (pref.getBoolean("tuto22", false)){
            tuto22Text.setVisibility(View.VISIBLE);
            tuto22Balloon.setVisibility(View.VISIBLE);
        }
        if (pref.getBoolean("tuto24", false)){
            tuto24Text.setVisibility(View.VISIBLE);
            tuto24Balloon.setVisibility(View.VISIBLE);
        }
        if (pref.getBoolean("tuto26", false)){
            tuto26Text.setVisibility(View.VISIBLE);
            tuto26Balloon.setVisibility(View.VISIBLE);
        }

        //sound play buttons
        containerLayout = findViewById(R.id.mediaL);
        resetButton = findViewById(R.id.musicReset);
        fileNameField = findViewById(R.id.mediaTitle);
        abRepeatButton = findViewById(R.id.controlAB);
        dotsButton = findViewById(R.id.controlDots);
        controlCloseButton = findViewById(R.id.controlClose);
        seekBar = findViewById(R.id.mediaSeek);
        nowPlayTimeView = findViewById(R.id.nowPlayTime);
        rew15Button = findViewById(R.id.musicRew15);
        rew3Button = findViewById(R.id.musicRew3);
        playButton = findViewById(R.id.musicPlay);
        forward3Button = findViewById(R.id.musicFor3);
        forward15Button = findViewById(R.id.musicFor15);
        totalTimeView = findViewById(R.id.totalPlayTime);
        fileNameField.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fileNameField.requestFocus();
            }
        });

        // controler listener
        seekBar.setMax(1000);
        // The bar runs 0..1000, each step one thousandth of totalTimeMs. jumpPosition starts at
        // 1, the same value a drag to 0 produces.
        jumpPosition = 1;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seeking) {
                    if (progress==0) {
                        jumpPosition = 1;
                    } else {
                        // The multiplication is done in long before the cast, so large lengths do
                        // not overflow; with totalTimeMs 240000 and progress 250, 240000*250/1000
                        // gives 60000. Progress 0 is mapped to 1, never 0.
                        jumpPosition = (int) (totalTimeMs * progress / 1000);
                    }
                    // Upper bound is totalTimeMs; at progress 1000 the computed value equals
                    // it.
                    if (jumpPosition > (int)totalTimeMs) jumpPosition = (int)totalTimeMs;
                    // Sent as text with the jumpS command on every change while the finger is
                    // down.
                    SoundService.startPlaybackCommand(getApplicationContext(), String.valueOf(jumpPosition), "jumpS", "");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                // jumpSStart goes out before any jumpS, and jumpSEnd carries the final position,
                // so the service receives start, updates and end in that order.
                SoundService.startPlaybackCommand(getApplicationContext(), "", "jumpSStart", "");
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SoundService.startPlaybackCommand(getApplicationContext(), String.valueOf(jumpPosition), "jumpSEnd", "");
                // Cleared only after jumpSEnd is sent, so the final jump is not followed by
                // another jumpS from this drag.
                seeking = false;
            }
        });
        //reset button on the sound controller
        resetButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Reset travels as the jump command with the argument "reset", the same channel
                // the rewind and forward buttons use.
                SoundService.startPlaybackCommand(getApplicationContext(), "reset", "jump", "");
            }
        });
        // for AB repeat
        abRepeatButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A-B repeat is toggled by an action to SoundService; tintRepeatIcon below sets
                // the button's initial tint.
                SoundService.startCommand(InputActivity.this, "abrepeat", "");
            }
        });
        tintRepeatIcon();

        // settings for playing speed
        final int padding_4dp = (int) (density * 4);
        // Pixel sizes are truncated from dp; e.g. density 2.75 gives 11, 22 and 44 px for 4, 8 and
        // 16 dp.
        final int padding_8dp = (int) (density * 8);
        final int padding_16dp = (int) (density * 16);
        // One builder is shared by every opening of the speed dialog; the view and buttons are set
        // again on each tap before create.
        final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
        dotsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The speed and subtitle dialogs both live in alertDialog, so a tap is ignored
                // while either one is open.
                if (alertDialog!=null&&alertDialog.isShowing()){
                    return;
                }
                //remove tip
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("tuto24", false);
                editor.apply();
                tuto24Text.setVisibility(View.GONE);
                tuto24Balloon.setVisibility(View.GONE);

                //create dialog
                LinearLayout adL = new LinearLayout(InputActivity.this);
                adL.setOrientation(LinearLayout.VERTICAL);
                TextView dialogTitle = new TextView(InputActivity.this);
                dialogTitle.setText(getString(R.string.settingsforsoundplay));
                dialogTitle.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.colorPrimaryDark));
                dialogTitle.setTextSize((float)20);
                dialogTitle.setPadding(padding_16dp,padding_16dp,padding_16dp,padding_16dp);
                //scrollview
                ScrollView sv = new ScrollView(InputActivity.this);
                sv.setVerticalScrollBarEnabled(false);
                sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
                //begin layout for settings
                LinearLayout aSL = new LinearLayout(InputActivity.this);
                aSL.setPadding(padding_8dp, padding_8dp, padding_8dp, padding_4dp);
                aSL.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView ps = new TextView(InputActivity.this);
                ps.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.color666));
                ps.setText(getString(R.string.playingspeed));
                ps.setLayoutParams(alp);
                // alp is one shared object, so the margins set after ps takes it also apply to ps,
                // and seek gets the same params.
                alp.setMargins(padding_8dp, 0, padding_8dp, padding_8dp);
                // The themed wrapper makes the bar pick up colors from the selected theme instead
                // of the activity default.
                final SeekBar seek = new SeekBar(new ContextThemeWrapper(InputActivity.this, selectedTheme));
                seek.setPadding(0,0,0,0);
                // The ripple foreground is only set when the SDK version is above 23.
                if (Build.VERSION.SDK_INT >  23) seek.setForeground(ContextCompat.getDrawable(InputActivity.this, R.drawable.ripple_seek));
                seek.setBackgroundColor(ContextCompat.getColor(InputActivity.this, R.color.Transparent));
                // A transparent color as thumb hides the handle, so only the themed progress
                // drawable shows.
                seek.setThumb(ResourcesCompat.getDrawable(resources, R.color.Transparent, getTheme()));
                seek.setProgressDrawable(ResourcesCompat.getDrawable(resources, progressid, getTheme()));
                seek.setLayoutParams(alp);
                seek.setMax(20);
                // Progress is speed times ten within 0..20: a stored 1.25 becomes 12 after the int
                // cast, and the default 1.0 becomes 10.
                seek.setProgress((int) (pref.getFloat("playingspeed",1f)*10));
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Values below 5 are pushed back to 5, so the stored speed never goes
                        // below 0.5. setProgress(5) fires this listener again with 5.
                        if (progress<5 && seekBar == seek){
                            seekBar.setProgress(5); //speed cannot go under 0.5
                            progress=5;
                        }
                        // Stores progress/10 as a float, e.g. 15 gives 1.5. The setSpeed action
                        // asks the service to apply the new speed.
                        if (seekBar == seek){
                            SharedPreferences.Editor editor = pref.edit();
                            //store speed
                            editor.putFloat("playingspeed", (float) progress/10);
                            //Change speed of the sound
                            SoundService.startCommand(InputActivity.this, "setSpeed", "");
                            editor.apply();
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                aSL.addView(ps);
                aSL.addView(seek);
                sv.addView(aSL);
                //end layout for settings
                adL.addView(dialogTitle);
                adL.addView(sv);
                //create dialog
                dialogbuilder.setView(adL);
                // The positive button gets a null listener here and its real one in onShow. A
                // listener set on the shown button replaces the default that closes the dialog, so
                // Reset moves the bar to 10 (speed 1.0) and the dialog stays open.
                dialogbuilder.setPositiveButton(getString(R.string.reset), null);
                dialogbuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog = dialogbuilder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                seek.setProgress(10);//reset to normal speed
                            }
                        });
                    }
                });
                alertDialog.show();



            }
        });

        controlCloseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Resets playback through resetSound before hiding the player panel.
                resetSound();
                containerLayout.setVisibility(View.GONE);
            }
        });

        //set listeners
        rew15Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // All four jump buttons send the jump command and differ only in the label: rew15,
                // rew3, for3 or for15.
                SoundService.startPlaybackCommand(getApplicationContext(), "rew15", "jump", "");
            }
        });
        rew3Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SoundService.startPlaybackCommand(getApplicationContext(), "rew3", "jump", "");
            }
        });
        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // splaying decides the toggle. When it is true, only pause is sent. Otherwise the
                // keyboard is hidden and restart is sent with the current fileUri and filePath.
                if (pref.getBoolean("splaying", false)){
                    SoundService.startPlaybackCommand(getApplicationContext(), "", "pause", "");
                }else {
                    hideKeyboard();
                    SoundService.startPlaybackCommand(getApplicationContext(), fileUri, "restart", filePath);
                }
            }
        });
        forward3Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SoundService.startPlaybackCommand(getApplicationContext(), "for3", "jump", "");
            }
        });
        forward15Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SoundService.startPlaybackCommand(getApplicationContext(), "for15", "jump", "");
            }
        });
        //Camera button
        ImageButton cameraButton = findViewById(R.id.cameraButton);
        // accentColor is a theme color resource id, so it is turned into a color here for the icon
        // filter; the sound and save buttons do the same.
        cameraButton.setColorFilter(ContextCompat.getColor(this, accentColor));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                launchImagePicker();
            }
        });

        //add sound file button
        ImageButton fileButton = findViewById(R.id.soundButton);
        fileButton.setColorFilter(ContextCompat.getColor(this, accentColor));
        fileButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A second chooser is not opened while cardDialog is on screen.
                if (cardDialog!=null&&cardDialog.isShowing()){
                    return;
                }
                //pick an audio or video file, or enter a URL
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
                Intent chooser = Intent.createChooser(intent, getString(R.string.selectsoundfile));
                // Adds InputURLActivity as an extra entry in the chooser, so URL entry is offered
                // next to the file picker; the chooser is launched with request code 1001.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(getApplication(), InputURLActivity.class)});
                // pendingUri is cleared before each pick, audioPath after launch, so values from an
                // earlier selection do not carry over.
                pendingUri = null;
                startActivityForResult(chooser, 1001);
                audioPath = "";
            }
        });


        //subtitles button
        movieSub.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Same guard as the speed dialog: no second dialog while alertDialog is showing.
                if (alertDialog!=null&&alertDialog.isShowing()){
                    return;
                }
                //remove tip
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("tuto22", false);
                editor.apply();
                tuto22Text.setVisibility(View.GONE);
                tuto22Balloon.setVisibility(View.GONE);

                //Stop if playing
                if (pref.getBoolean("splaying", false)) {
                    // Pauses playback through the play button before the dialog opens.
                    playButton.callOnClick();
                }

                // Working copies of the two subtitle URIs. They are written back to srt1 and srt2
                // only when OK is pressed, so Cancel keeps the stored values.
                firstSelectedUri = pref.getString("srt1", "");
                secondSelectedUri = pref.getString("srt2", "");
                //dialog for srt files
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(InputActivity.this);
                //scrollview
                final ScrollView sv = new ScrollView(InputActivity.this);
                final LinearLayout adL = new LinearLayout(InputActivity.this);
                adL.setPadding(padding_16dp,0,padding_16dp,0);
                adL.setOrientation(LinearLayout.VERTICAL);
                //Title
                TextView dialogTitle = new TextView(InputActivity.this);
                dialogTitle.setText(getString(R.string.srtsetting));
                dialogTitle.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.colorPrimaryDark));
                dialogTitle.setTextSize((float)20);
                dialogTitle.setPadding(0,padding_16dp,0,padding_16dp);
                //Lang 1
                final TextView lang1 = new TextView(InputActivity.this);
                final TextView lang2 = new TextView(InputActivity.this);
                lang1.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.color666));
                lang2.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.color666));
                lang1.setText(getString(R.string.lang1)+settingsPrefs.getString("language_1",getString(R.string.english)));
                lang1.setText(getString(R.string.lang1)+settingsPrefs.getString("language_1",getString(R.string.english)));
                lang2.setText(getString(R.string.lang2)+settingsPrefs.getString("language_2",getString(R.string.japanese)));
                //SRT file labels
                firstUriLabel = new TextView(InputActivity.this);
                secondUriLabel = new TextView(InputActivity.this);
                firstUriLabel.setBackgroundResource(R.drawable.button_gray);
                secondUriLabel.setBackgroundResource(R.drawable.button_gray);
                String uri1 = getString(R.string.selectsrtfile);
                String uri2 = getString(R.string.selectsrtfile);
                String text = pref.getString("srt1", "");
                // Only values starting with "content" get a display name from getFileName; an
                // empty or other value keeps the select-file prompt.
                if (text.startsWith("content")) {
                    Uri uri = Uri.parse(pref.getString("srt1", ""));
                    uri1 = getFileName(uri, InputActivity.this);
                }
                text = pref.getString("srt2", "");
                if (text.startsWith("content")) {
                    Uri uri = Uri.parse(pref.getString("srt2", ""));
                    uri2 = getFileName(uri, InputActivity.this);
                }
                firstUriLabel.setText(uri1);
                secondUriLabel.setText(uri2);
                firstUriLabel.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.colorPrimaryDark));
                firstUriLabel.setTextSize((float) 20);
                secondUriLabel.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.colorPrimaryDark));
                secondUriLabel.setTextSize((float) 20);
                //SRT 1 listner
                firstUriLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records label 1 as the source before starting request 1002; the second
                        // label sets 2 and uses the same intent.
                        whichFile = 1;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        intent.setType("*/*");
                        // Accepts subrip, generic binary and any text type, so .srt files are
                        // offered even when their MIME type is not set to subrip.
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/x-subrip", "application/octet-stream", "text/*"});
                        Intent chooser = Intent.createChooser(intent, getString(R.string.selectsrtfile));
                        pendingUri = null;
                        startActivityForResult(chooser, 1002);
                    }
                });
                //SRT 2 listner
                secondUriLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        whichFile = 2;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/x-subrip", "application/octet-stream", "text/*"});
                        Intent chooser = Intent.createChooser(intent, getString(R.string.selectsrtfile));
                        pendingUri = null;
                        startActivityForResult(chooser, 1002);
                    }
                });
                final CheckBox checkBox = new CheckBox(new ContextThemeWrapper(InputActivity.this, selectedTheme));
                final CheckBox checkBox2 = new CheckBox(new ContextThemeWrapper(InputActivity.this, selectedTheme));
                checkBox.setButtonDrawable(checkboxid);
                checkBox2.setButtonDrawable(checkboxid);
                // Both boxes default to checked, matching the default used for subtitle visibility
                // in onCreate.
                if (pref.getBoolean("showsrt1", true)) checkBox.setChecked(true);
                if (pref.getBoolean("showsrt2", true)) checkBox2.setChecked(true);
                //set preference if it is checked
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        // Each checkbox writes its flag and shows or hides its subtitle view at
                        // once, without waiting for OK; Cancel does not undo this.
                        SharedPreferences.Editor editor = pref.edit();
                        if (checked) {
                            editor.putBoolean("showsrt1", true);
                            subtitles1.setVisibility(View.VISIBLE);
                        } else {
                            editor.putBoolean("showsrt1", false);
                            subtitles1.setVisibility(View.GONE);
                        }
                        editor.apply();
                    }
                });
                checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        SharedPreferences.Editor editor = pref.edit();
                        if (checked) {
                            editor.putBoolean("showsrt2", true);
                            subtitles2.setVisibility(View.VISIBLE);
                        } else {
                            editor.putBoolean("showsrt2", false);
                            subtitles2.setVisibility(View.GONE);
                        }
                        editor.apply();
                    }
                });
                //Display SRT files to choose
                LinearLayout srt1L = new LinearLayout(InputActivity.this);
                LinearLayout srt2L = new LinearLayout(InputActivity.this);
                srt1L.setGravity(Gravity.CENTER_VERTICAL);
                srt2L.setGravity(Gravity.CENTER_VERTICAL);
                srt1L.setPadding(0,padding_8dp,0,padding_4dp);
                srt2L.setPadding(0,padding_8dp,0,padding_4dp);
                srt1L.addView(checkBox);
                srt1L.addView(firstUriLabel);
                srt2L.addView(checkBox2);
                srt2L.addView(secondUriLabel);
                // adjust time
                final TextView adjustText1 = new TextView(InputActivity.this);
                final TextView adjustText2 = new TextView(InputActivity.this);
                adjustText1.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.color666));
                adjustText2.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.color666));
                adjustText1.setText(getString(R.string.adjust));
                adjustText2.setText(getString(R.string.adjust));
                // add or minus
                final Spinner plusorminus1 = new Spinner(new ContextThemeWrapper(InputActivity.this, selectedTheme));
                final Spinner plusorminus2 = new Spinner(new ContextThemeWrapper(InputActivity.this, selectedTheme));
                plusorminus1.setPadding(0,padding_4dp,0,padding_4dp);
                plusorminus2.setPadding(0,padding_4dp,0,padding_4dp);
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(InputActivity.this, android.R.layout.simple_spinner_item);
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Both spinners share one adapter with two entries. srt1pm and srt2pm store the
                // chosen index, 0 or 1, which defaults to 0.
                adapter1.add("\uff0b");
                adapter1.add("\uff0d");
                plusorminus1.setAdapter(adapter1);
                plusorminus2.setAdapter(adapter1);
                plusorminus1.setSelection(pref.getInt("srt1pm", 0));
                plusorminus2.setSelection(pref.getInt("srt2pm", 0));
                // msec
                final AppCompatEditText AdjustSec1 = new AppCompatEditText(new ContextThemeWrapper(InputActivity.this, selectedTheme));
                final AppCompatEditText AdjustSec2 = new AppCompatEditText(new ContextThemeWrapper(InputActivity.this, selectedTheme));
                AdjustSec1.setPadding(padding_16dp,padding_8dp,padding_16dp,padding_8dp);
                AdjustSec2.setPadding(padding_16dp,padding_8dp,padding_16dp,padding_8dp);
                // TYPE_CLASS_NUMBER without the signed flag admits only digits, so the direction
                // of the shift comes from the spinner.
                AdjustSec1.setInputType(InputType.TYPE_CLASS_NUMBER);
                AdjustSec2.setInputType(InputType.TYPE_CLASS_NUMBER);
                AdjustSec1.setText(String.valueOf(pref.getInt("srt1adjust", 0)));
                AdjustSec2.setText(String.valueOf(pref.getInt("srt2adjust", 0)));
                // At most 9 digits keeps the value inside int range: 999999999 parses, while 10
                // digits could exceed 2147483647.
                InputFilter[] filterTime = new InputFilter[]{
                        new InputFilter.LengthFilter(9),// limit length
                };
                AdjustSec1.setFilters(filterTime);
                AdjustSec2.setFilters(filterTime);

                final TextView msec1 = new TextView(InputActivity.this);
                final TextView msec2 = new TextView(InputActivity.this);
                msec1.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.color666));
                msec2.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.color666));
                msec1.setText(getString(R.string.msec));
                msec2.setText(getString(R.string.msec));

                //Display Set add or minus and seconds
                LinearLayout time1L = new LinearLayout(InputActivity.this);// adjustText1 + msec1
                LinearLayout time2L = new LinearLayout(InputActivity.this);//adjustText2 + msec2
                time1L.setPadding(padding_16dp,0,0,padding_16dp);
                time2L.setPadding(padding_16dp,0,0,0);
                time1L.addView(adjustText1);
                time1L.addView(plusorminus1);
                time1L.addView(AdjustSec1);
                time1L.addView(msec1);
                time2L.addView(adjustText2);
                time2L.addView(plusorminus2);
                time2L.addView(AdjustSec2);
                time2L.addView(msec2);
                //Display all texts
                adL.addView(dialogTitle);
                adL.addView(lang1);
                adL.addView(srt1L);
                adL.addView(time1L);
                adL.addView(lang2);
                adL.addView(srt2L);
                adL.addView(time2L);

                sv.addView(adL);
                dialogbuilder.setView(sv);
                dialogbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("srt1", firstSelectedUri);
                        editor.putString("srt2", secondSelectedUri);

                        //store if it is adding or minus second
                        editor.putInt("srt1pm", (int) plusorminus1.getSelectedItemId());
                        // For an ArrayAdapter the item id equals the position, so this stores 0 or
                        // 1, the same index that setSelection reads back.
                        editor.putInt("srt2pm", (int) plusorminus2.getSelectedItemId());
                        //adjusting time
                        // An empty field counts as no delay.
                        editor.putInt("srt1adjust", AdjustSec1.getText().length() == 0 ? 0 : Integer.parseInt(AdjustSec1.getText().toString()));
                        editor.putInt("srt2adjust", AdjustSec2.getText().length() == 0 ? 0 : Integer.parseInt(AdjustSec2.getText().toString()));
                        editor.apply();
                        //do action
                        SoundService.startCommand(InputActivity.this, "setSrt", "");

                    }
                });
                dialogbuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog = dialogbuilder.create();
                alertDialog.show();
            }
        });

        //save button
        final AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
        ImageButton saveButton = findViewById(R.id.saveButton);
        saveButton.setColorFilter(ContextCompat.getColor(this, accentColor));
        // The save logic lives in SaveAllClickListener, which receives this activity, a dialog
        // builder and the row container linerL.
        saveButton.setOnClickListener(new SaveAllClickListener(this, saveDialog, linerL));


        View menuView = LayoutInflater.from(this).inflate(R.layout.inputmenu, null);
        // A no-dim dialog serves as a floating formatting bar; its view is inflated once here and
        // reused every time the keyboard appears.
        inputMenu = (new AlertDialog.Builder(this, R.style.NoDimDialogStyle)).create();
        inputMenu.setView( menuView,0, 0, 0, 0);
        Window window = inputMenu.getWindow();
        // FLAG_NOT_FOCUSABLE stops the bar from taking input focus, so the focused editor and its
        // keyboard stay active while the bar is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        window.setGravity(Gravity.BOTTOM);

        final TextView smallFontBtn = menuView.findViewById(R.id.smallfontbtn);
        silentBtn = menuView.findViewById(R.id.silentbtn);
        egBtn = menuView.findViewById(R.id.egbtn);
        undoBtn = menuView.findViewById(R.id.undobtn);
        final TextView pasteBtn = menuView.findViewById(R.id.pastebtn);
        boldBtn = menuView.findViewById(R.id.boldbtn);
        redBtn = menuView.findViewById(R.id.redbtn);

        //mirror the undo arrow for RTL languages
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            // Only the undo label changes for right-to-left layouts, judged from the default
            // locale set earlier in onCreate.
            undoBtn.setText("\u2192");
        }
        silentBtn.setText("[\uD83D\uDD07]");

        // One listener serves all seven formatting buttons. It maps the tapped button to a format
        // id and applies it to whichever AppCompatEditText holds focus. Taps with no focused
        // editor do nothing.
        View.OnClickListener ocl = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                View currentFocus = getWindow().getCurrentFocus();
                // When cardDialog is open, focus is inside the dialog's window, so the editor is
                // looked up there instead of in the activity window.
                if (cardDialog !=null && cardDialog.isShowing()) currentFocus = cardDialog.getCurrentFocus();
                if (currentFocus instanceof AppCompatEditText) {
                    // -1 would reach applyTextFormat only from a view not listed here; each of the
                    // seven buttons wired below maps to an id.
                    int vId = -1;
                    if (v == smallFontBtn) vId = R.id.smallfont;
                    else if (v == silentBtn) vId = R.id.silent;
                    else if (v == egBtn) vId = R.id.eg;
                    else if (v == undoBtn) vId = R.id.undo;
                    else if (v == pasteBtn) vId = R.id.paste;
                    else if (v == boldBtn) vId = R.id.b;
                    else if (v == redBtn) vId = R.id.r;
                    applyTextFormat(vId, (AppCompatEditText) currentFocus);
                }
            }
        };

        smallFontBtn.setOnClickListener(ocl);
        silentBtn.setOnClickListener(ocl);
        egBtn.setOnClickListener(ocl);
        undoBtn.setOnClickListener(ocl);
        pasteBtn.setOnClickListener(ocl);
        boldBtn.setOnClickListener(ocl);
        redBtn.setOnClickListener(ocl);


        // make it adjust by keyboard shown/hidden
        addKeyboardListener(
                new KeyboardListener(){
                    @Override
                    public void onKeyboardChanged(boolean isShowing ) {
                        // keyboardVisible mirrors the last reported state for other code in this
                        // class.
                        keyboardVisible = isShowing;
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        //Adjust sound play layout
                        if (pref.getBoolean("soundplay", false)) {
                            // The player layout is resized only while soundplay is true.
                            SoundService.startCommand(InputActivity.this, "sizeUpdate", "");
                        }
                        // When the keyboard shows, the bar is shown at full width and 36 dp tall,
                        // e.g. 99 px at density 2.75. The method then returns before the menubar
                        // is touched.
                        if (isShowing && inputMenu !=null) {
                            inputMenu.show();
                            inputMenu.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 36));
                            return;
                        }
                        // Hidden path: the menubar is made visible and the formatting bar
                        // dismissed.
                        menuBar.setVisibility(View.VISIBLE);
                        if (inputMenu !=null) inputMenu.dismiss();


                    }
                }
        );

        // Focuses the first row created by the addRow call earlier in onCreate, so index 0 always
        // exists here.
        editTexts.get(0).requestFocus();
    }


/*
 * Screen that hosts text entry, text-to-speech and media playback controls, and works with
 * SoundService to drive a player bar. onResume registers the playback receiver, checks whether
 * SoundService is running to show or hide the player bar and refresh its state, then takes any
 * media Uri carried in the intent, adds a #.mp4 or #.aac suffix chosen by MIME type, and starts
 * playback. onPause undoes this: it dismisses the TagSelector dialog, stops speech recognition,
 * unregisters the receiver and clears keep-screen-on. Two TextToSpeech engines report to this
 * activity's onInit, and onDestroy shuts them and both speech players down.
 */
	
	@Override
	protected void onDestroy () {
		
		// Either engine may never have been created, so each is shut down only if present.
		if (englishTts != null) {
			
			englishTts.shutdown ();
		}
		
		if (japaneseTts != null) {
			
			japaneseTts.shutdown ();
		}

		englishPlayer.release ();
		japanesePlayer.release ();
		
		// Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
		if ((alertDialog != null)) {
			
			alertDialog.dismiss ();
			alertDialog = null;
		}
		
		super.onDestroy ();
	}

	@Override
	public void onInit (final int status) {
		
		// Voice lookup runs on a new thread. Each call configures both engines, so a second init
		// callback simply repeats the same setup.
		new Thread (new Runnable () {
			@Override
			public void run () {

				if (status == TextToSpeech.SUCCESS) {

					// check the language and get the corresponding settings

					Locale englishLocale	= CardActivity.parseLocale(settingsPrefs.getString ("locale_e", "en_US"));
					Locale japaneseLocale	= CardActivity.parseLocale(settingsPrefs.getString ("locale_j", Locale.getDefault ().toString ()));

					// A result of LANG_AVAILABLE or above covers language, country and variant
					// matches. Negative codes mean missing data or no support. The Japanese engine
					// is set up only inside this branch.
					if (englishTts.isLanguageAvailable (englishLocale) >= TextToSpeech.LANG_AVAILABLE) {
						englishTts.setLanguage (englishLocale);

						// getVoices and setVoice exist only from API 21.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

							// An empty stored name means no voice was chosen, so the engine keeps
							// its default voice.
							if (!settingsPrefs.getString ("voice_e", "").equals ("")) {

								Set<Voice> voices = null;
								// If getVoices throws, voices stays null and the search is
								// skipped.
								try {
									voices = englishTts.getVoices ();
								} catch (NullPointerException ignored) {

								}

								if (voices != null) {

									// The loop does not break, so if several voices share the
									// stored name, the last one wins.
									for (Voice voice: voices) {

										if (voice.getName ().equals
												(settingsPrefs.getString ("voice_e", ""))) {

											englishTts.setVoice (voice);

										}
									}
								}
							}
						}

						if (japaneseTts != null) {

							if (japaneseTts.isLanguageAvailable (japaneseLocale) >= TextToSpeech.LANG_AVAILABLE)
								japaneseTts.setLanguage (japaneseLocale);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

								if (!settingsPrefs.getString ("voice_j", "").equals ("")) {

									Set<Voice> voices = null;
									try {
										voices = japaneseTts.getVoices ();
									} catch (NullPointerException ignored) {

									}

									if (voices != null) {

										for (Voice voice: voices) {

											if (voice.getName ().equals
													(settingsPrefs.getString ("voice_j", ""))) {

												japaneseTts.setVoice (voice);

											}
										}
									}
								}
							}
						}
					}
				}
			}
		}).start ();  // new thread end
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		switch (keyCode) {
			
			// Returning true consumes the key, so the default finish never runs and handleBack
			// decides what happens.
			case KeyEvent.KEYCODE_BACK: {
				handleBack ();
				return true;
			}
			default: return super.onKeyDown (keyCode, event);
		}
	}  // onKeyDown end
	
	@Override
	protected void onNewIntent (Intent intent) {
		
		super.onNewIntent (intent);
		
		// Storing the new intent lets the next onResume read it through getIntent instead of the
		// launch intent.
		setIntent (intent);
	}
	
	@Override
	protected void onPause () {

		if (TagSelector.dialog != null && TagSelector.dialog.isShowing ())
			TagSelector.dialog.dismiss ();

		if (speechRecognizer != null)
			speechRecognizer = InputActivity.stopSpeechRecognition (this, this.activeEditText,
					speechRecognizer);
		
		try {

			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example if onResume never ran to registration.
			unregisterReceiver (playbackReceiver);

		} catch (IllegalArgumentException ignored) {

		}

		getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MyApplication.deleteNotificationIfUnused (this);

		super.onPause ();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
												@NonNull String[] permissions,
												@NonNull int[] grantResults) {
		super.onRequestPermissionsResult (requestCode, permissions, grantResults);

		switch (requestCode) {

			case 1011: {

				// grantResults is empty when the request was interrupted. Either that or a denial
				// of request 1011 shows the toast.
				if (grantResults.length <= 0
						|| grantResults [0] != PackageManager.PERMISSION_GRANTED) {

					MyApplication.showToastRes (this, R.string.notexcuted, Toast.LENGTH_LONG);

				}
				break;
			}
		}
	}
	
	@Override
	protected void onResume () {
		
		super.onResume ();

		MyApplication.cancelAlarm (this);

		registerReceiver (playbackReceiver, new IntentFilter (" dorvedex.java_conf.gr.jp.flashcard"));

		ActivityManager manager = (ActivityManager)getSystemService (ACTIVITY_SERVICE);
		boolean serviceRunning = false;
		// Integer.MAX_VALUE asks for every running service. The loop stops at the first one whose
		// class name equals SoundService's.
		for (ActivityManager.RunningServiceInfo service: manager.getRunningServices (Integer.MAX_VALUE)) {

			if (SoundService.class.getName ().equals (service.service.getClassName ())) {

				serviceRunning = true;
				break;
			}
		}

		if (serviceRunning) {

			containerLayout.setVisibility (View.VISIBLE);
			needsControlInit = true;
			SoundService.startPlaybackCommand (getApplicationContext (), "", "update", "");

			// The stored playing state picks the button icon. The screen is kept awake only while
			// playback runs.
			if (pref.getBoolean ("splaying", false)) {

				playButton.setImageDrawable (pauseIcon);
				getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			} else {

				playButton.setImageDrawable (playIcon);

				// When paused, the service is asked to attach to the video surface again so a
				// frame can still be shown.
				SoundService.startCommand (getApplicationContext (), "setSurface", "");
			}

		} else {

			containerLayout.setVisibility (View.GONE);
		}
		
		// handle intent (media file passed in its data)

		Intent intent = getIntent ();
		if (intent == null) {

			return;
		}

		Uri audioFileUri = intent.getData ();
		if (audioFileUri != null) {

			fileUri = audioFileUri.toString ();
			filePath = InputActivity.getFileName (audioFileUri, this);

			String intentType = intent.getType ();

			// The intent's declared type is preferred, and the ContentResolver is asked only when
			// it is absent. For example, "video/mp4" appends "#.mp4", "audio/aac" appends "#.aac",
			// and "audio/mpeg" appends nothing.
			if (intentType != null) {

				MimeTypeMap map = MimeTypeMap.getSingleton ();
				String ext = map.getExtensionFromMimeType (intentType);

				if (intentType.contains ("video/")) {

					fileUri += "#.mp4";

				} else if (intentType.equals ("audio/aac") || (ext != null && ext.equals ("aac"))) {

					fileUri += "#.aac";
				}

			} else {

				ContentResolver contentResolver = getContentResolver ();
				intentType = contentResolver.getType (audioFileUri);
				if (intentType != null) {

					MimeTypeMap map = MimeTypeMap.getSingleton ();
					String ext = map.getExtensionFromMimeType (intentType);

					if (intentType.contains ("video/")) {

						fileUri += "#.mp4";

					} else if (intentType.equals ("audio/aac") || (ext != null && ext.equals ("aac"))) {

						fileUri += "#.aac";
					}
				}
			}
			hideKeyboard ();
			startPlayback ();

			// Focus moves to the file name field so the edit text that had the keyboard no longer
			// holds focus.
			fileNameField.requestFocus ();

			// clear the intent so the same data is not handled again
			onNewIntent (null);
		}

		// handle intent end
	}  // onResume end

	@Override
	public void onSurfaceTextureAvailable (SurfaceTexture surface, int width, int height){

		Log.d("texture", "available");
		// The surface is handed to the service only when the "soundplay" preference says sound
		// playback is on.
		if (pref.getBoolean ("soundplay", false)) {

			SoundService.startCommand (this, "setSurface", "");
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed (SurfaceTexture surface) {

		Log.d("texture", "destroyed");
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height){

		Log.d("texture", "changed");
	}

	@Override
	public void onSurfaceTextureUpdated (SurfaceTexture surface) {

		Log.d("texture", "updated");
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		
		super.onWindowFocusChanged (hasFocus);
		
		if (hasFocus) {

			// Immersive mode is applied again every time focus returns, using the current
			// orientation.
			MainActivity.applyImmersiveMode (resources.getConfiguration().orientation, this);

			if (pref.getBoolean ("soundplay", false)) {

				// The service is told to recompute video size only when sound playback is on.
				SoundService.startCommand (this, "sizeUpdate", "");
			}
		}
	}  // onWindowFocusChanged end
	
	public void hideLayout (LinearLayout layout) {
		
		// The cast needs the layout's parent to be a LinearLayout, otherwise a ClassCastException
		// is thrown.
		android.widget.LinearLayout.LayoutParams params =
				(android.widget.LinearLayout.LayoutParams)layout.getLayoutParams ();
		
		// A height of 0 collapses the layout but leaves it VISIBLE with all its children.
		// showLayout restores it with WRAP_CONTENT.
		params.height = 0;
		
		layout.setLayoutParams (params);
	}
	
	// removes every child view except the first one
	public void clearExtraViews (LinearLayout layout) {
		
		// Removal always takes the last child. With 4 children, indices 3, 2 and 1 are removed and
		// index 0 stays. With 0 or 1 children nothing happens.
		while (layout.getChildCount () > 1)
			layout.removeViewAt (layout.getChildCount () - 1);
	}
	
	public void showLayout (LinearLayout layout) {
		
		android.widget.LinearLayout.LayoutParams params =
				(android.widget.LinearLayout.LayoutParams)layout.getLayoutParams ();
		
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		layout.setLayoutParams (params);
	}

/*
 * Builds and shows the dialog that creates a new flashcard or edits an existing one. The "editid"
 * preference picks the mode: the string "null" means a new card, and any other value is a card id
 * whose row is loaded from cardstable. The dialog has two text fields, a tag strip, camera,
 * image-search, web-search and speech buttons, a memorized toggle, three category radio buttons
 * and a date checkbox. Typing or selecting text in either field sends the text to
 * showSearchResultsForEdit, which fills a suggestion panel. Save writes the whole row with one
 * REPLACE INTO statement. Delete appears only in edit mode and asks for confirmation first. Every
 * way of closing the dialog ends in applyReplacements. Activity fields such as memorizedState,
 * categoryIndex, inputDate and focusedField carry state between the many listeners.
 */
    /**
     * Refuses to open while cardDialog is showing. Otherwise it builds every view, loads the card
     * when editing, wires all listeners, and shows the dialog as its last step.
     */
    public void showEditDialog() {
        if (cardDialog != null && cardDialog.isShowing()) return;
        tagChanges.clear();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Anonymous listeners below need the activity itself, because `this` inside them refers to
        // the listener.
        final InputActivity thisActivity = this;

        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        title.setTextSize(15);
        title.setPadding((int)(2*density),(int)(2*density),(int)(2*density),(int)(2*density));
        final TextView titleView = title;

        TextView englishLabel = new TextView(this);
        TextView japaneseLabel = new TextView(this);

        englishLabel.setTextColor(ContextCompat.getColor(this, R.color.color666));
        japaneseLabel.setTextColor(ContextCompat.getColor(this, R.color.color666));

        // Labels come from user settings, with the built-in strings as fallbacks when no setting
        // exists.
        englishLabel.setText(settingsPrefs.getString("language_1", getString(R.string.english)));
        japaneseLabel.setText(settingsPrefs.getString("language_2", getString(R.string.japanese)));

        final ImageButton tagButton = new ImageButton(this);
        tagButton.setImageResource(R.drawable.ic_menu_tag);
        tagButton.setPadding((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));

        final TextView tagsText = new TextView(this);
        tagsText.setPadding(0, 0, (int)(2*density),0);
        // Weight 1 with MATCH_PARENT lets the tag text fill whatever space the fixed-size buttons
        // in the same row leave. These params are later reused for the row that holds the tag
        // button and text.
        LinearLayout.LayoutParams tagsTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tagsTextLayout.weight = 1;
        tagsText.setLayoutParams(tagsTextLayout);
        tagsText.setTextColor(ContextCompat.getColor(this, R.color.color333));
        tagsText.setGravity(Gravity.CENTER_VERTICAL);
        tagsText.setSingleLine();
        // MARQUEE ellipsizing only scrolls a focused or selected single-line view. The view is
        // focusable but not in touch mode, so a tap does not take focus; a repeat limit of -1
        // loops the scroll forever.
        tagsText.setFocusable(true);
        tagsText.setFocusableInTouchMode(false);
        tagsText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tagsText.setMarqueeRepeatLimit(-1);

        final ImageButton cameraButton = new ImageButton(this);
        cameraButton.setImageResource(R.drawable.ic_menu_camera);
        cameraButton.setPadding((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));

        final ImageButton imageButton = new ImageButton(this);
        imageButton.setImageResource(R.drawable.ic_menu_image);
        imageButton.setPadding((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));

        final ImageButton searchButton = new ImageButton(this);
        searchButton.setImageResource(R.drawable.ic_menu_search);
        searchButton.setPadding((int)(2*density),(int)(2*density),(int)(2*density),(int)(2*density));

        final ImageButton speechButton = new ImageButton(this);
        speechButton.setImageResource(R.drawable.ic_menu_speech_gray);
        speechButton.setPadding((int)(2*density),(int)(2*density),(int)(2*density),(int)(2*density));

        // Both fields are built through the themed wrapper and show a mic drawable at the end. The
        // touch listeners attached next come from activity fields.
        AppCompatEditText englishInputField = new AppCompatEditText(new ContextThemeWrapper(this, selectedTheme));
        englishInputField.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_menu_mic_gray, 0);

        AppCompatEditText japaneseInputField = new AppCompatEditText(new ContextThemeWrapper(this, selectedTheme));
        japaneseInputField.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_menu_mic_gray, 0);

        englishInputField.setOnTouchListener(englishTouchListener);
        japaneseInputField.setOnTouchListener(backTouchListener);

        // New lists for each dialog, so words from a previously shown dialog never leak into this
        // one.
        englishWords = new ArrayList<>();
        japaneseWords = new ArrayList<>();

        LinearLayout memorizedLayout = new LinearLayout(this);
        memorizedLayout.setVerticalGravity(Gravity.CENTER);
        memorizedLayout.setPadding((int)(6*density),0,0,0);

        TextView memorizedText = new TextView(this);
        memorizedText.setText(getString(R.string.switchmemorized));
        memorizedText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

        final ImageButton memorizedButton = new ImageButton(this);
        memorizedButton.setImageResource(R.drawable.ic_menu_star);
        memorizedButton.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));

        memorizedLayout.addView(memorizedText);
        memorizedLayout.addView(memorizedButton);

        final LinearLayout toggleContainer = memorizedLayout;
        // The toggle always starts off. Edit mode then calls performClick once if the stored value
        // differs, so the colors and the state change together.
        memorizedState = 0;
        toggleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any nonzero state counts as on and returns to 0; 0 becomes 1. For example, a
                // stored memorized value of 1 against state 0 triggers one click, which gives
                // state 1 with accent colors.
                if (memorizedState != 0) {
                    memorizedState = 0;
                    memorizedButton.setColorFilter(ContextCompat.getColor(thisActivity, R.color.colorPrimary));
                    memorizedText.setTextColor(ContextCompat.getColor(thisActivity, R.color.colorPrimary));
                } else {
                    memorizedState = 1;
                    memorizedButton.setColorFilter(ContextCompat.getColor(thisActivity, accentColor));
                    memorizedText.setTextColor(ContextCompat.getColor(thisActivity, accentColor));
                }
            }
        });

        RadioButton categoryWord = new RadioButton(new ContextThemeWrapper(this, selectedTheme));
        RadioButton categoryPhrase = new RadioButton(new ContextThemeWrapper(this, selectedTheme));
        RadioButton categorySentence = new RadioButton(new ContextThemeWrapper(this, selectedTheme));

        categoryWord.setButtonDrawable(radioDrawable);
        categoryPhrase.setButtonDrawable(radioDrawable);
        categorySentence.setButtonDrawable(radioDrawable);

        categoryWord.setText(settingsPrefs.getString("category_1", getString(R.string.word)));
        categoryPhrase.setText((settingsPrefs.getString("category_2", getString(R.string.phrase))));
        categorySentence.setText((settingsPrefs.getString("category_3", getString(R.string.sentence))));

        // Fixed ids from R.id.radio1 to radio3 make the RadioGroup keep the buttons mutually
        // exclusive. They also let Save compare getCheckedRadioButtonId with each button's id.
        final RadioButton wordCategoryBtn = categoryWord;
        categoryWord.setId(R.id.radio1);
        final RadioButton phraseCategoryBtn = categoryPhrase;
        categoryPhrase.setId(R.id.radio2);
        final RadioButton sentenceCategoryBtn = categorySentence;
        categorySentence.setId(R.id.radio3);

        RadioGroup categoryGroup = new RadioGroup(new ContextThemeWrapper(this, selectedTheme));
        categoryGroup.addView(wordCategoryBtn);
        categoryGroup.addView(phraseCategoryBtn);
        categoryGroup.addView(sentenceCategoryBtn);

        CheckBox dateCheckBox = new CheckBox(new ContextThemeWrapper(this, selectedTheme));
        dateCheckBox.setButtonDrawable(checkboxid);
        dateCheckBox.setText(R.string.datechecktext);
        final CheckBox customDatePickerCheckBox=dateCheckBox;

        // New-card mode, chosen when editid is missing or equals "null". The lists get one empty
        // entry each and Word is preselected. The date checkbox is checked and hidden, so Save
        // always stamps the current time.
        if (pref.getString("editid", "null").equals("null")) {
            englishWords.add("");
            japaneseWords.add("");

            titleView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            titleView.setText(getString(R.string.newalerttitle));
            wordCategoryBtn.setChecked(true);
            customDatePickerCheckBox.setChecked(true);
            customDatePickerCheckBox.setVisibility(View.GONE);        } else {

            titleView.setTextColor(ContextCompat.getColor(this, accentColor));
            titleView.setText(getString(R.string.editalerttitle));

            // In edit mode the stored input date is kept unless the user ticks the checkbox to
            // restamp it.
            customDatePickerCheckBox.setChecked(false);

            SQLiteDatabase readDB = dbHelper.getWritableDatabase();

            StringBuilder readQuery = new StringBuilder();
            readQuery.append(" SELECT");
            readQuery.append(" english");
            readQuery.append(" ,japanese");
            readQuery.append(" ,memorized");
            readQuery.append(" ,category");
            readQuery.append(" ,numorder");
            readQuery.append(" ,inputdate");
            readQuery.append(" " + "," + "tag");
            readQuery.append(" FROM cardstable");
            readQuery.append(" WHERE");
            // The id is concatenated straight into the statement text, so it must be numeric.
            readQuery.append(" _id = " + pref.getString("editid", "0"));
            readQuery.append(";");

            Cursor eData = null;

            try {
                eData = readDB.rawQuery(readQuery.toString(), null);

                // Column order follows the SELECT: 0 english, 1 japanese, 2 memorized, 3 category,
                // 4 numorder, 5 inputdate, 6 tag. If several rows matched, each would overwrite
                // the fields, and the last one would be left showing.
                while (eData.moveToNext()) {
                    englishWords.add(eData.getString(0));
                    japaneseWords.add(eData.getString(1));

                    englishInputField.setText(eData.getString(0));
                    japaneseInputField.setText(eData.getString(1));

                    // The toggle starts at 0 here, so a single click is enough to reach a stored
                    // 1.
                    if (eData.getInt(2) != memorizedState) {
                        toggleContainer.performClick();
                    }

                    // Category values other than 1, 2 or 3 fall back to Word, so one button is
                    // always checked before Save.
                    switch (eData.getInt(3)) {
                        case 1:
                            wordCategoryBtn.setChecked(true);
                            break;

                        case 2:
                            phraseCategoryBtn.setChecked(true);
                            break;

                        case 3:
                            sentenceCategoryBtn.setChecked(true);
                            break;

                        default:
                            wordCategoryBtn.setChecked(true);
                            break;
                    }

                    inputDate = eData.getString(5);

                    // タグは "|tag1|tag2|" の形式で保存されている
                    String tagData = eData.getString(6);
                    // A stored "|" means no tags, and the label stays empty. Otherwise the outer
                    // pipes are stripped: "|food|verb|" shows as "food|verb".
                    if (!tagData.equals("|")) {
                        tagData = tagData.substring(1, tagData.length() - 1);
                        tagsText.setText(tagData);
                    }
                }
            } catch (SQLiteException e) {
            } finally {
                if (eData != null) eData.close();
            }
        }

        // The tag icon and tag text share one clickable row, so tapping either one opens the tag
        // dialog.
        final LinearLayout tagsTextLayout1 = new LinearLayout(this);
        tagsTextLayout1.setLayoutParams(tagsTextLayout);
        tagsTextLayout1.addView(tagButton);
        tagsTextLayout1.addView(tagsText);

        tagsTextLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save later rebuilds the tag column only from tagsText's text, not from
                // tagChanges.
                tagSelector.show(thisActivity, resources, tagsText, tagChanges);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImagePicker();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The query comes from the first non-empty source in this order: selection in the
                // first field, selection in the second field, whole first field, whole second
                // field. Only the whole-field case passes through removeBracketedNotes, with
                // R.string.eg as its second argument.
                String selected = englishInputField.getText().subSequence(englishInputField.getSelectionStart(), englishInputField.getSelectionEnd()).toString();
                if (selected.equals("")) {
                    selected = japaneseInputField.getText().subSequence(japaneseInputField.getSelectionStart(), japaneseInputField.getSelectionEnd()).toString();
                    if (selected.equals("")) {
                        String queryInput = !englishInputField.getText().toString().equals("") ? englishInputField.getText().toString() : japaneseInputField.getText().toString();
                        selected = CardActivity.removeBracketedNotes(queryInput, getString(R.string.eg));
                    }
                }

                // Newlines become spaces, and tbm=isch asks Google for image results.
                String imageSearchUrl = "https://www.google.com/search?q=" + Uri.encode(selected.replace("\n", " ")) + "&tbm=isch";
                openInCustomTab(imageSearchUrl);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String selectedText = englishInputField.getText().subSequence(englishInputField.getSelectionStart(), englishInputField.getSelectionEnd()).toString();
                if (selectedText.equals("")) {
                    selectedText = japaneseInputField.getText().subSequence(japaneseInputField.getSelectionStart(), japaneseInputField.getSelectionEnd()).toString();
                    if (selectedText.equals("")) {
                        String queryInput = !englishInputField.getText().toString().equals("") ? englishInputField.getText().toString() : japaneseInputField.getText().toString();
                        selectedText = CardActivity.removeBracketedNotes(queryInput, getString(R.string.eg));
                    }
                }

                // The same source order as the image search builds this query; newlines become
                // spaces.
                selectedText = selectedText.replace("\n", " ");

                // With searchaux on, which is the default, the text is quoted and the first
                // language name appended. For example, run with language_1 English becomes "run"
                // English.
                if(settingsPrefs.getBoolean("searchaux", true)){
                    selectedText="\""+selectedText+"\" "+settingsPrefs.getString("language_1", resources.getString(R.string.english));
                }

                String googleSearchUrl = "https://www.google.com/search?q=" + Uri.encode(selectedText);

                openInCustomTab(googleSearchUrl);
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A selection in the first field uses the English voice and one in the second uses
                // the Japanese voice. With no selection, the whole first field is spoken in
                // English if non-empty, else the second field in Japanese. Only that case goes
                // through prepareForSpeech.
                boolean englishVoice = true;

                String speech = englishInputField.getText().subSequence(englishInputField.getSelectionStart(), englishInputField.getSelectionEnd()).toString();
                if (speech.equals("")) {
                    speech = japaneseInputField.getText().subSequence(japaneseInputField.getSelectionStart(), japaneseInputField.getSelectionEnd()).toString();
                    if (speech.equals("")) {
                        speech = !englishInputField.getText().toString().equals("") ? englishInputField.getText().toString() : japaneseInputField.getText().toString();
                        englishVoice = !englishInputField.getText().toString().equals("");
                        speech = CardActivity.prepareForSpeech(speech);
                    } else englishVoice = false;
                }

                // Removes the [r] and [b] markup tags so they are not read aloud.
                speech = speech.replace("[r]", "").replace("[/r]", "").replace("[b]", "").replace("[/b]", "");

                // The button works as a toggle: if any of the four outputs is busy, a tap stops
                // all of them and speaks nothing.
                if (englishTts.isSpeaking() || japaneseTts.isSpeaking() || englishPlayer.isPlaying() || japanesePlayer.isPlaying()) {
                    englishTts.stop();
                    japaneseTts.stop();
                    englishPlayer.stop();
                    japanesePlayer.stop();
                } else {
                    if (speech.length() > 0) {
                        if (englishVoice) {
                            // The player is tried first, and the TTS engine is used only when
                            // speak returns false. Volume is the larger of volumee and volumej;
                            // for example, 0.6 and 0.8 give 0.8. Pitch and rate are reset because
                            // the engines are activity fields shared with other code.
                            if (!englishPlayer.speak(speech, 1.0f, 1.0f, Math.max(settingsPrefs.getFloat("volumee", 1.0f), settingsPrefs.getFloat("volumej", 1.0f)))) {
                                HashMap<String, String> myHash = new HashMap<String, String>();
                                myHash.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(Math.max(settingsPrefs.getFloat("volumee", 1.0f), settingsPrefs.getFloat("volumej", 1.0f))));
                                englishTts.setPitch(1.0f);
                                englishTts.setSpeechRate(1.0f);
                                englishTts.speak(speech, TextToSpeech.QUEUE_FLUSH, myHash);
                            }
                        } else {
                            if (!japanesePlayer.speak(speech, 1.0f, 1.0f, Math.max(settingsPrefs.getFloat("volumee", 1.0f), settingsPrefs.getFloat("volumej", 1.0f)))) {
                                HashMap<String, String> myHash = new HashMap<String, String>();
                                myHash.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(Math.max(settingsPrefs.getFloat("volumee", 1.0f), settingsPrefs.getFloat("volumej", 1.0f))));
                                japaneseTts.setPitch(1.0f);
                                japaneseTts.setSpeechRate(1.0f);
                                japaneseTts.speak(speech, TextToSpeech.QUEUE_FLUSH, myHash);
                            }
                        }
                    }
                }
            }
        });

        LinearLayout mainLayout = new LinearLayout(this);

        ScrollView displayScrollView = new ScrollView(this);
        LinearLayout displayLayout = new LinearLayout(this);
        displayLayout.setPadding((int)(8*density),(int)(8*density),(int)(8*density),(int)(4*density));
        displayLayout.setOrientation(LinearLayout.VERTICAL);

        // The row holding the tag strip and the four action buttons.
        final LinearLayout dictionaryLayout= new LinearLayout(this);
        // Suggestion panel filled by showSearchResultsForEdit. It starts GONE at the end of the
        // layout setup, and the callbacks here only clear its children.
        LinearLayout displayLayout2 = new LinearLayout(this);
        displayLayout2.setOrientation(LinearLayout.VERTICAL);
        displayLayout2.setBackgroundResource(R.drawable.radius_bgdark);
        displayLayout2.setPadding((int) (2 * density), 0, (int) (2 * density), 0);

        // params1 means full width with a 9 dp bottom margin. The same object is reused for the
        // button row, the radio group and the suggestion panel; params2 wraps the buttons with no
        // margin.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 0, 0, (int) (9 * density));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 0, 0, (int) (9 * density));

        dictionaryLayout.setLayoutParams(params1);
        dictionaryLayout.addView(tagsTextLayout1);
        dictionaryLayout.addView(cameraButton);
        dictionaryLayout.addView(imageButton);
        dictionaryLayout.addView(searchButton);
        dictionaryLayout.addView(speechButton);
        cameraButton.setLayoutParams(params2);
        imageButton.setLayoutParams(params2);
        searchButton.setLayoutParams(params2);
        speechButton.setLayoutParams(params2);
        memorizedLayout.setLayoutParams(params3);
        categoryGroup.setLayoutParams(params1);
        displayLayout2.setLayoutParams(params1);

        // Vertical order: label, field, label, field, button row, suggestions, memorized toggle,
        // categories, date checkbox.
        displayLayout.addView(englishLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        displayLayout.addView(englishInputField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        displayLayout.addView(japaneseLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        displayLayout.addView(japaneseInputField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        displayLayout.addView(dictionaryLayout);
        displayLayout.addView(displayLayout2);
        displayLayout.addView(toggleContainer);
        displayLayout.addView(categoryGroup);
        displayLayout.addView(customDatePickerCheckBox);
        displayLayout2.setVisibility(View.GONE);

        displayScrollView.addView(displayLayout);

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(titleView, titleLayoutParams);
        // Only the body scrolls; the title stays fixed above it.
        mainLayout.addView(displayScrollView);
        builder.setView(mainLayout);

        final LinearLayout suggestionLayout = displayLayout2;
        final AppCompatEditText englishInput = englishInputField;
        // While text is selected in the first field, an image item is added to the selection menu
        // through addImageMenuItem. The returned query refreshes the suggestions each time the
        // menu is prepared.
        englishInputField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                showReadyViews();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

                String searchQuery = CardActivity.addImageMenuItem(menu, englishInput);

                suggestionLayout.removeAllViews();

                // The first field needs at least two characters before it searches; the second
                // field needs one. For example, a single selected "a" shows no suggestions here.
                if (searchQuery.length() > 1) {
                    showSearchResultsForEdit(searchQuery, suggestionLayout, titleView, customDatePickerCheckBox, englishInputField, japaneseInputField, toggleContainer, wordCategoryBtn, phraseCategoryBtn, sentenceCategoryBtn, tagsText, 0);
                }

                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                String selected = null;
                switch (menuItem.getItemId()) {
                    // A selection starting with dAFc_ is treated as an image file in the Images
                    // folder under the app's external files directory, with .jpg added if missing.
                    // It opens in a viewer through the FileProvider authority, which must match
                    // the provider declared for the app. Any other selection goes to
                    // openInCustomTab.
                    case R.id.displayimage:
                        selected = englishInput.getText().subSequence(englishInput.getSelectionStart(), englishInput.getSelectionEnd()).toString();
                        if(selected.startsWith("dAFc_")){
                            if(!selected.endsWith(".jpg"))selected+=".jpg";
                            File newFile = new File(getExternalFilesDir(null) + "/Images/" + selected);
                            Uri contentUri = FileProvider.getUriForFile(InputActivity.this, "dorvedex.java_conf.gr.jp.flashcard.fileprovider", newFile);
                            Intent mediaIntent = new Intent();
                            mediaIntent.setAction(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(contentUri, "image/*");
                            mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(mediaIntent);
                        }else openInCustomTab(selected);
                        // Closes the selection menu once the item has been handled.
                        actionMode.finish();
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Leaving selection mode calls showLoadingViews and clears the suggestions shown
                // for the selection.
                showLoadingViews();
                suggestionLayout.removeAllViews();
            }
        });

        final AppCompatEditText japaneseInput = japaneseInputField;
        // Same as the first field's selection callback except for the one-character search
        // threshold and the field it reads from.
        japaneseInputField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                showReadyViews();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

                String searchQuery = CardActivity.addImageMenuItem(menu, japaneseInput);

                suggestionLayout.removeAllViews();

                if (searchQuery.length() > 0) {
                    showSearchResultsForEdit(searchQuery, suggestionLayout, titleView, customDatePickerCheckBox, englishInputField, japaneseInputField, toggleContainer, wordCategoryBtn, phraseCategoryBtn, sentenceCategoryBtn, tagsText, 0);
                }

                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                String selected = null;
                switch (menuItem.getItemId()) {
                    case R.id.displayimage:
                        selected = japaneseInput.getText().subSequence(japaneseInput.getSelectionStart(), japaneseInput.getSelectionEnd()).toString();
                        if(selected.startsWith("dAFc_")){
                            if(!selected.endsWith(".jpg"))selected+=".jpg";
                            File newFile = new File(getExternalFilesDir(null) + "/Images/" + selected);
                            Uri contentUri = FileProvider.getUriForFile(InputActivity.this, "dorvedex.java_conf.gr.jp.flashcard.fileprovider", newFile);
                            Intent mediaIntent = new Intent();
                            mediaIntent.setAction(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(contentUri, "image/*");
                            mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(mediaIntent);
                        }else openInCustomTab(selected);
                        actionMode.finish();
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                showLoadingViews();
                suggestionLayout.removeAllViews();
            }
        });

        // setCustomInsertionActionModeCallback exists only from API 23, so older devices get the
        // default insertion menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            englishInputField.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // With inputaux on, which is the default, the caret menu gets seven extra
                    // items. Any tap on one is handed to insertWordClass with the field it belongs
                    // to.
                    if (settingsPrefs.getBoolean("inputaux", true)) {
                        menu.add(0, R.id.n, 0, getString(R.string.n));
                        menu.add(0, R.id.v, 0, getString(R.string.v));
                        menu.add(0, R.id.adj, 0, getString(R.string.adj));
                        menu.add(0, R.id.adv, 0, getString(R.string.adv));
                        menu.add(0, R.id.idm, 0, getString(R.string.idm));
                        menu.add(0, R.id.vi, 0, getString(R.string.vi));
                        menu.add(0, R.id.vt, 0, getString(R.string.vt));
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // Returning false reports that the menu was not changed during prepare.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return insertWordClass(actionMode, menuItem, englishInput);
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                }
            });

            japaneseInputField.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    if (settingsPrefs.getBoolean("inputaux", true)) {
                        menu.add(0, R.id.n, 0, getString(R.string.n));
                        menu.add(0, R.id.v, 0, getString(R.string.v));
                        menu.add(0, R.id.adj, 0, getString(R.string.adj));
                        menu.add(0, R.id.adv, 0, getString(R.string.adv));
                        menu.add(0, R.id.idm, 0, getString(R.string.idm));
                        menu.add(0, R.id.vi, 0, getString(R.string.vi));
                        menu.add(0, R.id.vt, 0, getString(R.string.vt));
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return insertWordClass(actionMode, menuItem, japaneseInput);
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                }
            });
        }

        englishInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // Old suggestions are cleared on every edit. A new search runs only from two
                // characters up, matching the first field's selection threshold.
                suggestionLayout.removeAllViews();

                if (s.length() > 1) {
                    String searchQuery = s.toString();
                    showSearchResultsForEdit(searchQuery, suggestionLayout, titleView, customDatePickerCheckBox, englishInputField, japaneseInputField, toggleContainer, wordCategoryBtn, phraseCategoryBtn, sentenceCategoryBtn, tagsText, 0);
                }
                // Field index 1 plus the current focusedField go to addIfNotUnderlined, and its
                // return value becomes the new focusedField.
                focusedField = CardActivity.addIfNotUnderlined(englishWords, 1, s, focusedField);
            }
        });

        TextWatcher backWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The second field searches from one character and reports itself as field index
                // 2.
                suggestionLayout.removeAllViews();
                if (s.length() > 0) {
                    String searchText = s.toString();
                    showSearchResultsForEdit(searchText, suggestionLayout, titleView, customDatePickerCheckBox, englishInputField, japaneseInputField, toggleContainer, wordCategoryBtn, phraseCategoryBtn, sentenceCategoryBtn, tagsText, 0);
                }
                focusedField = CardActivity.addIfNotUnderlined(japaneseWords, 2, s, focusedField);
            }
        };

        final AppCompatEditText japaneseField = japaneseInputField;
        japaneseInputField.addTextChangedListener(backWatcher);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When both fields are blank after trimming, only a toast appears and nothing is
                // written. The positive button still closes the dialog, so the typed input is
                // gone.
                if (englishInputField.getText().toString().trim().equals("") && japaneseField.getText().toString().trim().equals("")) {
                    MyApplication.showToastRes(InputActivity.this, R.string.empty, Toast.LENGTH_LONG);
                } else {

                    // If no id matched, categoryIndex would keep its value from earlier; both load
                    // paths always check one button.
                    if (categoryGroup.getCheckedRadioButtonId() == wordCategoryBtn.getId()) {
                        categoryIndex = 1;
                    } else if (categoryGroup.getCheckedRadioButtonId() == phraseCategoryBtn.getId()) {
                        categoryIndex = 2;
                    } else if (categoryGroup.getCheckedRadioButtonId() == sentenceCategoryBtn.getId()) {
                        categoryIndex = 3;
                    }

                    // Always true for a new card because the checkbox is checked and hidden.
                    if (customDatePickerCheckBox.isChecked()) inputDate = CardActivity.currentTimestamp();

                    String tagsContent=tagsText.getText().toString();

                    // Builds a quoted SQL literal. Empty becomes '|'. For "food|verb" the steps
                    // give "|food|verb|" and then '|food|verb|'. The notags and alltags labels are
                    // removed as whole pipe-delimited entries, and single quotes are doubled, so
                    // it's becomes it''s.
                    if (tagsContent.equals("")) {
                        tagsContent = "'|'";
                    } else {
                        tagsContent = ("|" + tagsContent + "|").replace("|" + resources.getString(R.string.notags) + "|", "|");
                        tagsContent = tagsContent.replace("|" + resources.getString(R.string.alltags) + "|", "|");
                        tagsContent = "'" + tagsContent.replace("'", "''") + "'";
                    }

                    SQLiteDatabase editWriteDB = dbHelper.getWritableDatabase();

                    StringBuilder addQuery = new StringBuilder();
                    // One statement writes every column. The id is editid's text, the literal null
                    // for a new card; both texts are trimmed and have their quotes doubled.
                    addQuery.append(" REPLACE INTO cardstable (_id,category,english,japanese,memorized,numorder,inputdate,tag)");
                    addQuery.append(" VALUES(");
                    addQuery.append(" " + pref.getString("editid", "null"));
                    addQuery.append(" ,");
                    addQuery.append(categoryIndex);
                    addQuery.append(" ,");
                    addQuery.append("'" + englishInputField.getText().toString().trim().replace("'", "''") + "'");
                    addQuery.append(" ,");
                    addQuery.append("'" + japaneseField.getText().toString().trim().replace("'", "''") + "'");
                    addQuery.append(" ,");
                    addQuery.append(memorizedState);
                    // numorder is always written as 0, in edit mode as well.
                    addQuery.append(" ,0");
                    addQuery.append(" ,");
                    addQuery.append(inputDate);
                    addQuery.append(" ,");
                    addQuery.append(tagsContent);
                    addQuery.append(" );");

                    // rawQuery builds its cursor lazily, so moveToNext is what actually runs the
                    // statement. An error therefore surfaces inside the try, and
                    // setTransactionSuccessful is skipped.
                    editWriteDB.beginTransaction();

                    Cursor addData = null;
                    try {
                        addData = editWriteDB.rawQuery(addQuery.toString(), null);
                        addData.moveToNext();
                        editWriteDB.setTransactionSuccessful();
                        MyApplication.showToastRes(InputActivity.this, R.string.inputcomplete, Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        MyApplication.showToastRes(InputActivity.this, R.string.inputerror, Toast.LENGTH_LONG);
                    } finally {
                        if (addData != null) addData.close();
                        // endTransaction commits only if setTransactionSuccessful was reached;
                        // otherwise it rolls back.
                        editWriteDB.endTransaction();
                    }
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        if (!pref.getString("editid", "null").equals("null")) {
            // The listener is null here because getButton returns null until the dialog is shown.
            // The real handler is attached in onShow.
            builder.setNeutralButton(R.string.delete, null);
        }

        cardDialog = builder.create();
        // Touches outside the dialog are ignored, so it closes only through its buttons or Back.
        cardDialog.setCanceledOnTouchOutside(false);

        englishInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedField = 1;
                    // When the first field gains focus, CardActivity.translateText gets the second
                    // field and this field. locale_j defaults to the device locale and locale_e to
                    // en_US; the second field's handler passes the two locales in the opposite
                    // order.
                    CardActivity.translateText(InputActivity.this, japaneseField, (TextView) view,
                            settingsPrefs.getString("locale_j", Locale.getDefault().toString()),
                            settingsPrefs.getString("locale_e", "en_US"), settingsPrefs, pref);
                }
            }
        });

        japaneseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedField = 2;
                    CardActivity.translateText(InputActivity.this, englishInputField, (TextView) view,
                    settingsPrefs.getString("locale_e", "en_US"),
                            settingsPrefs.getString("locale_j", Locale.getDefault().toString()), settingsPrefs, pref);
                }
            }
        });

        if (!pref.getString("editid", "null").equals("null")) {
            cardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // 削除ボタンは確認ダイアログを出すため、自動で閉じないよう差し替える
                    cardDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Repeated Delete taps do not stack confirmation dialogs while one is
                            // still visible.
                            Boolean isDeleteDialogShowing = false;
                            if (deleteDialog != null) {
                                if (deleteDialog.isShowing()) {
                                    isDeleteDialogShowing = true;
                                }
                            }

                            if (!isDeleteDialogShowing) {
                                AlertDialog.Builder deleteingAlert = new AlertDialog.Builder(InputActivity.this);

                                TextView deleteAlertView = new TextView(InputActivity.this);

                                deleteAlertView.setText(getString(R.string.deletealert));
                                deleteAlertView.setTextColor(ContextCompat.getColor(InputActivity.this, R.color.colorPrimaryDark));
                                deleteAlertView.setTextSize(20);
                                deleteAlertView.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (16 * density));

                                deleteingAlert.setView(deleteAlertView);

                                deleteingAlert.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SQLiteDatabase deleteWriteDB = dbHelper.getWritableDatabase();

                                        StringBuilder deleteQuery = new StringBuilder();
                                        deleteQuery.append(" DELETE");
                                        deleteQuery.append(" FROM cardstable");
                                        // Deletes by the same id that was loaded. The statement
                                        // runs in a transaction, with moveToNext forcing it to
                                        // execute just as on Save.
                                        deleteQuery.append(" WHERE _id = " + pref.getString("editid", "null"));
                                        deleteQuery.append(";");

                                        deleteWriteDB.beginTransaction();

                                        Cursor deleteData = null;
                                        boolean deleted = false;

                                        try {
                                            deleteData = deleteWriteDB.rawQuery(deleteQuery.toString(), null);
                                            deleteData.moveToNext();
                                            deleteWriteDB.setTransactionSuccessful();
                                            MyApplication.showToastRes(InputActivity.this, R.string.deletecomplete, Toast.LENGTH_SHORT);
                                            deleted = true;
                                        } catch (Exception e) {
                                            MyApplication.showToastRes(InputActivity.this, R.string.deleteerror, Toast.LENGTH_SHORT);
                                        } finally {
                                            if (deleteData != null) deleteData.close();
                                            deleteWriteDB.endTransaction();
                                        }

                                        // The rows in duplicateRows are emptied only when the
                                        // delete committed.
                                        if (deleted) {
                                            for (LinearLayout l : duplicateRows) {
                                                l.removeAllViews();
                                            }
                                        }

                                        // Closing the edit dialog fires its dismiss listener,
                                        // whether the delete succeeded or failed.
                                        cardDialog.dismiss();
                                    }
                                });
                                deleteingAlert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                deleteDialog = deleteingAlert.create();
                                deleteDialog.show();
                            }
                        }
                    });
                }
            });
        }

        // Runs after Save, Cancel, Delete and Back alike, so applyReplacements follows every
        // close.
        cardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                applyReplacements();
            }
        });
        // Shown only after all listeners are set, because the onShow listener must be in place
        // before show to swap in the Delete handler.
        cardDialog.show();
    }

/*
 * Handles the back-button flow and word-class label insertion for an input screen, and can send a
 * reset command to the sound service. handleBack reads tapToFinishShown and cardLayouts together:
 * with several cards open, the first press only shows a toast and sets the flag, and a timer
 * clears it two seconds later. Leaving the screen stores the target activity in prefs before
 * starting MainActivity. insertWordClass splices a resource label into the given edit text and
 * closes the action mode.
 */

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
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("activity", "main");
        editor.apply();
        startActivity(new Intent(getApplication(), MainActivity.class));
        finish();

    }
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
            int curStart = ed.getSelectionStart();
            // The label goes in at the selection start and any selected text is kept; for example,
            // "abcd" with the cursor at 2 and a three-character label "xyz" becomes "abxyzcd" with
            // the cursor at 5.
            ed.setText(ed.getText().subSequence(0,curStart).toString()+wc+ed.getText().subSequence(curStart,ed.getText().length()).toString());
            ed.setSelection(curStart + wc.length());
            mode.finish();
            return true;
        }
        return false;
    }

    private void resetSound(){
        // Sends the "reset" command with empty strings for the other two arguments.
        SoundService.startPlaybackCommand(getApplicationContext(), "","reset","");
    }
}
