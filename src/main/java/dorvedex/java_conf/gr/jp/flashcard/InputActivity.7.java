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
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class InputActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
        TextureView.SurfaceTextureListener {

    /**
     * Recreated by every showEditDialog call. It starts with "" for a new card or with the stored
     * text when editing, and it is passed to CardActivity.addIfNotUnderlined after each change to
     * the first field.
     */
    ArrayList<String> englishWords;
    /**
     * Same role as englishWords for the second field; addIfNotUnderlined receives it with field
     * index 2.
     */
    ArrayList<String> japaneseWords;
    ImageButton playButton;
    /**
     * Source of the field labels, category names, speech volumes, translation locales and the
     * searchaux and inputaux flags.
     */
    SharedPreferences settingsPrefs;                       // 設定
    /**
     * Holds "editid", which decides between new and edit mode. The same id is spliced into the
     * SELECT, REPLACE and DELETE statements, so it must be the string "null" or a plain row id.
     */
    SharedPreferences prefs;
    CardDatabaseHelper dbHelper;                           // DB
    Resources resources;
    ImageView previewImage;
    TextView elapsedText;
    TagSelector dialogHelper;                              // タグUI
    /**
     * Cleared at the start of every dialog and handed to dialogHelper.showTagDialog together with
     * the tag label.
     */
    ArrayList<String[]> tagEntries;
    ImageButton toolButton;
    /**
     * Theme style wrapped around the edit texts, radio buttons, radio group and checkbox, so they
     * pick up its styling instead of the activity's.
     */
    int editTextTheme;
    /**
     * A color resource id, resolved through ContextCompat.getColor. It colors the edit-mode title
     * and the memorized toggle when the toggle is on.
     */
    int accentColor;
    int secondaryColor;
    int checkBoxDrawableRes;
    int radioDrawable;
    /**
     * Used only when englishPlayer.speak returns false, as a fallback for speaking the first
     * field's language.
     */
    private TextToSpeech englishTts;
    private TextToSpeech japaneseTts;
    /**
     * Tried before englishTts. The speech button also checks isPlaying on it to decide whether a
     * tap should stop playback.
     */
    private FileImporter englishPlayer;
    /**
     * The dialog most recently built by showEditDialog. Its isShowing check stops a second dialog
     * from opening on top of it.
     */
    AlertDialog dialog2;
    private FileImporter japanesePlayer;
    /**
     * The delete confirmation dialog. Holding it lets repeated Delete taps skip creating another
     * one while it is visible.
     */
    AlertDialog deleteDialog;
    TextView statusText;
    TextView infoText;
    ImageButton menuButton;
    /**
     * After a successful delete, every row in this list has all its child views removed.
     */
    ArrayList<LinearLayout> duplicateRows = new ArrayList<>();
    int maxCount = 100;
    Boolean flagEnabled;
    /**
     * 0 or 1. The toggle flips it, edit mode loads it from the memorized column, and Save writes
     * it back.
     */
    int memorizedState;                                    // 暗記ステータス
    /**
     * Set to 1, 2 or 3 from the checked radio button when Save is pressed; that value is stored in
     * the category column.
     */
    int categoryIndex;                                     // カテゴリ
    /**
     * In edit mode it holds column 5 of the loaded row; otherwise CardActivity.currentTimestamp()
     * replaces it on Save. It is appended to the SQL with no quoting, so its text must already be
     * a valid SQL value.
     */
    String inputDate;                                      // 入力日時
    Boolean autoDateFlag;
    String currentText;
    /**
     * 1 while the first field has focus and 2 for the second. It is also overwritten with the
     * return value of addIfNotUnderlined after every edit.
     */
    int focusedField;                                      // フォーカス対象
    /**
     * Screen density used to turn dp into pixels. For example, 2 dp at density 3.0 gives
     * (int)(2*3.0) = 6 px.
     */
    float density;
    View.OnTouchListener englishTouchListener;
    View.OnTouchListener backTouchListener;

    /**
     * Refuses to open while dialog2 is showing. Otherwise it builds every view, loads the card
     * when editing, wires all listeners, and shows the dialog as its last step.
     */
    public void showEditDialog() {
        if (dialog2 != null && dialog2.isShowing()) return;
        tagEntries.clear();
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
        AppCompatEditText englishInputField = new AppCompatEditText(new ContextThemeWrapper(this, editTextTheme));
        englishInputField.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_menu_mic_gray, 0);

        AppCompatEditText japaneseInputField = new AppCompatEditText(new ContextThemeWrapper(this, editTextTheme));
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

        RadioButton categoryWord = new RadioButton(new ContextThemeWrapper(this, editTextTheme));
        RadioButton categoryPhrase = new RadioButton(new ContextThemeWrapper(this, editTextTheme));
        RadioButton categorySentence = new RadioButton(new ContextThemeWrapper(this, editTextTheme));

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

        RadioGroup categoryGroup = new RadioGroup(new ContextThemeWrapper(this, editTextTheme));
        categoryGroup.addView(wordCategoryBtn);
        categoryGroup.addView(phraseCategoryBtn);
        categoryGroup.addView(sentenceCategoryBtn);
        final RadioGroup categoryButtonGroup = categoryGroup;

        CheckBox dateCheckBox = new CheckBox(new ContextThemeWrapper(this, editTextTheme));
        dateCheckBox.setButtonDrawable(checkBoxDrawableRes);
        dateCheckBox.setText(R.string.datechecktext);
        final CheckBox customDatePickerCheckBox=dateCheckBox;

        // New-card mode, chosen when editid is missing or equals "null". The lists get one empty
        // entry each and Word is preselected. The date checkbox is checked and hidden, so Save
        // always stamps the current time.
        if (prefs.getString("editid", "null").equals("null")) {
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
            readQuery.append(" _id = " + prefs.getString("editid", "0"));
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
                // tagEntries.
                dialogHelper.showTagDialog(thisActivity, resources, tagsText, tagEntries);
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
                String imageSearchUrl = "https://www.google.com/search?q=" + selected.replace("\n", " ") + "&tbm=isch";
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

                String googleSearchUrl = "https://www.google.com/search?q=" + selectedText;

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
        displayLayout.addView(categoryButtonGroup);
        displayLayout.addView(customDatePickerCheckBox);
        displayLayout2.setVisibility(View.GONE);

        displayScrollView.addView(displayLayout);

        final ScrollView scrollView = displayScrollView;

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(titleView, titleLayoutParams);
        // Only the body scrolls; the title stays fixed above it.
        mainLayout.addView(scrollView);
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

        final RadioGroup categoryGroup2 = categoryGroup;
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
                    MyApplication.showToastRes(InputActivity.this, R.string.empty, 1);
                } else {

                    // If no id matched, categoryIndex would keep its value from earlier; both load
                    // paths always check one button.
                    if (categoryGroup2.getCheckedRadioButtonId() == wordCategoryBtn.getId()) {
                        categoryIndex = 1;
                    } else if (categoryGroup2.getCheckedRadioButtonId() == phraseCategoryBtn.getId()) {
                        categoryIndex = 2;
                    } else if (categoryGroup2.getCheckedRadioButtonId() == sentenceCategoryBtn.getId()) {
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
                    addQuery.append(" " + prefs.getString("editid", "null"));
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
                        MyApplication.showToastRes(InputActivity.this, R.string.inputcomplete, 0);
                    } catch (Exception e) {
                        MyApplication.showToastRes(InputActivity.this, R.string.inputerror, 1);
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

        if (!prefs.getString("editid", "null").equals("null")) {
            // The listener is null here because getButton returns null until the dialog is shown.
            // The real handler is attached in onShow.
            builder.setNeutralButton(R.string.delete, null);
        }

        dialog2 = builder.create();
        // Touches outside the dialog are ignored, so it closes only through its buttons or Back.
        dialog2.setCanceledOnTouchOutside(false);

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
                            settingsPrefs.getString("locale_e", "en_US"), settingsPrefs, prefs);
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
                            settingsPrefs.getString("locale_j", Locale.getDefault().toString()), settingsPrefs, prefs);
                }
            }
        });

        if (!prefs.getString("editid", "null").equals("null")) {
            dialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // 削除ボタンは確認ダイアログを出すため、自動で閉じないよう差し替える
                    dialog2.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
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
                                        deleteQuery.append(" WHERE _id = " + prefs.getString("editid", "null"));
                                        deleteQuery.append(";");

                                        deleteWriteDB.beginTransaction();

                                        Cursor deleteData = null;
                                        boolean deleted = false;

                                        try {
                                            deleteData = deleteWriteDB.rawQuery(deleteQuery.toString(), null);
                                            deleteData.moveToNext();
                                            deleteWriteDB.setTransactionSuccessful();
                                            MyApplication.showToastRes(InputActivity.this, R.string.deletecomplete, 0);
                                            deleted = true;
                                        } catch (Exception e) {
                                            MyApplication.showToastRes(InputActivity.this, R.string.deleteerror, 0);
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
                                        dialog2.dismiss();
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
        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                applyReplacements();
            }
        });
        // Shown only after all listeners are set, because the onShow listener must be in place
        // before show to swap in the Delete handler.
        dialog2.show();
    }
}
