/*
 * Builds the card-entry screen: onCreate applies the saved locale and theme, then wires a growing
 * list of paired text editors (edittexts and backedittext), a media panel with seek bar and jump
 * buttons, speed and subtitle dialogs, and a formatting bar that appears with the soft keyboard.
 * Playback runs in SoundService, and every player control here only sends it a command string. The
 * default preferences, such as splaying, showsrt1/2, srt1/2 and playingspeed, are the state both
 * sides read. Order inside onCreate matters: theme before setContentView, views before their
 * listeners, and the first row before the final focus request.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.TextUtilsCompat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements TextToSpeech.OnInitListener so both TTS engines created in onCreate report to this
 * activity, and SurfaceTextureListener so surface events of the video TextureView arrive here.
 */
public class InputActivity extends AppCompatActivity  implements TextToSpeech.OnInitListener, TextureView.SurfaceTextureListener {
    static TextureView textureView;
    ImageButton dotsButton;
    ImageButton controlCloseButton;
    SeekBar seekbar;
    TextView nowPlayTime;
    ImageButton rew15Button;
    ImageButton rew3Button;
    TextView tuto22Text;
    ImageButton playButton;
    View AB1;
    ImageButton forward3Button;
    TextView tuto24Text;
    ImageButton forward15Button;
    View AB2;
    TextView totalPlayTime;
    TextView tuto26Text;
    View AB3;
    AlertDialog inputMenu;
    /**
     * Last seek target computed from the main seek bar; it starts at 1, is sent on every change
     * during a drag and again when the drag ends.
     */
    int jumpPosition;
    /**
     * Theme-specific preferences file (theme0 to theme4) chosen in onCreate; it holds the TTS
     * engine, voice and language names, while pref holds app-wide state.
     */
    SharedPreferences spref;
    SharedPreferences pref;
    FrameLayout surfaceFrame;
    FlashcardDatabaseHelper dbHelper;
    ImageView movieborder;
    Resources resources;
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
    TagPicker tagPicker;
    ArrayList<String[]> list;
    ImageButton addButton;
    private Uri preUri;
    int selectedTheme;
    /**
     * mycolor and color_accentAlpha are resource ids taken from theme attributes, not color
     * values, so they must go through ContextCompat.getColor before use as colors.
     */
    int mycolor;
    int color_accentAlpha;
    int checkboxid;
    int radiobuttonid;
    Drawable playIcon;
    private TextToSpeech en_TTS;
    Drawable pauseIcon;
    private TextToSpeech ja_TTS;
    /**
     * player and playerJ are built from separate locale and voice keys (hqlocale_e/hqvoice_e and
     * hqlocale_j/hqvoice_j) in the theme file.
     */
    private SpeechPlayer player;
    AlertDialog inputDialog;
    private SpeechPlayer playerJ;
    AlertDialog alertDialog;
    ConstraintLayout rectangleBackground;
    String filePath;
    TextView silentBtn;
    String fileUri;
    TextView egBtn;
    LinearLayout container;
    TextView undoBtn;
    ImageButton closeIcon;
    TextView boldBtn;
    TextView mediaTitle;
    TextView redBtn;
    ImageButton ABButton;
    /**
     * Row count as returned by addRow; row n sits at index n-1 in both edittexts and backedittext,
     * which is why new rows are read with lines-1.
     */
    int lines = 0;
    /**
     * One editor per row, kept at the same index as its partner in backedittext; the video capture
     * fills the first list from subtitles1 and the second from subtitles2.
     */
    ArrayList<AppCompatEditText> edittexts = new ArrayList<>();
    ArrayList<AppCompatEditText> backedittext = new ArrayList<>();
    int addWord;
    /**
     * Length of the loaded media in the same units as the seek commands; the seek bar maps its
     * 0..1000 range onto 0..fileLen.
     */
    long fileLen;
    /**
     * Set to true in onStartTrackingTouch and to false in onStopTrackingTouch, so only progress
     * changes made during a drag send jumpS.
     */
    Boolean seeking;
    /**
     * 1 or 2, set by whichever subtitle label started request 1002, since both labels use the same
     * request code.
     */
    int whichFile;
    String audioPath;
    String firstSelectedUri;
    String secondSelectedUri;
    Boolean keyboardVisible;
    int textFocused;
    float density;  //density converts dp to pixels

