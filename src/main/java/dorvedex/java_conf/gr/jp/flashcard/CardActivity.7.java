package dorvedex.java_conf.gr.jp.flashcard;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.text.TextUtilsCompat;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CardActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    //general variables and preferences
    SharedPreferences prefs,cardPrefs;
    MyApplication app;

    //Ad variables
    private AdView adView;
    private y3.a_2 interstitialAd;
    Boolean adLoaded;
    Boolean autoPlayStarted;
    Boolean menuOriginalFavorite;
    final int adMaxShowCount;

    String inputDate;
    int memorizedFlag;
    int notRepeatFlag;
    Boolean adShownFlag;
    Boolean favoriteFlag;
    int detailTextSize;
    Boolean isShowingAnswer;
    int editBoxNo;

    //speech and recognition
    private TextToSpeech englishTts, japaneseTts;
    private SpeechRecognizer speechRecognizer2;
    private boolean isListening;
    private Boolean englishTtsReady,isSpeechEnabled;
    private SpeechPlayer gestureHelper,backHelper;

    //card list operate variables
    int memorizedState=0, originalMemorized=0, notRepeatValue=0;
    int categoryValue=1;
    TagPicker cardStore;
    ArrayList<String[]> cardRows;

    //EditText and EditMenu on Card
    ArrayList<String> englishList,answerList;
    int focusedField;
    int editDialogStartMode;
    View.OnTouchListener leftDrawableTouch, touchListener;

    //variables relate color scheme
    int accentColor;
    int accentAlphaRes;
    int checkBoxRes;
    int radioButtonRes;
    int lastSpeechTime;
    int pendingCount;
    int sessionStep;
    int colorIndex;
    private final int defaultTheme;

    //Dialog
    AlertDialog alertDialog,alertDialog2,donateDialog;
    Resources resources;

    //variables of picture
    ImageView cardImage;
    Drawable pauseIcon,playIcon;

    //icon caching
    LayerDrawable nextDrawable,nextDrawableBackward;

    //progressbar
    ProgressBar progressBar2;
    SeekBar progressBar;

    //gesture and LinkTouchMovement
    private GestureDetector gestureDetector;
    private final GestureDetector.SimpleOnGestureListener gestureListener;
    LinkTouchMovement linkMovement;

    //views top of Card
    Button editButton;
    TextView boldButton;
    Button hintButton,firstButton,speakButton,actionButton;
    Button playButton, noRepeatButton;
    TextView firstLabel,exampleText,meaningText,backText,backTextView;
    ImageButton addButton;
    ImageButton shuffleButton;
    LinearLayout bannerLayout;
    ImageView detailIcon;
    Group detailGroup,hintGroup;

    //TextView and ImageButton of Text basics
    TextView cardHeader,cardTitle,cat1Text,cat2Text,cat3Text,cat1Text2,nowNoText,fromNoText,detailLabel;
    private final Handler uiHandler;
    private final Runnable hideRunnable;
    TextView counterView,answerView,modeText,categoryText,cardCategory;
    ImageButton nextButton,prevButton,backButton;

    //SCrollview and textVIew for Front and Back Card
    ScrollView frontScroll,backScroll;
    TextView frontText,backText2;

    FlashcardDatabaseHelper dbHelper;

    float density;

    public interface BooleanCallback { void onKeyboardToggled(boolean visible); }
    private static int iconPadding=96;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Time from application start to this onCreate, logged for startup measurement.
        MyApplication.startupMillis =System.currentTimeMillis()- MyApplication.startTime;
        Log.d("onCreate","CardOnCreate:"+ MyApplication.startupMillis);

        cardPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stay on this screen only if it was the last one open or a widget launched it. Otherwise
        // clear "nexttime" and send the user to MainActivity; the early return keeps the rest of
        // onCreate from running on a finishing activity.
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

        // A stored locale overrides the system one for this activity's resources. "zh_CN" and
        // "zh_TW" map to the Chinese script constants; any other value is used as a bare language
        // code.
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

        int theme=cardPrefs.getInt("theme", 0);
        // The theme index picks both the style and a separate preferences file, so each theme
        // keeps its own settings. Unknown indexes fall back to orange and "theme0".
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

        // The theme must be set before setContentView and before the attribute lookups below, or
        // they resolve against the default theme.
        setTheme(colorIndex);

        Resources.Theme mtheme = getTheme();
        TypedValue value3 = new TypedValue();
        TypedValue accentValue = new TypedValue();
        // These lookups keep resource IDs, not colours, so later code passes them to
        // ContextCompat.getColor or getDrawable.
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
        // Despite its name, lastSpeechTime holds the themed SeekBar progress drawable. Likewise
        // sessionStep holds the switch thumb and pendingCount the switch track.
        lastSpeechTime=seekBarDrawable.resourceId;
        TypedValue thumbDrawable = new TypedValue();
        mtheme.resolveAttribute(R.attr.customSwitchThumb, thumbDrawable, true);
        sessionStep=thumbDrawable.resourceId;
        TypedValue trackDrawable = new TypedValue();
        mtheme.resolveAttribute(R.attr.customSwitchBackground, trackDrawable, true);
        pendingCount=trackDrawable.resourceId;

        // The arrow layer takes the accent colour and the rectangle the light background, so the
        // icon follows the current theme.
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

        pauseIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_prev_aq, getTheme());
        playIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_prev_qq, getTheme());

        setContentView(R.layout.activity_card);

        density = resources.getDisplayMetrics().density;

        //Buttons in menu
        detailGroup=findViewById(R.id.detailGroup);
        hintGroup=findViewById(R.id.menuGroup);

        nextButton=findViewById(R.id.nextbutton);
        prevButton = findViewById(R.id.prevbutton);
        backButton = findViewById(R.id.editbutton);
        categoryText=findViewById(R.id.category);
        answerView=findViewById(R.id.tagText);
        detailIcon=findViewById(R.id.tagImage);
        modeText =findViewById(R.id.totalnoText);

        cardHeader =findViewById(R.id.fromlanguage);
        cardTitle =findViewById(R.id.intolanguage);
        cat1Text =findViewById(R.id.cat1);
        cat2Text =findViewById(R.id.cat2);
        cat3Text =findViewById(R.id.cat3);
        backTextView = findViewById(R.id.memo);
        cat1Text2 =findViewById(R.id.random);
        cardCategory=findViewById(R.id.period);
        detailLabel=findViewById(R.id.max);
        applyDisplayVisibility();

        cardStore = new TagPicker();
        cardRows = new ArrayList<>();
        dbHelper = new FlashcardDatabaseHelper(getApplicationContext());

        // Each language has its own TTS engine, chosen per theme; both report readiness to this
        // activity's onInit.
        englishTts = new TextToSpeech(this, this, prefs.getString("ttsengineE", "com.google.android.tts"));
        japaneseTts = new TextToSpeech(this, this, prefs.getString("ttsengineJ","com.google.android.tts"));
        // gestureHelper and backHelper are the voice players used before platform TTS. Each is
        // given a locale and a voice name from the theme prefs.
        gestureHelper= new SpeechPlayer(CardActivity.this, this, prefs.getString("hqlocale_e", "en-US"), prefs.getString("hqvoice_e", "en-US-Wavenet-A"), prefs);
        backHelper= new SpeechPlayer(CardActivity.this, this, prefs.getString("hqlocale_j", "en-US"), prefs.getString("hqvoice_j", "en-US-Wavenet-A"), prefs);

        double tempIPD=resources.getDisplayMetrics().densityDpi;
        // Icon padding is 15% of the screen dpi, for example 480 dpi gives 72.
        iconPadding=(int)(tempIPD*0.15);

        // Background playback from SoundService is stopped once the card screen is in front.
        stopService(new Intent(getApplicationContext(), SoundService.class));

        bannerLayout =findViewById(R.id.donateL);
        Button donateButton =(Button) findViewById(R.id.donateB);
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
        // Ads load only when nothing has been purchased. Otherwise interstitialAd stays null and
        // both ad containers are hidden.
        if(!cardPrefs.getBoolean("purchased", false)) {
            adView = findViewById(R.id.adView);
            adView.setMinimumHeight(o3.g_2.o.b(this));
            loadBanner();
        }else{
            interstitialAd=null;
            findViewById(R.id.mobLinear).setVisibility(View.GONE);
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        gestureDetector = new GestureDetector(this, gestureListener);

        if(prefs.getString("translatefrom","english").equals("english")){
            cardHeader.setText(prefs.getString("language_1",getString(R.string.english)));
            cardTitle.setText(prefs.getString("language_2",getString(R.string.japanese)));
        }else{
            cardTitle.setText(prefs.getString("language_1",getString(R.string.english)));
            cardHeader.setText(prefs.getString("language_2",getString(R.string.japanese)));
        }
        counterView=findViewById(R.id.tag);
        String[] maxItems = resources.getStringArray(R.array.maxItems);
        // "maxnum" indexes R.array.maxItems, so it must stay within that array. Any value other
        // than 0 is highlighted as an active limit.
        detailLabel.setText(maxItems[prefs.getInt("maxnum", 0)]);
        if(prefs.getInt("maxnum", 0)!=0){
            detailLabel.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        counterView.setText(prefs.getString("tag",getString(R.string.alltags)));
        // A "|" in the tag text means several tags are selected, so a smaller font is used.
        if(!counterView.getText().toString().contains("|")) {
            counterView.setTextSize(20);
        }else{
            counterView.setTextSize(15);
        }
        cat1Text.setText(prefs.getString("category_1",getString(R.string.word)));
        cat2Text.setText(prefs.getString("category_2",getString(R.string.phrase)));
        cat3Text.setText(prefs.getString("category_3",getString(R.string.sentence)));
        // Filter highlights come from substring matches on the stored SQL condition string.
        // Changing how that string is built changes these checks.
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("category = 1")) {
            cat1Text.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("category = 2")) {
            cat2Text.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("category = 3")) {
            cat3Text.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        if (cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized < 2")) {
            backTextView.setTextColor(ContextCompat.getColor(this, accentColor));
            String accentHex="#"+Integer.toHexString(ContextCompat.getColor(this,R.color.color666)& 0x00ffffff);
            String primaryAHex="#"+Integer.toHexString(ContextCompat.getColor(this,R.color.colorPrimary)& 0x00ffffff)+"a";
            // Shows the "memorized < 2" filter as two stars, the second in a tinted colour with
            // "a" appended to its hex value.
            backTextView.setText(HtmlCompat.fromHtml("★<font color=\""+accentHex+"\">+</font>"+"<font color=\""+primaryAHex+"\">★</font>",HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else if (cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")) {
            backTextView.setTextColor(ContextCompat.getColor(this, accentColor));
        }
        cat1Text2.setTextColor(ContextCompat.getColor(this, accentColor));
        switch (prefs.getString("order", "inputdate DESC")){
            case "RANDOM()" :
                cat1Text2.setText(R.string.random);
                break;
            case "inputdate ASC":
                cat1Text2.setText(R.string.oldnew);
                break;
            case "inputdate DESC":
                cat1Text2.setText(R.string.newold);
                break;
        }
        // Week and month counts are stored zero-based and shown plus one; for example weeknum 0
        // shows "1" followed by the week label. The ints are added first, left to right, before
        // the string is joined.
        switch (prefs.getInt("period", 1)) {
            case 2:
                cardCategory.setText(prefs.getInt("weeknum", 0) + 1 + resources.getString(R.string.week));
                break;
            case 3:
                cardCategory.setText(prefs.getInt("monthnum", 0) + 1 + resources.getString(R.string.month));
                break;
            case 4:
                // Years are stored as offsets from 2008, and months and days as zero-based
                // indexes.
                cardCategory.setText(prefs.getInt("fromyear", 0) + 2008 + "/" + (prefs.getInt("frommonth", 0) + 1) + "/" + (prefs.getInt("fromdate", 0) + 1) + "-" + (prefs.getInt("toyear", 0) + 2008) + "/" + (prefs.getInt("tomonth", 0) + 1) + "/" + (prefs.getInt("todate", 0) + 1));
                break;
        }
        // A layout direction of 1 is right-to-left, so the tag image is aligned to the start.
        if(TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())==1)detailIcon.setScaleType(ImageView.ScaleType.FIT_START);

        nowNoText =findViewById(R.id.nownoText);
        frontScroll=findViewById(R.id.cardTextScroll);
        backScroll=findViewById(R.id.oldCardTextScroll);
        frontText=findViewById(R.id.cardText);
        backText2 =findViewById(R.id.oldCardText);
        frontScroll.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        backScroll.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        // links in the card texts are clickable, the texts are not editable
        linkMovement = new LinkTouchMovement();
        linkMovement.setOnLinkClickListener(new LinkTouchMovement.OnLinkClickListener() {
            @Override
            public void onLinkClick(TextView textView, Uri uri) {
                // Clearing this flag lets frontText's own touch listener treat the next event
                // normally after a link is opened.
                isShowingAnswer = false;
                // Content URIs are local images and open in an image viewer with URI grants. All
                // other links open in a custom tab.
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
                Intent clipIntent = new Intent(getApplicationContext(), CopyActivity.class);
                // The copy-URL action routes through CopyActivity. FLAG_MUTABLE lets the custom
                // tab fill in the URL.
                PendingIntent clipPendingIntent = PendingIntent.getActivity(getApplicationContext(), 10, clipIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                Bitmap copyBitmap = BitmapFactory.decodeResource(getResources(), 2131230953);
                copyBitmap = tintBitmap(copyBitmap, ContextCompat.getColor(CardActivity.this, accentColor));
                Bitmap closeBitmap = BitmapFactory.decodeResource(getResources(), 2131230951);
                closeBitmap = tintBitmap(closeBitmap, ContextCompat.getColor(CardActivity.this, accentColor));

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .k(true)
                        .m(ContextCompat.getColor(CardActivity.this, R.color.BackgroundLight))
                        .l(CardActivity.this, R.anim.slide_in_right, R.anim.slide_out_left)
                        .g(CardActivity.this, R.anim.slide_in_left, R.anim.slide_out_right)
                        .e(closeBitmap)
                        .c(copyBitmap, "copy URL", clipPendingIntent)
                        .a()
                        .b();

                // When a suitable browser package is found, the custom tab is pinned to it;
                // otherwise the system chooses.
                String browserPackage = BrowserResolver.findBrowserPackage(CardActivity.this, uri);
                if (browserPackage != null) customTabsIntent.a.setPackage(browserPackage);

                // A missing or refusing browser is recorded and reported to the user rather than
                // crashing the activity.
                try {
                    customTabsIntent.a(CardActivity.this, uri);
                } catch (ActivityNotFoundException | SecurityException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MyApplication.showToastRes(CardActivity.this, R.string.needbrowserapp, Toast.LENGTH_SHORT);
                }
            }
        });
        frontText.setMovementMethod(linkMovement);
        backText2.setMovementMethod(linkMovement);

        editButton =(Button) findViewById(R.id.memorizedcheckswitch);
        noRepeatButton =(Button) findViewById(R.id.notrepeatswitch);

        shuffleButton =(ImageButton) findViewById(R.id.shufflebutton);
        shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.BackgroundLight));
        speakButton =(Button) findViewById(R.id.micImage);
        firstButton=(Button) findViewById(R.id.imageImage);
        hintButton=(Button) findViewById(R.id.searchImage);
        actionButton=(Button) findViewById(R.id.voiceImage);

        if(!cardPrefs.getBoolean("tuto3",false)){
            findViewById(R.id.tuto3).setVisibility(View.VISIBLE);
            findViewById(R.id.tuto3bal).setVisibility(View.VISIBLE);
        }

        playButton =(Button) findViewById(R.id.playImage);

        //edit button in card layout
        Drawable itemToUnderline = DrawableCompat.wrap(((LayerDrawable)backButton.getDrawable()).findDrawableByLayerId(R.id.front));
        DrawableCompat.setTint(itemToUnderline, ContextCompat.getColor(this, accentColor));

        cardImage =findViewById(R.id.whiteSquare);
        progressBar2 =findViewById(R.id.loadingBar);
        cardImage.setOnClickListener(new View.OnClickListener() {
            //to be clickable
            @Override
            public void onClick(View view) {
            }
        });

        fromNoText =(TextView) findViewById(R.id.fromnoText);
        progressBar =findViewById(R.id.cardSeek);
        SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // favoriteFlag is true only while the user drags the seek bar. Position 0 is
                // pushed up to 1 because card numbers start at 1.
                if(favoriteFlag) {
                    if (i == 0) {
                        progressBar.setProgress(1);
                        i = 1;
                    }
                    nowNoText.setText("" + i);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                favoriteFlag = true;
                fromNoText.setText(nowNoText.getText()+"→");
                fromNoText.setVisibility(View.VISIBLE);
                // detailTextSize 1 records that autoplay was running and has been paused for the
                // drag. The play button is pressed again only once the value has become 2.
                if (cardPrefs.getBoolean("play",false)) {
                    detailTextSize = 1;
                    playButton.performClick();
                }else{
                    detailTextSize = 0;
                }
                nowNoText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int targetNo=progressBar.getProgress();
                fromNoText.setVisibility(View.GONE);

                // When "nextcard" is "translatefrom", "nowno" is already one past the card on
                // screen. Dropping on the same number, or on the number just before while on the
                // question side, just redisplays the current card.
                if (cardPrefs.getInt("nowno", 1) == targetNo) {
                    //return to same card
                    if (cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
                        resetState();
                    }
                    favoriteFlag=false;
                    return;
                } else if (cardPrefs.getInt("nowno", 1) == targetNo + 1 && cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
                    //return to former question (same card)
                    showCurrentCard();
                    favoriteFlag=false;
                    return;
                }

                // The previous button is off at the first card. Next is always available after a
                // jump.
                if(targetNo<=1){
                    prevButton.setEnabled(false);
                }else{
                    prevButton.setEnabled(true);
                }
                nextButton.setEnabled(true);
                shuffleButton.setVisibility(View.INVISIBLE);

                // Cards up to "inputedno" already have a numorder, so the jump only updates prefs.
                // Otherwise the cards up to the target must be numbered first.
                if (cardPrefs.getInt("inputedno", 0) >= targetNo) {
                    SharedPreferences.Editor e = cardPrefs.edit();
                        // Moving forward lands on the question side of the target card. Moving
                        // back lands on its answer side, with "nowno" one past the target.
                        if (cardPrefs.getInt("nowno", 1) < targetNo) {//answer side
                            e.putString("nextcard", "translatefrom");
                            e.putInt("nowno", targetNo);
                            e.apply();
                            resetState();
                        } else {
                            e.putString("nextcard", "translateinto");
                            e.putInt("nowno", targetNo + 1);
                            e.apply();
                            showCurrentCard();
                        }
                    favoriteFlag=false;
                    if (detailTextSize == 1) {
                        // Waits 200 ms after pausing playback before resuming it, so the pause has
                        // taken effect first.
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
                                if(detailTextSize ==2)playButton.performClick();
                                detailTextSize = 0;
                            }

                        }.execute();
                    }else if(detailTextSize ==2){
                        playButton.performClick();
                        detailTextSize = 0;
                    }
                } else {
                    // Jumps of more than 350 unnumbered cards show the loading overlay while
                    // numbering runs.
                    if (targetNo - cardPrefs.getInt("inputedno", 0) > 350) {
                        cardImage.setVisibility(View.VISIBLE);
                        progressBar2.setVisibility(View.VISIBLE);
                    }
                    // number the cards up to the target position in the chosen order
                    new AsyncTask<Void, Void, Void>() {
                        // Captured when the task is created. It counts up as rows are numbered and
                        // is written back to "inputedno" when the task ends.
                        int inputed=cardPrefs.getInt("inputedno", 0);
                        @Override
                        protected Void doInBackground(Void... voids) {
                            if(detailTextSize ==1){
                                try {Thread.sleep(200);} catch (InterruptedException e) {}
                            }
                            SQLiteDatabase sqldb;
                            sqldb = dbHelper.getWritableDatabase();

                            String query2;
                            Cursor cursor=null;
                            sqldb.beginTransaction();
                            try {
                                String order=prefs.getString("order","inputdate DESC");
                                // Only the missing range is numbered; for example inputed 10 and
                                // target 25 gives a LIMIT of 15, and those rows become numorder 11
                                // to 25.
                                int step = targetNo - inputed;
                                // The stored condition fragments are joined directly into the SQL
                                // and must supply the "(" that the ")" here closes. The sort uses
                                // the chosen card order, so numbering follows it.
                                query2 = "SELECT _id"
                                        + " FROM cardstable"
                                        + " WHERE numorder = 0 AND" +
                                        cardPrefs.getString("conditionssql", " numorder = 0") +
                                        cardPrefs.getString("tagconditionssql", " tag != ''")
                                        + ") ORDER BY " + order + " LIMIT " + step + ";";
                                cursor = sqldb.rawQuery(query2, null);
                                // Each selected row gets the next free number in sequence, all
                                // inside one transaction.
                                while (cursor.moveToNext()) {
                                    inputed++;
                                    query2 ="UPDATE cardstable"
                                            + " SET numorder = "+inputed +" WHERE _id = " + cursor.getInt(0)+";";
                                    sqldb.execSQL(query2);
                                }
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
                            cardImage.setVisibility(View.GONE);
                            progressBar2.setVisibility(View.GONE);
                            SharedPreferences.Editor e = cardPrefs.edit();
                            e.putString("nextcard", "translatefrom");
                            e.putInt("nowno", targetNo);
                            e.putInt("inputedno", inputed);
                            e.apply();
                            resetState();
                            favoriteFlag=false;
                            if(detailTextSize ==2) {
                                playButton.performClick();
                                detailTextSize=0;
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            cardImage.setVisibility(View.GONE);
                            progressBar2.setVisibility(View.GONE);
                            SharedPreferences.Editor e = cardPrefs.edit();
                            e.putString("nextcard", "translatefrom");
                            e.putInt("nowno", targetNo);
                            e.putInt("inputedno", inputed);
                            e.apply();
                            resetState();
                            favoriteFlag=false;
                            if(detailTextSize ==2) {
                                playButton.performClick();
                                detailTextSize=0;
                            }
                        }
                    }.execute();
                }
            }
        };
        progressBar.setOnSeekBarChangeListener(seekBarChangeListener);

        addButton=(ImageButton) findViewById(R.id.Buttonnew1);
        Drawable drawable1 = DrawableCompat.wrap(((LayerDrawable)addButton.getDrawable()).findDrawableByLayerId(R.id.front));
        DrawableCompat.setTint(drawable1, ContextCompat.getColor(this, accentColor));

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bracketed notes and the "e.g." part are removed before building the image
                // search.
                String Question2=removeBracketedNotes(backText2.getText().toString(), getString(R.string.eg));

                String encodedWord = "https://www.google.com/search?q=" + Question2+"&tbm=isch";
                openInBrowser(encodedWord,false);
            }
        });
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //with "", and auxtext.
                String Question2=removeBracketedNotes(backText2.getText().toString(), getString(R.string.eg));
                // With "searchaux" on, the text is quoted and the first language name is added to
                // narrow the search.
                if(prefs.getBoolean("searchaux",true))Question2="\""+Question2+"\" "+prefs.getString("language_1",resources.getString(R.string.english));
                String encodedWord = "https://www.google.com/search?q=" + Question2;
                openInBrowser(encodedWord,false);
            }
        });

        actionButton.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The first long press also dismisses the tutorial balloon for good.
                if(!cardPrefs.getBoolean("tuto3",false)){
                    cardPrefs.edit().putBoolean("tuto3",true).apply();
                    findViewById(R.id.tuto3).setVisibility(View.GONE);
                    findViewById(R.id.tuto3bal).setVisibility(View.GONE);
                }

                // Long press switches automatic speech on or off. If playback is running, the
                // service is told so it can adjust at once.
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
                String Question3=backText2.getText().toString();
                speakText(Question3);
                // The TTS setup dialog appears when speech is disabled, or when the first engine
                // is not ready and TTS has never been confirmed.
                if(!isSpeechEnabled || (!englishTtsReady && !cardPrefs.getBoolean("ttsok",false))){
                    showTtsDialog();
                }
            }
        });

        AlertDialog.Builder reReadViewBuilder = new AlertDialog.Builder(CardActivity.this);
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
                playRepeatSwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, sessionStep, getTheme()));
                playRepeatSwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, pendingCount, getTheme()));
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
                qaqEJSwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, sessionStep, getTheme()));
                qaqEJSwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, pendingCount, getTheme()));
                qaqEJSwitch.setPadding(0, (int) (8 * density), (int) (16 * density), (int) (8 * density));
                qaqEJSwitch.setText(getString(R.string.qaq) + language_1 + getString(R.string.into) + language_2);
                SwitchCompat qaqJESwitch = new SwitchCompat(new ContextThemeWrapper(CardActivity.this, colorIndex));
                qaqJESwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, sessionStep, getTheme()));
                qaqJESwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, pendingCount, getTheme()));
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

                // setForeground on a plain View exists only from API 23, and this check uses API
                // 24 and up.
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

                ej_speedbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                je_speedbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));

                if (prefs.getString("translatefrom","english").equals("english")) {
                    ej_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                    je_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    ej_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                    je_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    qaqEJSwitch.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                    qaqJESwitch.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                }else{
                    ej_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    je_thinkbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                    ej_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.seekbar_progress_gray, getTheme()));
                    je_ansbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                    qaqEJSwitch.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                    qaqJESwitch.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                }
                ej_pitchbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                je_pitchbar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                ej_volumebar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));
                je_volumebar.setProgressDrawable(ResourcesCompat.getDrawable(resources, lastSpeechTime, getTheme()));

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

                // Bars store ten times the setting. Speed goes up to 4.0, thinking and answer time
                // up to 20.0, pitch up to 2.0 and volume up to 1.0.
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

                // For example a thinking time of 5.0 becomes progress 50.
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
                            // Only the volume bars may reach 0; every other setting is clamped to
                            // 0.1.
                            if(seekBar!=ej_volumebar && seekBar!=je_volumebar){
                                seekBar.setProgress(1);
                                progress=1;
                            }
                        }
                        // Every change is saved at once, so closing the dialog needs no extra save
                        // step.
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

                // The positive button is added without a listener and given one in onShow, so
                // pressing it does not close the dialog.
                reReadViewBuilder.p(layout);
                reReadViewBuilder.m(getString(R.string.reset),null);
                reReadViewBuilder.h(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                reReadViewBuilder.j(getString(R.string.reiteration), null);
                final AlertDialog reReadView=reReadViewBuilder.a();
                reReadView.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button jam = reReadView.n(AlertDialog.BUTTON_POSITIVE);
                        jam.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reset restores speed 1.0, thinking and answer 5.0, pitch 1.0 and
                                // volume 1.0, and turns off both repeat-question switches.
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
                        Button choir = reReadView.n(AlertDialog.BUTTON_NEUTRAL);
                        choir.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This preset speaks only one direction: the second language runs
                                // at maximum speed and zero volume, with minimal think and answer
                                // gaps.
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
                    // Stopping playback may show an ad, but only without a purchase, with repeat
                    // on, after a full repeat, and when not paused by a seek. Once
                    // "interstitialshowed" passes 7, or no interstitial is loaded, the banner and
                    // donation prompt are shown instead.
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
                                    if (detailTextSize == 0) {
                                        SharedPreferences.Editor e2 = cardPrefs.edit();
                                        e2.putBoolean("repeated", false);
                                        e2.putInt("nexttime", 0);
                                        e2.apply();
                                        if (cardPrefs.getInt("interstitialshowed", 0) <= 7 && interstitialAd!=null && adLoaded) {
                                            interstitialAd.f(CardActivity.this);
                                        }else {
                                            loadBanner();openDonateInterstitial();
                                        }
                                    }
                                }
                            }
                        }
                    } else {//going to start
                        // Playback starts only when there is a next card. Any manual speech is
                        // stopped first so the two do not overlap.
                        if (nextButton.isEnabled()){
                            if (englishTts.isSpeaking()||japaneseTts.isSpeaking() || gestureHelper.isSpeaking() || backHelper.isSpeaking()) {
                                englishTts.stop();japaneseTts.stop();gestureHelper.stop();backHelper.stop();
                            }
                            SharedPreferences.Editor e = cardPrefs.edit();
                            e.putBoolean("play",true);
                            e.apply();
                            playButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, accentColor), PorterDuff.Mode.SRC_IN);
                            playButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                            PlayService.startSpeech(getApplicationContext(), prepareForSpeech(frontText.getText().toString()), "start");
                            // The screen stays on during playback so the service can go through
                            // cards unattended.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                if(!isSpeechEnabled || (!englishTtsReady && !cardPrefs.getBoolean("ttsok",false))){
                    showTtsDialog();
                }

            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // adShownFlag serves as the listening state here: while it is set, the button
                // stops voice input.
                if(!adShownFlag) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(CardActivity.this,
                                Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED) {
                            startVoiceInput();
                        } else {
                            // Request code 1011 must match the permission result handler that
                            // starts voice input.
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

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking a card memorized also sets no-repeat, unless the current filter shows
                // only memorized cards. Unmarking clears it again where the filter requires.
                if(memorizedFlag==0) {
                    Drawable iconToBold = editButton.getCompoundDrawables()[1];
                    iconToBold.setColorFilter(ContextCompat.getColor(CardActivity.this, accentColor), PorterDuff.Mode.SRC_IN);
                    editButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                    memorizedFlag=1;
                    if(notRepeatFlag==0 && !cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")){
                        noRepeatButton.performClick();
                    }
                } else{
                    editButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    editButton.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
                    memorizedFlag=0;
                    if(notRepeatFlag==-1 && !cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")){
                        noRepeatButton.performClick();
                    }else if(notRepeatFlag==0 && cardPrefs.getString("conditionssql", " numorder = 0").contains("memorized = 1")){
                        noRepeatButton.performClick();
                    }
                }

                // The card on screen is "nowno" minus one while the question side is next. Updates
                // are skipped outside 1 to "totalcardsno".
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
                // No-repeat is cleared only if clearing it would not keep the card in a filter
                // that excludes it. In all other cases it is set to -1.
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
                resetState();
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
                // Shuffling counts numbered cards that are still allowed to repeat; with none,
                // only a toast is shown.
                int cardCounts = countCards(" numorder > 0 AND notrepeat = 0","");
                if (cardCounts>0) {
                    resetCardOrder(cardCounts);
                } else {
                    MyApplication.showToast(CardActivity.this, getString(R.string.nocards), Toast.LENGTH_SHORT);
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CardActivity.this);
        final View.OnClickListener editButton2_ClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean alertDialogVisible;
                // Repeated taps do not stack a second edit dialog on the open one.
                if (alertDialog!=null){
                    alertDialogVisible=alertDialog.isShowing();
                }else{
                    alertDialogVisible=false;
                }

                if (alertDialogVisible==false) {
                    // Tag renames collected during this dialog are applied to the tag labels when
                    // it is dismissed.
                    cardRows.clear();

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

                    // A marquee scrolls only on a single-line view that holds focus.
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

                    ej_edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_menu_mic_gray, 0);
                    je_edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_menu_mic_gray, 0);

                    ej_edit.setOnTouchListener(leftDrawableTouch);
                    je_edit.setOnTouchListener(touchListener);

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
                    memorizedState=0;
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

                    SharedPreferences.Editor editCardPrefEditor = cardPrefs.edit();
                    // "editid" defaults to the card now on screen. The add button replaces it with
                    // null below.
                    editCardPrefEditor.putString("editid", String.valueOf(cardPrefs.getInt("nowid", 0))); //default taken from NowID
                    editCardPrefEditor.apply();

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
                        // A null "editid" marks a new card. "editno" 0 leaves it unnumbered until
                        // the next numbering pass.
                        editEditPrefEditor.putString("editid", null);
                        editEditPrefEditor.putInt("editno", 0);
                        editEditPrefEditor.apply();
                    } else {//edit dialog
                        titleView.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
                        titleView.setText(getString(R.string.editalerttitle));
                        dateCheck.setChecked(false);
                        SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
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
                                // The memorized toggle starts at 0, so one click brings it in line
                                // with the stored value.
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
                                // Tags are stored wrapped in "|" delimiters, and a lone "|" means
                                // no tag. The outer delimiters are stripped for display.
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
                            cardStore.showTagDialog(CardActivity.this,resources,tagTextView,cardRows);
                            // Briefly allowing touch focus lets the tag label take focus, which
                            // starts its marquee.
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
                            // The selection in the first field is used, then the second, then the
                            // whole first field, then the whole second field.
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

                            String encodedImageWord = "https://www.google.com/search?q=" + selectedEnglish.replace("\n", " ")+"&tbm=isch";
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
                            selectedEnglish=selectedEnglish.replace("\n", " ");
                            if(prefs.getBoolean("searchaux",true))selectedEnglish="\""+selectedEnglish+"\" "+prefs.getString("language_1",resources.getString(R.string.english));

                            String encodedWord = "https://www.google.com/search?q=" + selectedEnglish;
                            openInBrowser(encodedWord,true);
                        }
                    });

                    //if not selected send whole doc
                    listen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {//speech selection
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
                            // Red and bold markup tags are removed so they are not read aloud.
                            selectedEnglish=selectedEnglish.replace("[r]","").replace("[/r]","")
                                    .replace("[b]","").replace("[/b]","");
                            // A tap while anything is speaking stops all speech instead of
                            // starting new speech.
                            if (englishTts.isSpeaking()||japaneseTts.isSpeaking() || gestureHelper.isSpeaking() || backHelper.isSpeaking()) {
                                englishTts.stop();
                                japaneseTts.stop();
                                gestureHelper.stop();
                                backHelper.stop();

                            }else{
                                if(selectedEnglish.length() > 0) {

                                    if(englishFlag) {
                                        // The voice player is tried first. Platform TTS is used
                                        // only when it reports it did not speak, at the louder of
                                        // the two volume settings.
                                        boolean exitPtsActive =gestureHelper.speak(selectedEnglish, 1.0f, 1.0f,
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
                                        boolean exitPtsActive= backHelper.speak(selectedEnglish, 1.0f, 1.0f,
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
                    suggestLayout.setVisibility(View.GONE);

                    editLayoutScrollView.addView(editLayout);

                    LinearLayout titleLayout=new LinearLayout(CardActivity.this);
                    titleLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    titleLayout.addView(titleView,params4);
                    titleLayout.addView(editLayoutScrollView);
                    alertDialogBuilder.p(titleLayout);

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
                            // Suggestions are searched from 2 characters in the first language and
                            // from 1 in the second.
                            if (preSelectedString.length() > 1) {
                                showSearchResults(preSelectedString, suggestLayout, titleView, dateCheck, ej_edit, je_edit, recallLayout, radio1, radio2, radio3,tagTextView,0);
                            }
                            // Returning false tells the framework the menu was not changed.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if(item.getItemId()== R.id.displayimage) {
                                String selection=ej_edit.getText().subSequence(ej_edit.getSelectionStart(),ej_edit.getSelectionEnd()).toString();
                                // Names starting with "dAFc_" are local card images under Images,
                                // with ".jpg" added when missing. Any other selection is opened as
                                // a web link.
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

                    ej_edit.addTextChangedListener(new TextWatcher(){
                        @Override
                        public void afterTextChanged(Editable s) {
                            suggestLayout.removeAllViews();
                            if(s.length()>1){
                                String Question1FirstTemp=s.toString();
                                showSearchResults(Question1FirstTemp,suggestLayout,titleView,dateCheck,ej_edit,je_edit,recallLayout,radio1,radio2,radio3,tagTextView,0);
                            }
                            // Records edits in the undo history for the first field. Field 1 is
                            // the first language and field 2 the second.
                            focusedField=addIfNotUnderlined(englishList,1,s,focusedField);

                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    final TextWatcher je_watcher;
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

                    alertDialogBuilder.m(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A card with both sides blank is not saved.
                            if (TextUtils.isEmpty(ej_edit.getText().toString().trim()) && TextUtils.isEmpty(je_edit.getText().toString().trim())) {
                                MyApplication.showToastRes(CardActivity.this, R.string.empty, Toast.LENGTH_LONG);
                            } else {
                                // Saving from the answer side moves on to the next question, so
                                // the edited card is not shown twice.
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
                                // A checked date box stamps the card with the current time;
                                // otherwise its original input date is kept.
                                if (dateCheck.isChecked()) {
                                    inputDate = currentTimestamp();
                                }
                                // Empty tags are stored as "|". Otherwise the placeholder "no
                                // tags" and "all tags" labels are removed and quotes are doubled
                                // for SQL.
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

                                // If the memorized state changed, no-repeat is set again to match
                                // the active filter, so the card is kept in or removed from the
                                // current run.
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
                                // REPLACE overwrites the row with the same _id. A null id inserts
                                // a new row, which keeps numorder from "editno".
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
                                    // The card is redisplayed whether the save succeeded or
                                    // failed.
                                    showCurrentCard();
                                }
                            }
                        }
                    });
                    alertDialogBuilder.h(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // The delete button's listener is set in onShow so it can open a confirmation
                    // first.
                    alertDialogBuilder.i(R.string.delete, null);

                    alertDialog = alertDialogBuilder.a();
                    alertDialog.setCanceledOnTouchOutside(false);
                    // New-card dialogs force the keyboard open on focus. Both kinds of dialog
                    // translate into the other field when a field gains focus.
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
                            ej_edit.requestFocus();
                            Button jam=alertDialog.n(AlertDialog.BUTTON_NEUTRAL);
                            jam.setOnClickListener(new View.OnClickListener() {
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

                                        builder.p(messageText);
                                        builder.m(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Deleting from the question side moves "nowno" back
                                                // by one so the following card takes its place.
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
                                                    if(cursor!=null){
                                                        cursor.close();
                                                    }
                                                    sqldb.endTransaction();
                                                    resetState();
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
                                                // Counts and numbering change only when the deleted
                                                // card was numbered ("editno" greater than 0).
                                                // Unnumbered cards never appeared in the count.
                                                if (deleted && cardPrefs.getInt("editno", 0) > 0) {
                                                    //numorder not zero
                                                    SharedPreferences.Editor e1 = cardPrefs.edit();
                                                    e1.putInt("totalcardsno", cardPrefs.getInt("totalcardsno", 1) - 1);
                                                    e1.putInt("inputedno", cardPrefs.getInt("inputedno", 1) - 1);
                                                    e1.apply();
                                                    // Deleting the last card returns to the main screen.
                                                    if (cardPrefs.getInt("totalcardsno", 1) == 0) {
                                                        //if cards are decreased and becomes null
                                                        MyApplication.showToastRes(CardActivity.this, R.string.nocards, Toast.LENGTH_LONG);
                                                        returnToMain(false);
                                                    } else {
                                                        // Moves back one when the position would pass the
                                                        // new end or follows the deleted card.
                                                        if (cardPrefs.getInt("totalcardsno", 1) + 1 == cardPrefs.getInt("nowno", 1)
                                                                || cardPrefs.getInt("editno", 1) < cardPrefs.getInt("nowno", 0)) {
                                                            SharedPreferences.Editor e3 = cardPrefs.edit();
                                                            e3.putInt("nowno", cardPrefs.getInt("nowno", 1) - 1);
                                                            e3.apply();
                                                        }

                                                        // close the gap in the numbering left by the deleted card
                                                        SQLiteDatabase sqldb2 = dbHelper.getWritableDatabase();
                                                        // Closes the gap in the numbering; for example
                                                        // deleting numorder 5 turns 6 into 5, 7 into 6, and
                                                        // so on.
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
                                                resetState();
                                                if (cardPrefs.getInt("nowno", 1) == 1) {
                                                    prevButton.setEnabled(false);
                                                }
                                                nextButton.setEnabled(true);
                                                shuffleButton.setVisibility(View.INVISIBLE);
                                                alertDialog.dismiss();
                                            }
                                        });
                                        builder.h(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        alertDialog2 = builder.a();
                                        alertDialog2.show();
                                    }
                                }
                            });


                            // The delete button is hidden for new cards. editDialogStartMode picks
                            // the first field or voice input, then goes back to 0.
                            if (cardPrefs.getString("editid", "null").equals("null")) {//impossible to delete
                                jam.setVisibility(View.GONE);
                                switch (editDialogStartMode){
                                    case 0:
                                        ej_edit.requestFocus();
                                        break;
                                    case 1:
                                        showSpeechInputDialog(ej_edit, getSpeechLocale(prefs,"e"));
                                        break;
                                    case 2:
                                        je_edit.requestFocus();
                                        break;
                                    case 3:
                                        showSpeechInputDialog(je_edit, getSpeechLocale(prefs,"j"));
                                        break;
                                }
                                editDialogStartMode=0;
                            }
                        }
                    });

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // A total shown as "/0" means no cards are left, so the user returns
                            // to the main screen.
                            if (modeText.getText().equals("/0")) {
                                returnToMain(false);
                            } else {
                                if(cardRows.size()>0) {
                                    // Each cardRows pair replaces an old tag name with a new one.
                                    // The "|" padding makes whole-tag matches at both ends
                                    // possible.
                                    String preString="|"+counterView.getText().toString()+"|";
                                    for (String[] value : cardRows) {
                                        preString = preString.replace(value[0], value[1]);
                                    }
                                    if (preString.equals("|")) {
                                        counterView.setText("");
                                    } else {
                                        counterView.setText(preString.substring(1, preString.length() - 1));
                                    }
                                    String preString2="|"+answerView.getText().toString()+"|";
                                    for (String[] value : cardRows) {
                                        preString2 = preString2.replace(value[0], value[1]);
                                    }
                                    if (preString2.equals("|")) {
                                        answerView.setText("");
                                    } else {
                                        answerView.setText(preString2.substring(1, preString2.length() - 1));
                                    }
                                    cardRows.clear();
                                }

                                // The total is recounted after any edit, covering both numbered
                                // and unnumbered cards.
                                int cardCounts=countCards(" numorder = 0"," OR numorder > 0");
                                SharedPreferences.Editor e1 = cardPrefs.edit();
                                e1.putInt("totalcardsno", cardCounts);
                                e1.apply();
                                modeText.setText("/" + cardCounts);
                                progressBar.setMax(cardCounts);
                                // Progress shows the card on screen, which is "nowno" minus one
                                // while the question side is next.
                                if(cardPrefs.getString("nextcard", "translateinto").equals("translatefrom")){
                                    progressBar.setProgress(cardPrefs.getInt("nowno", 1)-1);
                                }else{
                                    progressBar.setProgress(cardPrefs.getInt("nowno", 1));
                                }

                                // At the last card, with its answer shown, Next is disabled and
                                // shuffle is offered.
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
        backButton.setOnClickListener(editButton2_ClickListener);
        addButton.setOnClickListener(editButton2_ClickListener);

        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onDown(MotionEvent e) {
                // Forwarding the down event gives link spans in frontText their pressed state.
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
                e.setAction(MotionEvent.ACTION_DOWN);
                frontText.onTouchEvent(e);
                e.setAction(MotionEvent.ACTION_UP);
                frontText.onTouchEvent(e);
                // In landscape a single tap toggles the detail views. Shown views hide again after
                // 15 seconds.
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
                // Double tap opens the edit dialog unless it is already showing.
                if(alertDialog==null || !alertDialog.isShowing())backButton.performClick();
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

        // The position before the flip below is saved as the pause position.
        SharedPreferences.Editor e = cardPrefs.edit();
        e.putInt("nownopause",cardPrefs.getInt("nowno",1));
        e.putString("nextcardpause",cardPrefs.getString("nextcard","translateinto"));
        // "inputedno" 0 means nothing is numbered yet, so there is nothing to go back to.
        // Otherwise "nextcard" is flipped and "nowno" adjusted, so showCard redisplays the same
        // card side.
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

        e.apply();
        showCard(true);

        //bottom buttons with except popup menu
        ImageButton Buttonmenu = (ImageButton) findViewById(R.id.Buttonmenu);
        String language_1=prefs.getString("language_1",getString(R.string.english));
        String language_2= prefs.getString("language_2",getString(R.string.japanese));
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

        ImageButton Buttonend = (ImageButton) findViewById(R.id.Buttonend);
        Buttonend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayAndShowAd();
            }
        });

        // bar of input helpers shown above the keyboard while the edit dialog is open
        View inputMenuView = LayoutInflater.from(this) .inflate(R.layout.inputmenu, null);
        // This dialog is the formatting bar shown above the keyboard while the edit dialog is
        // open. FLAG_NOT_FOCUSABLE keeps focus and typing in the edit fields.
        donateDialog = new AlertDialog.Builder(this,R.style.NoDimDialogStyle).a();
        donateDialog.q(inputMenuView, 0, 0, 0, 0);

        Window window = donateDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        window.setGravity(Gravity.BOTTOM);

        TextView smallInputMenu =(TextView) inputMenuView.findViewById(R.id.smallfontbtn);
        firstLabel =(TextView) inputMenuView.findViewById(R.id.silentbtn);
        backText =(TextView) inputMenuView.findViewById(R.id.egbtn);
        exampleText =(TextView) inputMenuView.findViewById(R.id.undobtn);
        TextView copyAndPaste =(TextView) inputMenuView.findViewById(R.id.pastebtn);
        boldButton =(TextView) inputMenuView.findViewById(R.id.boldbtn);
        meaningText =(TextView) inputMenuView.findViewById(R.id.redbtn);

        if(TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())==1)exampleText.setText("→");
        // The silent-marker button shows a muted-speaker emoji in brackets.
        firstLabel.setText("[\uD83D\uDD07]");

        View.OnClickListener imClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentFocus = getWindow().getCurrentFocus();
                // While the edit dialog is open, the focused field is in its window, not the
                // activity's.
                if (alertDialog != null && alertDialog.isShowing()) {
                    currentFocus = alertDialog.getCurrentFocus();
                }
                if (currentFocus instanceof AppCompatEditText) {
                    int skey;
                    if(v==smallInputMenu){
                        skey= R.id.smallfont;
                    }else if(v==firstLabel){
                        skey= R.id.silent;
                    }else if(v==backText){
                        skey= R.id.eg;
                    }else if(v==exampleText){
                        skey= R.id.undo;
                    }else if(v==copyAndPaste){
                        skey= R.id.paste;
                    }else if(v==boldButton){
                        skey= R.id.b;
                    }else if(v==meaningText){
                        skey= R.id.r;
                    }else{
                        skey=-1;
                    }
                   applyFormat(skey,(AppCompatEditText) currentFocus);
                }
            }
        };
        smallInputMenu.setOnClickListener(imClickListener);
        firstLabel.setOnClickListener(imClickListener);
        backText.setOnClickListener(imClickListener);
        exampleText.setOnClickListener(imClickListener);
        copyAndPaste.setOnClickListener(imClickListener);
        boldButton.setOnClickListener(imClickListener);
        meaningText.setOnClickListener(imClickListener);

        setKeyboardListener(new BooleanCallback(){
            @Override
            public void onKeyboardToggled(boolean visible) {
                // The bar appears only for the edit dialog and never over the tag dialog. It is 36
                // dp high, and the dialog gets 18 dp bottom padding and resize mode so it stays
                // clear of the bar.
                if(visible){
                    Dialog tagDialog = TagPicker.tagDialog;
                    if(tagDialog==null || !tagDialog.isShowing()) {
                        if(alertDialog!=null && alertDialog.isShowing()) {
                            donateDialog.show();
                            donateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (36 * density));
                            alertDialog.findViewById(R.id.parentPanel).setPadding(0, 0, 0, (int) (18 * density));
                            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                    }
                }else{
                    // When the keyboard hides, the padding and pan mode are restored and the bar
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
}
