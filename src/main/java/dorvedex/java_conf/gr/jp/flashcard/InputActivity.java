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
    ImageButton forwardButton;
    ImageButton repeatButton;
    SeekBar seekBar;
    ArrayList<String> categoryNames;
    TextView nowPlayTimeView;
    ArrayList<String> japaneseWords;
    ImageButton backJumpButton;
    ImageButton forwardJumpButton;
    TextView labelView1;
    ImageButton playButton;
    View dividerView1;
    ImageButton abRepeatButton;
    TextView labelView2;
    ImageButton speedButton;
    View dividerView2;
    TextView totalTimeView;
    TextView labelView3;
    View dividerView3;
    AlertDialog activeDialog;
    /**
     * Last seek bar position set from playback, in thousandths of the total time (0 to 1000).
     */
    int seekProgress;
    private SpeechRecognizer speechRecognizer;
    SharedPreferences settingsPrefs;
    SharedPreferences playerPrefs;
    FrameLayout frameLayout;
    AppCompatEditText activeEditText;
    FlashcardDatabaseHelper dbHelper;
    ImageView movieBorderView;
    Resources resources;
    ImageView subtitlesButton;
    ImageView captureButton;
    TextView subtitleView;
    TextView subtitleView2;
    TextView labelDuration;
    TextView labelDuration2;
    int videoWidth;
    /**
     * Height last applied to the video texture; the compact-layout scroll correction reads the old
     * value before it is overwritten.
     */
    int videoHeight;
    TagPicker tagPicker;
    ArrayList<String[]> dictionaryEntries;
    ImageButton addLineButton;
    /**
     * Output location handed to the camera by launchImagePicker, so the captured photo can be
     * found when the picker returns.
     */
    private Uri pendingUri;
    int accentColor;
    int themeRes;
    int radioDrawable;
    int checkBoxDrawableRes;
    int progressDrawableRes;
    Drawable playIcon;
    private TextToSpeech englishTts;
    Drawable pauseIcon;
    private TextToSpeech japaneseTts;
    private SpeechPlayer englishPlayer;
    AlertDialog dialog1;
    private SpeechPlayer japanesePlayer;
    AlertDialog dialog2;
    ConstraintLayout controlLayout;
    AlertDialog deleteDialog;
    String mediaName;
    TextView saveMenu;
    String mediaData;
    TextView eraseMenu;
    LinearLayout playerLayout;
    TextView boldMenu;
    ImageButton closeButton;
    TextView egMenu;
    TextView mediaNameView;
    TextView nextMenu;
    ImageButton backwardButton;
    int lineCount = 0;
    ArrayList<LinearLayout> cardLayouts = new ArrayList<>();
    ArrayList<LinearLayout> rowLayoutsAlt = new ArrayList<>();
    ArrayList<AppCompatEditText> editTexts = new ArrayList<>();
    ArrayList<AppCompatEditText> backInputs = new ArrayList<>();
    ArrayList<RadioButton> radio1Buttons = new ArrayList<>();
    ArrayList<RadioButton> radio2Buttons = new ArrayList<>();
    ArrayList<RadioButton> radio3Buttons = new ArrayList<>();
    ArrayList<RadioGroup> categoryGroups = new ArrayList<>();
    ArrayList<ImageButton> buttonsA = new ArrayList<>();
    ArrayList<ImageButton> buttonsB = new ArrayList<>();
    ArrayList<ImageButton> buttonsC = new ArrayList<>();
    ArrayList<ImageButton> buttonsD = new ArrayList<>();
    ArrayList<ImageButton> buttonsE = new ArrayList<>();
    ArrayList<TextView> textViews = new ArrayList<>();
    ArrayList<LinearLayout> duplicateRows = new ArrayList<>();
    int cardLimit = 100;
    Boolean flagEnabled;
    int defaultValue;
    int categoryIndex;
    int memorizedState;
    String currentText;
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
    String firstUri;
    String secondUri;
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
    View.OnTouchListener frontMicTouchListener;
    View.OnTouchListener backMicTouchListener;
    private RecognitionListener recognitionListener;

    /**
     * Sets field defaults and builds the broadcast receiver, the two mic touch listeners and the
     * recognition listener, so these objects exist before any lifecycle callback registers or uses
     * them.
     */
    public InputActivity() {
        Boolean no = Boolean.FALSE;
        flagEnabled = no;
        defaultValue = 10;
        categoryIndex = 0;
        memorizedState = 1;
        currentText = "";
        totalTimeMs = 1000L;
        seeking = no;
        keyboardVisible = no;
        needsControlInit = no;
        jumpPosition = 0;
        firstUri = "";
        secondUri = "";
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
                        setMediaData(intent.getExtras().getString("mediadata"));
                        playButton.setImageDrawable(pauseIcon);
                        totalTimeMs = intent.getExtras().getLong("totaltime");
                        long nowTime = intent.getExtras().getLong("nowtime");
                        nowPlayTimeView.setText(formatTime(nowTime));
                        totalTimeView.setText(formatTime(totalTimeMs));
                        mediaData = intent.getExtras().getString("mediadata");
                        setMediaData(mediaData);
                        mediaNameView.setText(intent.getExtras().getString("medianame"));
                        playerLayout.setVisibility(View.VISIBLE);
                        subtitleView.setText("");
                        subtitleView2.setText("");
                        // "splaying" is the flag in the player preferences that records whether
                        // the service is playing; every case below that changes play state
                        // rewrites it.
                        SharedPreferences.Editor editor = playerPrefs.edit();
                        editor.putBoolean("splaying", true);
                        editor.apply();
                        InputActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    // Service stopped: clears the play flag and the A-B repeat state ("abfase",
                    // "repeata", "repeatb"), refreshes the A-B icon and hides the player before
                    // resetting position to 0:00.
                    case "serviceEnd": {
                        SharedPreferences.Editor editor = playerPrefs.edit();
                        editor.putBoolean("splaying", false);
                        editor.putInt("abfase", 0);
                        editor.putLong("repeata", 0L);
                        editor.putLong("repeatb", 0L);
                        editor.apply();
                        updateAbRepeatIcon();
                        playerLayout.setVisibility(View.GONE);
                        playButton.setImageDrawable(playIcon);
                        seekBar.setProgress(0);
                        nowPlayTimeView.setText("0:00");
                        InputActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    // Service stopped but another item should follow: resets the controls, stores
                    // the new media name and data, then calls startPlayback(TRUE) with them.
                    case "serviceEndStart": {
                        SharedPreferences.Editor editor = playerPrefs.edit();
                        editor.putBoolean("splaying", false);
                        editor.apply();
                        playButton.setImageDrawable(playIcon);
                        seekBar.setProgress(0);
                        nowPlayTimeView.setText("0:00");
                        mediaName = intent.getExtras().getString("medianame");
                        mediaData = intent.getExtras().getString("mediadata");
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
                                controlLayout.setVisibility(View.GONE);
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
                        setMediaData(intent.getExtras().getString("mediadata"));
                        break;
                    }
                    case "abiconUpdate":
                        updateAbRepeatIcon();
                        break;
                    // "toastshort" and "toast" differ only in the last argument to showToast, 0
                    // versus 1.
                    case "toastshort":
                        MyApplication.showToast(context, intent.getExtras().getString("toasttext"), 0);
                        break;
                    case "pause": {
                        SharedPreferences.Editor editor = playerPrefs.edit();
                        editor.putBoolean("splaying", false);
                        editor.apply();
                        playButton.setImageDrawable(playIcon);
                        InputActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    case "toast":
                        MyApplication.showToast(context, intent.getExtras().getString("toasttext"), 1);
                        break;
                    case "subtitlesUpdate":
                        subtitleView.setText(intent.getExtras().getString("subtitles"));
                        break;
                    case "subtitlesUpdate2":
                        subtitleView2.setText(intent.getExtras().getString("subtitles"));
                        break;
                    // Periodic position update; the time label changes on every message, while the
                    // seek bar changes only when the user is not dragging it.
                    case "controlUpdate": {
                        long nowTime = intent.getExtras().getLong("nowtime");
                        if (needsControlInit) {
                            totalTimeMs = intent.getExtras().getLong("totaltime");
                            totalTimeView.setText(formatTime(totalTimeMs));
                            mediaNameView.setText(intent.getExtras().getString("medianame"));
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
                        SharedPreferences.Editor editor = playerPrefs.edit();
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
        frontMicTouchListener = new View.OnTouchListener() {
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
                            ? event.getX() <= view.getLeft() + editText.getCompoundDrawablesRelative()[2].getBounds().width()
                            : event.getX() >= view.getRight() - editText.getCompoundDrawablesRelative()[2].getBounds().width();
                    if (onIcon) {
                        // The front field passes "e" to CardActivity.getSpeechLanguage, while the
                        // back listener below passes "j"; returning true consumes the tap so the
                        // cursor does not move.
                        startVoiceInput(view, CardActivity.getSpeechLanguage(settingsPrefs, "e"));
                        return true;
                    }
                }
                return false;
            }
        };
        backMicTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText editText = (EditText) view;
                    boolean onIcon = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
                            ? event.getX() <= view.getLeft() + editText.getCompoundDrawablesRelative()[2].getBounds().width()
                            : event.getX() >= view.getRight() - editText.getCompoundDrawablesRelative()[2].getBounds().width();
                    if (onIcon) {
                        startVoiceInput(view, CardActivity.getSpeechLanguage(settingsPrefs, "j"));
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

}
