/*
 * Robolectric tests drive the flashcard screen the way a user would, from seeding cards to reading
 * back what the app stored. Each test seeds cards with NotificationReceiverTest.insertCards and
 * launches MainActivity. It presses start there and builds CardActivity from the intent
 * MainActivity started, so the card screen gets the same extras it gets in the app. The helpers
 * then click, fling, drag the seek bar and feed speech results, and read back views, toasts,
 * dialogs, the default preferences, the "theme0" preferences and cardstable rows. Robolectric's
 * main looper does not run on its own, so each interaction is followed by idle() or settle()
 * before anything is asserted.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers give a 411x891 dp screen at xxhdpi (3x), which is 1233x2673 px, so the fling
 * coordinates 100 to 900 px at y 800 fall inside the card screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CardActivityTest {

    /** Inserts cards (english, japanese) through the app's helper; the first pair is the newest. */

    /** Starts the main screen, clicks its start button and builds CardActivity from the started intent. */
    private static CardActivity startCards(String... pairs) {
        // Cards are stored before MainActivity is built so that its start button finds a non-empty
        // deck.
        NotificationReceiverTest.insertCards(pairs);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.startbutton).performClick();
        idle();
        // getNextStartedActivity removes the intent from the queue, so a second call would not see
        // it again; the null check fails fast when the start button launched nothing.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CardActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // and listeners attached before the test reads them.
        CardActivity a = Robolectric.buildActivity(CardActivity.class, started).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // The looper clock moves forward 600 ms, so tasks posted with a delay of up to 600 ms run
        // as well as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Drags the card seek bar to the given card, as a finger would. */
    private static void dragSeekBarTo(CardActivity a, int card) {
        SeekBar seek = a.findViewById(R.id.cardSeek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        // setProgress alone reports the change with fromUser false, so the start and stop tracking
        // calls around it are made by hand to mimic a finger dragging the bar.
        l.onStartTrackingTouch(seek);
        seek.setProgress(card);
        l.onStopTrackingTouch(seek);
        // settle() comes first so that work begun by the drag on other threads can post back, then
        // idle() runs any delayed tasks that result.
        settle();
        idle();
    }

    /** Lets AsyncTasks finish on their threads and runs what they post back. */
    private static void settle() {
        // Twenty rounds of 50 ms give background work about one second of wall time.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            // idle() runs only tasks already due and does not move the clock, unlike idleFor.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(CardActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    private static void click(CardActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String toastText() {
        // When no toast has been shown the helper returns null, and tests can compare that result
        // directly; otherwise it reads the app's R.id.text view inside the toast's custom view.
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    private static int intColumn(String column, String english) {
        // A new helper opens the same cardstable file the app writes to, so rows saved by the
        // activity can be read back.
        SQLiteDatabase db = new FlashcardDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The column name is joined into the SQL, and the English text is passed as a bound
        // argument, so brackets and quotes in card text need no escaping.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM cardstable WHERE english = ?", new String[]{english})) {
            // Integer.MIN_VALUE stands for "no such row", which the delete test uses to show that
            // a card is gone; when several rows match, only the first is read.
            return c.moveToFirst() ? c.getInt(0) : Integer.MIN_VALUE;
        }
    }

    private static void fling(CardActivity a, float fromX, float toX) {
        // The gesture is down, move, up at y 800 within 20 ms; for 900 to 100 the move lands at x
        // 500, an 800 px leftward sweep that the screen takes as "next".
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 800, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 800, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 800, 0));
        idle();
    }

    /** The recognizer that the screen started hears the given words. */
    private static void hear(String words) {
        // The recognizer is the one most recently created, and the assertion checks that it was
        // actually started with an intent before results are delivered.
        android.speech.SpeechRecognizer r = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(r).getLastRecognizerIntent());
        android.os.Bundle b = new android.os.Bundle();
        // The words go in as the only candidate under RESULTS_RECOGNITION.
        b.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(java.util.Arrays.asList(words)));
        // triggerOnResults calls the app's recognition listener, as a finished dictation would.
        shadowOf(r).triggerOnResults(b);
        idle();
    }

    private static View imageButton(android.app.Dialog d, int drawable) {
        // Buttons are found by the drawable resource they were built from, because the dialogs'
        // image buttons are not looked up by id here.
        for (View v : MainActivityTest.views(d.getWindow().getDecorView(), android.widget.ImageButton.class)) {
            if (shadowOf(((android.widget.ImageButton) v).getDrawable()).getCreatedFromResId() == drawable) return v;
        }
        // An AssertionError naming the drawable replaces a null return, so a missing button fails
        // at this point.
        throw new AssertionError("no button " + drawable);
    }

    private static AlertDialog latestDialog() {
        // The cast holds only when the latest dialog is an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String spoken(CardActivity a) throws Exception {
        // The two engines are read by reflection in this order, so when both have spoken, the
        // English engine's last text is returned.
        for (String name : new String[]{"englishTts", "japaneseTts"}) {
            java.lang.reflect.Field f = CardActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            String t = shadowOf((android.speech.tts.TextToSpeech) f.get(a)).getLastSpokenText();
            if (t != null) return t;
        }
        return null;
    }

    private static java.util.List<String> serviceSpoken(PlayService p) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Unlike spoken(), this gathers every text each engine said, English first; an engine
        // field that is still null is skipped.
        for (String name : new String[]{"ttsEnglish", "ttsJapanese"}) {
            java.lang.reflect.Field f = PlayService.class.getDeclaredField(name);
            f.setAccessible(true);
            Object tts = f.get(p);
            if (tts != null) out.addAll(shadowOf((android.speech.tts.TextToSpeech) tts).getSpokenTextList());
        }
        return out;
    }

    private static SharedPreferences theme() {
        // Mode 0 is MODE_PRIVATE; the "theme0" file holds display and autoplay settings, apart
        // from the default preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("theme0", 0);
    }

    @Test
    public void study() {
        // Three cards give a total of 3, and "dog" is card 1.
        CardActivity a = startCards("dog", "inu", "cat", "neko", "bird", "tori");
        assertEquals("dog", text(a, R.id.cardText));
        assertEquals("1", text(a, R.id.nownoText));
        assertEquals("/3", text(a, R.id.totalnoText));
        click(a, R.id.nextbutton);          // flip to the answer
        assertEquals("inu", text(a, R.id.cardText));
        click(a, R.id.nextbutton);          // next question
        assertEquals("cat", text(a, R.id.cardText));
        assertEquals("2", text(a, R.id.nownoText));
        click(a, R.id.prevbutton);          // back to the first card's question
        assertEquals("dog", text(a, R.id.cardText));
        assertEquals("1", text(a, R.id.nownoText));
        fling(a, 900, 100);                 // swipe left: next (its answer)
        assertEquals("inu", text(a, R.id.cardText));
        fling(a, 900, 100);
        assertEquals("cat", text(a, R.id.cardText));
        fling(a, 100, 900);                 // swipe right: previous
        assertEquals("dog", text(a, R.id.cardText));

        // The bar's progress is the card number here: 3 lands on "bird".
        dragSeekBarTo(a, 3);
        assertEquals("bird", text(a, R.id.cardText));
        assertEquals("3", text(a, R.id.nownoText));
        click(a, R.id.nextbutton);          // last answer: next is off, repeat is offered
        assertEquals("tori", text(a, R.id.cardText));
        assertFalse(a.findViewById(R.id.nextbutton).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.shufflebutton).getVisibility());
        click(a, R.id.shufflebutton);
        // Repeating from the last answer shows the start toast and returns to card 1 with next
        // enabled again.
        assertEquals(a.getString(R.string.start), toastText());
        assertEquals("dog", text(a, R.id.cardText));
        assertTrue(a.findViewById(R.id.nextbutton).isEnabled());

        // The end button starts MainActivity, stores "main" as the last activity and finishes the
        // card screen.
        click(a, R.id.Buttonend);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("main", prefs().getString("activity", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void marksAreWrittenToTheDatabase() {
        CardActivity a = startCards("dog", "inu", "cat", "neko");
        // The two marks are stored as integers: memorized is 1 when set and 0 when cleared, and
        // notrepeat is -1 when set and 0 when cleared.
        click(a, R.id.memorizedcheckswitch);
        assertEquals(1, intColumn("memorized", "dog"));
        assertEquals(-1, intColumn("notrepeat", "dog"));   // memorizing also stops repeats
        // The no-repeat switch flips the value that memorizing set, -1 to 0, leaving memorized at
        // 1.
        click(a, R.id.notrepeatswitch);
        assertEquals(0, intColumn("notrepeat", "dog"));
        click(a, R.id.memorizedcheckswitch);
        assertEquals(0, intColumn("memorized", "dog"));
    }

    @Test
    public void speechAutoSpeechAndTtsDialog() throws Exception {
        CardActivity a = startCards("dog [a note]", "inu", "cat", "neko");
        click(a, R.id.voiceImage);
        assertEquals("dog", spoken(a));     // bracketed notes are not read
        // the engine starts, but it is not Google's TTS: speaking offers the download
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        // Shadow engines never initialise by themselves, so onInit is called by hand with SUCCESS.
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Thread.sleep(200);                  // onInit works on its own thread
        assertEquals(java.util.Locale.US, shadowOf((android.speech.tts.TextToSpeech) ReflectionHelpers.getField(a, "englishTts")).getCurrentLanguage());
        click(a, R.id.voiceImage);
        AlertDialog d = latestDialog();
        assertEquals(a.getString(R.string.downloadtts), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // without an app store the download button only closes the dialog
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Checking is switched off again so that later clicks are not affected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(a, R.id.voiceImage);
        d = latestDialog();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();     // don't show again
        idle();
        // The neutral button stores ttsok, which keeps the download dialog from showing again.
        assertTrue(prefs().getBoolean("ttsok", false));

        a.findViewById(R.id.voiceImage).performLongClick();         // auto-speech on
        assertTrue(prefs().getBoolean("autospeech", false));
        // Two clicks go from the answer "inu" to the next question, which auto-speech reads at
        // once.
        click(a, R.id.nextbutton);
        click(a, R.id.nextbutton);
        assertEquals("cat", spoken(a));
    }

    @Test
    public void autoplayServiceSettingsAndSeekPause() throws Exception {
        // The four timing values are set low in "theme0" before the screen starts, so the
        // service's waits fit inside the polling loops below.
        for (String k : new String[]{"thinkinge", "thinkingj", "answere", "answerj"}) theme().edit().putFloat(k, 0.1f).apply();
        CardActivity a = startCards("dog", "inu", "cat", "neko", "bird", "tori");
        click(a, R.id.playImage);
        assertTrue(prefs().getBoolean("play", false));
        // The play icon sets "play" and starts PlayService with a plain service intent, which is
        // caught here and handed to the service controller.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayService.class.getName(), start.getComponent().getClassName());

        // the service reads the card aloud in the background and shows its notification
        org.robolectric.android.controller.ServiceController<PlayService> service =
                Robolectric.buildService(PlayService.class, start).create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // startCommand delivers the start intent after the engine reports ready.
        service.startCommand(0, 1);
        java.util.List<String> read = serviceSpoken(service.get());
        // Polling lasts up to 50 rounds of 100 ms, 5 s in all, with idle() each time so posted
        // work can run.
        for (int i = 0; i < 50 && !read.contains("dog"); i++) {
            Thread.sleep(100);
            idle();
            read = serviceSpoken(service.get());
        }
        // The exact list shows that only the question has been read so far, and nothing before it.
        assertEquals(java.util.Arrays.asList("dog"), read);
        // after the thinking time it reads the answer and the card screen follows its broadcast
        for (int i = 0; i < 100 && !read.contains("inu"); i++) {
            Thread.sleep(50);
            read = serviceSpoken(service.get());
        }
        assertTrue(read.toString(), read.contains("inu"));
        Thread.sleep(100);
        idle();
        // The service's broadcast moved the card screen to the answer.
        assertEquals("inu", text(a, R.id.cardText));

        // dragging the seek bar pauses autoplay; the service's end broadcast lets it resume
        SeekBar seek = a.findViewById(R.id.cardSeek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seek);
        // Touching the bar turns "play" off at once, before the drag ends.
        assertFalse(prefs().getBoolean("play", true));
        service.destroy();                  // stopService: PlayService broadcasts "serviceEnd"
        idle();
        seek.setProgress(3);
        l.onStopTrackingTouch(seek);
        settle();
        idle();
        // After the service's end broadcast, letting go of the bar turns autoplay back on.
        assertTrue(prefs().getBoolean("play", false));

        // settings dialog: switches and speed bars are saved as they change
        a.findViewById(R.id.playImage).performLongClick();
        idle();
        View root = latestDialog().getWindow().getDecorView();
        ((android.widget.CompoundButton) MainActivityTest.views(root, android.widget.CompoundButton.class).get(0)).setChecked(true);
        assertTrue(theme().getBoolean("playrepeat", false));
        ((SeekBar) MainActivityTest.views(root, SeekBar.class).get(0)).setProgress(5);
        // The bar stores progress divided by ten: a progress of 5 is saved as 0.5 under
        // "readinge".
        assertEquals(0.5f, theme().getFloat("readinge", 0), 0.001f);
    }

    /** The autoplay service speaks in the stored locale ("en_US"); a second start ends the first reading loop. */
    @Test
    public void autoplayServiceLocaleAndSecondStart() throws Exception {
        // With US available, onInit can set the "en_US" stored locale on the English engine.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        prefs().edit().putBoolean("play", true).apply();
        // startSpeech builds the start intent with the text "dog"; the intent is then taken from
        // the started-service queue.
        PlayService.startSpeech(RuntimeEnvironment.getApplication(), "dog", "start");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        org.robolectric.android.controller.ServiceController<PlayService> service = Robolectric.buildService(PlayService.class, start).create();
        PlayService p = service.get();
        // onInit and onHandleIntent are called directly on the test thread, so their order is
        // fixed: engine ready first, then the reading loop.
        p.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals(java.util.Locale.US, shadowOf((android.speech.tts.TextToSpeech) ReflectionHelpers.getField(p, "ttsEnglish")).getCurrentLanguage());
        p.onHandleIntent(start);
        // The first loop's Timer is kept before the second start replaces the field.
        java.util.Timer first = ReflectionHelpers.getField(p, "timer");
        p.onHandleIntent(start);
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer has been
            // cancelled, so reaching fail() means the second start left the first loop running.
            first.schedule(new java.util.TimerTask() { public void run() { } }, 0);
            fail("the first loop's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        service.destroy();
    }

    @Test
    public void voiceAnswerShowsWhatWasHeard() {
        CardActivity a = startCards("dog", "inu");
        // ttsok is set so that speaking later opens no download dialog for that reason alone.
        prefs().edit().putBoolean("ttsok", true).apply();
        // With RECORD_AUDIO granted, the mic starts listening at once instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(a, R.id.micImage);
        hear("doggy");
        assertEquals("doggy", toastText());
        // listening kept apart from the speech state: speaking afterwards opens no TTS dialog
        ShadowDialog.reset();
        click(a, R.id.voiceImage);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void addAndEditCards() {
        CardActivity a = startCards("dog", "inu", "cat", "neko", "bird", "tori");
        // add, with the memorized star, category 3 and a bold word from the formatting bar
        click(a, R.id.Buttonnew1);
        AlertDialog d = latestDialog();
        // The first two edit fields in layout order are the front and back of the card.
        java.util.List<View> edits = MainActivityTest.views(d.getWindow().getDecorView(), androidx.appcompat.widget.AppCompatEditText.class);
        android.widget.EditText front = (android.widget.EditText) edits.get(0), back = (android.widget.EditText) edits.get(1);
        front.setText("fish");
        back.setText("sakana");
        front.requestFocus();
        // The whole word is selected, so the bold button wraps all four letters: "fish" becomes
        // "[b]fish[/b]".
        front.setSelection(0, 4);
        a.boldButton.performClick();
        assertEquals("[b]fish[/b]", front.getText().toString());
        for (View v : MainActivityTest.views(d.getWindow().getDecorView(), TextView.class)) {
            // The star has no id to look it up by, so its row is found by its label and the row
            // itself is clicked.
            if (a.getString(R.string.switchmemorized).equals(((TextView) v).getText().toString())) ((View) v.getParent()).performClick();
        }
        ((android.widget.RadioButton) d.findViewById(R.id.radio3)).setChecked(true);
        // the camera button offers the camera and the picker in one chooser
        imageButton(d, R.drawable.ic_menu_camera).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser is started for a result with request code 1100, where the picked image comes
        // back.
        assertEquals(1100, chooser.requestCode);
        // the tag row opens the tag picker
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        ((View) imageButton(d, R.drawable.ic_menu_tag).getParent()).performClick();
        idle();
        // Clicking the tag row must open a new dialog, not leave the editor on top.
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.inputcomplete), toastText());
        // Rows are looked up by the stored front text, markup included.
        assertEquals(1, intColumn("memorized", "[b]fish[/b]"));
        assertEquals(3, intColumn("category", "[b]fish[/b]"));

        // edit the card on screen
        click(a, R.id.editbutton);
        d = latestDialog();
        edits = MainActivityTest.views(d.getWindow().getDecorView(), androidx.appcompat.widget.AppCompatEditText.class);
        // The edit dialog opens filled with the card on screen, here "dog".
        assertEquals("dog", ((android.widget.EditText) edits.get(0)).getText().toString());
        ((android.widget.EditText) edits.get(1)).setText("wanko");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        SQLiteDatabase db = new FlashcardDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The new back text replaced the old one in the same row.
        try (Cursor c = db.rawQuery("SELECT japanese FROM cardstable WHERE english = 'dog'", null)) {
            c.moveToFirst();
            assertEquals("wanko", c.getString(0));
        }
    }

    @Test
    public void newCardDialogSuggestionsAndPartOfSpeech() {
        CardActivity a = startCards("dog", "inu", "cat", "neko");
        click(a, R.id.memorizedcheckswitch);                       // "dog" is memorized
        click(a, R.id.Buttonnew1);
        AlertDialog d = latestDialog();
        java.util.List<View> edits = MainActivityTest.views(d.getWindow().getDecorView(), androidx.appcompat.widget.AppCompatEditText.class);
        android.widget.EditText front = (android.widget.EditText) edits.get(0), back = (android.widget.EditText) edits.get(1);
        // part-of-speech insertion from the insertion toolbar
        android.view.ActionMode.Callback cb = back.getCustomInsertionActionModeCallback();
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(a);
        // Creating the action mode fills the menu, so R.id.n can be found and clicked next.
        cb.onCreateActionMode(InputActivityTest.actionMode(new boolean[1]), menu);
        cb.onActionItemClicked(InputActivityTest.actionMode(new boolean[1]), menu.findItem(R.id.n));
        // The part-of-speech item inserts the text of R.string.n into the field.
        assertTrue(back.getText().toString(), back.getText().toString().contains(a.getString(R.string.n)));
        back.setText("");
        // the star is on; typing shows the similar card, and picking it edits that card
        for (View v : MainActivityTest.views(d.getWindow().getDecorView(), TextView.class)) {
            if (a.getString(R.string.switchmemorized).equals(((TextView) v).getText().toString())) ((View) v.getParent()).performClick();
        }
        // Typing "do" lists the stored card that starts with it as a "front | back" row.
        front.setText("do");
        TextView row = null;
        for (View v : MainActivityTest.views(d.getWindow().getDecorView(), TextView.class)) {
            if ("dog | inu".equals(((TextView) v).getText().toString())) row = (TextView) v;
        }
        assertNotNull(row);
        // Picking the suggestion fills both fields, and saving then edits that card instead of
        // adding a new one.
        row.performClick();
        assertEquals("dog", front.getText().toString());
        assertEquals("inu", back.getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, intColumn("memorized", "dog"));            // the star kept the stored state
        SQLiteDatabase db = new FlashcardDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Two rows, as before, show that no third card was inserted.
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "cardstable"));
    }

    @Test
    public void widgetMicOpensTheNewCardDialogDictatingIntoTheBackField() {
        NotificationReceiverTest.insertCards("dog", "inu");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.startbutton).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The widget extra is added before the card screen is built, as the home-screen widget
        // would send it.
        started.putExtra("from_widget_action", "japanese_mic");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        org.robolectric.android.controller.ActivityController<CardActivity> c = Robolectric.buildActivity(CardActivity.class, started).setup();
        idle();
        java.util.List<View> edits = new java.util.ArrayList<>();
        // Only showing dialogs are searched, and two fields in total show that exactly one card
        // dialog opened.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) edits.addAll(MainActivityTest.views(d.getWindow().getDecorView(), androidx.appcompat.widget.AppCompatEditText.class));
        }
        assertEquals(2, edits.size());
        hear("sakana");
        // Dictation went to the back field only.
        assertEquals("", ((TextView) edits.get(0)).getText().toString());
        assertEquals("sakana", ((TextView) edits.get(1)).getText().toString());
        // The caret sits at 6, the length of "sakana", right after the inserted words.
        assertEquals(6, ((TextView) edits.get(1)).getSelectionStart());    // the caret follows the words
        // the widget's request is handled once: closing the dialog and resuming opens no new one
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // The dialog is found as the one whose window holds the back field.
            if (d.isShowing() && d.getWindow().getDecorView() == edits.get(1).getRootView()) d.dismiss();
        }
        int shown = ShadowDialog.getShownDialogs().size();
        // A pause and resume would repeat the widget action if its extra were still handled; the
        // dialog count must stay the same.
        c.pause().resume();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cardsAreNumberedAsShownAndRepeatSkipsNoRepeatCards() {
        CardActivity a = startCards("dog", "inu", "cat", "neko", "bird", "tori");
        // the next card gets its number only when it is shown
        assertEquals(1, intColumn("numorder", "dog"));
        assertEquals(0, intColumn("numorder", "cat"));
        click(a, R.id.nextbutton);
        // Flipping to the answer of card 1 does not number the next card.
        assertEquals(0, intColumn("numorder", "cat"));
        click(a, R.id.nextbutton);
        assertEquals(2, intColumn("numorder", "cat"));
        // "inputedno" follows the highest number given out, here 2.
        assertEquals(2, prefs().getInt("inputedno", 0));
        click(a, R.id.notrepeatswitch);                             // "cat" is not repeated
        // Three clicks go through the "cat" answer and the "bird" question, numbered 3, to the
        // "bird" answer "tori".
        for (int i = 0; i < 3; i++) click(a, R.id.nextbutton);
        assertEquals("tori", text(a, R.id.cardText));
        assertEquals(3, intColumn("numorder", "bird"));
        // end of the deck: the first swipe only hints, a second one repeats
        fling(a, 900, 100);
        assertEquals(a.getString(R.string.swipetorepeat), toastText());
        assertEquals("tori", text(a, R.id.cardText));
        fling(a, 900, 100);
        assertEquals(a.getString(R.string.start), toastText());
        assertEquals("dog", text(a, R.id.cardText));
        // The no-repeat card drops out of the new round, so the total is 2. Its numorder becomes
        // -1, "dog" is numbered 1 again and "bird" waits at 0.
        assertEquals("/2", text(a, R.id.totalnoText));
        assertEquals(-1, intColumn("numorder", "cat"));
        assertEquals(1, intColumn("numorder", "dog"));
        assertEquals(0, intColumn("numorder", "bird"));
    }

    @Test
    public void deleteRenumbersTheCardsAfterIt() {
        CardActivity a = startCards("dog", "inu", "cat", "neko", "bird", "tori");
        dragSeekBarTo(a, 3);
        // From the "bird" question, previous goes back to the question of card 2.
        click(a, R.id.prevbutton);          // card 2, "cat"
        click(a, R.id.editbutton);
        // The edit dialog's neutral button asks for deletion, and the confirm dialog's positive
        // button carries it out.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // confirm delete
        idle();
        assertEquals(a.getString(R.string.deletecomplete), toastText());
        // The deleted row is gone, so the helper reports no row.
        assertEquals(Integer.MIN_VALUE, intColumn("numorder", "cat"));
        assertEquals(1, intColumn("numorder", "dog"));
        // Cards after the deleted one shift down: "bird" moves from 3 to 2, and the stored total
        // becomes 2.
        assertEquals(2, intColumn("numorder", "bird"));
        assertEquals(2, prefs().getInt("totalcardsno", 0));
        assertEquals("/2", text(a, R.id.totalnoText));
    }

    @Test
    public void editDialogMicIconAndNoRepeatOfTheEditedCard() {
        CardActivity a = startCards("dog", "inu", "cat", "neko");
        click(a, R.id.notrepeatswitch);                            // "dog" is not repeated
        assertEquals(-1, intColumn("notrepeat", "dog"));
        click(a, R.id.editbutton);
        // The card is saved unchanged, which leaves the edited card's state in the screen before
        // the new-card dialog opens.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(a, R.id.Buttonnew1);
        AlertDialog d = latestDialog();
        java.util.List<View> edits = MainActivityTest.views(d.getWindow().getDecorView(), androidx.appcompat.widget.AppCompatEditText.class);
        android.widget.EditText front = (android.widget.EditText) edits.get(0), back = (android.widget.EditText) edits.get(1);
        front.setText("fish");
        // a tap on the left edge of the mic icon starts dictation into that field
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The mic icon is the end compound drawable, so x is one pixel inside its left edge; for a
        // 600 px field with a 72 px icon that is 529.
        float x = back.getWidth() - back.getCompoundDrawablesRelative()[2].getBounds().width() + 1;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is sent, since the tap on the icon is taken from the up event.
        back.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        hear("sakana");
        assertEquals("sakana", back.getText().toString());
        // the new card does not take the edited card's no-repeat mark
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 0 means the new card is repeated, unlike the edited "dog" at -1.
        assertEquals(0, intColumn("notrepeat", "fish"));
    }

    @Test
    public void savingACardWithBothFieldsEmptyIsRefused() {
        CardActivity a = startCards("dog", "inu");
        click(a, R.id.Buttonnew1);
        // Saving with both fields empty shows the "empty" toast.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.empty), toastText());
        SQLiteDatabase db = new FlashcardDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Still one row: nothing was inserted.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "cardstable"));
    }

    @Test
    public void linksSearchesAndCopyUrl() {
        // The answer holds a bracketed note and an example line, and both are left out of the
        // search queries.
        CardActivity a = startCards("dog", "inu [a note]\ne.g. inu ga iru");
        click(a, R.id.nextbutton);
        click(a, R.id.imageImage);
        Intent i = shadowOf(a).getNextStartedActivity();
        // The image search uses only the bare answer, "inu".
        assertEquals("https://www.google.com/search?q=inu&tbm=isch", i.getData().toString());
        click(a, R.id.searchImage);
        i = shadowOf(a).getNextStartedActivity();
        // The web search quotes the answer and adds "English", encoded as %22 for quotes and %20
        // for spaces.
        assertEquals("https://www.google.com/search?q=%22inu%22%20English", i.getData().toString());
        // the tab's copy-URL action copies the page address
        Robolectric.buildActivity(CopyActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/x"))).setup();
        android.content.ClipboardManager cm = (android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/x", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cardTextFormattingAndLinks() {
        CardActivity a = startCards("[b]run[/b] <fast> [https://example.com/a]", "hashiru");
        TextView t = a.findViewById(R.id.cardText);
        String shown = t.getText().toString();
        // [b] tags are removed from the shown text, while the angle brackets and the bracketed
        // address stay as typed.
        assertTrue(shown, shown.contains("run <fast> [https://example.com/a]"));
        android.text.Spanned sp = (android.text.Spanned) t.getText();
        android.text.style.StyleSpan[] bold = sp.getSpans(0, sp.length(), android.text.style.StyleSpan.class);
        // The tags become one bold StyleSpan covering "run".
        assertEquals("run", sp.subSequence(sp.getSpanStart(bold[0]), sp.getSpanEnd(bold[0])).toString());
        android.text.style.URLSpan[] links = sp.getSpans(0, sp.length(), android.text.style.URLSpan.class);
        assertEquals("https://example.com/a", links[0].getURL());
        // tapping the link opens it in a custom tab
        android.text.Layout layout = t.getLayout();
        // An offset two characters into the link is turned into view coordinates: layout position
        // plus total padding minus scroll, with y at the middle of the line.
        int offset = sp.getSpanStart(links[0]) + 2;
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + t.getTotalPaddingLeft() - t.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + t.getTotalPaddingTop() - t.getScrollY();
        long now = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and up 50 ms apart at one point make a tap that the link handling takes as a
        // click.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.com/a", i.getData().toString());
        // EXTRA_SESSION is present on intents built by CustomTabsIntent, which shows that the link
        // opened in a custom tab.
        assertTrue(i.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void cardMenu() {
        CardActivity a = startCards("dog", "inu");
        click(a, R.id.Buttonmenu);
        AlertDialog menu = latestDialog();
        // The menu has six items; the indices used below are 0 edit, 1 autoplay settings, 2
        // auto-speech, 3 swap direction, 4 details, 5 buttons.
        assertEquals(6, menu.getListView().getAdapter().getCount());
        shadowOf(menu.getListView()).performItemClick(4);           // details on
        idle();
        assertTrue(theme().getBoolean("displaydetail", false));
        // With details on, the category view is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cat3).getVisibility());
        click(a, R.id.Buttonmenu);
        shadowOf(latestDialog().getListView()).performItemClick(5); // buttons on
        idle();
        assertTrue(theme().getBoolean("displaybutton", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nextbutton).getVisibility());
        click(a, R.id.Buttonmenu);
        shadowOf(latestDialog().getListView()).performItemClick(1); // autoplay settings
        idle();
        // The autoplay settings dialog is recognised by its many speed bars, at least ten.
        assertTrue(MainActivityTest.views(latestDialog().getWindow().getDecorView(), SeekBar.class).size() >= 10);
        latestDialog().dismiss();
        click(a, R.id.Buttonmenu);
        shadowOf(latestDialog().getListView()).performItemClick(2); // auto-speech on
        idle();
        assertTrue(prefs().getBoolean("autospeech", false));
        click(a, R.id.Buttonmenu);
        shadowOf(latestDialog().getListView()).performItemClick(0); // edit
        idle();
        java.util.List<View> edits = MainActivityTest.views(latestDialog().getWindow().getDecorView(), androidx.appcompat.widget.AppCompatEditText.class);
        assertEquals("dog", ((TextView) edits.get(0)).getText().toString());
        // The current source language is read before the swap, so the check can compare after it.
        String from = theme().getString("translatefrom", "english");
        latestDialog().dismiss();
        click(a, R.id.Buttonmenu);
        shadowOf(latestDialog().getListView()).performItemClick(3); // swap direction
        idle();
        // Swapping makes the old "translatefrom" value the new "translateinto".
        assertEquals(from, theme().getString("translateinto", ""));
    }

    @Test
    public void autoTranslationStaysLockedWithoutThePurchase() {
        // switched on while subscribed; the billing stand-in answers with no subscription
        theme().edit().putBoolean("autotranslation", true).apply();
        prefs().edit().putBoolean("translationsubscription", true).apply();
        CardActivity a = startCards("dog", "inu");
        // The subscription could not be confirmed, so the screen switched autotranslation off at
        // start.
        assertFalse(theme().getBoolean("autotranslation", true));
        click(a, R.id.Buttonnew1);
        java.util.List<View> edits = MainActivityTest.views(latestDialog().getWindow().getDecorView(), androidx.appcompat.widget.AppCompatEditText.class);
        ((android.widget.EditText) edits.get(0)).setText("water");
        // Moving focus to the back field is where a translation of the front text would be
        // fetched.
        edits.get(1).requestFocus();
        settle();
        idle();
        // The back field stays empty, and no characters are counted under "charsTPD".
        assertEquals("", ((android.widget.EditText) edits.get(1)).getText().toString());
        assertEquals(0, prefs().getInt("charsTPD", 0));
    }
}
