package dorvedex.java_conf.gr.jp.flashcard;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CardActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

	TextView counterView;
	LinearLayout bannerContainer;

	MyApplication app;

	SharedPreferences prefs;
	SharedPreferences cardPrefs;
	Boolean favoriteFlag;
	int accentColor;
	Button firstButton;
	ImageView cardImage;
	TextView cat1Text2;

	TextView fromNoText;
	TextView cardTitle;
	ScrollView frontScroll;
	TextView firstLabel;
	TextView backText;
	TextView exampleText;
	TextView boldButton;
	TextView meaningText;
	TextView detailLabel;
	Boolean isShowingAnswer;
	Boolean adShownFlag;
	Button hintButton;
	private boolean isListening;
	Button playButton;
	Boolean autoPlayStarted;
	private Boolean isSpeechEnabled;
	private Boolean englishTtsReady;

	ArrayList<String> answerList;
	ArrayList<String> englishList;

	AlertDialog alertDialog;

	int pageSize;
	float density;
	String inputDate;
	CardDatabaseHelper dbHelper;
	int pendingMode;
	int memorizedValue = 0;

	View.OnTouchListener touchListener;
	private SpeechPlayer backHelper;
	private SpeechPlayer gestureHelper;
	private AdView adView;
	TagPicker cardStore;
	HtmlImageGetter adLoader;

	private final Handler uiHandler;

	public void openInBrowser(String str, Boolean bool) {
		Uri uri = Uri.parse(str);
		Intent intent = new Intent(getApplicationContext(), CopyActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 10,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		Bitmap tintBitmap = tintBitmap(BitmapFactory.decodeResource(getResources(), 2131230953), ContextCompat.getColor(this, this.accentColor));
		Bitmap tintBitmap2 = tintBitmap(BitmapFactory.decodeResource(getResources(), 2131230951), ContextCompat.getColor(this, this.accentColor));

		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().k(true)
				.m(ContextCompat.getColor(this, R.color.BackgroundLight))
				.l(this, R.anim.slide_in_right, R.anim.slide_out_left)
				.g(this, R.anim.slide_in_left, R.anim.slide_out_right)
				.setCloseButtonIcon(tintBitmap2).setActionButton(tintBitmap, "copy URL", pendingIntent).a()
				.b();
		// The flag is set only when the caller asks for it.
		if (bool) {
				customTabsIntent.intent.setFlags(268435456);
		}
		// A resolved browser package is pinned on the intent. Otherwise the system picks the
		// handler.
		String findBrowserPackage = BrowserResolver.findBrowserPackage(this, uri);
		if (findBrowserPackage != null) {
			customTabsIntent.intent.setPackage(findBrowserPackage);
		}
		try {
			customTabsIntent.launchUrl(this, uri);
		} catch (ActivityNotFoundException | SecurityException e) {
			MyApplication.showToastRes(this, R.string.needbrowserapp, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * This shows the answer side and hides the question views. showQuestionViews does the reverse.
	 */
	public void showAnswerViews() {
		firstLabel.setVisibility(View.GONE);
		backText.setVisibility(View.GONE);
		exampleText.setVisibility(View.GONE);
		boldButton.setVisibility(View.VISIBLE);
		meaningText.setVisibility(View.VISIBLE);
	}

	public void showQuestionViews() {
		firstLabel.setVisibility(View.VISIBLE);
		backText.setVisibility(View.VISIBLE);
		exampleText.setVisibility(View.VISIBLE);
		boldButton.setVisibility(View.GONE);
		meaningText.setVisibility(View.GONE);
	}

	public void loadBanner() {
		this.bannerContainer.setVisibility(View.GONE);
		this.adView.setVisibility(View.VISIBLE);

		this.adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				CardActivity.this.adView.setVisibility(View.GONE);
				CardActivity.this.bannerContainer.setVisibility(View.VISIBLE);
				// After a failed banner, an interstitial is tried only once "opencount" exceeds 3.
				int i = CardActivity.this.cardPrefs.getInt("opencount", 0);
				if (i > 3) {
					CardActivity.this.loadInterstitialAd();
				}
            }

			@Override
			public void o() {
				SharedPreferences.Editor editor = CardActivity.this.cardPrefs.edit();
				// This counts banner loads in prefs. After more than 20 loads the counter resets
				// and the fallback container is shown in place of the banner.
				editor.putInt("bannershowed1", CardActivity.this.cardPrefs.getInt("bannershowed1", 0) + 1);
				if (CardActivity.this.cardPrefs.getInt("bannershowed1", 0) > 20) {
					editor.putInt("bannershowed1", 0);
					CardActivity.this.adView.setVisibility(View.GONE);
					CardActivity.this.bannerContainer.setVisibility(View.VISIBLE);
				} else {
					CardActivity.this.bannerContainer.setVisibility(View.GONE);
					CardActivity.this.adView.setVisibility(View.VISIBLE);
				}
				editor.apply();
				int i = CardActivity.this.cardPrefs.getInt("opencount", 0);
				if (i > 3) {
					CardActivity.this.loadInterstitialAd();
				}
			}

			@Override
			public void p() {
				CardActivity cardActivity = CardActivity.this;
				// From the third time this callback fires, the banner is hidden and the fallback
				// container is shown.
				cardActivity.pendingMode++;
				if (cardActivity.pendingMode > 2) {
					CardActivity.this.adView.setVisibility(View.GONE);
					CardActivity.this.bannerContainer.setVisibility(View.VISIBLE);
				}
			}
		});
		String str = this.app.consentState;
		// "YET" and "UNKNOWN" go to the consent request. "PERSONALIZED" and "NO_NEED" load
		// personalized ads. Any other state loads non-personalized ads.
		if (!str.equals("YET")) {
			String str2 = this.app.consentState;
			if (!str2.equals("UNKNOWN")) {
				String str3 = this.app.consentState;
				if (!str3.equals("PERSONALIZED")) {
					String str4 = this.app.consentState;
					if (!str4.equals("NO_NEED")) {
						loadInterstitialAd();
						this.app.loadNonPersonalizedAd(this.adView);
						return;
					}
				}
				loadInterstitialAd();
				this.app.loadPersonalizedAd(this.adView);
				return;
			}
		}
		this.app.requestConsent(this, this.adView);
	}

	public void showTtsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(this);
		textView.setText(R.string.needttsapp);
		textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		textView.setTextSize(20.0f);
		textView.setPadding((int) (density * 16.0f), (int) (density * 16.0f), (int) (density * 16.0f), (int) (density * 16.0f));
		TextView textView2 = new TextView(this);
		textView2.setText(R.string.needttsapptext);
		textView2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		textView2.setTextSize(15.0f);
		textView2.setPadding((int) (density * 16.0f), 0, (int) (density * 16.0f), (int) (density * 16.0f));
		linearLayout.addView(textView);
		linearLayout.addView(textView2);
		builder.p(linearLayout);
		builder.m(getString(R.string.downloadtts), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.tts"));
				CardActivity.this.startActivity(intent);
			}
		});
		// The "do not show" choice is offered only when speech is enabled. It saves "ttsok" and
		// marks English TTS as ready.
		if (this.isSpeechEnabled.booleanValue()) {
			builder.j(getString(R.string.donotshow), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					SharedPreferences.Editor edit = CardActivity.this.cardPrefs.edit();
					edit.putBoolean("ttsok", true);
					edit.apply();
					CardActivity.this.englishTtsReady = true;
				}
			});
		}
		builder.h(getString(R.string.close), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		builder.q();
	}

	public void showSearchResults(final String searchTerm, final LinearLayout innerContainer, final TextView title, final CheckBox memoBox, final AppCompatEditText englishInput, final AppCompatEditText answerInput, 
								  final LinearLayout radioGroup, final RadioButton radioOptionOne, final RadioButton radioOptionTwo, final RadioButton radioOptionThree, final TextView selectedValue, final int offset) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append((" SELECT") + " _id");
		sb.append((" ,english"));
		sb.append((" ,japanese"));
		sb.append((" FROM cardstable"));
		// Escaping order matters. "$" is doubled first so the "$" added in front of "%" and "_" is
		// not doubled again. Single quotes are doubled so the term stays inside the SQL string
		// literal. For example, 50%_off becomes 50$%$_off, which matches a literal "%" and "_".
		String escaped = searchTerm.replace("$", "$$").replace("'", "''").replace("%", "$%").replace("_", "$_");
		// ESCAPE '$' makes LIKE treat "$%", "$_" and "$$" as the literal characters. Both columns
		// are matched as substrings.
		sb.append((" WHERE english LIKE '%" + escaped + "%' ESCAPE '$'"));
		sb.append((" OR japanese LIKE '%" + escaped + "%' ESCAPE '$'"));
		// The LIMIT offset is the number of rows already shown. The "load more" entry calls this
		// method again with offset + pageSize.
		sb.append((" LIMIT " + offset + "," + this.pageSize));
		sb.append((1 + ";"));
		final String query = sb.toString();
		final ArrayList<TextView> items = new ArrayList<TextView>();
		ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, (int) (this.density * 2.0f));
		// Only the first page hides the container. It stays hidden until a row other than the
		// edited card is found, so an empty result shows nothing.
		if (offset == 0) {
			innerContainer.setVisibility(View.GONE);
		}
		Cursor cursor = null;

		db.beginTransaction();
		int j = 0; 
		try { 
			cursor = db.rawQuery(query, null);
			// The j counter caps the rows added at pageSize, even if the cursor holds more.
			while (cursor.moveToNext() && j < this.pageSize) {
				// Skip the card that is currently being edited
				if (!this.cardPrefs.getString("editid", "null").equals("null")
						&& cursor.getInt(0) == Integer.parseInt(this.cardPrefs.getString("editid", "null"))) {
					continue;
				}
				// The header with the close button is added once, above the first row of the first
				// page. Later pages append below the rows already shown.
				if (j == 0 && offset == 0) {
					innerContainer.setVisibility(View.VISIBLE);
					TextView textView = new TextView(this);
					textView.setText(R.string.dup);
					textView.setPadding((int) (this.density * 4.0f), 0, 0, 0);
					textView.setGravity(16);
					textView.setTextColor(ContextCompat.getColor(this, R.color.color666));
					ImageButton imageButton = new ImageButton(this);
					imageButton.setImageResource(R.drawable.ic_menu_close_small);
					LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
					View view = new View(this);
					linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					linearLayout.addView(imageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					imageButton.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View view2) {
							innerContainer.setVisibility(View.GONE);
						}
					});
					innerContainer.addView(linearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				// The items list and j grow together, so items.get(j) is always the TextView just
				// added.
				items.add(new TextView(this));
				items.get(j).setTextColor(ContextCompat.getColor(this, R.color.color666));
				items.get(j).setText(cursor.getString(1) + " | " + cursor.getString(2));
				items.get(j).setBackgroundResource(R.drawable.radius_windowbg_ripple);
				items.get(j).setLayoutParams(layoutParams);
				items.get(j).setPadding((int) (this.density * 2.0f), (int) (this.density * 2.0f), (int) (this.density * 2.0f), (int) (this.density * 2.0f));
				innerContainer.addView(items.get(j));

				// The id is copied into a final local so each row's listener keeps its own card id
				// after the cursor moves on.
				final int cardId = cursor.getInt(0);
				items.get(j).setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View view) {
						SharedPreferences.Editor editorEdit = cardPrefs.edit();
						// Storing the chosen id as "editid" switches the dialog to edit mode.
						// Later searches then skip this card.
						editorEdit.putString("editid", String.valueOf(cardId));
						editorEdit.apply();

						alertDialog.getButton(-3).setVisibility(View.VISIBLE);
						title.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
						title.setText(getString(R.string.editalerttitle));
						memoBox.setChecked(false);
						memoBox.setVisibility(View.VISIBLE);

						SQLiteDatabase db = CardActivity.this.dbHelper.getWritableDatabase();

						StringBuilder sb = new StringBuilder();
						sb.append((" SELECT") + " english");
						sb.append((" ,japanese"));
						sb.append((" ,memorized"));
						sb.append((" ,category"));
						sb.append((" ,numorder"));
						sb.append((" ,inputdate"));
						sb.append((" ,tag"));
						sb.append((" FROM cardstable"));
						// The card is reloaded by the id just stored in prefs. "0" is used only if
						// the key is absent.
						sb.append((" WHERE" + " _id = " + CardActivity.this.cardPrefs.getString("editid", "0")));
						sb.append((";"));

						Cursor cursor = null;
						try { 
							cursor = db.rawQuery(sb.toString(), null);
							while (cursor.moveToNext()) {
								CardActivity.this.englishList.clear();
								CardActivity.this.answerList.clear();
								englishInput.setText(cursor.getString(0));
								answerInput.setText(cursor.getString(1));
								// The memo toggle is clicked only when the stored state differs
								// from memorizedValue, so clicking flips it to match.
								if (cursor.getInt(2) != CardActivity.this.memorizedValue) {
									radioGroup.performClick();
								}
								// Categories 1 to 3 map to the three radio buttons. Any other
								// value falls back to the first button.
								switch (cursor.getInt(3) ) {
									case 1:
										radioOptionOne.setChecked(true);
										break;
									case 2:
										radioOptionTwo.setChecked(true);
										break;
									case 3:
										radioOptionThree.setChecked(true);
										break;
									default:
										radioOptionOne.setChecked(true);
										break;
								}
								SharedPreferences.Editor editorEdit2 = CardActivity.this.cardPrefs.edit();
								// The card's numorder and input date are kept so saving the edit
								// can preserve them.
								editorEdit2.putInt("editno", cursor.getInt(4));
								editorEdit2.apply();
								CardActivity.this.inputDate = cursor.getString(5);
								String string = cursor.getString(6);
								// Tags are stored wrapped in "|" characters. "|" alone means no
								// tags. Otherwise the outer characters are stripped, so "|a|b|"
								// shows as "a|b".
								if (!string.equals("|")) {
									selectedValue.setText(string.substring(1, string.length() - 1));
								} else {
									selectedValue.setText("");
								}
							}
						} catch (SQLiteException exception) {
							if (cursor == null) return;
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				});
				j++;
			}
			// More rows than one page: add a "load more" entry
			if (cursor.getCount() > this.pageSize) {
				items.add(new TextView(this));
				items.get(j).setTextColor(ContextCompat.getColor(this, R.color.color666));
				items.get(j).setText("\u2193");
				items.get(j).setBackgroundResource(R.drawable.radius_windowbg_ripple);
				ViewGroup.MarginLayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams2.setMargins(0, 0, 0, (int) (this.density * 2.0f));
				items.get(j).setLayoutParams(layoutParams2);
				items.get(j).setPadding((int) (this.density * 4.0f), (int) (this.density * 2.0f), (int) (this.density * 4.0f), (int) (this.density * 2.0f));
				innerContainer.addView(items.get(j));
				items.get(j).setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View view) {
						innerContainer.removeView(view);
						// This drops the arrow from items so the list keeps only real rows.
						items.remove(items.size() - 1);
						CardActivity.this.showSearchResults(searchTerm, innerContainer, title, memoBox, englishInput, answerInput, radioGroup, radioOptionOne, radioOptionTwo, radioOptionThree, selectedValue, offset + CardActivity.this.pageSize);
					}
				});
			}
			db.setTransactionSuccessful();

		} catch (Exception e) { 

		} finally { 
			if (cursor != null) { 
				cursor.close();
			} 
			db.endTransaction();
		} 
	}

	public void handleBackPress() {
		// The first back press on any card other than number 1 only shows a hint. A second press
		// within 3000 ms stops playback and shows the ad.
		if (!this.autoPlayStarted && this.cardPrefs.getInt("nowno", 1) != 1) {
			this.autoPlayStarted = true;
			MyApplication.showToastRes(this, R.string.taptofinish, Toast.LENGTH_SHORT);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override 
				public void run() {
					CardActivity.this.autoPlayStarted = false;
					// The timer is cancelled from inside its own task so its thread does not stay
					// alive after the one run.
					timer.cancel();
				}
			}, 3000L);
			return;
		}
		stopPlayAndShowAd();
	}

	public int countCards(String title, String hint) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		sb.append((" SELECT") + " COUNT(*)");
		sb.append((" FROM cardstable"));
		// The WHERE clause is joined from the caller's title, the saved condition and tag SQL
		// strings, a closing parenthesis and the caller's hint. The callers' fragments must supply
		// the matching opening parenthesis.
		sb.append((" WHERE " + title + " AND " + this.cardPrefs.getString("conditionssql", " numorder = 0") + this.cardPrefs.getString("tagconditionssql", " tag != ''") + ")" + hint));
		sb.append((";"));
		db.beginTransaction();
		// The count stays 0 if the query fails or returns no row.
		int i = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), null);
			while (cursor.moveToNext()) {
				i = cursor.getInt(0);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		// When a maximum is set, the count is capped at the number shown in detailLabel. For
		// example, 120 matches with a cap of 50 returns 50. That label must hold a plain integer.
		if (this.prefs.getInt("maxnum", 0) != 0) {
			int amount = Integer.parseInt(this.detailLabel.getText().toString());
			if (i > amount) {
				i = amount;
			}
		}
		return i;
	}

	public Spanned formatHtml(String str, TextView textView) {
		// Image loads started for the previous text are cancelled first, so late results cannot
		// draw into the view after its content changes.
		HtmlImageGetter previousGetter = this.adLoader;
		if (previousGetter != null) {
			previousGetter.cancelTasks();
		}
		HtmlImageGetter imageGetter = new HtmlImageGetter(this, textView, false, this.frontScroll);
		this.adLoader = imageGetter;
		// The new getter is kept in adLoader so the next call can cancel its tasks.
		return HtmlCompat.fromHtml(str, 63, imageGetter, null);
	}

}
