/*
 * Runs a six-pair matching game over flashcards from the cardstable database, using twelve
 * TextView slots and twelve mark images arranged by the gamemode preference (1, 2 or 3). loadCards
 * resets the board and starts each slot's flip-out animation, then queries up to cardsPerRound
 * rows and fills cardStrings and cardPairs; the animation end listeners read these after the
 * method returns to draw the faces. Touch listeners and the close and check buttons compare card
 * ids held in cardPairs. They write numorder flags back to the table: -1 for dealt, 1 for missed,
 * 0 after a reset. finishRound runs once six pairs are matched. speakText sends card text to a
 * SpeechPlayer first and falls back to platform TextToSpeech.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Both TextToSpeech engines created in onCreate register this activity as their init listener, so
 * onInit can run once per engine.
 */
public class GameActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

	/**
	 * preferences is the per-theme preference file chosen in onCreate and holds game mode,
	 * language and speech settings; defaultPrefs holds app-wide flags such as purchased and
	 * gamereset, plus the SQL condition fragments.
	 */
	ImageButton closeButton, checkButton; SharedPreferences preferences, defaultPrefs;
	/**
	 * These ints are resource ids resolved from theme attributes in onCreate, not colors or pixel
	 * values; they must pass through ContextCompat or ResourcesCompat before use.
	 */
	Resources resources; FlashcardDatabaseHelper database; int themeStyleRes, accentColorRes, accentAlphaRes, switchThumbRes, switchTrackRes, radiusRes;
	TextView cardText0, cardText1, cardText2, cardText3, cardText4, cardText5, cardText6, cardText7, cardText8, cardText9, cardText10, cardText11; Toast toast;
	/**
	 * adOpenCount counts banner openings; loadAds' listener replaces the banner with the donate
	 * strip once it exceeds two.
	 */
	ImageView mark0, mark1, mark2, mark3, mark4, mark5, mark6, mark7, mark8, mark9, mark10, mark11; int adOpenCount = 0;
	/**
	 * adClicked is also set to true for purchased installs, which makes finishRound skip both the
	 * interstitial and the donate screen; donateShown limits the donate screen to one showing per
	 * activity instance.
	 */
	InterstitialAd interstitialAd; Boolean adLoaded = false, adClicked = false, donateShown = false;
	/**
	 * cardStrings holds the formatted HTML for slot indices 0..11 and is read later by the flip
	 * animations' end listeners, not at the moment loadCards runs.
	 */
	ArrayList<TextView> cardTexts = new ArrayList<>(); ArrayList cardStrings = new ArrayList<>(); LinearLayout donateLayout;
	/**
	 * markDrawables lists six shapes, each twice, so positions 2k and 2k+1 share a shape: one per
	 * pair.
	 */
	ArrayList<ImageView> markViews = new ArrayList<>(); ArrayList markDrawables = new ArrayList(); MyApplication app; LinearLayout mobileAdLayout;
	/**
	 * shuffledIndices (0..11) places cards in mode 1; leftHalfIndices (0..5) and rightHalfIndices
	 * (6..11) place them in modes 2 and 3. All three are reshuffled on every deal.
	 */
	List shuffledIndices = new ArrayList(); List leftHalfIndices = new ArrayList(); List rightHalfIndices = new ArrayList();
	/**
	 * cardPairs[slot][0] is the card _id as text ("0" for an empty slot) and [1] is its language
	 * tag, "english" or "japanese". cardsPerRound must not exceed six, because each row fills two
	 * of twelve slots and each half list has six entries.
	 */
	String[][] cardPairs = new String[12][2]; private AdView adView; int cardsPerRound = 6;
	/**
	 * scrolledDuringTouch turns a gesture into a scroll so its ACTION_UP is not taken as a tap;
	 * awaitingFirstSelection alternates between first and second pick in modes 1 and 3.
	 */
	Boolean scrolledDuringTouch = false, ttsEnabled = false, awaitingFirstSelection = true;
	/**
	 * correctCount counts matched pairs from 0 to 5; in mode 2 it also names the left slot that
	 * holds the current prompt.
	 */
	String firstSelectedId = "", secondSelectedId = ""; int firstSelectedIndex, secondSelectedIndex, correctCount = 0;
	private TextToSpeech ttsEnglish, ttsJapanese; private SpeechPlayer hqTtsEnglish, hqTtsJapanese; int swipeThreshold = 150;
	/**
	 * touchStartY and scrollStartY are captured on ACTION_DOWN and used to compute manual
	 * scrolling on ACTION_MOVE; density is replaced by the real display density in onCreate.
	 */
	float touchStartY = 0.0f, touchY = 0.0f, scrollStartY = 0.0f; ArrayList<HtmlImageGetter> imageGetters = new ArrayList<>(); float density = 3;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); toast = new Toast(this);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Theme index 1..4 picks a style and its own preference file; 0 and any other value fall
		// back to the orange style and theme0, so each theme keeps separate game settings.
		switch (defaultPrefs.getInt("theme", 0)) {
			case 1: themeStyleRes = R.style.AppTheme_Green; preferences = getSharedPreferences("theme1", MODE_PRIVATE); break;
			case 2: themeStyleRes = R.style.AppTheme_Purple; preferences = getSharedPreferences("theme2", MODE_PRIVATE); break;
			case 3: themeStyleRes = R.style.AppTheme_Blue; preferences = getSharedPreferences("theme3", MODE_PRIVATE); break;
			case 4: themeStyleRes = R.style.AppTheme_Pink; preferences = getSharedPreferences("theme4", MODE_PRIVATE); break;
			default: themeStyleRes = R.style.AppTheme_Orange; preferences = getSharedPreferences("theme0", MODE_PRIVATE);
		}
		// setTheme comes before attribute resolution and setContentView so that both the resolved
		// ids and the inflated views use the chosen theme.
		setTheme(themeStyleRes); Resources.Theme theme = getTheme();
		TypedValue accentValue = new TypedValue(), accentAlphaValue = new TypedValue();
		// With resolveRefs true, resourceId holds the referenced color or drawable id, which is
		// what later getColor and getDrawable calls need.
		theme.resolveAttribute(R.attr.customColorAccent, accentValue, true);
		theme.resolveAttribute(R.attr.customColorAccentAlpha, accentAlphaValue, true);
		accentColorRes = accentValue.resourceId; accentAlphaRes = accentAlphaValue.resourceId;
		TypedValue switchThumb = new TypedValue(); theme.resolveAttribute(R.attr.customSwitchThumb, switchThumb, true);
		switchThumbRes = switchThumb.resourceId;
		TypedValue switchTrack = new TypedValue(); theme.resolveAttribute(R.attr.customSwitchBackground, switchTrack, true);
		switchTrackRes = switchTrack.resourceId;
		TypedValue radius = new TypedValue(); theme.resolveAttribute(R.attr.customRadius, radius, true);
		radiusRes = radius.resourceId;
		setContentView(R.layout.activity_game);
		// Each engine is picked by the package name stored in preferences; both report back to
		// onInit, which configures locale and voice.
		ttsEnglish = new TextToSpeech(this, this, preferences.getString("ttsengineE", "com.google.android.tts"));
		ttsJapanese = new TextToSpeech(this, this, preferences.getString("ttsengineJ", "com.google.android.tts"));
		// The high-quality players are built from stored locale and voice names; when nothing is
		// stored, the Japanese one also gets the en-US defaults.
		hqTtsEnglish = new SpeechPlayer(this, this, preferences.getString("hqlocale_e", "en-US"), preferences.getString("hqvoice_e", "en-US-Wavenet-A"), preferences);
		hqTtsJapanese = new SpeechPlayer(this, this, preferences.getString("hqlocale_j", "en-US"), preferences.getString("hqvoice_j", "en-US-Wavenet-A"), preferences);
		database = new FlashcardDatabaseHelper(getApplicationContext());
		resources = getResources();
		density = resources.getDisplayMetrics().density;
		// Vertical movement beyond this distance counts as a scroll rather than a tap
		swipeThreshold = (int) (0.2 * resources.getDisplayMetrics().densityDpi);
		// The donate button and the whole donate strip both open SettingsActivity with the
		// askdonate extra.
		donateLayout = findViewById(R.id.donateL); Button donateButton = findViewById(R.id.donateB);
		donateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), SettingsActivity.class);
				intent.putExtra("askdonate", true);
				startActivity(intent); }} );
		donateLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), SettingsActivity.class);
				intent.putExtra("askdonate", true);
				startActivity(intent); }} );
		// gamereset is cleared because this launch deals a fresh board anyway; onResume reloads
		// only if the flag is set again while the activity exists.
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putBoolean("gamereset", false); editor.apply();
		app = (MyApplication)getApplication();
		mobileAdLayout = findViewById(R.id.mobLinear);
		// For purchased installs both ad containers are hidden and adClicked is set, so the
		// interstitial path in finishRound is never taken.
		if (!defaultPrefs.getBoolean("purchased", false)) {
			// The minimum height reserves the smart banner's space before an ad arrives, so the
			// layout does not jump.
			adView = findViewById(R.id.adView); adView.setMinimumHeight(AdSize.SMART_BANNER.getHeightInPixels(this)); loadAds();
		} else {
			mobileAdLayout.setVisibility(View.GONE);
			findViewById(R.id.adView).setVisibility(View.GONE);
			adClicked = true; }
		ImageButton button = findViewById(R.id.buttonback);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going back starts MainActivity and finishes this one, so onDestroy runs its
				// numorder reset.
				Intent intent = new Intent(getApplication(), MainActivity.class);
				startActivity(intent); finish(); }} );
		ImageView settingButton = findViewById(R.id.settingButton);
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The settings dialog is built in code: a centered title above a scrolling column
				// of two theme-styled switches.
				AlertDialog.Builder alert = new AlertDialog.Builder(GameActivity.this);
				TextView titleText = new TextView(GameActivity.this); LinearLayout layout = new LinearLayout(GameActivity.this); layout.setOrientation(LinearLayout.VERTICAL);
				titleText.setGravity(Gravity.CENTER); titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); titleText.setTextSize(15);
				titleText.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.colorPrimaryDark)); titleText.setPadding((int)(2 * density), (int)(2 * density), (int)(2 * density), (int)(2 * density));
				titleText.setText(R.string.gamesetting);
				ScrollView scrollView = new ScrollView(GameActivity.this);
				LinearLayout switchLayout = new LinearLayout(GameActivity.this);
				switchLayout.setPadding((int)(8 * density), (int)(8 * density), (int)(8 * density), (int)(4 * density)); switchLayout.setOrientation(LinearLayout.VERTICAL);
				ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, (int)(8 * density));
				SwitchCompat detailSwitch = new SwitchCompat(new ContextThemeWrapper(GameActivity.this, themeStyleRes));
				detailSwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, switchThumbRes, getTheme()));
				detailSwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, switchTrackRes, getTheme()));
				detailSwitch.setText(getString(R.string.gamesetting1));
				detailSwitch.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.color666));
				detailSwitch.setLayoutParams(layoutParams);
				// Both switches default to off; off means loadCards removes example lines and
				// strips bracket markup from card text.
				detailSwitch.setChecked(preferences.getBoolean("gamedetail", false));
				SwitchCompat exampleSwitch = new SwitchCompat(new ContextThemeWrapper(GameActivity.this, themeStyleRes));
				exampleSwitch.setThumbDrawable(ResourcesCompat.getDrawable(resources, switchThumbRes, getTheme()));
				exampleSwitch.setTrackDrawable(ResourcesCompat.getDrawable(resources, switchTrackRes, getTheme()));
				exampleSwitch.setText(getString(R.string.gamesetting2));
				exampleSwitch.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.color666));
				exampleSwitch.setLayoutParams(layoutParams);
				exampleSwitch.setChecked(preferences.getBoolean("gameexample", false));
				switchLayout.addView(detailSwitch); switchLayout.addView(exampleSwitch);
				scrollView.addView(switchLayout);
				layout.addView(titleText); layout.addView(scrollView);
				alert.setView(layout);
				alert.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				alert.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// OK saves both switches and deals a new board so the new filtering
							// takes effect at once; Cancel writes nothing.
							public void onClick(DialogInterface dialog, int whichButton) {
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean("gamedetail", detailSwitch.isChecked());
								editor.putBoolean("gameexample", exampleSwitch.isChecked());
								editor.apply();
								loadCards();
							}
						});
				alert.show();
			}} );
		final ImageView ttsButton = findViewById(R.id.ttsButton);
		ttsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Turning speech off stops whatever any of the four players is saying; turning it
				// on only recolors the button, and speech starts with the next reveal or tap.
				if (ttsEnabled) {
					ttsEnabled = false;
					ttsButton.setColorFilter(ContextCompat.getColor(GameActivity.this, R.color.colorPrimary));
					if (ttsEnglish != null && ttsEnglish.isSpeaking()) {
						ttsEnglish.stop();
					}
					if (ttsJapanese != null && ttsJapanese.isSpeaking()) {
						ttsJapanese.stop();
					}
					if (hqTtsEnglish.isPlaying() || hqTtsJapanese.isPlaying()) {
						hqTtsEnglish.stop(); hqTtsJapanese.stop(); }
				} else {
					ttsEnabled = true;
					ttsButton.setColorFilter(ContextCompat.getColor(GameActivity.this, accentColorRes));
				}
			}} );
		final ImageView gameButton = findViewById(R.id.gameButton);
		gameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				// The mode cycles 1 → 2 → 3 → 1, starting from 2 when unset; every change deals a
				// fresh board in the new layout.
				switch (preferences.getInt("gamemode", 2)) {
					case 1: editor.putInt("gamemode", 2); gameButton.setImageResource(R.drawable.ic_menu_game2);
						gameButton.setColorFilter(ContextCompat.getColor(GameActivity.this, accentColorRes)); break;
					case 2: editor.putInt("gamemode", 3); gameButton.setImageResource(R.drawable.ic_menu_game3);
						gameButton.setColorFilter(ContextCompat.getColor(GameActivity.this, R.color.BackgroundLight)); break;
					case 3: editor.putInt("gamemode", 1); gameButton.setImageResource(R.drawable.ic_menu_game3);
						gameButton.setColorFilter(ContextCompat.getColor(GameActivity.this, accentColorRes)); }
				editor.apply(); loadCards();
			}} );
		cardText0 = findViewById(R.id.cardText0);
		cardText1 = findViewById(R.id.cardText1);
		cardText2 = findViewById(R.id.cardText2);
		cardText3 = findViewById(R.id.cardText3);
		cardText4 = findViewById(R.id.cardText4);
		cardText5 = findViewById(R.id.cardText5);
		cardText6 = findViewById(R.id.cardText6);
		cardText7 = findViewById(R.id.cardText7);
		cardText8 = findViewById(R.id.cardText8);
		cardText9 = findViewById(R.id.cardText9);
		cardText10 = findViewById(R.id.cardText10);
		cardText11 = findViewById(R.id.cardText11);
		// The order of cardTexts and markViews defines slot indices 0..11 everywhere in the class,
		// so the two lists must stay aligned.
		cardTexts.add(cardText0); cardTexts.add(cardText1); cardTexts.add(cardText2); cardTexts.add(cardText3);
		cardTexts.add(cardText4); cardTexts.add(cardText5); cardTexts.add(cardText6); cardTexts.add(cardText7);
		cardTexts.add(cardText8); cardTexts.add(cardText9); cardTexts.add(cardText10); cardTexts.add(cardText11);
		mark0 = findViewById(R.id.mark0);
		mark1 = findViewById(R.id.mark1);
		mark2 = findViewById(R.id.mark2);
		mark3 = findViewById(R.id.mark3);
		mark4 = findViewById(R.id.mark4);
		mark5 = findViewById(R.id.mark5);
		mark6 = findViewById(R.id.mark6);
		mark7 = findViewById(R.id.mark7);
		mark8 = findViewById(R.id.mark8);
		mark9 = findViewById(R.id.mark9);
		mark10 = findViewById(R.id.mark10);
		mark11 = findViewById(R.id.mark11);
		mark0.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark1.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark2.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark3.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark4.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark5.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark6.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark7.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark8.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark9.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark10.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		mark11.setColorFilter(ContextCompat.getColor(this, accentAlphaRes));
		markViews.add(mark0); markViews.add(mark1); markViews.add(mark2); markViews.add(mark3);
		markViews.add(mark4); markViews.add(mark5); markViews.add(mark6); markViews.add(mark7);
		markViews.add(mark8); markViews.add(mark9); markViews.add(mark10); markViews.add(mark11);
		// Consecutive equal entries give both cards of a row the same mark; loadCards indexes this
		// list by 2k in modes 2 and 3 and by position in mode 1.
		markDrawables.add(R.drawable.mark_circle);
		markDrawables.add(R.drawable.mark_circle);
		markDrawables.add(R.drawable.mark_star);
		markDrawables.add(R.drawable.mark_star);
		markDrawables.add(R.drawable.mark_spade);
		markDrawables.add(R.drawable.mark_spade);
		markDrawables.add(R.drawable.mark_heart);
		markDrawables.add(R.drawable.mark_heart);
		markDrawables.add(R.drawable.mark_dia);
		markDrawables.add(R.drawable.mark_dia);
		markDrawables.add(R.drawable.mark_club);
		markDrawables.add(R.drawable.mark_club);
		// Hardware layers keep the frequent 3D flip animations on cards and marks smooth.
		for (TextView target : cardTexts) {
			target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		for (ImageView target : markViews) {
			target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		closeButton = findViewById(R.id.closeButton);
		checkButton = findViewById(R.id.checkButton);
		// The close and check images are layer lists: the front layers take the accent tint and
		// the check's middle layer takes the light background tint.
		LayerDrawable closeLayerDrawable = (LayerDrawable) closeButton.getDrawable();
		Drawable closeDrawable = closeLayerDrawable.findDrawableByLayerId(R.id.front);
		closeDrawable = DrawableCompat.wrap(closeDrawable);
		DrawableCompat.setTint(closeDrawable, ContextCompat.getColor(this, accentColorRes));
		LayerDrawable checkLayerDrawable = (LayerDrawable) checkButton.getDrawable();
		Drawable checkDrawable = checkLayerDrawable.findDrawableByLayerId(R.id.front);
		checkDrawable = DrawableCompat.wrap(checkDrawable);
		DrawableCompat.setTint(checkDrawable, ContextCompat.getColor(this, accentColorRes));
		Drawable checkDrawable2 = checkLayerDrawable.findDrawableByLayerId(R.id.middle);
		checkDrawable2 = DrawableCompat.wrap(checkDrawable2);
		DrawableCompat.setTint(checkDrawable2, ContextCompat.getColor(this, R.color.BackgroundLight));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reached only in mode 1 with a pending pair. If the two picks really were a pair
				// but the player chose close, that card is flagged missed (numorder 1) so it is
				// dealt first next time; either way both flip face down.
				if (firstSelectedId.equals(secondSelectedId)) {
					SQLiteDatabase db = database.getWritableDatabase();
					StringBuilder query = new StringBuilder()
						.append(" UPDATE")
						.append(" cardstable")
						.append(" SET")
						.append(" numorder = 1")
						.append(" WHERE")
						.append(" _id = ")
						.append(cardPairs[firstSelectedIndex][0])
						.append(";");
					// rawQuery only prepares the statement, so moveToNext is what actually runs
					// the UPDATE. An exception skips setTransactionSuccessful, and endTransaction
					// then rolls back.
					db.beginTransaction(); Cursor cursor = null;
					try {
						cursor = db.rawQuery(query.toString(), null);
						cursor.moveToNext(); db.setTransactionSuccessful();
					} catch (Exception e) {
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						db.endTransaction();
					}
				}
				clearSelectedCards();
			}
		});
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A matching pair shows both marks. When correctCount is already 5, this is the
				// sixth pair and the round ends instead of counting up.
				if (firstSelectedId.equals(secondSelectedId)) {
					markViews.get(firstSelectedIndex).setVisibility(View.VISIBLE);
					markViews.get(secondSelectedIndex).setVisibility(View.VISIBLE);
					if (correctCount == 5) {
						finishRound();
					} else {
						correctCount++;
					}
				} else {
					// The previous toast is cancelled and replaced, so rapid wrong answers do not
					// queue messages.
					toast.cancel();
					toast = new Toast(GameActivity.this);
					MyApplication.showCustomToast(GameActivity.this, getString(R.string.wrong), Toast.LENGTH_SHORT, toast);
					clearSelectedCards();
					// Flag both cards of the wrong pair as missed
					SQLiteDatabase db = database.getWritableDatabase();
					StringBuilder query = new StringBuilder()
						.append(" UPDATE")
						.append(" cardstable")
						.append(" SET")
						.append(" numorder = 1")
						.append(" WHERE")
						.append(" _id = ")
						.append(cardPairs[firstSelectedIndex][0])
						.append(" OR")
						.append(" _id = ")
						.append(cardPairs[secondSelectedIndex][0])
						.append(";");
					db.beginTransaction(); Cursor cursor = null;
					try {
						cursor = db.rawQuery(query.toString(), null);
						cursor.moveToNext(); db.setTransactionSuccessful();
					} catch (Exception e) {
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						db.endTransaction();
					}
				}
				// Disabling both buttons is what lets the mode 1 touch handler accept new picks,
				// since it requires close to be disabled.
				closeButton.setEnabled(false);
				checkButton.setEnabled(false);
			}
		});
		// The index lists are filled once here; loadCards only reshuffles them.
		for (int i = 0; i < 12; i++) {
			shuffledIndices.add(i);
			if (i < 6) {
				leftHalfIndices.add(i);
			} else {
				rightHalfIndices.add(i);
			}
		}
		int index = 0;
		for (final TextView target : cardTexts) {
			target.setMovementMethod(ScrollingMovementMethod.getInstance());
			// position captures this slot's fixed index for its own listener; the list order above
			// defines it.
			final int position = index++;
			target.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							// A release counts as a tap only when the gesture never moved past
							// swipeThreshold.
							if (!scrolledDuringTouch) {
								switch (preferences.getInt("gamemode", 2)) {
									case 1:
										// Mode 1 accepts a pick only if the card is unmatched, no
										// pair is waiting on close or check, and it is not the
										// first pick tapped again. The second pick enables both
										// buttons and waits for the player.
										if (markViews.get(position).getVisibility() == View.GONE && !closeButton.isEnabled()
												&& (awaitingFirstSelection || firstSelectedIndex != position)) {
											if (awaitingFirstSelection) {
												firstSelectedId = cardPairs[position][0];
												firstSelectedIndex = position;
												awaitingFirstSelection = false;
											} else {
												secondSelectedId = cardPairs[position][0];
												secondSelectedIndex = position;
												awaitingFirstSelection = true;
												closeButton.setEnabled(true);
												checkButton.setEnabled(true);
											}
											showCardText(position);
										} else {
											// Otherwise, a tap on a blank back does nothing, and a
											// tap on a visible face speaks it when speech is on.
											if (target.getText().equals("")) {
												break;
											}
											if (ttsEnabled) {
												speakText(CardActivity.prepareForSpeech(target.getText().toString()), cardPairs[position][1]);
											}
											break;
										}
										break;
									case 2:
										// Mode 2 answers are unmatched cards in the translateinto
										// language. Each is checked against the prompt in left
										// slot correctCount. For example, with correctCount 2 and
										// slot 2 holding id 17, tapping right slot 8 with id 17
										// marks slot 8 and reveals prompt slot 3.
										if (markViews.get(position).getVisibility() == View.GONE && cardPairs[position][1].equals(preferences.getString("translateinto", "japanese"))) {
											if (cardPairs[correctCount][0].equals(cardPairs[(position)][0])) {
												markViews.get(position).setVisibility(View.VISIBLE);
												if (correctCount == 5) {
													finishRound();
												} else {
													// The answered prompt is dimmed to the dark color
													// before showCardBack reveals the next one at the
													// incremented index.
													cardTexts.get(correctCount).setTextColor(ContextCompat.getColor(GameActivity.this, R.color.colorPrimaryDark));
													showCardBack(++correctCount);
												}
											} else {
												// A wrong answer flags both the prompt card and the
												// tapped card as missed; the prompt stays in place
												// for another try.
												toast.cancel();
												toast = new Toast(GameActivity.this);
												MyApplication.showCustomToast(GameActivity.this, getString(R.string.wrong), Toast.LENGTH_SHORT, toast);
												SQLiteDatabase db = database.getWritableDatabase();
												StringBuilder query = new StringBuilder()
													.append(" UPDATE")
													.append(" cardstable")
													.append(" SET")
													.append(" numorder = 1")
													.append(" WHERE")
													.append(" _id = ")
													.append(cardPairs[correctCount][0])
													.append(" OR")
													.append(" _id = ")
													.append(cardPairs[position][0])
													.append(";");
												db.beginTransaction(); Cursor cursor = null;
												try {
													cursor = db.rawQuery(query.toString(), null);
													cursor.moveToNext(); db.setTransactionSuccessful();
												} catch (Exception e) {
												} finally {
													if (cursor != null) {
														cursor.close();
													}
													db.endTransaction();
												}
											}
											break;
										}
										// Taps that are not answers (prompts, matched cards, or
										// cards in the other language) only speak the card.
										if (ttsEnabled) {
											speakText(CardActivity.prepareForSpeech(target.getText().toString()), cardPairs[position][1]);
										}
										break;
									case 3:
										// Mode 3 speaks every tap before judging it, including
										// taps on already matched cards.
										if (ttsEnabled) {
											speakText(CardActivity.prepareForSpeech(target.getText().toString()), cardPairs[position][1]);
										}
										if (markViews.get(position).getVisibility() == View.GONE) {
											// The first pick's mark is shown at once as a
											// selection marker; because the mark is then visible,
											// tapping the same card again is filtered out by the
											// visibility check.
											if (awaitingFirstSelection) {
												firstSelectedId = cardPairs[position][0];
												firstSelectedIndex = position;
												awaitingFirstSelection = false;
												markViews.get(position).setVisibility(View.VISIBLE);
												break;
											} else {
												secondSelectedId = cardPairs[position][0];
												secondSelectedIndex = position;
												awaitingFirstSelection = true;
												// A second pick with the same id keeps the first
												// mark and shows this one; the sixth pair ends the
												// round.
												if (firstSelectedId.equals(secondSelectedId)) {
													markViews.get(position).setVisibility(View.VISIBLE);
													if (correctCount == 5) {
														finishRound();
													} else {
														correctCount++;
														break;
													}
												} else {
													toast.cancel();
													toast = new Toast(GameActivity.this);
													MyApplication.showCustomToast(GameActivity.this, getString(R.string.wrong), Toast.LENGTH_SHORT, toast);
													// On a mismatch the first pick's marker is hidden
													// again and both cards are flagged missed; the
													// second pick never had a mark shown.
													markViews.get(firstSelectedIndex).setVisibility(View.GONE);
													SQLiteDatabase db = database.getWritableDatabase();
													StringBuilder query = new StringBuilder()
														.append(" UPDATE")
														.append(" cardstable")
														.append(" SET")
														.append(" numorder = 1")
														.append(" WHERE")
														.append(" _id = ")
														.append(cardPairs[firstSelectedIndex][0])
														.append(" OR")
														.append(" _id = ")
														.append(cardPairs[secondSelectedIndex][0])
														.append(";");
													db.beginTransaction(); Cursor cursor = null;
													try {
														cursor = db.rawQuery(query.toString(), null);
														cursor.moveToNext(); db.setTransactionSuccessful();
													} catch (Exception e) {
													} finally {
														if (cursor != null) {
															cursor.close();
														}
														db.endTransaction();
													}
												}
											}
										} else {
											break;
										}
										break;
								}
							} else {
								break;
							}
							break;
						case MotionEvent.ACTION_DOWN:
							// Each gesture starts unflagged, remembering the finger position and
							// the view's current scroll offset.
							scrolledDuringTouch = false;
							touchStartY = event.getY();
							scrollStartY = v.getScrollY();
							break;
						case MotionEvent.ACTION_MOVE:
							touchY = event.getY();
							if (!scrolledDuringTouch && Math.abs(touchY - touchStartY) > swipeThreshold) {
								scrolledDuringTouch = true;
							}
							// Scrolling is done by hand. maxScroll is the bottom of the last text
							// line minus the view height. For example, with scrollStartY 0,
							// touchStartY 300 and touchY 200, the target is 100; if maxScroll is
							// 60, it is clamped to 60. Text that fits gives maxScroll ≤ 0, and
							// nothing scrolls.
							Rect bounds = new Rect();
							target.getLineBounds(target.getLineCount() - 1, bounds);
							int maxScroll = bounds.bottom - v.getHeight();
							if (maxScroll > 0) {
								int scrollTo = (int) scrollStartY + (int) touchStartY - (int) touchY;
								if (scrollTo < 0) {
									scrollTo = 0;
								} else if (scrollTo > maxScroll) {
									scrollTo = maxScroll;
								}
								v.scrollTo(0, scrollTo);
							}
					}
					// Returning false lets the movement method and the view's own handling still
					// receive every event.
					return false;
				}
			});
		}
		// Sets the mode button's icon and tint to match the stored mode, using the same pairs the
		// cycling handler applies.
		switch (preferences.getInt("gamemode", 2)) {
			case 1: gameButton.setImageResource(R.drawable.ic_menu_game3);
				gameButton.setColorFilter(ContextCompat.getColor(this, accentColorRes)); break;
			case 2: gameButton.setImageResource(R.drawable.ic_menu_game2);
				gameButton.setColorFilter(ContextCompat.getColor(this, accentColorRes)); break;
			case 3: gameButton.setImageResource(R.drawable.ic_menu_game3);
				gameButton.setColorFilter(ContextCompat.getColor(this, R.color.BackgroundLight)); break;
		}
		loadCards();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int orientation = newConfig.orientation;
        // Rotation reapplies immersive mode and resizes the donate strip: 32 dp in landscape, 50
        // dp otherwise.
        MainActivity.applyImmersiveMode(orientation, this);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			donateLayout.getLayoutParams().height = (int)(32 * density);
		} else {
			donateLayout.getLayoutParams().height = (int)(50 * density);
		}
		// The smart banner is torn down and rebuilt under the same view id so a new ad is
		// requested for the new orientation. loadAds also reloads the interstitial when consent is
		// already settled.
		if (adView != null && !defaultPrefs.getBoolean("purchased", false)) {
			adView.pause(); adView.destroy();
			mobileAdLayout.removeView(adView);
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			adView.setId(R.id.adView);
			mobileAdLayout.addView(adView);
			loadAds();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Pending image loads started by buildFormattedText are cancelled so they do not touch
		// views after destruction.
		for (HtmlImageGetter getter : imageGetters) {
			getter.cancelTasks();
		}
		// With no alarm pending (alarmno 0), the current screen is recorded as main and every
		// dealt or missed flag is cleared back to 0, so the next session starts unflagged.
		if (defaultPrefs.getInt("alarmno", 0) == 0) {
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putString("activity", "main");
			editor.apply();
			SQLiteDatabase db = database.getWritableDatabase();
			StringBuilder query = new StringBuilder()
				.append(" UPDATE")
				.append(" cardstable")
				.append(" SET")
				.append(" numorder = 0")
				.append(" WHERE")
				.append(" numorder >= -1;");
			db.beginTransaction(); Cursor cursor = null;
			try {
				cursor = db.rawQuery(query.toString(), null);
				cursor.moveToNext(); db.setTransactionSuccessful();
			} catch (SQLiteException e) {
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
		}
		if (adView != null) {
            adView.destroy();
        }
		// Each platform engine is stopped if speaking and then shut down; both SpeechPlayers are
		// released.
		if (ttsEnglish != null) {
			if (ttsEnglish.isSpeaking()) {
				ttsEnglish.stop();
			}
			ttsEnglish.shutdown();
		}
		if (ttsJapanese != null) {
			if (ttsJapanese.isSpeaking()) {
				ttsJapanese.stop();
			}
			ttsJapanese.shutdown();
		}
		hqTtsEnglish.release();
		hqTtsJapanese.release();
		super.onDestroy();
	}

	@Override
	public void onInit(final int status) {
		// Configuration runs on a new thread. A successful init from either engine configures
		// both. The Japanese engine is set up only inside the branch where the English locale is
		// available.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if (status == TextToSpeech.SUCCESS) {
					Locale locale = CardActivity.parseLocale(preferences.getString("locale_e", "en_US"));
					if (ttsEnglish != null && ttsEnglish.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
						ttsEnglish.setLanguage(locale);
						if (Build.VERSION.SDK_INT >= 21) {
							// On API 21 and later, a stored voice name is matched exactly against
							// the engine's voices. A NullPointerException from getVoices is
							// swallowed, and the engine keeps its default voice.
							if (!preferences.getString("voice_e", "").equals("")) {
								Set<Voice> vs = null;
								try {
									vs = ttsEnglish.getVoices();
								} catch (NullPointerException e) {
								}
								if (vs != null) {
									for (Voice v : vs) {
										if (v.getName().equals(preferences.getString("voice_e", ""))) {
											ttsEnglish.setVoice(v);
										}
									}
								}
							}
						}
						// The Japanese-side locale falls back to the device's default locale when
						// none is stored.
						locale = CardActivity.parseLocale(preferences.getString("locale_j", Locale.getDefault().toString()));
						if (ttsJapanese != null) {
							if (ttsJapanese.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
								ttsJapanese.setLanguage(locale);
							}
							if (Build.VERSION.SDK_INT >= 21) {
								if (!preferences.getString("voice_j", "").equals("")) {
									Set<Voice> vs = null;
									try {
										vs = ttsJapanese.getVoices();
									} catch (NullPointerException e) {
									}
									if (vs != null) {
										for (Voice v : vs) {
											if (v.getName().equals(preferences.getString("voice_j", ""))) {
												ttsJapanese.setVoice(v);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// Besides pausing the banner, this hands off to the shared helper that removes the app
		// notification when it is no longer needed.
		MyApplication.deleteNotificationIfUnused(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The alarm is cancelled while the game is in front. "game" recorded here pairs with the
		// "main" that onDestroy writes.
		MyApplication.cancelAlarm(this);
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putString("activity", "game");
		editor.apply();
		if (adView != null && !defaultPrefs.getBoolean("purchased", false)) {
			adView.resume();
		}
		// Another screen can set gamereset to ask for a fresh deal; it is cleared before reloading
		// so the reload happens only once.
		if (defaultPrefs.getBoolean("gamereset", false)) {
			editor = defaultPrefs.edit();
			editor.putBoolean("gamereset", false);
			editor.apply(); loadCards();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window regains focus, for example after a dialog closes, immersive mode
		// and the donate strip height are reapplied.
		if (hasFocus) {
			int orientation = resources.getConfiguration().orientation;
            MainActivity.applyImmersiveMode(orientation, this);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				donateLayout.getLayoutParams().height = (int)(32 * density);
			} else {
				donateLayout.getLayoutParams().height = (int)(50 * density);
			}
        }
	}

	public String stripImageMarkup(String input) {
		String[] tmpParts = input.split("\\[");
		StringBuilder tmpStr = new StringBuilder();
		if (!input.startsWith("[")) {
			tmpStr.append(tmpParts[0]);
		}
		for (String s : tmpParts) {
			if (s.startsWith("dAFc")) {
				tmpStr.append("["); tmpStr.append(s);
			} else if (s.startsWith("http")) {
				if (s.contains(".jpg]") || s.contains(".JPG]") || s.contains(".jpeg]") || s.contains(".JPEG]") || s.contains(".gif]") || s.contains(".GIF]") || s.contains(".png]") || s.contains(".PNG]")) {
					tmpStr.append("["); tmpStr.append(s);
				} else if (!s.endsWith("]") && s.contains("]")) {
					tmpStr.append(s.substring(s.lastIndexOf("]") + 1));
				}
			} else if (!s.endsWith("]") && s.contains("]")) {
				tmpStr.append(s.substring(s.lastIndexOf("]") + 1));
			}
		}
		return tmpStr.toString().trim();
	}
	
	/**
	 * Drops every line that starts with the R.string.eg marker and cuts other lines just before
	 * the marker. For example, "walk<eg>he walks" becomes "walk". Lines without the marker are
	 * kept whole, and the result is trimmed.
	 */
	public String removeExampleLines(String input) {
		String[] tmpParts = input.split("\n");
		StringBuilder tmpStr = new StringBuilder();
		for (String s : tmpParts) {
			int index = s.indexOf(getString(R.string.eg));
			if (index == -1) {
				tmpStr.append(s); tmpStr.append("\n");
			} else if (index > 0) {
				tmpStr.append(s.replace(s.substring(index), "")); tmpStr.append("\n");
			}
		}
		return tmpStr.toString().trim();
	}

	/**
	 * Each call creates a new HtmlImageGetter and keeps it in imageGetters so loadCards and
	 * onDestroy can cancel its image tasks. The text is parsed in compact HTML mode.
	 */
	public Spanned buildFormattedText(String str, TextView textView) {
		imageGetters.add(new HtmlImageGetter(this, textView, false, null));
		return HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT, imageGetters.get(imageGetters.size() - 1), null);
	}

	public void loadCards() {
		// Image loads from the previous board are cancelled and forgotten before new text is
		// built.
		for (HtmlImageGetter getter : imageGetters) {
			getter.cancelTasks();
		}
		imageGetters.clear();
		SQLiteDatabase db = database.getWritableDatabase();
		// Counts unflagged (0), missed (1) and higher-numbered cards within the user's filters.
		// Both stored fragments are appended verbatim, followed by a closing parenthesis.
		StringBuilder query = new StringBuilder()
			.append(" SELECT")
			.append(" COUNT(numorder = 0 OR null)")
			.append(", COUNT(numorder = 1 OR null)")
			.append(", COUNT(numorder > 1 OR null)")
			.append(" FROM")
			.append(" cardstable")
			.append(" WHERE")
			.append(" ")
			.append (defaultPrefs.getString("conditionssql", " numorder = 0"))
			.append (defaultPrefs.getString("tagconditionssql", " tag != ''"))
			.append(")")
			.append(";");
		Cursor cursor = null; boolean noMoreCards = false;
		try {
			cursor = db.rawQuery(query.toString(), null);
			while (cursor.moveToNext()) {
				// The table is reset when nothing is left to deal, or when any card has a numorder
				// above 1. For example, counts of 0, 0, 0 after every filtered card was dealt (all
				// -1) trigger a reset of every flag to 0.
				if ((cursor.getInt(0) == 0 && cursor.getInt(1) == 0) || cursor.getInt(2) != 0) {
					noMoreCards = true;
				}
			}
		} catch (SQLiteException e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		if (noMoreCards) {
			db = database.getWritableDatabase();
			query = new StringBuilder()
				.append(" UPDATE")
				.append(" cardstable")
				.append(" SET")
				.append(" numorder = 0")
				.append(" WHERE")
				.append(" numorder >= -1;");
			db.beginTransaction();
			cursor = null;
			try {
				cursor = db.rawQuery(query.toString(), null);
				cursor.moveToNext(); db.setTransactionSuccessful();
			} catch (SQLiteException e) {
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
		}
		// Every slot starts empty with id "0", so slots left unfilled by a short query stay blank
		// and harmless in the later UPDATE.
		cardStrings.clear();
		for (int i = 0; i < 12; i++) {
			cardStrings.add("");
			cardPairs[i] = new String[]{"0", ""};
		}
		// Modes 2 and 3 need no close or check buttons and show the ad strip instead, if a banner
		// still exists; mode 1 hides the strip to make room for the buttons.
		if (preferences.getInt("gamemode", 2) > 1) {
			if (adView != null && !defaultPrefs.getBoolean("purchased", false)) {
				mobileAdLayout.setVisibility(View.VISIBLE);
			}
			closeButton.setVisibility(View.GONE);
			checkButton.setVisibility(View.GONE);
		} else {
			mobileAdLayout.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			checkButton.setVisibility(View.VISIBLE);
		}
		awaitingFirstSelection = true;
		correctCount = 0; int i = 0;
		// Each slot is reset and its mode-specific flip started. The end listeners run about 140
		// ms later on the UI thread, after this method has returned, so they see the cardStrings
		// and cardPairs filled below.
		for (TextView target : cardTexts) {
			target.scrollTo(0, 0);
			target.setTextColor(ContextCompat.getColor(this, accentColorRes));
			target.setText("");
			markViews.get(i).setVisibility(View.GONE);
			switch (preferences.getInt("gamemode", 2)) {
				case 1: flipCardToBack(i); break;
				case 2: revealCardFace(i); break;
				case 3: showCardAnswer(i);
			}
			i++;
		}
		closeButton.setEnabled(false);
		checkButton.setEnabled(false);
		Collections.shuffle(shuffledIndices); Collections.shuffle(leftHalfIndices); Collections.shuffle(rightHalfIndices);
		// The order clause comes from preferences and is appended verbatim after numorder DESC.
		String order = preferences.getString("order", "inputdate DESC");
		db = database.getWritableDatabase();
		// Sorting by numorder DESC puts missed cards (1) first, then unflagged ones (0), then
		// already dealt ones (-1), so missed cards come back in the next round.
		query = new StringBuilder()
			.append(" SELECT")
			.append(" _id,english,japanese")
			.append(" FROM")
			.append(" cardstable")
			.append(" WHERE")
			.append(" ")
			.append(" numorder >= -1")
			.append(" AND")
			.append(" ")
			.append (defaultPrefs.getString("conditionssql", " numorder = 0"))
			.append (defaultPrefs.getString("tagconditionssql", " tag != ''"))
			.append(")")
			.append(" ORDER BY")
			.append(" numorder DESC,")
			.append(order)
			.append(" LIMIT ")
			.append(cardsPerRound)
			.append(";");
		cursor = null; int idIndex;
		try {
			cursor = db.rawQuery(query.toString(), null); idIndex = 0;
			while (cursor.moveToNext()) {
				String frontText = cursor.getString(1), backText = cursor.getString(2);
				// With the example switch off, example lines are removed; with the detail switch
				// off, bracket markup is stripped; both run before the shared HTML formatting.
				if (!preferences.getBoolean("gameexample", false)) {
					frontText = removeExampleLines(frontText);
					backText = removeExampleLines(backText);
				}
				if (!preferences.getBoolean("gamedetail", false)) {
					frontText = stripImageMarkup(frontText);
					backText = stripImageMarkup(backText);
				}
				frontText = CardActivity.formatCardHtml(frontText, this);
				backText = CardActivity.formatCardHtml(backText, this);
				// In modes 2 and 3, row k goes to left slot leftHalfIndices[k] and right slot
				// rightHalfIndices[k], both with mark 2k. The translatefrom language always lands
				// on the left.
				if (preferences.getInt("gamemode", 2) > 1) {
					if (preferences.getString("translatefrom", "english").equals("english")) {
						cardStrings.set(((int)leftHalfIndices.get(idIndex)), frontText);
						cardPairs[((int)leftHalfIndices.get(idIndex))][0] = cursor.getString(0);
						cardPairs[((int)leftHalfIndices.get(idIndex))][1] = "english";
						markViews.get(((int)leftHalfIndices.get(idIndex))).setImageResource((int)markDrawables.get(idIndex * 2));
						cardStrings.set(((int)rightHalfIndices.get(idIndex)), backText);
						cardPairs[((int)rightHalfIndices.get(idIndex))][0] = cursor.getString(0);
						cardPairs[((int)rightHalfIndices.get(idIndex))][1] = "japanese";
						markViews.get(((int)rightHalfIndices.get(idIndex))).setImageResource((int)markDrawables.get(idIndex * 2));
					} else {
						cardStrings.set(((int)leftHalfIndices.get(idIndex)), backText);
						cardPairs[((int)leftHalfIndices.get(idIndex))][0] = cursor.getString(0);
						cardPairs[((int)leftHalfIndices.get(idIndex))][1] = "japanese";
						markViews.get(((int)leftHalfIndices.get(idIndex))).setImageResource((int)markDrawables.get(idIndex * 2));
						cardStrings.set(((int)rightHalfIndices.get(idIndex)), frontText);
						cardPairs[((int)rightHalfIndices.get(idIndex))][0] = cursor.getString(0);
						cardPairs[((int)rightHalfIndices.get(idIndex))][1] = "english";
						markViews.get(((int)rightHalfIndices.get(idIndex))).setImageResource((int)markDrawables.get(idIndex * 2));
					}
				} else {
					// In mode 1, idIndex advances once inside and once at the end, so row k fills
					// shuffled positions 2k and 2k+1 with front and back. Each of those slots gets
					// mark 2k or 2k+1, which are the same shape.
					cardStrings.set(((int)shuffledIndices.get(idIndex)), frontText);
					cardPairs[((int)shuffledIndices.get(idIndex))][0] = cursor.getString(0);
					cardPairs[((int)shuffledIndices.get(idIndex))][1] = "english";
					markViews.get(((int)shuffledIndices.get(idIndex))).setImageResource((int)markDrawables.get(idIndex));
					idIndex++;
					cardStrings.set(((int)shuffledIndices.get(idIndex)), backText);
					cardPairs[((int)shuffledIndices.get(idIndex))][0] = cursor.getString(0);
					cardPairs[((int)shuffledIndices.get(idIndex))][1] = "japanese";
					markViews.get(((int)shuffledIndices.get(idIndex))).setImageResource((int)markDrawables.get(idIndex));
				}
				idIndex++;
			}
		} catch (SQLiteException e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		// Flag the dealt cards in the database
		db = database.getWritableDatabase();
		// Flags every dealt card as -1 so the count check and the sort treat it as used; empty
		// slots contribute _id 0.
		query = new StringBuilder()
			.append(" UPDATE")
			.append(" cardstable")
			.append(" SET")
			.append(" numorder = -1")
			.append(" WHERE")
			.append(" _id = ")
			.append(cardPairs[0][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[1][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[2][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[3][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[4][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[5][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[6][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[7][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[8][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[9][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[10][0])
			.append(" OR")
			.append(" _id = ")
			.append(cardPairs[11][0])
			.append(";");
		db.beginTransaction();
		cursor = null;
		try {
			cursor = db.rawQuery(query.toString(), null);
			cursor.moveToNext(); db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
			db.endTransaction();
		}
	}

	/**
	 * Flips both current picks face down and disables the buttons, which reopens mode 1 selection.
	 */
	public void clearSelectedCards() {
		blankCard(cardTexts.get(firstSelectedIndex));
		blankCard(cardTexts.get(secondSelectedIndex));
		closeButton.setEnabled(false);
		checkButton.setEnabled(false);
	}

	/**
	 * Mode 1 deal: the card turns out of view over 140 ms and comes back as a blank back, its text
	 * cleared earlier by loadCards.
	 */
	private void flipCardToBack(final int index) {
		final TextView target = cardTexts.get(index);
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animOut = new FlipAnimation(0, 90, centerX, centerY, 0, false);
		animOut.setDuration(140); animOut.setFillAfter(false);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				target.setBackgroundResource(radiusRes);
				// Cards in the translatefrom language get the dark text color and the others keep
				// the accent set in loadCards, so the two languages look different when revealed.
				if (cardPairs[index][1].equals(preferences.getString("translatefrom", "english"))) {
					target.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.colorPrimaryDark));
				}
				flipCardIn(target);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		// Elevation is dropped to 0 during the flip; flipCardIn restores 4 dp when the turn-in
		// finishes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			target.setElevation(0);
		}
		target.startAnimation(animOut);
	}

	/**
	 * Mode 2 deal: left slot 0 and all right slots 6..11 show text, while left slots 1..5 stay
	 * blank until showCardBack reveals them in turn.
	 */
	private void revealCardFace(final int index) {
		final TextView target = cardTexts.get(index);
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animOut = new FlipAnimation(0, 90, centerX, centerY, 0, false);
		animOut.setDuration(140); animOut.setFillAfter(false);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				if (index == 0 || index >= 6) {
					target.setText(new SpannableStringBuilder().append(buildFormattedText((String)cardStrings.get(index), target)));
					// Slot 0 is the first prompt: its mark is shown and flipped in, and with
					// speech on its text is made transparent, so the prompt is heard rather than
					// read.
					if (index == 0) {
						markViews.get(index).setVisibility(View.VISIBLE);
						target.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.colorPrimaryDark));
						if (ttsEnabled) {
							target.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.Transparent));
							speakText(CardActivity.prepareForSpeech(cardTexts.get(index).getText().toString()), preferences.getString("translatefrom", "english"));
						}
						flipCardIn(markViews.get(index));
					}
					target.setBackgroundResource(R.drawable.radius_white_ripple);
				} else {
					target.setText("");
					target.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.colorPrimaryDark));
					target.setBackgroundResource(radiusRes);
				}
				flipCardIn(target);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			target.setElevation(0);
		}
		target.startAnimation(animOut);
	}

	/**
	 * Mode 3 deal: every slot is face up, with dark text for the translatefrom language and accent
	 * for the other.
	 */
	private void showCardAnswer(final int index) {
		final TextView target = cardTexts.get(index);
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animOut = new FlipAnimation(0, 90, centerX, centerY, 0, false);
		animOut.setDuration(140); animOut.setFillAfter(false);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				target.setBackgroundResource(R.drawable.radius_white_ripple);
				target.setText(new SpannableStringBuilder().append(buildFormattedText((String)cardStrings.get(index), target)));
				if (cardPairs[index][1].equals(preferences.getString("translatefrom", "english"))) {
					target.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.colorPrimaryDark));
				}
				flipCardIn(target);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			target.setElevation(0);
		}
		target.startAnimation(animOut);
	}

	/**
	 * Mode 1 reveal turns out in the opposite direction (0 to -90), loads and speaks the text,
	 * resets scroll, and turns back in through unflipCard.
	 */
	private void showCardText(final int index) {
		final TextView target = cardTexts.get(index);
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animOut = new FlipAnimation(0, -90, centerX, centerY, 0, false);
		animOut.setDuration(140); animOut.setFillAfter(false);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				target.setText(new SpannableStringBuilder().append(buildFormattedText((String)cardStrings.get(index), target)));
				if (ttsEnabled) {
					speakText(CardActivity.prepareForSpeech(target.getText().toString()), cardPairs[index][1]);
				}
				target.scrollTo(0, 0);
				target.setBackgroundResource(R.drawable.radius_white_ripple);
				unflipCard(target);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			target.setElevation(0);
		}
		target.startAnimation(animOut);
	}

	/**
	 * Second half of the mode 1 reveal, turning in from the 90 side; it restores 4 dp elevation
	 * when done.
	 */
	private void unflipCard(View target) {
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animIn = new FlipAnimation(90, 0, centerX, centerY, 0, false);
		animIn.setDuration(140); animIn.setFillAfter(false);
		animIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					target.setElevation(4 * density);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		target.startAnimation(animIn);
	}

	/**
	 * Second half of every other flip, turning in from -90 to 0 and restoring 4 dp elevation; it
	 * also animates mark images.
	 */
	private void flipCardIn(View target) {
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animIn = new FlipAnimation(-90, 0, centerX, centerY, 0, false);
		animIn.setDuration(140); animIn.setFillAfter(false);
		animIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					target.setElevation(4 * density);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		target.startAnimation(animIn);
	}

	/**
	 * Turns a card face down and empties it. The instanceof check lets the same routine animate
	 * views that are not text.
	 */
	private void blankCard(View target) {
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animOut = new FlipAnimation(0, 90, centerX, centerY, 0, false);
		animOut.setDuration(140); animOut.setFillAfter(false);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				if (target instanceof TextView) {
					((TextView) target).setText("");
					target.scrollTo(0, 0);
					target.setBackgroundResource(radiusRes);
				}
				flipCardIn(target);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			target.setElevation(0);
		}
		target.startAnimation(animOut);
	}

	/**
	 * Reveals the next mode 2 prompt at left slot index, hiding its text while speech is on, and
	 * flips in its mark so the player sees which shape to match.
	 */
	private void showCardBack(int index) {
		final TextView target = cardTexts.get(index);
		float centerX = target.getWidth() / 2.0f;
		float centerY = target.getHeight() / 2.0f;
		Animation animOut = new FlipAnimation(0, 90, centerX, centerY, 0, false);
		animOut.setDuration(140); animOut.setFillAfter(false);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				target.setText(new SpannableStringBuilder().append(buildFormattedText((String)cardStrings.get(index), target)));
				if (ttsEnabled) {
					target.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.Transparent));
					speakText(CardActivity.prepareForSpeech(target.getText().toString()), preferences.getString("translatefrom", "english"));
				}
				target.scrollTo(0, 0);
				target.setBackgroundResource(R.drawable.radius_white_ripple);
				markViews.get(index).setVisibility(View.VISIBLE);
				flipCardIn(markViews.get(index));
				flipCardIn(target);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			target.setElevation(0);
		}
		target.startAnimation(animOut);
	}
	
	/**
	 * Counts missed cards across the whole table, not only the filtered set, to decide between the
	 * perfect and finished messages.
	 */
	public void finishRound() {
		SQLiteDatabase db = database.getWritableDatabase();
		StringBuilder query = new StringBuilder()
			.append(" SELECT")
			.append(" COUNT(*)")
			.append(" FROM")
			.append(" cardstable")
			.append(" WHERE")
			.append(" numorder = 1")
			.append(";");
		Cursor cursor = null; int count = 0;
		try {
			cursor = db.rawQuery(query.toString(), null);
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		if (0 == count) {
			toast.cancel(); toast = new Toast(this);
			MyApplication.showCustomToast(this, getString(R.string.perfect), Toast.LENGTH_SHORT, toast);
			// With adClicked set (after an ad click or a purchase) the game just reloads.
			// Otherwise a loaded interstitial is shown and the reload waits for its dismissal
			// callback. Without an ad, the donate screen opens at most once per instance.
			if (adClicked) {
				loadCards();
			} else {
				if (adLoaded && interstitialAd != null) {
					Log.d("interstitialAd", "getAdUnitId: " + interstitialAd.getAdUnitId());
					// Setting donateShown here also stops the donate screen from appearing later
					// in this instance.
					donateShown = true;
					interstitialAd.show(this);
				} else {
					loadCards();
					if (!donateShown) {
						donateShown = true;
						startActivity(new Intent(getApplication(), DonateInterstitialActivity.class));
					}
				}
			}
		} else {
			toast.cancel(); toast = new Toast(this);
			MyApplication.showCustomToast(this, getString(R.string.finished), Toast.LENGTH_SHORT, toast);
			loadCards();
		}
	}
	
	public void speakText(String text, String lang) {
		// Any speech in progress on any of the four players is stopped first, so a new tap cuts
		// off the previous card.
		if (ttsEnglish.isSpeaking() || ttsJapanese.isSpeaking() || hqTtsEnglish.isPlaying() || hqTtsJapanese.isPlaying()) {
			ttsEnglish.stop(); ttsJapanese.stop();
			hqTtsEnglish.stop(); hqTtsJapanese.stop();
		}
		if (text.length() > 0) {
			if (lang.equals("english")) {
				// The high-quality player is tried first; if it returns false, the platform engine
				// speaks instead. Volume is the larger of the two stored volumes: for example, 0.6
				// and 0.9 give 0.9.
				if (hqTtsEnglish.speak(text, 1f, 1f, Math.max(preferences.getFloat("volumee", 1.0f),preferences.getFloat("volumej", 1.0f)))) {
					return; }
				HashMap<String, String> params = new HashMap<>();
				params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(Math.max(preferences.getFloat("volumee", 1.0f),preferences.getFloat("volumej", 1.0f))));
				ttsEnglish.setPitch(1.0f); ttsEnglish.setSpeechRate(1.0f);
				ttsEnglish.speak(text, TextToSpeech.QUEUE_FLUSH, params);
			} else {
				if (hqTtsJapanese.speak(text, 1f, 1f, Math.max(preferences.getFloat("volumee", 1.0f),preferences.getFloat("volumej", 1.0f)))) {
					return; }
				HashMap<String, String> params = new HashMap<>();
				params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(Math.max(preferences.getFloat("volumee", 1.0f),preferences.getFloat("volumej", 1.0f))));
				ttsJapanese.setPitch(1.0f); ttsJapanese.setSpeechRate(1.0f);
				ttsJapanese.speak(text, TextToSpeech.QUEUE_FLUSH, params);
			}
		}
	}

	public void loadAds() {
		// The donate strip is hidden while a banner is attempted; it comes back on load failure or
		// after the third opening.
		donateLayout.setVisibility(View.GONE);
		adView.setVisibility(View.VISIBLE);
		// For consent states YET and UNKNOWN, consent is requested through the application and no
		// interstitial is loaded here. PERSONALIZED and NO_NEED load personalized ads, and any
		// other state loads non-personalized ones.
		if (app.consentState.equals("YET")) {
			app.requestConsent(this, adView);
		} else if (app.consentState.equals("UNKNOWN")) {
			app.requestConsent(this, adView);
		} else {
			if (app.consentState.equals("PERSONALIZED") || app.consentState.equals("NO_NEED")) {
				loadInterstitialAd();
				app.loadPersonalizedAd(adView);
			} else {
				loadInterstitialAd();
				app.loadNonPersonalizedAd(adView);
			}
		}
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {
				// On the third opening the banner is destroyed and adView set to null. This stops
				// later resume, reload and rotation handling, and the donate strip takes its
				// place.
				if (++adOpenCount > 2) {
					adView.setVisibility(View.GONE);
					adView.destroy();
					adView = null;
					donateLayout.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				adView.setVisibility(View.GONE);
				donateLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	private void loadInterstitialAd() {
		Log.d("interstitialAd", "Start ad load");
		// adLoaded stays false until the callback succeeds, so finishRound never shows a stale or
		// failed interstitial.
		adLoaded = false;
		AdRequest adRequest;
		if (app.consentState.equals("PERSONALIZED") || app.consentState.equals("NO_NEED")) {
			adRequest = new AdRequest.Builder().build();
		} else {
			// For non-personalized consent, the npa extra marks the request as non-personalized
			// through the AdMob adapter.
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		}
		InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				Log.d("interstitialAd", "loadAdError");
				adLoaded = false;
			}
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				Log.d("interstitialAd", "Ad loaded.");
				super.onAdLoaded(ad);
				adLoaded = true;
				interstitialAd = ad;
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdClicked() {
						// A click sets adClicked, which makes later perfect rounds skip ads, and
						// resets the stored interstitial and banner counters to 0.
						adClicked = true;
						SharedPreferences.Editor editor = defaultPrefs.edit();
						editor.putInt("interstitialshowed", 0);
						editor.putInt("bannershowed", 0);
						editor.apply();
						Log.d("interstitialAd", "Ad was clicked.");
					}
					@Override
					public void onAdDismissedFullScreenContent() {
						Log.d("interstitialAd", "Ad dismissed fullscreen content.");
						// After a dismissal without a click, ads are reloaded so another
						// interstitial is ready for the next perfect round, unless the banner
						// was given up for the donate strip.
						if (!adClicked && adView != null) {
							loadAds();
						}
						loadCards();
					}
					@Override
					public void onAdImpression() {
						Log.d("interstitialAd", "Ad recorded an impression.");
					}
					@Override
					public void onAdShowedFullScreenContent() {
						Log.d("interstitialAd", "Ad showed fullscreen content.");
					}
				});
			}
		});
	}
}
