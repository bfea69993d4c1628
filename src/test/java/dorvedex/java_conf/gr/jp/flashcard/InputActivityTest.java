/*
 * Exercises InputActivity, the card entry screen, under Robolectric. start builds the activity as
 * a plain launch and keeps its controller so tearDown can destroy it. The tests type into the
 * screen's row lists and press its buttons, then read results back from cardstable, the default
 * SharedPreferences, the Images folder, the clipboard, and the intents and services the screen
 * starts. Save all goes through the card dialog via saveAll, and image tests run ImageSaveTask
 * inline by overriding the AsyncTask executor, which tearDown resets. Player tests check the
 * commands the screen sends and feed it the service's broadcasts by hand.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatEditText;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Fixes the screen's size and density for every test here, so layout-dependent values such as the
 * mic icon's position are the same on each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class InputActivityTest {

    /**
     * Kept so tearDown can take the activity down; a test that builds its own activity assigns it
     * here too.
     */
    private ActivityController<InputActivity> controller;

    /** Starts the input screen as MainActivity's new-card button does. */
    private InputActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputActivity.class);
        // setup runs create, start, post-create, resume and visible; idle then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(InputActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Only an activity still alive is taken down, since a test may have finished it already;
        // reset undoes any executor override a test made.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SQLiteDatabase db() {
        // Each call opens the helper's writable database, the same file the screen writes to.
        return new FlashcardDatabaseHelper(app()).getWritableDatabase();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static void addCard(String front, String back) {
        // Only english and japanese are set; the other columns take the table's defaults.
        db().execSQL("INSERT INTO cardstable (english, japanese) VALUES (?, ?)", new Object[]{front, back});
    }

    private static List<String[]> cards() {
        List<String[]> rows = new ArrayList<>();
        // Four columns per card, in insertion order: category, english, japanese, tag.
        try (Cursor c = db().rawQuery("SELECT category, english, japanese, tag FROM cardstable ORDER BY _id", null)) {
            while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        }
        return rows;
    }

    /**
     * Depth-first walk adding every view of the type, parents before children.
     */
    private static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private static List<View> find(android.app.Dialog dialog, Class<?> type) {
        List<View> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, out);
        return out;
    }

    /** Types the row texts, opens Save all with the given bulk tag and presses Save. */
    private static void saveAll(InputActivity a, String bulkTag) {
        // bulkTags is set directly rather than through the tag picker; the save button then opens
        // cardDialog, whose positive button does the insert.
        a.bulkTags = bulkTag;
        a.findViewById(R.id.saveButton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) a.cardDialog;
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An action mode as the framework hands to the field's menu callbacks. */
    static ActionMode actionMode(final boolean[] finished) {
        // Only finish records anything, into finished[0], so a test can check that a menu item
        // closed the mode; the other methods do nothing or return null.
        return new ActionMode() {
            @Override public void setTitle(CharSequence title) {}
            @Override public void setTitle(int resId) {}
            @Override public void setSubtitle(CharSequence subtitle) {}
            @Override public void setSubtitle(int resId) {}
            @Override public void setCustomView(View view) {}
            @Override public void invalidate() {}
            @Override public void finish() { finished[0] = true; }
            @Override public Menu getMenu() { return null; }
            @Override public CharSequence getTitle() { return null; }
            @Override public CharSequence getSubtitle() { return null; }
            @Override public View getCustomView() { return null; }
            @Override public MenuInflater getMenuInflater() { return null; }
        };
    }

    private static File writeImage(String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        File file = new File(app().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid colour, then compressed at quality 90; PNG ignores the quality.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private static BitmapFactory.Options decodeBounds(File file) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so width, height and MIME type are filled in without decoding
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        return bounds;
    }

    private static File imagesDir() {
        // Where saved images are looked for: Images under the app's external files folder.
        return new File(app().getExternalFilesDir(null), "Images");
    }

    // Job 20: rows typed on the screen are saved with Save all, with the bulk tag, and an empty
    // row in the middle is left out (the harmless mistake the insert checks for).
    @Test
    public void saveAllWritesEveryFilledRowWithBulkTag() {
        InputActivity a = start();
        a.editTexts.get(0).setText("dog");
        a.backInputs.get(0).setText("inu");
        a.findViewById(R.id.addButton).performClick();
        a.findViewById(R.id.addButton).performClick();
        idle();
        // One row from start plus two added.
        assertEquals(3, (int) a.lineCount);
        a.editTexts.get(2).setText("run fast");
        a.backInputs.get(2).setText("hayaku hashiru");
        // Only the third row gets a radio button; the first row, with none set, is saved as
        // category 1.
        a.radio2Buttons.get(2).setChecked(true);
        saveAll(a, "lesson1");

        List<String[]> rows = cards();
        assertEquals(2, rows.size());
        // Joined with |, the columns read category 1, dog, inu, then the tag stored as |lesson1|,
        // hence the double bar.
        assertEquals("1|dog|inu||lesson1|", String.join("|", rows.get(0)));
        assertEquals("2|run fast|hayaku hashiru||lesson1|", String.join("|", rows.get(1)));
        // the screen is left with one empty row
        assertEquals(1, (int) a.lineCount);
        assertEquals("", a.editTexts.get(0).getText().toString());
    }

    // The tag button of the Save all dialog opens the tag picker, as its row does.
    @Test
    public void saveAllTagButtonOpensTagPicker() {
        TagSelector.dialog = null; // static: a selector left open by an earlier test would block show()
        InputActivity a = start();
        a.findViewById(R.id.saveButton).performClick();
        idle();
        // The first ImageButton in the dialog's tree is its tag button.
        find(a.cardDialog, android.widget.ImageButton.class).get(0).performClick();
        idle();
        assertTrue(TagSelector.dialog != null && TagSelector.dialog.isShowing());
        TagSelector.dialog.dismiss();
        TagSelector.dialog = null;
    }

    // Rule: the bulk tag is merged into each row's tags without duplicates, the "no tags" and
    // "all cards" labels are dropped, the radio buttons give categories 1 to 3, and an empty last
    // row is skipped.
    @Test
    public void bulkInsertMergesTagsAndSetsCategories() {
        InputActivity a = start();
        String noTags = app().getString(R.string.notags);
        String allTags = app().getString(R.string.alltags);
        // Front text and tag label for four rows; the fourth is wholly empty and is skipped.
        String[][] rows = {{"a", "a|b"}, {"b", noTags}, {"c", ""}, {"", ""}};
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) a.findViewById(R.id.addButton).performClick();
            a.editTexts.get(i).setText(rows[i][0]);
            a.tagLabels.get(i).setText(rows[i][1]);
        }
        a.radio1Buttons.get(0).setChecked(true);
        a.radio2Buttons.get(1).setChecked(true);
        a.radio3Buttons.get(2).setChecked(true);
        // Trace: for row a, bulk a|z merged with a|b gives |a|z|b| with a only once; row b's
        // no-tags label is dropped, leaving |a|z|; row c's empty label gives the same.
        saveAll(a, "a|z");
        List<String[]> saved = cards();
        assertEquals(3, saved.size());
        // Joins only category, front and tag.
        assertEquals("1|a||a|z|b|", String.join("|", saved.get(0)[0], saved.get(0)[1], saved.get(0)[3]));
        assertEquals("2|b||a|z|", String.join("|", saved.get(1)[0], saved.get(1)[1], saved.get(1)[3]));
        assertEquals("3|c||a|z|", String.join("|", saved.get(2)[0], saved.get(2)[1], saved.get(2)[3]));

        // the "all cards" bulk label keeps the row's own tags
        a.editTexts.get(0).setText("d");
        // After the save the screen is back to one empty row, so row 0 is reused for the fourth
        // card.
        a.tagLabels.get(0).setText("b");
        saveAll(a, allTags);
        // Index 3 is the fourth card overall; with the all-cards label as the bulk tag, only the
        // row's own b remains.
        assertEquals("|b|", cards().get(3)[3]);
    }

    // Job 21: typing shows similar cards a page at a time; a tapped card opens in the edit
    // dialog, where it is saved changed and then deleted.
    @Test
    public void similarCardsOpenInEditDialogToSaveAndDelete() {
        // Twelve cards match appl and one does not, so the list needs a second page.
        for (int i = 1; i <= 12; i++) addCard("apple " + i, "ringo " + i);
        addCard("banana", "banana");
        InputActivity a = start();
        a.editTexts.get(0).setText("appl");
        idle();
        LinearLayout similar = a.duplicateRows.get(0);
        // header, one page of 10 cards, and the "more" row
        assertEquals(12, similar.getChildCount());
        // Child 0 is the header, so child 1 is the oldest match.
        assertEquals("apple 1 | ringo 1", ((TextView) similar.getChildAt(1)).getText().toString());
        TextView more = (TextView) similar.getChildAt(11);
        assertEquals("↓", more.getText().toString());
        more.performClick();
        // The more row gives way to the remaining two cards: header plus 12 cards is 13 children.
        assertEquals(13, similar.getChildCount());
        assertEquals("apple 12 | ringo 12", ((TextView) similar.getChildAt(12)).getText().toString());

        // Tapping a similar card opens it in cardDialog for editing.
        similar.getChildAt(1).performClick();
        idle();
        AlertDialog edit = (AlertDialog) a.cardDialog;
        assertTrue(edit.isShowing());
        EditText front = (EditText) find(edit, AppCompatEditText.class).get(0);
        assertEquals("apple 1", front.getText().toString());
        front.setText("apple pie");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The edit updates the card in place: card 0 is changed and the count stays 13.
        assertEquals("apple pie", cards().get(0)[1]);
        assertEquals(13, cards().size());

        // Typing the new front brings the edited card back to child 1.
        a.editTexts.get(0).setText("apple pie");
        idle();
        similar.getChildAt(1).performClick();
        idle();
        edit = (AlertDialog) a.cardDialog;
        // The neutral button deletes, asking for confirmation in a second dialog first.
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(12, cards().size());
        // The first card is gone, so the oldest left is apple 2, and the edit dialog has closed.
        assertEquals("apple 2", cards().get(0)[1]);
        assertFalse(edit.isShowing());
    }

    // Job 22: the camera button offers the picker; the picked image is saved under Images, its
    // markup is put on the clipboard, pasted into a field, and the selected name opens a viewer.
    @Test
    public void pickedImageIsSavedUnderImagesAndItsMarkupOpensIt() throws Exception {
        // ImageSaveTask runs inline, so the image is on disk right after the result is handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        InputActivity a = start();
        a.findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // 1000 is the request code the screen uses for the image chooser.
        assertEquals(1000, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File picked = writeImage("picked.png", 300, 200, Bitmap.CompressFormat.PNG);
        // The picked file comes back as the chooser's result, as a picker would return it.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        File[] saved = imagesDir().listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        String name = saved[0].getName();
        // The saved name is dAFc_, digits and .jpg; the unchanged 300 px width shows a small image
        // is not scaled.
        assertTrue(name.matches("dAFc_\\d+\\.jpg"));
        assertEquals(300, decodeBounds(saved[0]).outWidth);

        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Saving puts the markup, the name in brackets, on the clipboard.
        assertEquals("[" + name + "]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppCompatEditText field = a.editTexts.get(0);
        field.requestFocus();
        a.inputMenu.show();
        // The formatting bar's paste button pastes the clipboard into the focused field.
        a.inputMenu.findViewById(R.id.pastebtn).performClick();
        assertEquals("[" + name + "]", field.getText().toString());

        // Selects the name inside the brackets, from 1 to 1 plus its length.
        field.setSelection(1, 1 + name.length());
        ActionMode.Callback callback = field.getCustomSelectionActionModeCallback();
        MenuBuilder menu = new MenuBuilder(a);
        boolean[] finished = {false};
        // With an image name selected, onPrepareActionMode offers the display-image item.
        callback.onPrepareActionMode(actionMode(finished), menu);
        assertNotNull(menu.findItem(R.id.displayimage));
        callback.onActionItemClicked(actionMode(finished), menu.findItem(R.id.displayimage));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith(name));
        // Handling the item opens a view intent for the saved file and ends the action mode.
        assertTrue(finished[0]);
    }

    // Rule: a saved image is scaled down by a power of two to fit 80% x 70% of the screen, also
    // when its EXIF gives no size, and a PNG stays PNG while a JPEG is written as JPEG.
    @Test
    public void imageSaveScalesLargeImagesAndKeepsTheFormat() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An 8000x400 JPEG and PNG, far wider than the screen, and a 120x80 PNG that fits.
        File big = writeImage("big.jpg", 8000, 400, Bitmap.CompressFormat.JPEG);
        File small = writeImage("small.png", 120, 80, Bitmap.CompressFormat.PNG);
        File bigPng = writeImage("big.png", 8000, 400, Bitmap.CompressFormat.PNG);
        // Arguments are the source URI, the context, the file name under Images, and two nulls;
        // every name ends in .jpg, while the format written follows the source.
        new ImageSaveTask().execute(Uri.fromFile(big).toString(), app(), "dAFc_big.jpg", null, null);
        new ImageSaveTask().execute(Uri.fromFile(small).toString(), app(), "dAFc_small.jpg", null, null);
        new ImageSaveTask().execute(Uri.fromFile(bigPng).toString(), app(), "dAFc_bigpng.jpg", null, null);
        idle();
        // 80% of the screen width in pixels; for example, at 1233 px the limit is 986, so 8000
        // halves through 4000, 2000 and 1000 to 500.
        int maxWidth = (int) (android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels * 0.8);
        BitmapFactory.Options bounds = decodeBounds(new File(imagesDir(), "dAFc_big.jpg"));
        assertTrue(bounds.outWidth + " > " + maxWidth, bounds.outWidth <= maxWidth);
        // 8000 divides evenly by the result, which holds for a width reached by halving.
        assertEquals(0, 8000 % bounds.outWidth);
        // The JPEG stays JPEG, and the small PNG is written as PNG at its own width.
        assertEquals("image/jpeg", bounds.outMimeType);
        bounds = decodeBounds(new File(imagesDir(), "dAFc_small.jpg"));
        assertEquals(120, bounds.outWidth);
        assertEquals("image/png", bounds.outMimeType);
        assertTrue(decodeBounds(new File(imagesDir(), "dAFc_bigpng.jpg")).outWidth <= maxWidth);
    }

    // A rotated photo whose pixels can't be decoded is saved as an empty file, without a crash.
    @Test
    public void imageSaveOfUndecodableRotatedPhoto() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File photo = writeImage("rotated.jpg", 40, 30, Bitmap.CompressFormat.JPEG);
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(photo.getPath());
        // Orientation 6 is EXIF's 90-degree rotation, so the saver has to turn the pixels.
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // only the start marker and the EXIF segment that saveAttributes writes after it are kept
        byte[] bytes = java.nio.file.Files.readAllBytes(photo.toPath());
        // Bytes 4 and 5 hold the first segment's length, big-endian and counting its own two
        // bytes, so 4 plus it keeps the start marker, the segment marker and the segment; for a
        // length of 0x0040 the file is cut to 68 bytes.
        java.nio.file.Files.write(photo.toPath(), java.util.Arrays.copyOf(bytes, 4 + ((bytes[4] & 0xff) << 8 | (bytes[5] & 0xff))));
        new ImageSaveTask().execute(Uri.fromFile(photo).toString(), app(), "dAFc_rotated.jpg", null, null);
        idle();
        // The file exists but is empty: the task left a file and wrote no image into it.
        assertEquals(0, new File(imagesDir(), "dAFc_rotated.jpg").length());
        assertTrue(new File(imagesDir(), "dAFc_rotated.jpg").exists());
    }

    // Job 23: a tap on the mic icon starts dictation into that field, the result replaces the
    // selection; the speech button speaks the field's text.
    @Test
    public void dictationFillsTheFieldAndSpeechButtonSpeaksIt() throws Exception {
        // Dictation needs the record-audio permission, granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InputActivity a = start();
        AppCompatEditText field = a.editTexts.get(0);
        // Two spaces with the cursor between them at 2, where the recognized word goes.
        field.setText("I  you");
        field.setSelection(2);
        float x = field.getWidth() - field.getCompoundDrawablesRelative()[2].getBounds().width() + 1;    // the icon's left edge
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP just inside the end icon starts dictation.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        android.speech.SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        Intent recognize = shadowOf(recognizer).getLastRecognizerIntent();
        // The recognizer intent carries a language.
        assertNotNull(recognize.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList("results_recognition", new ArrayList<>(Collections.singletonList("love")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
        assertEquals("I love you", field.getText().toString());
        // The recognizer is destroyed once results are delivered.
        assertTrue(shadowOf(recognizer).isDestroyed());

        // With the cursor at 0 and nothing selected, the speech button speaks the field's full
        // text.
        field.setSelection(0);
        a.speechButtons.get(0).performClick();
        // englishTts is private, so it is read by reflection.
        java.lang.reflect.Field tts = InputActivity.class.getDeclaredField("englishTts");
        tts.setAccessible(true);
        assertEquals("I love you", shadowOf((android.speech.tts.TextToSpeech) tts.get(a)).getLastSpokenText());
        // the engine's start takes the stored locale ("en_US")
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        a.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Thread.sleep(200);                  // onInit works on its own thread
        assertEquals(java.util.Locale.US, shadowOf((android.speech.tts.TextToSpeech) tts.get(a)).getCurrentLanguage());
    }

    // Job 24: the formatting bar marks the selection (bold, red, small, silent, e.g.), undoes
    // the last change, and the cursor menu inserts a part of speech.
    @Test
    public void formattingBarAndPartOfSpeechEditTheFocusedField() {
        InputActivity a = start();
        AppCompatEditText field = a.editTexts.get(0);
        field.requestFocus();
        field.setText("big cat");
        a.inputMenu.show();
        // 4 to 7 selects cat.
        field.setSelection(4, 7);
        a.boldBtn.performClick();
        assertEquals("big [b]cat[/b]", field.getText().toString());
        field.setSelection(0, 3);
        a.redBtn.performClick();
        assertEquals("[r]big[/r] [b]cat[/b]", field.getText().toString());
        // Undo reverts only the last change, the red marking.
        a.undoBtn.performClick();
        assertEquals("big [b]cat[/b]", field.getText().toString());
        field.setText("x");
        field.setSelection(1);
        a.inputMenu.findViewById(R.id.smallfontbtn).performClick();
        // With no selection the small-font button inserts an empty pair and puts the cursor
        // between them at 2, so the next two inserts land inside it.
        assertEquals("x[]", field.getText().toString());
        assertEquals(2, field.getSelectionStart());
        a.silentBtn.performClick();
        a.egBtn.performClick();
        // The silent marker and then the e.g. string both go inside the small-font brackets.
        assertEquals("x[[\uD83D\uDD07]" + app().getString(R.string.eg) + "]", field.getText().toString());

        field.setText("run");
        field.setSelection(3);
        ActionMode.Callback callback = field.getCustomInsertionActionModeCallback();
        MenuBuilder menu = new MenuBuilder(a);
        boolean[] finished = {false};
        callback.onCreateActionMode(actionMode(finished), menu);
        // The insertion menu holds seven items.
        assertEquals(7, menu.size());
        callback.onActionItemClicked(actionMode(finished), menu.findItem(R.id.v));
        // The v item appends its string at the cursor and ends the action mode.
        assertEquals("run" + app().getString(R.string.v), field.getText().toString());
        assertTrue(finished[0]);
    }

    // Back with several rows asks once (toast), a second press goes to the main screen.
    @Test
    public void backWithSeveralRowsAsksOnceThenGoesToMain() {
        InputActivity a = start();
        a.findViewById(R.id.addButton).performClick();
        // With two rows, the first back press only warns.
        a.findViewById(R.id.buttonback).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(app().getString(R.string.taptofinish), toast.getText().toString());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.buttonback).performClick();
        assertTrue(a.isFinishing());
        // The second press finishes the screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 25 (screen side): a picked audio file starts SoundService; its broadcasts show the
    // player panel and position; speed, A-B, jumps and capture send their commands.
    @Test
    public void pickedAudioStartsServiceAndBroadcastsUpdateThePlayer() throws Exception {
        InputActivity a = start();
        a.findViewById(R.id.soundButton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // 1001 is the sound chooser's request code.
        assertEquals(1001, chooser.requestCode);
        File audio = new File(app().getCacheDir(), "talk.mp3");
        audio.createNewFile();
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        // The start command carries the URI, the start verb and the display name in its three
        // parameters.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SoundService.ACTION_PLAYBACK_COMMAND, command.getAction());
        assertEquals(Uri.fromFile(audio).toString(), command.getStringExtra(SoundService.EXTRA_PARAM1));
        assertEquals("start", command.getStringExtra(SoundService.EXTRA_PARAM2));
        assertEquals("talk.mp3", command.getStringExtra(SoundService.EXTRA_PARAM3));
        // The player panel is shown before any broadcast arrives.
        assertEquals(View.VISIBLE, a.containerLayout.getVisibility());

        // A startPlay update as the service would send it, with times in milliseconds.
        Intent started = new Intent(" dorvedex.java_conf.gr.jp.flashcard").putExtra("greeting", "startPlay")
                .putExtra("totaltime", 65000L).putExtra("nowtime", 0L)
                .putExtra("mediadata", Uri.fromFile(audio).toString()).putExtra("medianame", "talk.mp3");
        app().sendBroadcast(started);
        idle();
        // 65000 ms is 65 s, shown as 1:05.
        assertEquals("1:05", a.totalTimeView.getText().toString());
        assertEquals("talk.mp3", a.fileNameField.getText().toString());
        // splaying is stored as true while playback runs.
        assertTrue(prefs().getBoolean("splaying", false));

        a.forward15Button.performClick();
        command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each control sends its command in EXTRA_PARAM1.
        assertEquals("for15", command.getStringExtra(SoundService.EXTRA_PARAM1));
        a.abRepeatButton.performClick();
        command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("abrepeat", command.getStringExtra(SoundService.EXTRA_PARAM1));

        // back on the screen while the service runs: the next position update brings name and length
        a.fileNameField.setText("");
        // The activity manager reports SoundService as running, so resuming the screen finds
        // playback live.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), SoundService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        controller.pause().resume();
        app().sendBroadcast(new Intent(" dorvedex.java_conf.gr.jp.flashcard").putExtra("greeting", "controlUpdate")
                .putExtra("totaltime", 130000L).putExtra("nowtime", 32500L).putExtra("medianame", "talk.mp3"));
        idle();
        // 130000 ms is 2:10; 32500 of 130000 is a quarter, shown as progress 250, so the bar's
        // scale is 1000.
        assertEquals("2:10", a.totalTimeView.getText().toString());
        assertEquals("talk.mp3", a.fileNameField.getText().toString());
        assertEquals(250, a.seekBar.getProgress());

        // a video frame capture becomes a new row with the subtitle of the moment
        a.subtitles1.setText("Hello there");
        // The capture adds a second row: the image markup, then the subtitle text on the next
        // line.
        a.movieCapture.performClick();
        assertEquals(2, (int) a.lineCount);
        assertTrue(a.editTexts.get(1).getText().toString().matches("\\[dAFc_\\d+\\.jpg\\]\nHello there"));
    }

    // Job 25 (another app's file): a VIEW intent for an audio file resolves to the input screen,
    // which opens it in the player as the chooser's result does; the service reports its length.
    @Test
    public void viewIntentOfAnotherAppOpensTheFileInThePlayer() throws Exception {
        byte[] pcm = new byte[32000]; // one second of silence, 16 kHz mono 16-bit
        // A 44-byte WAV header: RIFF size 36 plus the data length, a 16-byte fmt chunk, PCM format
        // 1, one channel, 16000 Hz, 32000 bytes per second (16000 x 2), block align 2 and 16 bits,
        // then the data chunk.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        File file = new File(app().getCacheDir(), "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        // The shadow MediaPlayer gets a 1000 ms duration and no preparation delay for this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav");
        // The manifest's filter has to send an audio VIEW intent to InputActivity.
        ResolveInfo handler = app().getPackageManager().resolveActivity(view, 0);
        assertEquals(InputActivity.class.getName(), handler.activityInfo.name);
        // The activity is built from the resolved intent, as a launch from another app would be.
        controller = Robolectric.buildActivity(InputActivity.class, view.setClassName(app(), handler.activityInfo.name)).setup();
        idle();
        InputActivity a = controller.get();
        assertEquals(View.VISIBLE, a.containerLayout.getVisibility());
        assertEquals("tone.wav", a.fileNameField.getText().toString());
        // Opening the file sends the same start command as a chooser result.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Uri.fromFile(file).toString(), command.getStringExtra(SoundService.EXTRA_PARAM1));
        assertEquals("start", command.getStringExtra(SoundService.EXTRA_PARAM2));

        // no subtitle file chosen: the stored "" opens as nothing to read
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(Uri.parse(""), () -> new java.io.ByteArrayInputStream(new byte[0]));
        ServiceController<SoundService> service = Robolectric.buildService(SoundService.class).create();
        // The command is run through the service by hand; the service reports the 1000 ms length,
        // shown as 0:01.
        service.get().onHandleIntent(command);
        idle();
        assertEquals("0:01", a.totalTimeView.getText().toString());
        service.destroy();
    }

    // Job 25 (subtitles): an .srt file is picked for language 1 in the subtitle dialog and stored
    // with its offset, then the service is told to load it.
    @Test
    public void subtitleDialogStoresPickedSrtAndOffset() throws Exception {
        InputActivity a = start();
        // The subtitle button shows alertDialog.
        a.movieSub.performClick();
        AlertDialog dialog = (AlertDialog) a.alertDialog;
        assertTrue(dialog.isShowing());
        a.firstUriLabel.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // 1002 is the subtitle picker's request code.
        assertEquals(1002, pick.requestCode);
        File srt = new File(app().getCacheDir(), "movie.srt");
        srt.createNewFile();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        // The label shows the picked file's name.
        assertEquals("movie.srt", a.firstUriLabel.getText().toString());
        EditText offset = (EditText) find(dialog, AppCompatEditText.class).get(0);
        offset.setText("1500");
        ((EditText) find(dialog, AppCompatEditText.class).get(1)).setText("");     // no delay for language 2
        // Earlier started services are cleared so the next one read is the dialog's.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.fromFile(srt).toString(), prefs().getString("srt1", ""));
        assertEquals(1500, prefs().getInt("srt1adjust", 0));
        // An empty delay is stored as 0; the default -1 would show if nothing were stored.
        assertEquals(0, prefs().getInt("srt2adjust", -1));
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // After storing, the service is told to load the subtitles.
        assertEquals("setSrt", command.getStringExtra(SoundService.EXTRA_PARAM1));
    }
}