    /**
     * Callback handed to addKeyboardListener; isShowing reports whether the soft keyboard is now
     * visible.
     */
    public interface KeyboardListener {void onKeyboardChanged(boolean isShowing);}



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
                spref = getSharedPreferences ("theme1", Context.MODE_PRIVATE);
                break;
            case 2:
                selectedTheme = R.style.AppTheme_Purple;
                spref = getSharedPreferences ("theme2", Context.MODE_PRIVATE);
                break;
            case 3:
                selectedTheme = R.style.AppTheme_Blue;
                spref = getSharedPreferences ("theme3", Context.MODE_PRIVATE);
                break;
            case 4:
                selectedTheme = R.style.AppTheme_Pink;
                spref = getSharedPreferences ("theme4", Context.MODE_PRIVATE);
                break;
            default:
                selectedTheme = R.style.AppTheme_Orange;
                spref = getSharedPreferences ("theme0", Context.MODE_PRIVATE);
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
        mycolor = typedValue_accent.resourceId;
        color_accentAlpha = typedValue_accentAlpha.resourceId;

        //CheckBox
        TypedValue typedValue_checkbox = new TypedValue();
        theme_accent.resolveAttribute(R.attr.customCheckBoxDrawable, typedValue_checkbox, true);
        checkboxid = typedValue_checkbox.resourceId;

        //RadioButton
        TypedValue typedValue_radiobutton = new TypedValue();
        theme_accent.resolveAttribute(R.attr.customRadioButtonDrawable, typedValue_radiobutton, true);
        radiobuttonid = typedValue_radiobutton.resourceId;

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
        en_TTS = new TextToSpeech(this, this, spref.getString("ttsengineE", "com.google.android.tts"));
        ja_TTS = new TextToSpeech(this, this, spref.getString("ttsengineJ", "com.google.android.tts"));
        // Both SpeechPlayers fall back to the en-US locale and the en-US-Wavenet-A voice when the
        // theme file has no stored value; they also get spref for further settings.
        player = new SpeechPlayer(this, this, spref.getString("hqlocale_e","en-US"), spref.getString("hqvoice_e","en-US-Wavenet-A"), spref);
        playerJ = new SpeechPlayer(this, this, spref.getString("hqlocale_j","en-US"), spref.getString("hqvoice_j","en-US-Wavenet-A"), spref);

        tagPicker=new TagPicker();
        list = new ArrayList<>();

