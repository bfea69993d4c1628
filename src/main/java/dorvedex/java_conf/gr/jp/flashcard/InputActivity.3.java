/*
 * Builds flashcard input cards at runtime, one per call to addRow, each holding front and back
 * text fields, a three-way category choice, a tag label, image-search, web-search, speech and
 * remove buttons, and a hidden panel for matching entries. Every widget of a card is stored at the
 * same index in a set of parallel ArrayLists. Listeners never keep a fixed index; they look up
 * their view's current position with indexOf, so removing an earlier card shifts indices without
 * breaking later cards. lineCount, focusedField, the per-card history lists and the flagEnabled
 * guard are shared by all cards. density, themeRes, settingsPrefs, the histories, speech engines,
 * touch listeners and addLineButton must be set before the first addRow call.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Declares the text-to-speech init and texture-surface listener interfaces; the card-building
 * logic below relies only on the fields of this class and on static helpers in CardActivity.
 */
public class InputActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, TextureView.SurfaceTextureListener
{

    TextView titleView;
    /**
     * Source of the labels, locales, volumes and the "searchaux" and "inputaux" switches read
     * while building and using a card; each read falls back to its default when the key is absent.
     */
    SharedPreferences settingsPrefs;
    /**
     * Passed together with settingsPrefs to CardActivity.translateText whenever a card field gains
     * focus.
     */
    SharedPreferences prefs;
    Resources resources;
    TextView countView;
    /**
     * Opens the tag dialog for a card's tag label, with dictionaryEntries passed along.
     */
    TagSelector dialogHelper;
    ArrayList<String[]> dictionaryEntries;
    /**
     * Disabled once the card count reaches cardLimit and re-enabled whenever a card is removed.
     */
    ImageButton addLineButton;
    /**
     * themeRes wraps the inputs, radio buttons and radio groups in a themed context; radioDrawable
     * is the button drawable of every category radio button.
     */
    int themeRes, radioDrawable;

    /**
     * Fallback engines, used only when the matching SpeechPlayer's speak call returns false.
     */
    private TextToSpeech englishTts;
    private TextToSpeech japaneseTts;

    /**
     * Tried first for speech; both players are also checked and stopped by the speech button's
     * toggle.
     */
    private SpeechPlayer englishPlayer;
    private SpeechPlayer hqJapaneseSpeech;

    TextView statusView;
    TextView hintView;
    ImageButton actionButton;

    /**
     * Number of cards currently shown, which is also the index the next card will get; addRow
     * returns the new count and the caller stores it back, as the remove handler does.
     */
    int lineCount = 0;
    /**
     * All lists from here to duplicateRows are parallel: index j of each belongs to the same card,
     * so addRow appends to every one and the remove handler must remove index j from every one, or
     * cards would get mixed up.
     */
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
    /**
     * One hidden panel per card that showSearchResults fills and hideLayout hides.
     */
    ArrayList<LinearLayout> duplicateRows = new ArrayList<>();
    /**
     * Upper bound on cards; addRow disables addLineButton when the count reaches it.
     */
    int cardLimit = 100;
    /**
     * While true, the text watchers skip searching and history updates; the remove handler sets it
     * around the history removals.
     */
    Boolean flagEnabled;
    int currentPosition;
    int currentMode;
    String inputText;

    /**
     * 3 while a front field has focus and 4 while a back field does; also replaced by the value
     * CardActivity.addIfNotUnderlined returns after each edit.
     */
    int focusedField;
    /**
     * Per-card edit histories for front and back fields; each starts as a list with one empty
     * string and is passed to CardActivity.addIfNotUnderlined on every edit.
     */
    ArrayList<ArrayList<String>> frontHistory;
    ArrayList<ArrayList<String>> backHistory;

    /**
     * Multiplier from dp to pixels used for every padding, margin and elevation below; with
     * density 2.0 the 8 dp card padding becomes 16 px.
     */
    float density;

