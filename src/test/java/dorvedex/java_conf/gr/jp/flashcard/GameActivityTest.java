/*
 * Robolectric tests of GameActivity's three modes, its dealing order, its text clean-up and its
 * banner fallback. startGame inserts seven cards and writes the mode into the theme0 preferences.
 * It then reaches the game as a user would, through the main screen's game button. The tests tap
 * tiles with raw touch events, press buttons, and read the activity's fields cardTexts, cardPairs,
 * cardStrings and markViews to see what each of the twelve tiles holds. The numorder column, read
 * back from the database, records dealing: a missed card is expected at 1, a dealt card at -1, a
 * fresh card at 0, and a card at -2 is never dealt. idle() advances the looper clock by one second
 * after each action.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The matching game (job 26): started as the main screen's game button starts it, on cards made here. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Each call opens a fresh helper on the application context; the tests rely on it reaching the
     * same database the activity reads.
     */
    private SQLiteDatabase db() {
        return new FlashcardDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private void insertCard(String front, String back) {
        ContentValues card = new ContentValues();
        card.put("english", front);
        card.put("japanese", back);
        db().insertOrThrow("cardstable", null, card);
    }

    /** Seven cards e1/j1 .. e7/j7, the mode stored, then main screen -> game button -> GameActivity. */
    private GameActivity startGame(int mode) {
        // The tests expect card ids 1 to 7 to follow insert order, so card n shows "e" + n on its
        // front and "j" + n on its back.
        for (int i = 1; i <= 7; i++) insertCard("e" + i, "j" + i);
        // commit() writes synchronously, so the mode is stored before MainActivity and the game
        // read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("theme0", 0).edit().putInt("gamemode", mode).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.gamebutton).performClick();
        // The recorded intent is replayed into a new GameActivity, so the game gets exactly what
        // the main screen sends.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        idle();
        return game;
    }

    private static void idle() {
        // Advancing the clock by a second also runs delayed tasks that fall due within it, not
        // only those queued for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View v) {
        // A down event and an up event at the same point, 10 ms apart, make a tap. A handler
        // registered as a touch listener receives these events, whereas performClick would not
        // reach it.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static void click(GameActivity game, int id) {
        game.findViewById(id).performClick();
        idle();
    }

    private static String text(GameActivity game, int tile) {
        // Trimmed before comparison. A tile that is face down reads as the empty string.
        return game.cardTexts.get(tile).getText().toString().trim();
    }

    /** Tiles holding a side of the card with this id, in tile order. */
    private static List<Integer> tilesOf(GameActivity game, String id) {
        List<Integer> tiles = new ArrayList<>();
        // cardPairs[i][0] holds the card id of tile i. In a full deal each id sits on two tiles;
        // in modes 2 and 3 the front tile comes first, so get(0) is the front and get(1) the back.
        for (int i = 0; i < 12; i++) if (game.cardPairs[i][0].equals(id)) tiles.add(i);
        return tiles;
    }

    /** Ids of the cards dealt this round, in the order of the pairs (tile order). */
    private static List<String> dealtIds(GameActivity game) {
        List<String> ids = new ArrayList<>();
        // A tile whose cardStrings entry is empty is blank and is skipped, so a deal of fewer than
        // six cards yields fewer ids. The contains check keeps each id once.
        for (int i = 0; i < 12; i++) if (!ids.contains(game.cardPairs[i][0]) && !"".equals(game.cardStrings.get(i))) ids.add(game.cardPairs[i][0]);
        return ids;
    }

    private int numorder(String id) {
        // Reads numorder straight from the database, which is where GameActivity records dealing
        // and misses.
        try (Cursor c = db().rawQuery("SELECT numorder FROM cardstable WHERE _id = ?", new String[]{id})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String lastToast() {
        // The message is read from the toast's own view through R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static boolean markShown(GameActivity game, int tile) {
        return game.markViews.get(tile).getVisibility() == View.VISIBLE;
    }

    @Test
    public void memoryModeFlagsAnUnknownPairAndDealsItFirstNextRound() {
        GameActivity game = startGame(1);
        // Mode 1 is the face-down mode: the check button is shown and every tile is blank until
        // tapped.
        assertEquals(View.VISIBLE, game.findViewById(R.id.checkButton).getVisibility());
        for (int i = 0; i < 12; i++) assertEquals("", text(game, i));
        List<String> round1 = dealtIds(game);
        assertEquals(6, round1.size());
        // Seven cards in six pairs leave exactly one card out. That card keeps numorder 0 because
        // it was not dealt.
        String undealt = new HashSet<>(List.of("1", "2", "3", "4", "5", "6", "7")).stream().filter(id -> !round1.contains(id)).findFirst().get();
        assertEquals(0, numorder(undealt));

        // a true pair the user did not know: close flags the card and turns both tiles back
        String missed = round1.get(0);
        List<Integer> pair = tilesOf(game, missed);
        tap(game.cardTexts.get(pair.get(0)));
        tap(game.cardTexts.get(pair.get(1)));
        Set<String> faces = new HashSet<>(List.of(text(game, pair.get(0)), text(game, pair.get(1))));
        assertEquals(Set.of("e" + missed, "j" + missed), faces);
        click(game, R.id.closeButton);
        // The close button on a pair that was not known sets the card to 1, the missed value.
        assertEquals(1, numorder(missed));
        assertEquals("", text(game, pair.get(0)));

        // all six pairs known: marks shown, the sixth check ends the round with "finished"
        for (String id : round1) {
            List<Integer> tiles = tilesOf(game, id);
            tap(game.cardTexts.get(tiles.get(0)));
            tap(game.cardTexts.get(tiles.get(1)));
            // The sixth pair is left to the check after the loop, which ends the round and
            // redeals, so marks are asserted only for the first five.
            if (!id.equals(round1.get(5))) {
                click(game, R.id.checkButton);
                assertTrue(markShown(game, tiles.get(0)) && markShown(game, tiles.get(1)));
            }
        }
        click(game, R.id.checkButton);
        assertEquals(game.getString(R.string.finished), lastToast());
        List<String> round2 = dealtIds(game);
        assertEquals(6, round2.size());
        assertTrue(round2.contains(missed));
        // Round two must contain the missed card and the one left out of round one: seven cards in
        // six slots cannot leave both out.
        assertTrue(round2.contains(undealt));
        // Dealt again in round two, the missed card moves from 1 to -1 like any dealt card.
        assertEquals(-1, numorder(missed));
        for (int i = 0; i < 12; i++) assertFalse(markShown(game, i));
    }

    @Test
    public void promptAndAnswerModeShowsPromptsOneByOneAndFlagsAWrongAnswer() {
        GameActivity game = startGame(2);
        // Mode 2 hides the check button. Tile 0 shows the first prompt, tiles 1 to 5 wait blank,
        // and tiles 6 to 11 show all six answers.
        assertEquals(View.GONE, game.findViewById(R.id.checkButton).getVisibility());
        String prompt0 = game.cardPairs[0][0];
        assertEquals("e" + prompt0, text(game, 0));
        for (int i = 1; i < 6; i++) assertEquals("", text(game, i));
        for (int i = 6; i < 12; i++) assertEquals("j" + game.cardPairs[i][0], text(game, i));

        // The search starts at tile 6 and looks for an answer that does not belong to prompt0. It
        // always stops, because only one of tiles 6 to 11 carries that card.
        int wrong = 6;
        while (game.cardPairs[wrong][0].equals(prompt0)) wrong++;
        tap(game.cardTexts.get(wrong));
        assertEquals(game.getString(R.string.wrong), lastToast());
        // A wrong answer flags both the prompt card and the tapped card with 1, and leaves the
        // tapped tile unmarked.
        assertEquals(1, numorder(prompt0));
        assertEquals(1, numorder(game.cardPairs[wrong][0]));
        assertFalse(markShown(game, wrong));

        // Each prompt appears at tile k in turn, and its answer is the second tile holding its id.
        // The sixth match ends the round and redeals, so its mark is not checked.
        for (int k = 0; k < 6; k++) {
            String id = game.cardPairs[k][0];
            assertEquals("e" + id, text(game, k));
            int answer = tilesOf(game, id).get(1);
            tap(game.cardTexts.get(answer));
            if (k < 5) assertTrue(markShown(game, answer));
        }
        assertEquals(game.getString(R.string.finished), lastToast());
        // prompt0 was flagged 1 by the wrong tap, yet it ends at -1 after the round finishes.
        assertEquals(-1, numorder(prompt0));
        assertFalse(markShown(game, 6));
    }

    @Test
    public void openMatchingModeSpeaksTilesAndAPerfectRoundFallsBackToDonate() throws Exception {
        GameActivity game = startGame(3);
        // the consent question comes up for the banner; "no" loads a non-personalized one, which
        // finds no fill, so the donate strip takes its place
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.donateL).getVisibility());
        // The donate button opens settings with askdonate set.
        click(game, R.id.donateB);
        Intent donate = shadowOf(game).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), donate.getComponent().getClassName());
        assertTrue(donate.getBooleanExtra("askdonate", false));

        // Mode 3 deals every tile face up, with fronts on tiles 0 to 5 and backs on tiles 6 to 11.
        for (int i = 0; i < 12; i++) assertEquals((i < 6 ? "e" : "j") + game.cardPairs[i][0], text(game, i));
        // With speech turned on, a tap speaks the tile's text. After the first back is tapped, it
        // must be the last text spoken.
        click(game, R.id.ttsButton);
        List<String> round1 = dealtIds(game);
        for (String id : round1) {
            List<Integer> tiles = tilesOf(game, id);
            // Each pair is matched back first, then front. The back tile is marked as soon as it
            // is tapped.
            tap(game.cardTexts.get(tiles.get(1)));
            if (id.equals(round1.get(0))) {
                assertEquals("j" + id, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            }
            assertTrue(markShown(game, tiles.get(1)));
            tap(game.cardTexts.get(tiles.get(0)));
        }
        // Six matches without a miss give the perfect message and start the donate interstitial. A
        // new deal of six then clears all marks.
        assertEquals(game.getString(R.string.perfect), lastToast());
        assertEquals(DonateInterstitialActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        List<String> round2 = dealtIds(game);
        assertEquals(6, round2.size());
        for (int i = 0; i < 12; i++) assertFalse(markShown(game, i));
        // the engines' start takes the stored locale ("en_US")
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        // onInit is called by hand with SUCCESS.
        game.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Thread.sleep(200);                  // onInit works on its own thread
        // ttsEnglish is read by reflection under that field name, and its language must be the
        // stored US English locale.
        assertEquals(java.util.Locale.US, shadowOf((android.speech.tts.TextToSpeech) ReflectionHelpers.getField(game, "ttsEnglish")).getCurrentLanguage());
    }

    @Test
    public void modeButtonCyclesModesAndRedeals() {
        // Starting in mode 2, each press of the mode button moves the mode 2, then 3, then 1, then
        // 2, stores it in theme0 and redeals.
        GameActivity game = startGame(2);
        SharedPreferences theme = game.getSharedPreferences("theme0", 0);
        click(game, R.id.gameButton);
        assertEquals(3, theme.getInt("gamemode", 0));
        // Each redeal is recognised by its tile pattern: every tile filled in mode 3, every tile
        // blank in mode 1, and only tile 0 filled among the prompts in mode 2.
        for (int i = 0; i < 12; i++) assertTrue(text(game, i).length() > 0);
        click(game, R.id.gameButton);
        assertEquals(1, theme.getInt("gamemode", 0));
        assertEquals(View.VISIBLE, game.findViewById(R.id.closeButton).getVisibility());
        for (int i = 0; i < 12; i++) assertEquals("", text(game, i));
        click(game, R.id.gameButton);
        assertEquals(2, theme.getInt("gamemode", 0));
        assertEquals("", text(game, 1));
        assertTrue(text(game, 0).length() > 0);
        // The back button starts MainActivity and finishes the game.
        click(game, R.id.buttonback);
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void dealingTakesMissedFirstAndResetsAnExhaustedDeck() {
        GameActivity game = startGame(3);
        List<String> round1 = dealtIds(game);
        // In mode 3 every card is set to -1 as soon as it is dealt.
        for (String id : round1) assertEquals(-1, numorder(id));
        // the seventh card is still fresh and comes next, ahead of the five already dealt
        db().execSQL("UPDATE cardstable SET numorder = 1 WHERE _id = " + round1.get(3));
        // loadCards is called directly to redeal without finishing the round. Round two takes the
        // flagged card and the fresh seventh card, then four of the cards at -1, so the two rounds
        // together cover all seven ids.
        game.loadCards();
        idle();
        List<String> round2 = dealtIds(game);
        assertTrue(round2.contains(round1.get(3)));
        assertEquals(7, new HashSet<String>() {{ addAll(round1); addAll(round2); }}.size());
        // every card dealt (-1): the deck counts as used up and starts again from fresh cards
        db().execSQL("UPDATE cardstable SET numorder = -1");
        game.loadCards();
        idle();
        // Exactly one card is left at 0, because all seven were reset and then six were dealt
        // again.
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM cardstable WHERE numorder = 0", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        // cards outside the chosen range (-2) are never dealt; the four left leave blank tiles
        // that carry no card of the last round
        List<String> before = dealtIds(game);
        // Only cards 4 to 7 remain eligible, so four pairs fill eight tiles and four tiles stay
        // blank.
        db().execSQL("UPDATE cardstable SET numorder = -2 WHERE _id <= 3");
        game.loadCards();
        idle();
        assertEquals(Set.of("4", "5", "6", "7"), new HashSet<>(dealtIds(game)));
        for (int i = 0; i < 12; i++) {
            if (text(game, i).isEmpty()) assertFalse(before.contains(game.cardPairs[i][0]));
        }
    }

    @Test
    public void examplesAndImageMarkupAreStrippedUnlessTheSettingsKeepThem() {
        GameActivity game = startGame(3);
        // The checks expect text to be cut from the first "e.g." together with the whitespace
        // before it, whether the marker starts a new line or follows on the same line. Text
        // without the marker comes back unchanged.
        assertEquals("cat", game.removeExampleLines("cat\ne.g. a black cat"));
        assertEquals("run", game.removeExampleLines("run e.g. fast"));
        assertEquals("a\nb", game.removeExampleLines("a\nb"));
        // The checks expect bracketed text to be dropped, leaving the spaces that stood around it.
        // A bracket ending in .jpg stays, a URL ending in .png stays, and a URL to a page is
        // dropped.
        assertEquals("cat  dog", game.stripImageMarkup("cat [note] dog"));
        assertEquals("cat [dAFc_1/x.jpg] dog", game.stripImageMarkup("cat [dAFc_1/x.jpg] dog"));
        assertEquals("[http://a.b/c.png]", game.stripImageMarkup("[http://a.b/c.png]"));
        assertEquals("see", game.stripImageMarkup("see [http://a.b/page]"));

        // card 1 comes first (missed); by default its tile drops the example line and the note
        db().execSQL("UPDATE cardstable SET english = 'cat' || char(10) || 'e.g. black [note]', numorder = 1 WHERE _id = 1");
        click(game, R.id.settingButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the settings dialog unchanged redeals, and the new deal picks up the edited
        // row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("cat", text(game, tilesOf(game, "1").get(0)));
        // the settings dialog turns both switches on; the next deal keeps the example and the note
        db().execSQL("UPDATE cardstable SET numorder = 1 WHERE _id = 1");
        click(game, R.id.settingButton);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SwitchCompat> switches = new ArrayList<>();
        // The two switches are found by walking the dialog's views, since the test does not name
        // them.
        collectSwitches(dialog.getWindow().getDecorView(), switches);
        assertEquals(2, switches.size());
        for (SwitchCompat s : switches) s.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences theme = game.getSharedPreferences("theme0", 0);
        // The switches are stored in theme0 as gamedetail and gameexample.
        assertTrue(theme.getBoolean("gamedetail", false) && theme.getBoolean("gameexample", false));
        String tile = text(game, tilesOf(game, "1").get(0));
        // The tile text is passed as the message, so a failure shows what the tile actually held.
        assertTrue(tile, tile.startsWith("cat\n") && tile.endsWith("e.g. black [note]"));
    }

    /**
     * Depth-first walk that collects every SwitchCompat under v, in child order.
     */
    private static void collectSwitches(View v, List<SwitchCompat> out) {
        if (v instanceof SwitchCompat) out.add((SwitchCompat) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectSwitches(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
