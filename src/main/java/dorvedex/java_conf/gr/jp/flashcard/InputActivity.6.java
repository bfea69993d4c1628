/*
 * Screen that hosts text entry, text-to-speech and media playback controls, and works with
 * SoundService to drive a player bar. onResume registers the playback receiver, checks whether
 * SoundService is running to show or hide the player bar and refresh its state, then takes any
 * media Uri carried in the intent, adds a #.mp4 or #.aac suffix chosen by MIME type, and starts
 * playback. onPause undoes this: it dismisses the TagPicker dialog, stops speech recognition,
 * unregisters the receiver and clears keep-screen-on. Two TextToSpeech engines report to this
 * activity's onInit, and onDestroy shuts them and both speech players down.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import java.util.Locale;
import java.util.Set;

public class InputActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
		TextureView.SurfaceTextureListener {
	
	AppCompatEditText	activeEditText;
	TextView 			fileNameField;
	ConstraintLayout	controlLayout;
	
	/**
	 * Address of the media received by intent, possibly ending in a #.mp4 or #.aac suffix added in
	 * onResume.
	 */
	String 				fileUri;
	SharedPreferences 	prefs;
	SharedPreferences 	settingsPrefs;
	
	private TextToSpeech englishTts;
	private TextToSpeech japaneseTts;
	private SpeechPlayer englishPlayer;
	private SpeechPlayer hqJapaneseSpeech;

	ImageButton			backButton;
	ImageButton			playButton;
	LinearLayout		containerLayout;
	TextView			totalTimeView;
	/**
	 * Set to true in onResume whenever SoundService is found running.
	 */
	Boolean				autoDateFlag;
	Drawable			playIcon;
	Drawable			pauseIcon;
	
	AlertDialog	dialog1;
	
	Resources resources;
	
	String filePath;

	private SpeechRecognizer speechRecognizer;
	
	/**
	 * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
	 * screen is in the foreground.
	 */
	private BroadcastReceiver playbackReceiver;
	
	@Override
	protected void onDestroy () {
		
		// Either engine may never have been created, so each is shut down only if present.
		if (englishTts != null) {
			
			englishTts.shutdown ();
		}
		
		if (japaneseTts != null) {
			
			japaneseTts.shutdown ();
		}

		englishPlayer.release ();
		hqJapaneseSpeech.release ();
		
		// Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
		if ((dialog1 != null)) {
			
			dialog1.dismiss ();
			dialog1 = null;
		}
		
		super.onDestroy ();
	}

	@Override
	public void onInit (final int status) {
		
		// Voice lookup runs on a new thread. Each call configures both engines, so a second init
		// callback simply repeats the same setup.
		new Thread (new Runnable () {
			@Override
			public void run () {

				if (status == TextToSpeech.SUCCESS) {

					// check the language and get the corresponding settings

					Locale englishLocale	= new Locale (settingsPrefs.getString ("locale_e", "en_US"));
					Locale japaneseLocale	= new Locale (settingsPrefs.getString ("locale_j", Locale.getDefault ().toString ()));

					// A result of LANG_AVAILABLE or above covers language, country and variant
					// matches. Negative codes mean missing data or no support. The Japanese engine
					// is set up only inside this branch.
					if (englishTts.isLanguageAvailable (englishLocale) >= TextToSpeech.LANG_AVAILABLE) {
						englishTts.setLanguage (englishLocale);

						// getVoices and setVoice exist only from API 21.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

							// An empty stored name means no voice was chosen, so the engine keeps
							// its default voice.
							if (!settingsPrefs.getString ("voice_e", "").equals ("")) {

								Set<Voice> voices = null;
								// If getVoices throws, voices stays null and the search is
								// skipped.
								try {
									voices = englishTts.getVoices ();
								} catch (NullPointerException ignored) {

								}

								if (voices != null) {

									// The loop does not break, so if several voices share the
									// stored name, the last one wins.
									for (Voice voice: voices) {

										if (voice.getName ().equals
												(settingsPrefs.getString ("voice_e", ""))) {

											englishTts.setVoice (voice);

										}
									}
								}
							}
						}

						if (japaneseTts != null) {

							if (japaneseTts.isLanguageAvailable (japaneseLocale) >= TextToSpeech.LANG_AVAILABLE)
								japaneseTts.setLanguage (japaneseLocale);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

								if (!settingsPrefs.getString ("voice_j", "").equals ("")) {

									Set<Voice> voices = null;
									try {
										voices = japaneseTts.getVoices ();
									} catch (NullPointerException ignored) {

									}

									if (voices != null) {

										for (Voice voice: voices) {

											if (voice.getName ().equals
													(settingsPrefs.getString ("voice_j", ""))) {

												japaneseTts.setVoice (voice);

											}
										}
									}
								}
							}
						}
					}
				}
			}
		}).start ();  // new thread end
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		switch (keyCode) {
			
			// Returning true consumes the key, so the default finish never runs and handleBack
			// decides what happens.
			case KeyEvent.KEYCODE_BACK: {
				handleBack ();
				return true;
			}
			default: return super.onKeyDown (keyCode, event);
		}
	}  // onKeyDown end
	
	@Override
	protected void onNewIntent (Intent intent) {
		
		super.onNewIntent (intent);
		
		// Storing the new intent lets the next onResume read it through getIntent instead of the
		// launch intent.
		setIntent (intent);
	}
	
	@Override
	protected void onPause () {

		if (TagPicker.dialog != null && TagPicker.dialog.isShowing ())
			TagPicker.dialog.dismiss ();

		if (speechRecognizer != null)
			speechRecognizer = InputActivity.stopSpeechRecognition (this, this.activeEditText,
					speechRecognizer);
		
		try {

			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example if onResume never ran to registration.
			unregisterReceiver (playbackReceiver);

		} catch (IllegalArgumentException ignored) {

		}

		getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MyApplication.activityPaused (this);

		super.onPause ();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
												@NonNull String[] permissions,
												@NonNull int[] grantResults) {
		super.onRequestPermissionsResult (requestCode, permissions, grantResults);

		switch (requestCode) {

			case 1011: {

				// grantResults is empty when the request was interrupted. Either that or a denial
				// of request 1011 shows the toast.
				if (grantResults.length <= 0
						|| grantResults [0] != PackageManager.PERMISSION_GRANTED) {

					MyApplication.showToast (this, R.string.notexcuted, 1);

				}
				break;
			}
		}
	}
	
	@Override
	protected void onResume () {
		
		super.onResume ();

		MyApplication.activityResumed (this);

		registerReceiver (playbackReceiver, new IntentFilter (" dorvedex.java_conf.gr.jp.flashcard"));

		ActivityManager manager = (ActivityManager)getSystemService (ACTIVITY_SERVICE);
		boolean serviceRunning = false;
		// Integer.MAX_VALUE asks for every running service. The loop stops at the first one whose
		// class name equals SoundService's.
		for (ActivityManager.RunningServiceInfo service: manager.getRunningServices (Integer.MAX_VALUE)) {

			if (SoundService.class.getName ().equals (service.service.getClassName ())) {

				serviceRunning = true;
				break;
			}
		}

		if (serviceRunning) {

			containerLayout.setVisibility (View.VISIBLE);
			autoDateFlag = true;
			SoundService.startPlaybackCommand (getApplicationContext (), "", "update", "");

			// The stored playing state picks the button icon. The screen is kept awake only while
			// playback runs.
			if (prefs.getBoolean ("splaying", false)) {

				playButton.setImageDrawable (pauseIcon);
				getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			} else {

				playButton.setImageDrawable (playIcon);

				// When paused, the service is asked to attach to the video surface again so a
				// frame can still be shown.
				SoundService.startCommand (getApplicationContext (), "setSurface", "");
			}

		} else {

			containerLayout.setVisibility (View.GONE);
		}
		
		// handle intent (media file passed in its data)

		Intent intent = getIntent ();
		if (intent == null) {

			return;
		}

		Uri audioFileUri = intent.getData ();
		if (audioFileUri != null) {

			fileUri = audioFileUri.toString ();
			filePath = InputActivity.getFileName (audioFileUri, this);

			String intentType = intent.getType ();

			// The intent's declared type is preferred, and the ContentResolver is asked only when
			// it is absent. For example, "video/mp4" appends "#.mp4", "audio/aac" appends "#.aac",
			// and "audio/mpeg" appends nothing.
			if (intentType != null) {

				MimeTypeMap map = MimeTypeMap.getSingleton ();
				String ext = map.getExtensionFromMimeType (intentType);

				if (intentType.contains ("video/")) {

					fileUri += "#.mp4";

				} else if (intentType.equals ("audio/aac") || (ext != null && ext.equals ("aac"))) {

					fileUri += "#.aac";
				}

			} else {

				ContentResolver cR = getContentResolver ();
				intentType = cR.getType (audioFileUri);
				if (intentType != null) {

					MimeTypeMap map = MimeTypeMap.getSingleton ();
					String ext = map.getExtensionFromMimeType (intentType);

					if (intentType.contains ("video/")) {

						fileUri += "#.mp4";

					} else if (intentType.equals ("audio/aac") || (ext != null && ext.equals ("aac"))) {

						fileUri += "#.aac";
					}
				}
			}
			hideKeyboard ();
			startPlayback ();

			// Focus moves to the file name field so the edit text that had the keyboard no longer
			// holds focus.
			fileNameField.requestFocus ();

			// clear the intent so the same data is not handled again
			onNewIntent (null);
		}

		// handle intent end
	}  // onResume end

	@Override
	public void onSurfaceTextureAvailable (SurfaceTexture surface, int width, int height){

		Log.d("texture", "available");
		// The surface is handed to the service only when the "soundplay" preference says sound
		// playback is on.
		if (prefs.getBoolean ("soundplay", false)) {

			SoundService.startCommand (this, "setSurface", "");
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed (SurfaceTexture surface) {

		Log.d("texture", "destroyed");
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height){

		Log.d("texture", "changed");
	}

	@Override
	public void onSurfaceTextureUpdated (SurfaceTexture surface) {

		Log.d("texture", "updated");
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		
		super.onWindowFocusChanged (hasFocus);
		
		if (hasFocus) {

			// Immersive mode is applied again every time focus returns, using the current
			// orientation.
			MainActivity.applyImmersiveMode (resources.getConfiguration().orientation, this);

			if (prefs.getBoolean ("soundplay", false)) {

				// The service is told to recompute video size only when sound playback is on.
				SoundService.startCommand (this, "sizeUpdate", "");
			}
		}
	}  // onWindowFocusChanged end
	
	public void hideLayout (LinearLayout layout) {
		
		// The cast needs the layout's parent to be a LinearLayout, otherwise a ClassCastException
		// is thrown.
		android.widget.LinearLayout.LayoutParams params =
				(android.widget.LinearLayout.LayoutParams)layout.getLayoutParams ();
		
		// A height of 0 collapses the layout but leaves it VISIBLE with all its children.
		// showLayout restores it with WRAP_CONTENT.
		params.height = 0;
		
		layout.setLayoutParams (params);
	}
	
	// removes every child view except the first one
	public void clearExtraViews (LinearLayout layout) {
		
		// Removal always takes the last child. With 4 children, indices 3, 2 and 1 are removed and
		// index 0 stays. With 0 or 1 children nothing happens.
		while (layout.getChildCount () > 1)
			layout.removeViewAt (layout.getChildCount () - 1);
	}
	
	public void showLayout (LinearLayout layout) {
		
		android.widget.LinearLayout.LayoutParams params =
				(android.widget.LinearLayout.LayoutParams)layout.getLayoutParams ();
		
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		layout.setLayoutParams (params);
	}
}  // class end
