/*
 * Backs a card-entry screen whose helpers edit text fields, capture speech, drive media playback
 * and show dialogs. applyTextFormat rewrites the focused field with bracket markup, pasted text or
 * a popped history entry; startSpeechInput toggles recognition for one field at a time through sR
 * and activeEditText. startPlayback and showStreamDialog send start commands to SoundService,
 * while updateVideoVisibility shows the video frame only for video file extensions. A layout
 * listener detects the soft keyboard and pads views, unless the tag dialog or activeDialog is
 * open. SharedPreferences, density, accentColor and the dialog fields are shared by all of these
 * helpers.
 */
package dorvedex.java_conf.gr.jp.flashcard;
import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Registers itself as the text-to-speech init listener and as the surface-texture listener for the
 * video view.
 */
public class InputActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, TextureView.SurfaceTextureListener {

    //Layout
    int themeRes;
    /**
     * Holds a colour resource id, not a colour value; every use passes it through
     * ContextCompat.getColor.
     */
    int accentColor;
    /**
     * Converts dp to pixels wherever the code sizes things: 160 for the keyboard threshold, 36 and
     * 18 for padding, 16 for dialog spacing.
     */
    float density;
    Resources resources;

    int lineCount=0;
    AppCompatEditText activeEditText;
    /**
     * Kept in step with frontHistory: a field's position here picks its own history list during
     * undo.
     */
    ArrayList<AppCompatEditText> editTexts=new ArrayList<>();
    /**
     * Kept in step with backHistory by position, as editTexts is with frontHistory.
     */
    ArrayList<AppCompatEditText> backInputs = new ArrayList<>();
    ArrayList<ArrayList<String>> frontHistory;
    ArrayList<ArrayList<String>> backHistory;
    ArrayList<String> categoryNames;
    ArrayList<String> japaneseWords;
    ImageButton addLineButton;
    FrameLayout frameLayout;
    /**
     * Static, so it is one view reference shared by all instances of the activity.
     */
    static TextureView videoTexture;
    TextView boldButton;
    TextView counterView;
    TextView fileNameField;
    LinearLayout containerLayout;
    ImageButton closeButton;
    TextView egButton;
    Boolean flagEnabled;
    TextView labelView4;
    TextView labelView6;
    SeekBar progressBar;
    TextView elapsedText;
    TextView totalTimeView;
    TextView durationText;
    TextView nowPlayTimeView;
    ImageButton backButton;
    ImageButton clearButton;
    ImageButton nextButton;
    ImageButton nextButton2;
    ImageButton abButton;
    ImageButton forward3Button;
    ImageButton playButton;
    ImageButton abRepeatButton;
    Drawable pauseIcon;
    int cardLimit=100;
    TagPicker dialogHelper;
    AlertDialog dialog2;
    /**
     * Holds the streaming dialog; while it shows, showStreamDialog refuses to open a second one
     * and the keyboard listener skips its layout changes.
     */
    AlertDialog activeDialog;
    String filePath;      //String for display.
    String fileUri;       //path or uri of the played file.


    //Program
    SharedPreferences prefs;
    /**
     * Holds the code 1 to 4 that chooses which history list an undo pops from; undo sets it to -1
     * afterwards.
     */
    int focusedField;
    Boolean keyboardVisible;