        rectangleBackground = findViewById(R.id.menubar);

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
        // when rows appear. The first addRow here guarantees edittexts has an entry before the
        // focus request at the end of onCreate.
        linerL.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        lines = addRow(linerL);

        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                lines = addRow(linerL);
            }
        });


        surfaceFrame = findViewById(R.id.surfaceFrame);
        textureView = findViewById(R.id.surfaceView);
        // Surface availability and size events of the video view come back to this activity's
        // SurfaceTextureListener methods.
        textureView.setSurfaceTextureListener(this);
        movieborder = findViewById(R.id.movieBorder);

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
                SoundService.sendAction(InputActivity.this, "takeCapture", captureFile);

                //3. put file name to the edit box in the same way of adding a text statement
                String capture_list = "["+captureFile+"]";
                //4. create a new row to put a new text
                lines = addRow(linerL);
                // The new row is the last, at index lines-1. Its first editor gets the bracketed
                // name, a line break, then the first subtitle, e.g. "[dAFc_<millis>.jpg]" followed
                // by the caption. Its partner gets the second subtitle text.
                edittexts.get(lines-1).setText(capture_list+"\n"+subtitles1.getText().toString());
                backedittext.get(lines-1).setText(subtitles2.getText().toString());

                //5. copy into clipboard
                ClipboardManager clipBoard;
                clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the clipboard service is unavailable, the bracketed name is only placed in
                // the row, and no copy or toast happens.
                if(clipBoard != null){
                    ClipData clip = ClipData.newPlainText("",capture_list);
                    clipBoard.setPrimaryClip(clip);
                    MyApplication.showToast(InputActivity.this,getString(R.string.copied)+capture_list,0);
                }
            }
        });

        //Tutorial View
        tuto22Text = findViewById(R.id.tuto22);
        AB1 = findViewById(R.id.tuto22bal);
        tuto24Text = findViewById(R.id.tuto24);
        AB2 = findViewById(R.id.tuto24bal);
        tuto26Text = findViewById(R.id.tuto26);
        AB3 = findViewById(R.id.tuto26bal);
        // Each tip and its balloon appear only while the matching flag is true. The speed and
        // subtitle buttons clear tuto24 and tuto22 the first time they are used.
        if (pref.getBoolean("tuto22", false)){
            tuto22Text.setVisibility(View.VISIBLE);
            AB1.setVisibility(View.VISIBLE);
        }
        if (pref.getBoolean("tuto24", false)){
            tuto24Text.setVisibility(View.VISIBLE);
            AB2.setVisibility(View.VISIBLE);
        }
        if (pref.getBoolean("tuto26", false)){
            tuto26Text.setVisibility(View.VISIBLE);
            AB3.setVisibility(View.VISIBLE);
        }

        //sound play buttons
        container = findViewById(R.id.mediaL);
        closeIcon = findViewById(R.id.musicReset);
        mediaTitle = findViewById(R.id.mediaTitle);
        ABButton = findViewById(R.id.controlAB);
        dotsButton = findViewById(R.id.controlDots);
        controlCloseButton = findViewById(R.id.controlClose);
        seekbar = findViewById(R.id.mediaSeek);
        nowPlayTime = findViewById(R.id.nowPlayTime);
        rew15Button = findViewById(R.id.musicRew15);
        rew3Button = findViewById(R.id.musicRew3);
        playButton = findViewById(R.id.musicPlay);
        forward3Button = findViewById(R.id.musicFor3);
        forward15Button = findViewById(R.id.musicFor15);
        totalPlayTime = findViewById(R.id.totalPlayTime);
        mediaTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mediaTitle.requestFocus();
            }
        });

        // controler listener
        seekbar.setMax(1000);
        // The bar runs 0..1000, so each step is one thousandth of fileLen. jumpPosition starts at
        // 1, the same value a drag to 0 produces.
        jumpPosition = 1;
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seeking) {
                    if (progress==0) {
                        jumpPosition = 1;
                    } else {
                        // The multiplication is done in long before the cast, so large lengths do
                        // not overflow; with fileLen 240000 and progress 250, 240000*250/1000
                        // gives 60000. Progress 0 is mapped to 1, never 0.
                        jumpPosition = (int) (fileLen * progress / 1000);
                    }
                    // Upper bound is fileLen; at progress 1000 the computed value already equals
                    // it.
                    if (jumpPosition > (int)fileLen) jumpPosition = (int)fileLen;
                    // Sent as text with the jumpS command on every change while the finger is
                    // down.
                    SoundService.sendControl(getApplicationContext(), String.valueOf(jumpPosition), "jumpS", "");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                // jumpSStart goes out before any jumpS, and jumpSEnd carries the final position,
                // so the service receives start, updates and end in that order.
                SoundService.sendControl(getApplicationContext(), "", "jumpSStart", "");
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SoundService.sendControl(getApplicationContext(), String.valueOf(jumpPosition), "jumpSEnd", "");
                // Cleared only after jumpSEnd is sent, so the final jump is not followed by
                // another jumpS from this drag.
                seeking = false;
            }
        });
        //reset button on the sound controller
        closeIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Reset travels as the jump command with the argument "reset", the same channel
                // the rewind and forward buttons use.
                SoundService.sendControl(getApplicationContext(), "reset", "jump", "");
            }
        });
        // for AB repeat
        ABButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A-B repeat is toggled by an action to SoundService; tintRepeatIcon below sets
                // the button's initial tint.
                SoundService.sendAction(InputActivity.this, "abrepeat", "");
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
                AB2.setVisibility(View.GONE);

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
                            SoundService.sendAction(InputActivity.this, "setSpeed", "");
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
                container.setVisibility(View.GONE);
            }
        });

        //set listeners
        rew15Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // All four jump buttons send the jump command and differ only in the label: rew15,
                // rew3, for3 or for15.
                SoundService.sendControl(getApplicationContext(), "rew15", "jump", "");
            }
        });
        rew3Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SoundService.sendControl(getApplicationContext(), "rew3", "jump", "");
            }
        });
        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // splaying decides the toggle. When it is true, only pause is sent. Otherwise the
                // keyboard is hidden and restart is sent with the current fileUri and filePath.
                if (pref.getBoolean("splaying", false)){
                    SoundService.sendControl(getApplicationContext(), "", "pause", "");
                }else {
                    hideKeyboard();
                    SoundService.sendControl(getApplicationContext(), fileUri, "restart", filePath);
                }
            }
        });
        forward3Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SoundService.sendControl(getApplicationContext(), "for3", "jump", "");
            }
        });
        forward15Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SoundService.sendControl(getApplicationContext(), "for15", "jump", "");
            }
        });
        //Camera button
        ImageButton cameraButton = findViewById(R.id.cameraButton);
        // mycolor is a theme color resource id, so it is turned into a color here for the icon
        // filter; the sound and save buttons do the same.
        cameraButton.setColorFilter(ContextCompat.getColor(this, mycolor));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                launchImagePicker();
            }
        });

        //add sound file button
        ImageButton fileButton = findViewById(R.id.soundButton);
        fileButton.setColorFilter(ContextCompat.getColor(this, mycolor));
        fileButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A second chooser is not opened while inputDialog is on screen.
                if (inputDialog!=null&&inputDialog.isShowing()){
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
                // preUri is cleared before each pick and audioPath after launch, so values from an
                // earlier selection do not carry over.
                preUri = null;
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
                AB1.setVisibility(View.GONE);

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
                lang1.setText(getString(R.string.lang1)+spref.getString("language_1",getString(R.string.english)));
                lang1.setText(getString(R.string.lang1)+spref.getString("language_1",getString(R.string.english)));
                lang2.setText(getString(R.string.lang2)+spref.getString("language_2",getString(R.string.japanese)));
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
                        preUri = null;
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
                        preUri = null;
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
                        editor.putInt("srt1adjust", Integer.parseInt(AdjustSec1.getText().toString()));
                        editor.putInt("srt2adjust", Integer.parseInt(AdjustSec2.getText().toString()));
                        editor.apply();
                        //do action
                        SoundService.sendAction(InputActivity.this, "setSrt", "");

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
        saveButton.setColorFilter(ContextCompat.getColor(this, mycolor));
        // The save logic lives in SaveAllClickListener, which receives this activity, a dialog
        // builder and the row container linerL.
        saveButton.setOnClickListener(new SaveAllClickListener(this, saveDialog, linerL));


        View v = LayoutInflater.from(this).inflate(R.layout.inputmenu, null);
        // A no-dim dialog serves as a floating formatting bar; its view is inflated once here and
        // reused every time the keyboard appears.
        inputMenu = (new AlertDialog.Builder(this, R.style.NoDimDialogStyle)).create();
        inputMenu.setView( v,0, 0, 0, 0);
        Window window = inputMenu.getWindow();
        // FLAG_NOT_FOCUSABLE stops the bar from taking input focus, so the focused editor and its
        // keyboard stay active while the bar is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        window.setGravity(Gravity.BOTTOM);

        final TextView smallFontBtn = (TextView)v.findViewById(R.id.smallfontbtn);
        silentBtn = (TextView)v.findViewById(R.id.silentbtn);
        egBtn = (TextView)v.findViewById(R.id.egbtn);
        undoBtn = (TextView)v.findViewById(R.id.undobtn);
        final TextView pasteBtn = (TextView)v.findViewById(R.id.pastebtn);
        boldBtn = (TextView)v.findViewById(R.id.boldbtn);
        redBtn = (TextView)v.findViewById(R.id.redbtn);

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
                // When inputDialog is open, focus is inside the dialog's window, so the editor is
                // looked up there instead of in the activity window.
                if (inputDialog !=null && inputDialog.isShowing()) currentFocus = inputDialog.getCurrentFocus();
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
                            SoundService.sendAction(InputActivity.this, "sizeUpdate", "");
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
                        rectangleBackground.setVisibility(View.VISIBLE);
                        if (inputMenu !=null) inputMenu.dismiss();


                    }
                }
        );

        // Focuses the first row created by the addRow call earlier in onCreate, so index 0 always
        // exists here.
        edittexts.get(0).requestFocus();
    }

}
