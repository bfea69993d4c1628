/*
 * Drives SettingsActivity's file screen under Robolectric to check that picked files become rows
 * of cardstable. Each import test builds a source file in a temporary folder: a SQLite database, a
 * CSV, an XML file, an Anki package or a zipped deck. It hands that file to the screen through
 * pick and maps fields with tapField where the format needs it. It then confirms the dialog and
 * reads the table back with count or cards. The screen helpers come from SettingsActivityTest;
 * setUp makes AsyncTasks run inline so imports finish before the assertions, and tearDown undoes
 * that.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.app;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.clickDialogButton;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.count;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.idle;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.latestDialog;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.open;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.pick;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.toastShown;
import static dorvedex.java_conf.gr.jp.flashcard.SettingsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The imports of the file screen (SettingsActivity with mode "mode_file"): files picked through
 * the document picker's result, fields mapped by tapping them, cards written into cardstable.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * A fresh folder per test, deleted afterwards, holds every source file the tests build, so
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        // AsyncTasks then run at once on the thread that starts them, so an import started by a
        // button click has written its rows by the time the next line checks them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Drains the main looper so nothing queued before the test runs in its middle.
        idle();
    }

    @After
    public void tearDown() {
        // Restores the shadow's default executor so the inline override does not carry into later
        // tests.
        ShadowPausedAsyncTask.reset();
    }

    /** Taps the field shown for key (the front first, then the back, then a category line). */
    static void tapField(SettingsActivity activity, String key) {
        // fieldKeys and fieldViews are parallel lists, so the key's position picks its view. An
        // unknown key gives indexOf -1 and get then throws, so a renamed key fails the test at
        // once.
        activity.fieldViews.get(activity.fieldKeys.indexOf(key)).performClick();
    }

    /**
     * Reads every card in insertion order (by _id) as six strings: category, english, japanese,
     * memorized, inputdate, tag. Numbers come back as their text, e.g. category 2 as "2".
     */
    static List<String[]> cards() {
        SQLiteDatabase db = new FlashcardDatabaseHelper(app()).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT category, english, japanese, memorized, inputdate, tag FROM cardstable ORDER BY _id", null);
        List<String[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)});
        }
        // Both the cursor and the helper's database are closed, so each call opens a fresh read of
        // what the import wrote.
        cursor.close();
        db.close();
        return rows;
    }

    /**
     * Writes raw bytes under the temporary folder and returns the file; an existing file of that
     * name is overwritten.
     */
    File write(String name, byte[] content) throws IOException {
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    File write(String name, String content) throws IOException {
        return write(name, content.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ job 28 imports

    @Test
    public void importDatabaseWithFieldMapping() throws Exception {
        // A source database with one table of two text columns; its mapping keys below are the
        // table name followed by the column position.
        File dbFile = new File(temp.getRoot(), "words.db");
        SQLiteDatabase source = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        source.execSQL("CREATE TABLE words (front TEXT, back TEXT)");
        // The doubled quote is SQL escaping, so the second row's front is it's, checking that an
        // apostrophe survives the copy.
        source.execSQL("INSERT INTO words VALUES ('dog', '犬'), ('it''s', 'それ')");
        source.close();
        // Counted before the import so the check holds whatever rows the table starts with.
        int before = count("SELECT COUNT(*) FROM cardstable");
        SettingsActivity activity = open("mode_file", null);
        pick(activity, R.string.settings_importfile, dbFile);
        // The first tap maps column 0 to the front, the second maps column 1 to the back.
        tapField(activity, "words0");
        tapField(activity, "words1");
        // the second category
        ((android.widget.Spinner) findSpinner(latestDialog().getWindow().getDecorView())).setSelection(1);
        // The spinner is found by walking the dialog's view tree; position 1 is stored as category
        // 2, as the assertion below checks.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShown(activity, R.string.imported));
        assertEquals(before + 2, count("SELECT COUNT(*) FROM cardstable"));
        // A tag of '|' is the value a card imported this way gets when it has no tags.
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='dog' AND japanese='犬' AND category=2 AND tag='|'"));
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='it''s' AND japanese='それ'"));
        // A successful import closes the mapping dialog.
        assertFalse(latestDialog().isShowing());
    }

    /**
     * Depth-first search returning the first Spinner in view order, or null when the tree has
     * none.
     */
    static android.view.View findSpinner(android.view.View view) {
        if (view instanceof android.widget.Spinner) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findSpinner(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void importCsvWithFieldMappingAndCategoryLine() throws Exception {
        // Upper-case extension, leading BOM, a CRLF line and a LF line; row 2 quotes a comma and a
        // doubled quote and leaves its third cell empty.
        File csv = write("list.CSV", "\uFEFFHello,こんにちは,greeting\r\n\"a, b\",\"say \"\"hi\"\"\",\n");
        SettingsActivity activity = open("mode_file", null);
        pick(activity, R.string.settings_importfile, csv);
        tapField(activity, "1");
        tapField(activity, "2");
        // Keys here are 1-based column numbers, and the third tap maps column 3 as a category
        // line, so Hello's back becomes "[greeting]\n" followed by the back; row 2's empty third
        // cell adds no category line.
        tapField(activity, "3");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='Hello' AND japanese='[greeting]\nこんにちは'"));
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='a, b' AND japanese='say \"hi\"'"));
    }

    @Test
    public void importXmlWithFieldMapping() throws Exception {
        File xml = write("deck.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<deck>\n  <card front=\"dog\"><back>犬</back></card>\n"
                + "  <card front=\"cat\"><back>猫</back></card>\n</deck>\n");
        SettingsActivity activity = open("mode_file", null);
        pick(activity, R.string.settings_importfile, xml);
        // The keys are the ones the screen lists for this XML; the first maps the front attribute
        // and the second maps the back element's text, as the assertions show.
        tapField(activity, "2front");
        tapField(activity, "3テキスト");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='dog' AND japanese='犬'"));
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='cat' AND japanese='猫'"));
    }

    /** An Anki package: a zip with the collection database, the numbered media and their names. */
    File ankiPackage(String flds) throws IOException {
        // A minimal collection holding only a notes table with one note; flds carries all of the
        // note's fields as one string.
        File collection = new File(temp.getRoot(), "collection.anki2");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(collection, null);
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, sfld TEXT, flds TEXT)");
        db.execSQL("INSERT INTO notes (sfld, flds) VALUES ('dog', ?)", new Object[]{flds});
        db.close();
        File apkg = new File(temp.getRoot(), "animals.apkg");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apkg))) {
            zip.putNextEntry(new ZipEntry("collection.anki2"));
            zip.write(java.nio.file.Files.readAllBytes(collection.toPath()));
            // The media entry is a JSON map from the numbered zip entries to the names the fields
            // refer to: entry 0 is dog.jpg, entry 1 is bark.mp3.
            zip.putNextEntry(new ZipEntry("media"));
            zip.write("{\"0\": \"dog.jpg\", \"1\": \"bark.mp3\"}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("0"));
            // Three bytes, so the copied image's length can be checked exactly.
            zip.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
            zip.putNextEntry(new ZipEntry("1"));
            zip.write(new byte[]{1, 2});
        }
        return apkg;
    }

    static File imageFolder() {
        // Exactly one folder is expected under Images; if Images does not exist, listFiles returns
        // null and the length check throws.
        File[] folders = new File(app().getExternalFilesDir(null), "Images").listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    /** Imports an Anki package through the file screen, its first field to the front and its second to the back. */
    private void importAnki(File apkg) throws Exception {
        SettingsActivity activity = open("mode_file", null);
        pick(activity, R.string.settings_importfile, apkg);
        // notes1 and notes2 are the first and second fields of each note.
        tapField(activity, "notes1");
        tapField(activity, "notes2");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The loading bar going GONE marks the end of the import, so the card and media checks
        // after this see its result.
        waitFor(() -> activity.loadingBar.getVisibility() == android.view.View.GONE);
    }

    @Test
    public void importAnkiPackageWithImages() throws Exception {
        File apkg = ankiPackage("dog\u001f犬<img src=\"dog.jpg\">[sound:bark.mp3]");
        importAnki(apkg);
        File folder = imageFolder();
        assertTrue(folder.getName().startsWith("dAFc_"));
        // Trace: the back 犬<img src="dog.jpg">[sound:bark.mp3] keeps 犬, turns the image into
        // [folder/dog.jpg] and drops the sound tag.
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='dog' AND japanese='犬[" + folder.getName() + "/dog.jpg]'"));
        // 3 bytes is entry 0's size, so the image was copied from the entry the media map names
        // dog.jpg.
        assertEquals(3, new File(folder, "dog.jpg").length());
    }

    /** Anki fields: the first field is dropped from the back, the others become lines; sound tags go, links and images become markup. */
    @Test
    public void ankiFieldsAndMediaNames() throws Exception {
        // Five fields: dog, a link, two empty fields, and an image followed by a sound tag.
        File apkg = ankiPackage("dog\u001f<a href=\"https://example.com/dog\">dog</a>\u001f\u001f\u001f<img src='dog.jpg' />[sound:bark.mp3]");
        importAnki(apkg);
        String folder = imageFolder().getName();
        List<String[]> cards = cards();
        String[] card = cards.get(cards.size() - 1);
        assertEquals("dog", card[1]);
        // Trace: field 1 is dropped, the link becomes [[url]text], the two empty fields add no
        // lines, and the image field becomes [folder/dog.jpg] on its own line.
        assertEquals("[[https://example.com/dog]dog]\n[" + folder + "/dog.jpg]", card[2]);
    }

    @Test
    public void importDeckCsv() throws Exception {
        // A deck CSV needs no field mapping; its columns are category, front, back, memorized and
        // date, in that order.
        File csv = write("deck.csv", "\uFEFF2,dog,犬,1,20200102030405\r\n");
        SettingsActivity activity = open("mode_file", null);
        pick(activity, R.string.settings_importdeck, csv);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The custom toast text is the imported1 string followed by the file name and a closing
        // quote.
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.imported1) + "deck.csv\"", R.id.text));
        // The last row is the one just imported; it gets a tag of '|' though the CSV has no tag
        // column.
        String[] card = cards().get(cards().size() - 1);
        assertEquals(Arrays.asList("2", "dog", "犬", "1", "20200102030405", "|"), Arrays.asList(card));
    }

    @Test
    public void importZippedDeckWithImage() throws Exception {
        File zip = new File(temp.getRoot(), "animals.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("animals.csv"));
            // The back refers to the image by bare name in brackets and is stored unchanged.
            out.write("1,cat,猫 [cat.png],0,20200102030405\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Images/cat.png"));
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        SettingsActivity activity = open("mode_file", null);
        pick(activity, R.string.settings_importdeck, zip);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("SELECT COUNT(*) FROM cardstable WHERE english='cat' AND japanese='猫 [cat.png]'"));
        File image = new File(app().getExternalFilesDir(null), "Images/cat.png");
        // The image copy is polled for, since the card check can pass before the file holds all 4
        // bytes.
        waitFor(() -> image.length() == 4);
    }

    // ------------------------------------------------------------------ rules

    /** Deck CSV columns: category 1-3 (else or empty 1), front, back, memorized 0/1 (else or empty 0), 14-digit date (else 0); quotes, CRLF, BOM, no last line break. */
    @Test
    public void deckCsvQuotingBomAndColumns() throws Exception {
        // Trace: row 2 has category 7 and memorized x, both out of range, and a 3-digit date, so
        // it becomes 1, 0 and 0; row 3 has only two columns; row 4 has an empty category and
        // memorized; row 5 ends the file without a line break.
        File csv = write("rules.csv", "\uFEFF3,\"a, \"\"quoted\"\"\",\"two\r\nlines\",1,20200102030405\r\n"
                + "7,plain,it's,x,123\n"
                + "2,front only\n"
                + ",dog,犬,,20200102030405\n"
                + "3,last");
        SettingsActivity activity = open("mode_file", null);
        // Counted after open, so only the rows added by this import are sliced off below.
        int before = cards().size();
        pick(activity, R.string.settings_importdeck, csv);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        List<String[]> cards = cards().subList(before, cards().size());
        assertEquals(5, cards.size());
        // The quoted CRLF inside the back is stored as a single \n.
        assertEquals(Arrays.asList("3", "a, \"quoted\"", "two\nlines", "1", "20200102030405", "|"), Arrays.asList(cards.get(0)));
        assertEquals(Arrays.asList("1", "plain", "it's", "0", "0", "|"), Arrays.asList(cards.get(1)));
        assertEquals(Arrays.asList("2", "front only", "", "0", "0", "|"), Arrays.asList(cards.get(2)));
        assertEquals(Arrays.asList("1", "dog", "犬", "0", "20200102030405", "|"), Arrays.asList(cards.get(3)));
        assertEquals(Arrays.asList("3", "last", "", "0", "0", "|"), Arrays.asList(cards.get(4)));
    }

    /** The field-mapping preview's CSV split: quotes, doubled quotes, line breaks in quotes, BOM, empty cells. */
    @Test
    public void csvPreviewQuotingBomAndColumns() throws Exception {
        // parseCsv is static and is called directly, with no activity.
        List<List<String>> rows = SettingsActivity.parseCsv(new StringReader("\uFEFFa,\"b,c\",\"d\"\"e\"\r\n\"f\ng\",,\n\nh"));
        // The blank line before h yields no row, the two trailing commas give two empty cells, and
        // the last row needs no line break.
        assertEquals(Arrays.asList(Arrays.asList("a", "b,c", "d\"e"), Arrays.asList("f\ng", "", ""), Arrays.asList("h")), rows);
    }

    // ------------------------------------------------------------------ harmless mistakes

    @Test
    public void importWithNoFieldChosenOrFileOfAnotherType() throws Exception {
        File csv = write("list.csv", "a,b\n");
        SettingsActivity activity = open("mode_file", null);
        int before = count("SELECT COUNT(*) FROM cardstable");
        pick(activity, R.string.settings_importfile, csv);
        // Only the front is mapped, so confirming is refused.
        tapField(activity, "1");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShown(activity, R.string.selectelement));
        // The dialog stays open for another choice, and nothing is written.
        assertTrue(latestDialog().isShowing());
        assertEquals(before, count("SELECT COUNT(*) FROM cardstable"));

        latestDialog().dismiss();
        // A file of an unknown type picked for the field import shows the file-error toast.
        pick(activity, R.string.settings_importfile, write("photo.png", new byte[]{1, 2, 3}));
        assertTrue(toastShown(activity, R.string.fileerror));
        // A .txt file offered as a deck adds no cards, though its content has the deck's shape.
        pick(activity, R.string.settings_importdeck, write("notes.txt", "1,a,b\n"));
        assertEquals(before, count("SELECT COUNT(*) FROM cardstable"));
    }
}
