/*
 * Drives a flashcard input screen whose cards live in the SQLite table cardstable, reached through
 * DatabaseHelper. applyReplacements runs the pending dictionary pairs over every tracked text view
 * and over currentText, then empties the pair list. showSearchResults and showSearchResultsForEdit
 * page through cards whose english or japanese column contains the typed text, adding one
 * clickable row per card and a "↓" row that loads the next page at the next offset. A clicked row
 * stores its _id in prefs under "editid". The edit variant uses that key to leave out the card
 * being edited and to load the picked card into the edit widgets. onActivityResult stores
 * documents picked by the user.
 */
package dorvedex.java_conf.gr.jp.flashcard;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;

public class InputActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener,
        TextureView.SurfaceTextureListener {
    private Player player;
    private Player secondPlayer;
    SharedPreferences prefs;
    /**
     * Page size for both search methods: it caps rows added per call and is the offset step when
     * "↓" is tapped.
     */
    int defaultValue;
    int categoryIndex;
    /**
     * Compared with the memorized column of a loaded card; a mismatch makes the edit code click
     * memorizedCheck once.
     */
    int memorizedState;
    String fileUri;
    String filePath;
    String inputDate;
    TextView secondUriLabel;
    TextView firstUriLabel;
    /**
     * Chooses where a document from request 1002 goes: 1 fills the first label and URI, any other
     * value the second.
     */
    int srtTarget;
    String secondSelectedUri;
    String firstSelectedUri;
    DatabaseHelper dh;
    ArrayList<String> japaneseWords;
    ArrayList<String> categoryNames;
    int accentColor;
    int accentAlphaRes;
    /**
     * Views that applyReplacements rewrites; both search methods declare a local list of the same
     * name, so their rows never land here.
     */
    ArrayList<TextView> textViews = new ArrayList<>();
    String currentText;
    /**
     * Each entry is a {find, replace} pair, applied in list order to every text; cleared after one
     * pass of applyReplacements.
     */
    ArrayList<String[]> dictionaryEntries;
    /**
     * Multiplier from dp to pixels for margins and padding, e.g. 2 * density with density 2.0
     * gives 4 px.
     */
    float density;
    String selectedUri;
    private Uri pendingUri;
    private TextToSpeech jToEn, toText;
    ImageButton imageButton,forward3Button;
    LinearLayout tableLayout;
    Resources resources;
    TextView fileNameField;

    /**
     * Does nothing while dictionaryEntries is empty. Each text is wrapped as "|text|" so a pair
     * whose key starts or ends with "|" can match only at the start or end. The markers are
     * stripped afterwards. Example: "cat" with pair {"|cat", "|dog"} becomes "|dog|", then "dog".
     */
    public void applyReplacements(){
        if(dictionaryEntries.size()>0) {
            String result;
            for (TextView unit : textViews) {
                result = "|"+unit.getText().toString()+"|";
                for (String[] entry : dictionaryEntries) {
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
            // currentText goes through the same wrap, replace and strip steps as the views, so it
            // stays in line with what they show.
            result = "|"+currentText+"|";
            for (String[] entry : dictionaryEntries) {
                result = result.replace(entry[0], entry[1]);
            }
            if(result.equals("|")) {
                result = "";
            } else {
                result = result.substring(1, result.length() - 1);
            }
            currentText = result;
            // Clearing here keeps the same pairs from being applied twice; new pairs must be added
            // before the next call does anything.
            dictionaryEntries.clear();
        }
    }

    /**
     * Shows one page of matching cards, starting at row startPosition, in container. Only the
     * first page clears the old rows; later pages append below them. Tapping a row stores its id
     * and opens the edit dialog.
     */
    public void showSearchResults(String text, LinearLayout container,int startPosition) {
        SQLiteDatabase db = dh.getWritableDatabase();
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
                .append(" LIMIT ").append(startPosition).append(",").append(defaultValue).append(1)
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
            // The count check stops at defaultValue rows even when the cursor holds more.
            while (c.moveToNext() && count < defaultValue) {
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
                final int pos = c.getInt(0);
                textViews.get(count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        SharedPreferences.Editor sp;
                        sp = prefs.edit();
                        // The id is written to prefs before showEditDialog runs, so it is already
                        // stored when the dialog opens.
                        sp.putString("editid", String.valueOf(pos));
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
            if(c.getCount() > defaultValue){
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
                        // + defaultValue, e.g. 0, then 10, then 20 with a page size of 10.
                        container.removeView(textViews.get(textViews.size()-1));
                        textViews.remove(textViews.size()-1);
                        showSearchResults(text, container, startPosition + defaultValue);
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
        SQLiteDatabase db = dh.getWritableDatabase();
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
                .append(" LIMIT ").append(startPosition).append(",").append(defaultValue).append(1)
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
            while (c.moveToNext() && count < defaultValue) {
                // skip the card that is currently being edited
                boolean editIdIsNull = prefs.getString("editid","null").equals("null");
                // The string "null" marks that no card is chosen. A skipped row does not increase
                // count, so it uses up no page slot.
                if(!editIdIsNull && c.getInt(0) == Integer.parseInt(prefs.getString("editid","null")) ) {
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

                final int pos = c.getInt(0);
                textViews.get(count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor sp;
                        sp = prefs.edit();
                        sp.putString("editid", String.valueOf(pos));
                        sp.apply();
                        // Switches the dialog into edit mode: the title gets the accent color and
                        // the overwrite box is reset to unchecked and shown.
                        alertTitle.setTextColor(ContextCompat.getColor(InputActivity.this,accentColor));
                        alertTitle.setText(getString(R.string.editalerttitle));
                        overwriteCheck.setChecked(false);
                        overwriteCheck.setVisibility(CheckBox.VISIBLE);

                        // Reads the full row back by the id just written to prefs, so the fields
                        // always match the tapped card.
                        SQLiteDatabase db = dh.getWritableDatabase();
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
                                .append(" _id = ").append(prefs.getString("editid", "0"))
                                .append(";");

                        Cursor c = null;

                        try {
                            c = db.rawQuery(sqlEdit.toString(), null);
                            while (c.moveToNext()) {
                                // Both lists are emptied for each row returned; a lookup by _id
                                // returns at most one row.
                                categoryNames.clear();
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
            if(c.getCount() > defaultValue){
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
                        showSearchResultsForEdit(text, container, alertTitle, overwriteCheck, etEn, etJp, memorizedCheck, radioEditLevel1, radioEditLevel2, radioEditLevel3, tagText, startPosition + defaultValue);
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
                        String typeE = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(data.getData()));
                        // A "#.mp4" suffix marks any video type and "#.aac" marks AAC audio,
                        // matched either by MIME type or by the extension mapped from it. Other
                        // types get no suffix.
                        if (type != null) {
                            if (type.contains("video/")) {
                                fileUri += "#.mp4";
                            } else if (type.equals("audio/aac") || (typeE != null && typeE.equals("aac"))) {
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
                    // srtTarget sets which label shows the file name and which field keeps the
                    // URI.
                    if(srtTarget==1) {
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
        if(prefs.getBoolean("soundplay",false)){
            SoundService.startCommand(this,"sizeUpdate","");
        }
        super.onConfigurationChanged(newConfig);
    }
}
