package dorvedex.java_conf.gr.jp.flashcard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;

public class CardActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    int state = 0;

    private float X = 0;
    FlashcardDatabaseHelper dbHelper;

    SharedPreferences prefs;
    SharedPreferences cardPrefs;

    private TextToSpeech englishTts;
    private TextToSpeech japaneseTts;
    LinkTouchMovement linkMovement;

    private SpeechRecognizer speechRecognizer2;

    private boolean isListening;

    TextView categoryText;
    ImageView detailIcon;
    TextView frontText, backText2;
    TextView answerView;
    TextView cat1Text2, cardHeader;
    TextView counterView2;
    TextView nowNoText;
    TextView modeText;
    ImageButton repeatButton;
    ImageButton prevButton;
    ImageButton nextButton;
    ScrollView frontScroll, backScroll;
    SeekBar progressBar;
    Group hintGroup;

    int colorIndex;
    int accentColor;

    float baseTextSize, answerTextSize, fontScale;
    Button editButton, noRepeatButton, actionButton;

    LayerDrawable nextDrawable;
    LayerDrawable nextDrawableBackward;
    Drawable playIcon, pauseIcon;
    ArrayList<String> englishList;
    ArrayList<String> answerList;
    private y3.a_2 interstitialAd;

    TagPicker cardStore;

    Boolean favoriteFlag;
    Boolean adShown;

    private SpeechPlayer gestureHelper;
    private SpeechPlayer backHelper;
    private Uri audioUri;
    private final Handler uiHandler;

    Resources resources;
    // 1: english, 2: answer
    int focusedField;
    private GestureDetector gestureDetector;

    View.OnTouchListener touchListener;

    int memorizedFlag;
    int notRepeatFlag;


    public void showCard(Boolean backFlag) {
        frontScroll.clearAnimation();
        backScroll.clearAnimation();
        stopVoiceInput();
        prevButton.setEnabled(true);


        backText2.setText(frontText.getText());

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

        // Card numbers are handed out lazily. When the current position is past the last numbered
        // card, the next unnumbered card (numorder = 0) that matches the saved filters gets the
        // next number. For example, with inputedno 4 and nowno 5, the counter becomes 5 and one
        // card is stamped with numorder 5.
        if (cardPrefs.getInt("nowno", 1) > cardPrefs.getInt("inputedno", 0)) {
            SharedPreferences.Editor editor = cardPrefs.edit();
            // apply() updates the in-memory preferences at once, so the getInt below already reads
            // the incremented number that is written into numorder.
            editor.putInt("inputedno", cardPrefs.getInt("inputedno", 0) + 1);
            editor.apply();
            String sqlOrderDESC = prefs.getString("order", "inputdate DESC");

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder insertSQL = new StringBuilder();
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
                // REPLACE keeps the card's other columns by copying them from the same row; only
                // numorder changes. The ORDER BY setting decides which unnumbered card comes next.
                cursor = db.rawQuery(insertSQL.toString(), null);

                // rawQuery only runs the statement when the cursor is stepped, so without this
                // move the REPLACE would never execute.
                cursor.moveToNext();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                // the transaction is left unmarked and rolls back
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        }


            // Column order is fixed and read by index below: 0 _id, 1 the card text, 2 memorized,
            // 3 category, 4 tag, 5 notrepeat. The text column name comes from preferences, keyed
            // by the current phase.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder mwSQLBuilder = new StringBuilder();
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
            // The animation listener reads this same builder, which gets the formatted text
            // appended further down. The listener therefore sees the final text, not the empty
            // builder.
            final Spannable shownText = sp;
            try {
                cursor = db.rawQuery(mwSQLBuilder.toString(), null);
                while (cursor.moveToNext()) {

                    idInt = cursor.getInt(0);
                    cardText = cursor.getString(1);

                    cardText = formatCardHtml(cardText,this);

                    memorizedFlag = 0;
                    if (cursor.getInt(2) != 0) {
                        memorizedFlag = 1;
                    }

                    notRepeatFlag = 0;
                    if (cursor.getInt(5) != 0) {
                        // -1 marks a card that is excluded from repeats; the button colouring at
                        // the end of the method checks for exactly -1.
                        notRepeatFlag = -1;
                    }

                    categoryInt = cursor.getInt(3);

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
                            // An unknown category keeps the phrase size and alignment keys set
                            // above but shows the word label.
                            categoryText.setText(prefs.getString("category_1", resources.getString(R.string.word)));
                    }

                    if (prefs.getString(cardPrefs.getString("nextcard", "translatefrom"), "english").equals("japanese")) {
                        // Japanese-side text has its own size and alignment settings, stored under
                        // keys with the "_j" suffix.
                        textSizeKey += "_j";
                        gravityKey += "_j";
                    }

                    String detailText = cursor.getString(4);

                    // A tag of "|" means no detail. Any other tag is shown without its first and
                    // last characters, so it must be at least two characters long or substring
                    // throws.
                    if (detailText.equals("|")){
                        answerView.setText("");
                        answerView.setVisibility(View.GONE);
                        detailIcon.setVisibility(View.GONE);
                    }else if(prefs.getBoolean("displaydetail",false)){
                        answerView.setText(detailText.substring(1, detailText.length() - 1));
                        answerView.setVisibility(View.VISIBLE);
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


        // showCard alternates between two phases through "nextcard". "translatefrom" shows the
        // question and leaves nowno unchanged. The else branch shows the answer and advances
        // nowno.
        if (cardPrefs.getString("nextcard", "translatefrom").equals("translatefrom")) {
            backText2.setTextColor(frontText.getCurrentTextColor());
            backScroll.setScrollY(frontScroll.getScrollY());
            // Size levels 1, 2 and 3 map to 20, 32 and 40. Any other stored value leaves
            // baseTextSize as it was from the previous card.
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
                    // The Gravity values are 19 for center-vertical left, 17 for centered and 21
                    // for center-vertical right. The same mapping is used in both phases.
                    frontText.setGravity(19);
                    break;
                case 2:
                    frontText.setGravity(17);
                    break;
                case 3:
                    frontText.setGravity(21);
                    break;
            }
            frontText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            frontScroll.setScrollY(0);
            backScroll.setVisibility(View.VISIBLE);

            // the old card slides out to the left while the new one fades in
            Animation transAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1.3f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
            transAnimation.setDuration(280);

            // The pivot sits at the right edge, top, so the old card grows away from its top-right
            // corner while it slides and rotates out.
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

            RotateAnimation animation = new RotateAnimation(0F, -11F);
            animation.setDuration(280);
            animationSet.addAnimation(animation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // backText2 holds the old text only for the exit animation. Once the animation
                    // ends, the back view is hidden and loaded with the new card, so both views
                    // agree.
                    backScroll.setVisibility(View.INVISIBLE);
                    backText2.setText(shownText);
                    backText2.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));

                    backScroll.setScrollY(0);
                    answerTextSize = baseTextSize;
                    backText2.setTextSize(answerTextSize + fontScale);
                    backText2.setGravity(frontText.getGravity());

                    if (cardPrefs.getBoolean("autospeech",false)) {
                        if (!cardPrefs.getBoolean("play",false)){
                            speakTextIfJapanese(backText2.getText().toString());
                        }
                    }
                    frontText.setMovementMethod(linkMovement);
                    backText2.setMovementMethod(linkMovement);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // backFlag skips the animations but applies the same end state that onAnimationEnd
            // would.
            if (!backFlag) {

                frontScroll.startAnimation(alphaAnimation);
                backScroll.startAnimation(animationSet);

            } else {
                backScroll.setVisibility(View.INVISIBLE);
                backText2.setText(sp);
                backText2.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimaryDark));

                backScroll.setScrollY(0);
                answerTextSize = baseTextSize;
                backText2.setTextSize(answerTextSize + fontScale);
                backText2.setGravity(frontText.getGravity());

                if (cardPrefs.getBoolean("autospeech",false)) {
                    if (!cardPrefs.getBoolean("play",false)){
                        speakTextIfJapanese(backText2.getText().toString());
                    }
                }
                frontText.setMovementMethod(linkMovement);
                backText2.setMovementMethod(linkMovement);
            }

            SharedPreferences.Editor editor = cardPrefs.edit();
            // Only the phase flips here. nowno advances after the answer has been shown, and nowid
            // records which card is on screen.
            editor.putString("nextcard", "translateinto");
            editor.putInt("nexttime", cardPrefs.getInt("nexttime", 0) + 1);
            editor.putInt("nowid", idInt);
            editor.apply();

            // There is nothing before the first card, so prev is disabled there.
            if (cardPrefs.getInt("nowno", 1) == 1) {
                prevButton.setEnabled(false);
            }

            nowNoText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            nowNoText.setText("" + cardPrefs.getInt("nowno", 1));
            progressBar.setMax(cardPrefs.getInt("totalcardsno", 1));
            progressBar.setProgress(cardPrefs.getInt("nowno", 1));
            modeText.setText("/" + cardPrefs.getInt("totalcardsno", 1));
            nextButton.setImageDrawable(nextDrawable);
            prevButton.setImageDrawable(playIcon);

            X = 0;

        } else {

            backText2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            backScroll.setScrollY(frontScroll.getScrollY());
            backScroll.setVisibility(View.VISIBLE);
            frontScroll.setVisibility(View.INVISIBLE);
            // The answer side uses the accent colour so it can be told apart from the question.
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
                    frontText.setGravity(19);
                    break;
                case 2:
                    frontText.setGravity(17);
                    break;
                case 3:
                    frontText.setGravity(21);
                    break;
            }

            if (!backFlag) {
                flipToFront(backScroll);
            } else {

                backScroll.setVisibility(View.INVISIBLE);
                frontScroll.setVisibility(View.VISIBLE);
                refreshAnswerView();
            }

            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            // nowno now points at the next card. That is why the counter and progress below show
            // nowno - 1. For example, answering card 3 stores 4 and still displays 3.
            editor.putInt("nowno", cardPrefs.getInt("nowno", 1) + 1);
            editor.putInt("nowid", idInt);
            editor.apply();

            // Once the position passes the total, there is no next card. Next is disabled and
            // repeat is offered instead.
            if (cardPrefs.getInt("nowno", 1) > cardPrefs.getInt("totalcardsno", 1)) {
                nextButton.setEnabled(false);
                repeatButton.setVisibility(View.VISIBLE);

            }

            nowNoText.setTextColor(ContextCompat.getColor(this, accentColor));
            nowNoText.setText("" + (cardPrefs.getInt("nowno", 1) - 1));
            progressBar.setMax(cardPrefs.getInt("totalcardsno", 1));
            progressBar.setProgress(cardPrefs.getInt("nowno", 1) - 1);
            modeText.setText("/" + cardPrefs.getInt("totalcardsno", 1));
            nextButton.setImageDrawable(nextDrawableBackward);
            prevButton.setImageDrawable(pauseIcon);
        }


        // These button colours follow the flags read for this card. If the query returned no row,
        // the flags keep the values of the previous card.
        if (memorizedFlag == 1) {
            editButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, accentColor), PorterDuff.Mode.SRC_IN);
            editButton.setTextColor(ContextCompat.getColor(this, accentColor));
        }else{
            editButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            editButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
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
     * Returns false for menu items it does not handle, so the action mode can deal with them.
     * Otherwise it inserts the part-of-speech label at the selection start, places the cursor
     * after it and closes the action mode.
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

        if (insertText.equals("")) {
            return false;
        } else {

            int cursorPositionInt = 0;
            int startInt;
            String editTextTemp;

            cursorPositionInt = cursorPositionInt + insertText.length();
            startInt = editText.getSelectionStart() + alphaAdjust;
            // Any selected text stays in place; only the selection start is used as the insertion
            // point.
            editTextTemp = editText.getText().subSequence(0, startInt).toString() + insertText
                    + editText.getText().subSequence(startInt, editText.getText().length()).toString();
            // setText replaces the whole content, so the cursor has to be restored explicitly
            // afterwards.
            editText.setText(editTextTemp);

            editText.setSelection(startInt + cursorPositionInt);

            actionMode.finish();
            return true;
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e){
        // While favoriteFlag is set, card gestures are not detected. The gesture detector only
        // observes events; they are always passed on to the normal dispatch as well.
        if (favoriteFlag) {
            return super.dispatchTouchEvent(e);
        } else {
            gestureDetector.onTouchEvent(e);
            return super.dispatchTouchEvent(e);
        }
    }

    /**
     * Replaces the range from selection start to selection end with insertText, then puts the
     * cursor at start + insertText.length() + alphaAdjust. alphaAdjust is -1 by default and 0 for
     * every case except an empty small-font insert.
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
                // Undo replaces the entire text (0 to length) with the previous entry of the
                // focused field's history.
                endInt = editText.getText().length();
                switch(focusedField){
                    case 1:
                        insertText = popPreviousItem(englishList);
                        break;
                    case 2:
                        insertText = popPreviousItem(answerList);
                        break;
                }
                // Resetting the field means a further undo matches neither case. It then inserts
                // an empty string over the whole range.
                focusedField = -1;
                startInt = 0;
                alphaAdjust = 0;
                break;
            case R.id.paste:
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    // Only the first clip item is used. Non-text clips, or an empty clipboard,
                    // insert nothing but still remove the selected text.
                    clipItem = clipData.getItemAt(0);
                    if (clipItem.getText() != null) {
                        insertText = clipItem.getText().toString();
                    }
                }
                alphaAdjust = 0;
                break;
            case R.id.b:
                // The selection is wrapped in tags, so the markers surround the existing text
                // instead of being inserted next to it.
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
            case R.id.silent:
                insertText = "[\ud83d\udd07]";
                alphaAdjust = 0;
                break;
            case R.id.smallfont:
                smallPart = editText.getText().subSequence(startInt, endInt).toString();
                smallPart = "["+smallPart+"]";
                insertText = smallPart;
                // with nothing selected the cursor ends up between the brackets
                if(!smallPart.equals("[]")){
                    alphaAdjust = 0;
                }
                break;
            case R.id.eg:
                insertText = getString(R.string.eg);
                alphaAdjust = 0;
                break;
            default:
                alphaAdjust = 0;
        }

        int cursorPositionInt;
        String editTextTemp;

        // For an empty small-font selection, "[]" has length 2 and the adjustment is -1, so the
        // cursor lands at start + 1, between the brackets.
        cursorPositionInt = alphaAdjust + insertText.length();
        editTextTemp = editText.getText().subSequence(0, startInt).toString() + insertText
                + editText.getText().subSequence(endInt, editText.getText().length()).toString();
        editText.setText(editTextTemp);

        editText.setSelection(startInt + cursorPositionInt);

    }

}
