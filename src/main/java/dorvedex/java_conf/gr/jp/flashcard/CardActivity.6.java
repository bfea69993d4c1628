package dorvedex.java_conf.gr.jp.flashcard;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;

public class CardActivity extends AppCompatActivity
        implements  TextToSpeech.OnInitListener
{

    private Boolean englishTtsReady;
    private boolean isListening;
    private SpeechPlayer gestureHelper;
    private SpeechPlayer backHelper;

    private final Runnable hideRunnable;
    private final Handler uiHandler;

    public interface BooleanCallback {
        void onKeyboardToggled(boolean flipping);
    }

    ArrayList<String[]> cardRows;
    TagPicker cardStore;
    Resources resources;


    SharedPreferences prefs;
    SharedPreferences cardPrefs;
    FlashcardDatabaseHelper dbHelper;
    private Uri audioUri;
    TextView nowNoText;
    TextView modeText;
    TextView categoryText;
    SeekBar progressBar;
    TextView cat1Text2;
    TextView cardHeader;
    TextView detailLabel;
    ScrollView backScroll;
    ScrollView frontScroll;
    TextView frontText;
    TextView backText2;
    TextView answerView;
    TextView counterView;
    LinkTouchMovement linkMovement;
    View.OnTouchListener touchListener;
    private AdView adView;
    Boolean adShown;
    private y3.a_2 interstitialAd;

    Button actionButton;
    Button playButton;
    LinearLayout bannerContainer;
    ImageButton repeatButton;
    Button editButton;
    Button noRepeatButton;
    ImageButton nextButton;
    ImageButton prevButton;
    Drawable playIcon;
    LayerDrawable nextDrawable;
    ImageView detailIcon;

    int mode = 0;
    int memorizedFlag;
    int notRepeatFlag;
    int colorIndex;
    int accentColor;
    private float startRotation = -1.2f;
    float density;
    float baseTextSize;
    float answerTextSize;
    float fontScale;


    public void showCurrentCard() {
    // 全面再描画
    frontScroll.clearAnimation();
    backScroll.clearAnimation();

    stopVoiceInput();

    // "nextcard" is the side to show next; "translateinto" means the question side is up. Going
    // back from there first flips the pref so the previous card's query below reads the answer
    // language, then the rest of the method rewrites it to "translateinto".
    String side = cardPrefs.getString("nextcard", "translateinto");
    nextButton.setEnabled(true);
    repeatButton.setVisibility(View.INVISIBLE);

    if (side.equals("translateinto")) {
        // On the question side, card 1 is the floor: stepping back from it does nothing and leaves
        // all state untouched.
        if (cardPrefs.getInt("nowno", 1) == 1) return;
        else {
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.apply();
        }
    }

    SharedPreferences.Editor ed = cardPrefs.edit();
    // Steps the position back by one; the read on the next line sees the new value because apply()
    // updates the in-memory map at once, before the disk write finishes.
    ed.putInt("nowno", cardPrefs.getInt("nowno", 1) - 1);
    ed.apply();

    if (cardPrefs.getInt("nowno", 1) == 1) prevButton.setEnabled(false);

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // The column read is named by a pref chosen by the current side, e.g. side "translatefrom"
    // maps to whatever column name that pref holds, falling back to "english".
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
        // At most one row comes back (LIMIT 1); if none does, contentid stays 0 and text stays
        // empty, so an empty card is shown and 0 is stored as "nowid".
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
                // Uses -1, not 1, for "not repeat"; the button colouring below tests for -1.
                notRepeatFlag = -1;
            }

            // Category picks the font-size and alignment pref keys plus their defaults: 1 is large
            // and centred, 2 medium and centred, 3 small and left. Any other value keeps the
            // category-2 defaults but shows the category-1 label.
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
            // Japanese cards read separate "_j" keys, e.g. "fontsize1_j", so each language keeps
            // its own size and alignment.
            if (cardlang.equals("japanese")) {
                source = source + "_j";
                language = language + "_j";

            }

            String word2 = "";
            word2 = cursor.getString(4);
            // "|" marks an empty tag; otherwise the first and last characters are stripped, e.g.
            // "|abc|" shows "abc". A tag shorter than two characters would make substring throw.
            if (word2.equals("|")) {
                answerView.setText("");
                answerView.setVisibility(View.GONE);
                detailIcon.setVisibility(View.GONE);
            } else {
                if (prefs.getBoolean("displaydetail", false)) {
                    answerView.setText(word2.substring(1, word2.length() - 1));

                    answerView.setVisibility(View.VISIBLE);
                    detailIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    } catch (SQLiteException ignored) {
    } finally {
        if (cursor != null) cursor.close();
    }

    // Coming back onto the question side the previous card's text slides in on the back view from
    // the left while the front fades out; at the end the text is copied to the front view and the
    // back is hidden again.
    if (side.equals("translateinto")) {
        backText2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        backScroll.setVisibility(View.INVISIBLE);

        // Size pref 1/2/3 maps to 20/32/40 sp; any other stored value keeps the previous size.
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

        text = formatSmallText(text, answerTextSize);

        displaystringword.append(formatHtml(text, backText2));
        backText2.setText(displaystringword);
        backScroll.setRotationY(0);
        backScroll.setScrollY(0);
        // fontScale is added on top of the chosen size, e.g. 32 + 2 gives 34 sp.
        backText2.setTextSize(answerTextSize + fontScale);

        switch (prefs.getInt(language, align)) {
            case 1:
                backText2.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

                break;
            case 2:
                backText2.setGravity(Gravity.CENTER);
                break;
            case 3:
                backText2.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                break;
        }


        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.2f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(280);

        Animation anim2 = new AlphaAnimation(1.0f, 0.0f);
        anim2.setDuration(280);
        frontScroll.startAnimation(anim2);

        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                frontText.setText(displaystringword);

                frontText.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));

                frontScroll.setScrollY(0);
                baseTextSize = answerTextSize;
                frontText.setTextSize(baseTextSize + fontScale);
                frontText.setGravity(backText2.getGravity());

                backScroll.setVisibility(View.INVISIBLE);

                if (cardPrefs.getBoolean("autospeech", false)) {
                    if (!cardPrefs.getBoolean("play", false)) {
                        speakTextIfJapanese(backText2.getText().toString());
                    }
                }

                frontText.setMovementMethod(linkMovement);
                backText2.setMovementMethod(linkMovement);
            }

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Pivot at the right edge and vertical centre, so the card shrinks from 110% toward its
        // leading side while sliding in.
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
        // Resets the rotation start to match the slide's -1.2 offset.
        startRotation = -1.2f;

    } else {
    backText2.setTextColor(ContextCompat.getColor(this, accentColor));
    // Keeps the back at the same scroll position as the front so the flip does not jump.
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

    flipToBack(backScroll);

    SharedPreferences.Editor editpref = cardPrefs.edit();
    editpref.putString("nextcard", "translateinto");
    editpref.putInt("nowid", contentid);
    editpref.apply();
}

    nextButton.setImageDrawable(nextDrawable);
    prevButton.setImageDrawable(playIcon);
    nowNoText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    nowNoText.setText("" + cardPrefs.getInt("nowno", 1));
    // Progress max and position come from prefs; totalcardsno defaults to 1.
    progressBar.setMax(cardPrefs.getInt("totalcardsno", 1));
    progressBar.setProgress(cardPrefs.getInt("nowno", 1));
    modeText.setText("/" + cardPrefs.getInt("totalcardsno", 1));


    if (memorizedFlag == 1) {
        // Index 1 is the top compound drawable; these buttons must have one or this throws.
        editButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), android.graphics.PorterDuff.Mode.SRC_IN);
        editButton.setTextColor(ContextCompat.getColor(this, accentColor));
    } else {
        editButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        editButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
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
     * Recycles the source bitmap, so callers must not use src afterwards. The filter multiplies by
     * the colour of pixel (0,0) and adds tint.
     */
    public Bitmap tintBitmap(Bitmap src, int tint) {
        // copy() makes a mutable ARGB_8888 bitmap, which a Canvas needs to draw into.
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
     * Registers a global-layout listener that is never removed, so each call adds another one.
     */
    public final void setKeyboardListener(final BooleanCallback callback) {
        final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private final Rect r = new Rect();

                    @Override
                    public void onGlobalLayout() {
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        // The hidden part of the root view is the height minus the visible frame;
                        // it grows when the soft keyboard covers the window.
                        int heightDiff = activityRootView.getRootView().getHeight() - r.height();

                        // A height difference above 160dp is taken as the soft keyboard being shown
                        boolean flipping = heightDiff > density * 160;

                        // Fires the callback only on a change of state, not on every layout pass.
                        if (flipping == isListening) {
                            return;
                        }

                        isListening = flipping;
                        callback.onKeyboardToggled(flipping);
                    }
                });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1100 is the request code for the picker whose result is passed on with the saved
        // audioUri.
        if (requestCode == 1100){
            InputActivity.handlePickedUris(resultCode, intent, getContentResolver(), audioUri, this);

        }
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Drops any pending hide task so it does not run against the old layout.
        uiHandler.removeCallbacks(hideRunnable);
        int orientation = newConfig.orientation;
        try {
            applyTextSizeMode(orientation);

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //横向き
                bannerContainer.getLayoutParams().height = (int)(32f*density);

            }else{
                //縦向き
                bannerContainer.getLayoutParams().height = (int)(50f*density);
            }

            // Admob
            if(adView != null) {
                // When not purchased, the old banner is torn down and a fresh one is built and
                // loaded so it fits the new orientation.
                if (!cardPrefs.getBoolean("purchased", false)) {
                    adView.c();
                    adView.a();

                    LinearLayout linearLayout = findViewById(R.id.mobLinear);
                    linearLayout.removeView(adView);
                    adView = new com.google.android.gms.ads.AdView(this);
                    adView.setAdSize(o3.g_2.o);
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


}