    /**
     * Shared by every front field and every back field respectively; addRow only attaches them and
     * never creates new ones.
     */
    View.OnTouchListener englishTouchListener, backTouchListener;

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
        editTexts.add(new AppCompatEditText(new ContextThemeWrapper(this, themeRes)));
        // Wrapping the context in themeRes gives both fields the same theme as the radio buttons.
        backInputs.add(new AppCompatEditText(new ContextThemeWrapper(this, themeRes)));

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
                                            "en_US"), settingsPrefs, prefs);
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
                                    settingsPrefs, prefs);
                        }
                    }

                }
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The value 2 is View.IMPORTANT_FOR_AUTOFILL_NO, so autofill ignores these fields; the
            // call exists only from Android O on.
            frontEdit.setImportantForAutofill(2);
            backEdit.setImportantForAutofill(2);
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
        radio1Buttons.add(new RadioButton(new ContextThemeWrapper(this, themeRes)));
        radio2Buttons.add(new RadioButton(new ContextThemeWrapper(this, themeRes)));
        radio3Buttons.add(new RadioButton(new ContextThemeWrapper(this, themeRes)));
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
                new ContextThemeWrapper(this, themeRes)));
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
        final TextView row = new TextView(this);
        textViews.add(row);
        row.setTextColor(ContextCompat.getColor(this, R.color.color333));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setSingleLine();
        row.setFocusable(true);
        row.setHorizontallyScrolling(true);
        // Focusable but not in touch mode, so a tap goes straight to the click listener instead of
        // first taking focus.
        row.setFocusableInTouchMode(false);
        row.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        row.setMarqueeRepeatLimit(-1);

        // One params object shared by the tag, image, search and remove buttons: content size with
        // a 2 dp end margin.
        ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup.MarginLayoutParams) buttonParams).setMargins(0, 0, (int) (2f * density), 0);
        ((ViewGroup.MarginLayoutParams) buttonParams).setMarginStart((int) (0f * density));
        ((ViewGroup.MarginLayoutParams) buttonParams).setMarginEnd((int) (2f * density));

        buttonsA.add(new ImageButton(this));
        buttonsA.get(i).setLayoutParams(buttonParams);
        buttonsA.get(i).setImageResource(R.drawable.ic_menu_tag);
        buttonsA.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonsA.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        buttonsA.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // indexOf on the clicked button gives the card's current index, so the dialog
                // updates the right tag label even after earlier cards were removed.
                int j = buttonsA.indexOf(v);

                dialogHelper.showTagDialog(InputActivity.this, resources, textViews.get(j), dictionaryEntries);
            }
        });
        rowLayoutsAlt.get(i).addView(buttonsA.get(i),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayoutsAlt.get(i).addView(row,
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // Tapping the label shows the tag button's ripple and runs its click handler, so the label
        // acts as a larger tag button.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int j = textViews.indexOf(v);
                pressRipple(buttonsA.get(j));
                buttonsA.get(j).callOnClick();
            }
        });
        row.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Briefly take focus so the marquee starts scrolling
                row.setFocusableInTouchMode(true);
                row.requestFocus();
                // Turning touch-mode focus off again keeps later taps reaching the click listener.
                row.setFocusableInTouchMode(false);
            }
        });

        buttonsB.add(new ImageButton(this));
        buttonsB.get(i).setLayoutParams(buttonParams);
        buttonsB.get(i).setImageResource(R.drawable.ic_menu_image);
        buttonsB.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonsB.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        buttonsB.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Picks the query in this order: the selected text of the front field, else the
                // selected text of the back field, else the whole front field, else the whole back
                // field; only whole-field text passes through CardActivity.prepareForSpeech.
                int j = buttonsB.indexOf(v);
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
                        "https://www.google.com/search?q=" + text.replace("\n"," ") + "&tbm=isch";
                openInCustomTab(searchURL);
            }
        });
        rowLayoutsAlt.get(i).addView(buttonsB.get(i));

        buttonsC.add(new ImageButton(this));
        buttonsC.get(i).setLayoutParams(buttonParams);
        buttonsC.get(i).setImageResource(R.drawable.ic_menu_search);
        buttonsC.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonsC.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        buttonsC.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Chooses the text with the same four-step order as the image search button.
                int j = buttonsC.indexOf(v);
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
                String searchURL = "https://www.google.com/search?q=" + searchStr;
                openInCustomTab(searchURL);
            }
        });
        rowLayoutsAlt.get(i).addView(buttonsC.get(i));

        buttonsD.add(new ImageButton(this));
        buttonsD.get(i).setLayoutParams(buttonParams);
        buttonsD.get(i).setImageResource(R.drawable.ic_menu_speech_gray);
        buttonsD.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonsD.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        buttonsD.get(i).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                // langFlag true means the text is spoken with the front-language voices, false the
                // back-language voices.
                int j = buttonsD.indexOf(v);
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
                        && !englishPlayer.isPlaying() && !hqJapaneseSpeech.isPlaying()) {
                    // Empty text, e.g. both fields blank, speaks nothing.
                    if(text.length() > 0) {
                        if(!langFlag) {

                            // The player is tried first at rate and pitch 1; if speak returns
                            // false, the text-to-speech engine takes over. Volume is the larger of
                            // "volumee" and "volumej", so 0.4 and 0.8 give 0.8.
                            if(!hqJapaneseSpeech.speak(text, 1f, 1f,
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
                    hqJapaneseSpeech.stop();

                }
            }
        });
        rowLayoutsAlt.get(i).addView(buttonsD.get(i));

        // The remove button fills the category row's height, unlike the other buttons.
        buttonsE.add(new ImageButton(this));
        ViewGroup.LayoutParams buttonEParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonsE.get(i).setLayoutParams(buttonEParams);
        buttonsE.get(i).setImageResource(R.drawable.ic_menu_minus);
        buttonsE.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonsE.get(i).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark),
                PorterDuff.Mode.SRC_IN);
        buttonsE.get(i).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finds the card's current index, then removes its view and its entry in every
                // parallel list, keeping all lists the same length as lineCount.
                int j = buttonsE.indexOf(v);
                scrollViewLayout.removeView(cardLayouts.get(j));

                // The guard is raised while the histories shrink so no text watcher runs searches
                // or history updates during removal.
                flagEnabled = true;
                frontHistory.remove(j);
                backHistory.remove(j);
                flagEnabled = false;

                lineCount--;
                editTexts.remove(j);
                backInputs.remove(j);
                radio1Buttons.remove(j);
                radio2Buttons.remove(j);
                radio3Buttons.remove(j);
                categoryGroups.remove(j);
                buttonsA.remove(j);
                buttonsB.remove(j);
                buttonsC.remove(j);
                buttonsD.remove(j);
                buttonsE.remove(j);
                rowLayoutsAlt.remove(j);
                textViews.remove(j);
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
        categorySelectLayout.addView(buttonsE.get(i), buttonParams);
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
                // j is -1 for a removed card, and flagEnabled is true during removal; both skip
                // the work.
                int j = editTexts.indexOf(frontEdit);
                if(!flagEnabled && j != -1) {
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
                if(!flagEnabled && j != -1) {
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

}