    //Speech Recognition
    private SpeechRecognizer sR;
    private RecognitionListener recognitionListener;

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
        int ab=prefs.getInt("abfase", 0);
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
     * Toggles speech input for a field. When sR is null, recognition starts on editText, after a
     * RECORD_AUDIO check on Android M and later. When sR is set, the running session stops and
     * editText regains focus. A missing permission only triggers the request with code 1011;
     * recognition does not start in that call.
     */
    private void startSpeechInput(View editText, String lang){
        if(sR ==null) {
            // Below Android M, permissions are granted at install, so the runtime check is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {      //Android M runtime permission check
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    // activeEditText is reassigned only after this call, so the stop call still
                    // receives the previous field.
                    sR =stopSpeechRecognition(this, activeEditText, sR);
                    activeEditText = (AppCompatEditText) editText;
                    sR =startSpeechRecognition(this, activeEditText, lang, recognitionListener, accentColor);
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            1011
                    );
                }
            } else {
                sR =stopSpeechRecognition(this, activeEditText, sR);
                activeEditText = (AppCompatEditText) editText;
                sR =startSpeechRecognition(this, activeEditText, lang, recognitionListener, accentColor);
            }
        }else{
            // Refocuses the tapped field before stopping recognition.
            editText.requestFocus();
            sR =stopSpeechRecognition(this, activeEditText, sR);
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
                        insertText = CardActivity.popPreviousItem(categoryNames);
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
        elapsedText.setText("");
        durationText.setText("");
        playButton.setImageDrawable(pauseIcon);
        nowPlayTimeView.setText("");
        totalTimeView.setText(R.string.loading);
        progressBar.setProgress(0);
        updateVideoVisibility(fileUri);
        containerLayout.setVisibility(View.VISIBLE);
        if(e.length > 0) {
            SoundService.sendCommand(getApplicationContext(), fileUri, "endstart", filePath);
        }
        else {
            SoundService.sendCommand(getApplicationContext(), fileUri, "start",filePath);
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
                Dialog d=TagPicker.tagDialog;
                // Layout adjustments and notification for both states happen only when neither the
                // tag dialog nor activeDialog is showing; otherwise only a hide is reported and
                // the root padding cleared.
                if ((d==null || !d.isShowing()) && (activeDialog==null || !activeDialog.isShowing())) {
                    // While dialog2 is open, the dialog itself is adjusted instead: its panel gets
                    // 18dp bottom padding and resize mode when shown, and pan mode when hidden.
                    if(dialog2!=null && dialog2.isShowing()) {
                        if (isShown) {
                            dialog2.findViewById(R.id.parentPanel).setPadding(0,0,0, ((int)(18*density)));
                            dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else {
                            dialog2.findViewById(R.id.parentPanel).setPadding(0,0,0,0);
                            dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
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
        String streamHistory=prefs.getString("streamhistory", "");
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
        // Wraps the context with themeRes so the input field picks up the activity theme.
        final AppCompatEditText editText=new AppCompatEditText(new ContextThemeWrapper(this, themeRes));
        editText.setText(prefs.getString("streamingurl",""));
        final ListView lv=new ListView(this);
        lv.setAdapter(adapter);
        // Final copy so the click listener can read the parsed history.
        final ArrayList<String[]> historyList = arrayList;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> alertDialogBuilder, View view, int position, long id) {
                String streamurl=historyList.get(position)[1];

                SoundService.sendCommand(getApplicationContext(),streamurl, "start","Streaming");
                SharedPreferences.Editor prefsEditor = prefs.edit();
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
                                SoundService.sendCommand(getApplicationContext(),streamurl, "start","Streaming");
                                SharedPreferences.Editor prefsEditor = prefs.edit();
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


        androidx.browser.customtabs.g_2.b_2 builder=new androidx.browser.customtabs.g_2.b_2().k(true)
                .m(ContextCompat.getColor(this,R.color.BackgroundLight))
                .l(this, R.anim.slide_in_right, R.anim.slide_out_left)
                .g(this, R.anim.slide_in_left, R.anim.slide_out_right).e(iconBack);
        builder.c(icon, "copy URL", pendingIntent);

        androidx.browser.customtabs.g_2 customTab=builder.a().b();
        // The package is set only when BrowserResolver names one; otherwise the system picks the
        // handler.
        String packageName=BrowserResolver.getPackageNameToUse(this, uri);
        if(packageName!=null)
            customTab.a.setPackage(packageName);
        customTab.a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            customTab.a(this, uri);
        } catch (ActivityNotFoundException | SecurityException e) {
            MyApplication.showToastRes(this, R.string.needbrowserapp, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reverses showLoadingViews: hides the two labels and the example button, and shows the bold
     * button and counter.
     */
    public void showReadyViews(){
        labelView4.setVisibility(View.GONE);
        egButton.setVisibility(View.GONE);
        labelView6.setVisibility(View.GONE);
        boldButton.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
    }

    /**
     * Exact inverse of showReadyViews for the same five views.
     */
    public void showLoadingViews(){
        labelView4.setVisibility(View.VISIBLE);
        egButton.setVisibility(View.VISIBLE);
        labelView6.setVisibility(View.VISIBLE);
        boldButton.setVisibility(View.GONE);
        counterView.setVisibility(View.GONE);
    }
    }
