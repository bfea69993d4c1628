/*
 * Builds one of three screens in onCreate, chosen by the "mode" extra, by appending buttons,
 * switches and text to one container layout. Other extras open the premium, donation or auto
 * backup error dialogs on top of that screen. The file screen's pickers return through
 * onActivityResult, which checks or copies the chosen file, fills the package-private import
 * fields and opens the import, deck or restore dialog; the listener classes of those dialogs then
 * read the fields, so they must be set before each dialog is shown. Backup, the Drive listing and
 * the download run on background threads and report back through runOnUiThread, hiding the loading
 * icon and bar. Speech choices chain three dialogs, engine then locale then voice, each saved to
 * the current theme's preferences before the next opens.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Settings ("mode_settings"), import, backup and restore ("mode_file") and about ("mode_about"),
 * with the premium ("openpremium") and donation ("askdonate") dialogs and the auto backup error
 * message ("autobackuperror"). The import and restore listeners read the fields below.
 */
public class SettingsActivity extends AppCompatActivity {

    // Read by MyApplication.onPurchasesUpdated: the dialog is dismissed and the switches are set
    // after a purchase made from it.
    static AlertDialog currentDialog;
    /**
     * Assigned by showPremiumDialog each time it is built; both stay null until the premium dialog
     * has been opened, and being static they outlive the activity that made them.
     */
    static SwitchCompat translationSwitch, ttsSwitch;
    /**
     * Holds the cloud voices button of the last settings screen built; it stays null when the
     * activity was opened only in another mode.
     */
    static Button changeLanguageButton;
    // Scope of the Drive files the app creates; NotificationReceiver uses it for the auto backup.
    static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive.file"};

    /**
     * Request codes that onActivityResult tells apart; REQUEST_SIGN_IN is handled before the
     * result code is checked, so a cancelled sign-in still reaches the code that unchecks the auto
     * backup switch.
     */
    static final int REQUEST_IMPORT = 2001, REQUEST_DECK = 2002, REQUEST_RESTORE = 2003,
            REQUEST_SAVE_BACKUP = 2004, REQUEST_SIGN_IN = 2005;

    // Import dialog state read by DialogShowListener, ImportClickListener and ImportTask.
    AlertDialog alertDialog;
    /**
     * importProgress counts the field choices made in the import dialog: 0 none yet, 1 front
     * chosen, 2 back chosen, 3 category chosen (CSV only). xmlDepth starts at -1 like the local
     * counter of readXmlFields, so the first start tag counts as depth 0.
     */
    int importProgress = 0, imageCardCount = 0, xmlDepth = -1;
    /**
     * fileName is the picked file's display name; dbPath the cache copy of a .db, .bak or .xml
     * import; ankiCollectionPath the collection extracted from an .apkg; cachedFilePath the
     * downloaded Drive backup, empty when the restore reads a picked uri.
     */
    String fileName = "", dbPath = "", ankiCollectionPath = "", cachedFilePath = "";
    /**
     * Field keys chosen in the import dialog, each empty until picked; they are values from
     * fieldKeys and are cleared whenever the choice starts over.
     */
    String frontKey = "", backKey = "", categoryKey = "";
    // A deck is a CSV file, or a zip holding one CSV file and its images.
    String csvZipName = ".zip", csvBaseName = ".csv";
    /**
     * Parallel lists: fieldKeys.get(i) is the key behind the row fieldViews.get(i). For CSV the
     * same key appears once per file row, so one key maps to many views.
     */
    ArrayList<String> fieldKeys = new ArrayList<>();
    ArrayList<TextView> fieldViews = new ArrayList<>();
    Resources resources;
    MyApplication app;
    Boolean dbImportFailed = false;
    ImageView loadingIcon;
    ProgressBar loadingBar;

    /**
     * defaultPrefs holds app-wide values (theme index, autobackup, the subscription flags,
     * driveFolderId); themePrefs is the file named "theme" plus that index, holding language
     * names, categories and speech settings separately for each theme.
     */
    SharedPreferences defaultPrefs, themePrefs;
    LinearLayout container;
    String mode;
    /**
     * Why startSignIn was last called: "autobackup", "restore" or empty. onActivityResult reads it
     * to decide what to resume after sign-in and then clears it.
     */
    String signInAction = "";
    /**
     * The engine started by chooseLocale; it is kept so chooseVoice can ask the same engine for
     * its voices, and it is shut down when a new one replaces it or the activity is destroyed.
     */
    TextToSpeech speechEngine;
    /**
     * Kept as a field so onActivityResult can uncheck it when sign-in does not produce an account.
     */
    SwitchCompat autoBackupSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int themeStyle;
        // Indices 1 to 4 pick a colour style; 0 and any other value fall back to the orange style.
        switch (defaultPrefs.getInt("theme", 0)) {
            case 1:
                themeStyle = R.style.AppTheme_Green;
                break;
            case 2:
                themeStyle = R.style.AppTheme_Purple;
                break;
            case 3:
                themeStyle = R.style.AppTheme_Blue;
                break;
            case 4:
                themeStyle = R.style.AppTheme_Pink;
                break;
            default:
                themeStyle = R.style.AppTheme_Orange;
                break;
        }
        // setTheme comes before setContentView so the inflated views already take the chosen
        // style.
        setTheme(themeStyle);
        // Each theme has its own preference file; with theme index 2 the settings are read from
        // and written to "theme2".
        themePrefs = getSharedPreferences("theme" + defaultPrefs.getInt("theme", 0), MODE_PRIVATE);
        setContentView(R.layout.activity_settings);
        resources = getResources();
        app = (MyApplication) getApplication();
        container = findViewById(R.id.settingsContainer);
        loadingIcon = findViewById(R.id.loadingIcon);
        loadingBar = findViewById(R.id.loadingBar);

        Intent intent = getIntent();
        // With no "mode" extra, as when only "askdonate" is passed, no screen is built and the
        // container stays empty; the donate dialog then finishes the activity when dismissed.
        mode = intent.getStringExtra("mode");
        if ("mode_settings".equals(mode)) {
            setTitle(R.string.settings_settings);
            buildSettings();
        } else if ("mode_file".equals(mode)) {
            setTitle(R.string.settings_file);
            buildFile();
        } else if ("mode_about".equals(mode)) {
            setTitle(R.string.settings_about);
            buildAbout();
        }
        // The dialog extras are checked independently after the screen is built, so more than one
        // dialog can be opened at once.
        if (intent.getBooleanExtra("openpremium", false)) {
            showPremiumDialog();
        }
        if (intent.getBooleanExtra("askdonate", false)) {
            showDonateDialog();
        }
        if (intent.getBooleanExtra("autobackuperror", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.settings_autobackup)
                    .setMessage(R.string.settings_autobackuperror)
                    .setPositiveButton(R.string.settings_signin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty action means nothing is resumed after sign-in; the user
                            // only re-establishes the account the auto backup needs.
                            signInAction = "";
                            startSignIn();
                        }
                    })
                    .setNegativeButton(R.string.close, null)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // speechEngine is null unless a locale dialog was opened, hence the check before shutdown.
        if (speechEngine != null) {
            speechEngine.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Each call appends to the end of the container, so the order of calls in the build methods is
     * the order on screen.
     */
    private Button addButton(int textRes, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(textRes);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        container.addView(button);
        return button;
    }

    /**
     * The switch starts from the stored value (or defaultValue when absent) and writes the
     * preference on every toggle, so no save button is needed.
     */
    private SwitchCompat addSwitch(int textRes, final SharedPreferences prefs, final String key, boolean defaultValue) {
        SwitchCompat sw = new SwitchCompat(this);
        sw.setText(textRes);
        sw.setPadding(0, 24, 0, 24);
        sw.setChecked(prefs.getBoolean(key, defaultValue));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
        container.addView(sw);
        return sw;
    }

    private void addText(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setPadding(0, 24, 0, 24);
        // Selectable so the version and help texts of the about screen can be copied.
        textView.setTextIsSelectable(true);
        container.addView(textView);
    }

    // ---------------------------------------------------------------- settings

    private void buildSettings() {
        addButton(R.string.settings_languages, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Language names shown as field labels, for example on CreateCardWidget's buttons
                // and in the cloud voices dialog; blank input saves these defaults.
                showTextDialog(R.string.settings_languages, new String[]{"language_1", "language_2"},
                        new String[]{getString(R.string.english), getString(R.string.japanese)});
            }
        });
        addButton(R.string.settings_categories, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialog(R.string.settings_categories, new String[]{"category_1", "category_2", "category_3"},
                        new String[]{getString(R.string.word), getString(R.string.phrase), getString(R.string.sentence)});
            }
        });
        addButton(R.string.settings_speechfront, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "E" and "e" select the front side's keys (ttsengineE, locale_e, voice_e); the
                // back button passes "J" and "j".
                chooseEngine("E", "e");
            }
        });
        addButton(R.string.settings_speechback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseEngine("J", "j");
            }
        });
        // Stored in the static field as well as placed on screen; addButton returns the view it
        // added.
        changeLanguageButton = addButton(R.string.settings_hqvoices, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHqVoiceDialog();
            }
        });
        // Both switches default to on when the theme has never stored a value.
        addSwitch(R.string.settings_searchaux, themePrefs, "searchaux", true);
        addSwitch(R.string.settings_inputaux, themePrefs, "inputaux", true);
        // Built by hand rather than with addSwitch because turning it on may first need a sign-in
        // and must broadcast to NotificationReceiver, not only write the preference.
        autoBackupSwitch = new SwitchCompat(this);
        autoBackupSwitch.setText(R.string.settings_autobackup);
        autoBackupSwitch.setPadding(0, 24, 0, 24);
        autoBackupSwitch.setChecked(defaultPrefs.getBoolean("autobackup", false));
        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns when the check only mirrors the stored value, as when onActivityResult
                // unchecks the switch after a failed sign-in; that way no cancel broadcast is sent
                // for a backup that was never set.
                if (isChecked == defaultPrefs.getBoolean("autobackup", false)) return;
                if (isChecked) {
                    // The backup runs under the signed-in Google account, so one is needed first.
                    if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) == null) {
                        // The switch stays checked while sign-in runs; onActivityResult then
                        // either stores and schedules the backup or unchecks the switch.
                        signInAction = "autobackup";
                        startSignIn();
                    } else {
                        setAutoBackup(true);
                    }
                } else {
                    setAutoBackup(false);
                }
            }
        });
        container.addView(autoBackupSwitch);
    }

    /**
     * The preference is written first, then NotificationReceiver is told by action name to
     * schedule or cancel the backup.
     */
    private void setAutoBackup(boolean on) {
        defaultPrefs.edit().putBoolean("autobackup", on).apply();
        Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
        // "set_auto_backup" and "cancel_auto_backup" are the two actions this screen sends; the
        // receiver tells them apart by this string.
        intent.setAction(on ? "set_auto_backup" : "cancel_auto_backup");
        sendBroadcast(intent);
    }

    /**
     * keys and defaults are parallel arrays of equal length; one single-line field is made per
     * key, with the default as hint.
     */
    private void showTextDialog(int titleRes, final String[] keys, final String[] defaults) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        final ArrayList<EditText> edits = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            EditText edit = new EditText(this);
            edit.setSingleLine(true);
            edit.setHint(defaults[i]);
            // Prefilled with the stored name, or the default when the theme has none yet.
            edit.setText(themePrefs.getString(keys[i], defaults[i]));
            layout.addView(edit);
            edits.add(edit);
        }
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setView(layout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = themePrefs.edit();
                        for (int i = 0; i < keys.length; i++) {
                            String text = edits.get(i).getText().toString().trim();
                            // Input is trimmed, and a blank or whitespace-only entry stores the
                            // default, so a stored name is never empty.
                            editor.putString(keys[i], text.equals("") ? defaults[i] : text);
                        }
                        editor.apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Speech settings of one side: the engine (ttsengineE/J), then the locale (locale_e/j, as
     * Locale.toString()) and the voice (voice_e/j, empty for the engine's default).
     */
    private void chooseEngine(final String engineSide, final String side) {
        // A short-lived engine used only to list the installed engines; it is shut down right
        // after getEngines.
        TextToSpeech probe = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
        final List<TextToSpeech.EngineInfo> engines = probe.getEngines();
        probe.shutdown();
        // The stored engine package for this side, with a fixed package name as default when none
        // has been chosen.
        final String current = themePrefs.getString("ttsengine" + engineSide, "com.google.android.tts");
        // With no engines listed, the engine choice is skipped and the locale list is requested
        // from the stored engine name.
        if (engines.isEmpty()) {
            chooseLocale(current, side);
            return;
        }
        String[] labels = new String[engines.size()];
        // Stays -1, leaving no item checked, when the stored engine is not among those installed.
        int checked = -1;
        for (int i = 0; i < engines.size(); i++) {
            labels[i] = engines.get(i).label;
            if (engines.get(i).name.equals(current)) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(side.equals("e") ? R.string.settings_speechfront : R.string.settings_speechback)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A single-choice dialog without an OK button: the tap both saves the
                        // engine and closes the dialog before the locale step opens.
                        dialog.dismiss();
                        String engine = engines.get(which).name;
                        themePrefs.edit().putString("ttsengine" + engineSide, engine).apply();
                        // Continues the chain with the engine just chosen, so the locales offered
                        // belong to that engine.
                        chooseLocale(engine, side);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void chooseLocale(String engine, final String side) {
        // Only one lookup engine exists at a time; the previous one is released before being
        // replaced.
        if (speechEngine != null) {
            speechEngine.shutdown();
        }
        // Passing the engine package makes the lookup use the chosen engine instead of the system
        // default; its locales arrive in onInit.
        speechEngine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                // Posted, so speechEngine is assigned even when onInit comes inside the constructor.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed init, or the engine released in the meantime, ends the chain
                        // with an error toast.
                        if (status != TextToSpeech.SUCCESS || speechEngine == null) {
                            MyApplication.showToastRes(SettingsActivity.this, R.string.error, Toast.LENGTH_SHORT);
                            return;
                        }
                        // getAvailableLanguages may return null, which is treated like an empty
                        // set and leads to the error toast below.
                        Set<Locale> available = speechEngine.getAvailableLanguages();
                        final ArrayList<String> locales = new ArrayList<>();
                        if (available != null) {
                            for (Locale locale : available) {
                                locales.add(locale.toString());
                            }
                        }
                        // Sorted on the Locale.toString() form, so "en_GB" comes before "en_US" in
                        // the list.
                        Collections.sort(locales);
                        if (locales.isEmpty()) {
                            MyApplication.showToastRes(SettingsActivity.this, R.string.error, Toast.LENGTH_SHORT);
                            return;
                        }
                        // The default stored locale is en_US for the front and the device locale
                        // for the back; indexOf gives -1, nothing checked, when the stored one is
                        // not offered by this engine.
                        String current = themePrefs.getString("locale_" + side, side.equals("e") ? "en_US" : Locale.getDefault().toString());
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(R.string.settings_locale)
                                .setSingleChoiceItems(locales.toArray(new String[0]), locales.indexOf(current), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        themePrefs.edit().putString("locale_" + side, locales.get(which)).apply();
                                        chooseVoice(locales.get(which), side);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                });
            }
        }, engine);
    }

    private void chooseVoice(String localeName, final String side) {
        final ArrayList<String> names = new ArrayList<>();
        Set<Voice> voices = null;
        // A NullPointerException here is treated as no voices, so the dialog still offers the
        // default voice.
        try {
            voices = speechEngine.getVoices();
        } catch (NullPointerException e) {
        }
        if (voices != null) {
            for (Voice voice : voices) {
                // Matched on Locale.toString(), the same form chooseLocale stored, e.g. voices
                // whose locale prints as en_US for "en_US".
                if (voice.getLocale().toString().equals(localeName)) {
                    names.add(voice.getName());
                }
            }
        }
        Collections.sort(names);
        // The empty name keeps the engine's default voice for the locale.
        names.add(0, "");
        String[] labels = names.toArray(new String[0]);
        // Only the shown label is replaced; names keeps the empty string at index 0, so choosing
        // the default stores an empty voice_e or voice_j.
        labels[0] = getString(R.string.settings_defaultvoice);
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_voice)
                .setSingleChoiceItems(labels, names.indexOf(themePrefs.getString("voice_" + side, "")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        themePrefs.edit().putString("voice_" + side, names.get(which)).apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Cloud voices: the voice name (hqvoice_e/j, e.g. en-US-Wavenet-A) and its language code
     * (hqlocale_e/j, the name's first two parts, e.g. en-US).
     */
    private void showHqVoiceDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        final String[] sides = {"e", "j"};
        final String[] labels = {themePrefs.getString("language_1", getString(R.string.english)),
                themePrefs.getString("language_2", getString(R.string.japanese))};
        final ArrayList<EditText> edits = new ArrayList<>();
        for (int i = 0; i < sides.length; i++) {
            TextView label = new TextView(this);
            label.setText(labels[i]);
            layout.addView(label);
            EditText edit = new EditText(this);
            edit.setSingleLine(true);
            edit.setHint("en-US-Wavenet-A");
            // Both sides show the same default name until something else is saved.
            edit.setText(themePrefs.getString("hqvoice_" + sides[i], "en-US-Wavenet-A"));
            layout.addView(edit);
            edits.add(edit);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_hqvoices)
                .setView(layout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = themePrefs.edit();
                        for (int i = 0; i < sides.length; i++) {
                            String voice = edits.get(i).getText().toString().trim();
                            // Trace: "en-US-Wavenet-A" splits into four parts, so hqvoice_e stores
                            // the whole name and hqlocale_e stores "en-US".
                            String[] parts = voice.split("-");
                            // A name with fewer than three dash-separated parts, such as an empty
                            // field, is skipped and that side keeps its earlier values.
                            if (parts.length < 3) continue;
                            editor.putString("hqvoice_" + sides[i], voice);
                            editor.putString("hqlocale_" + sides[i], parts[0] + "-" + parts[1]);
                        }
                        editor.apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---------------------------------------------------------------- premium and donations

    private void showPremiumDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        TextView text = new TextView(this);
        text.setText(R.string.settings_premiumtext);
        layout.addView(text);
        // Same order as MyApplication.subscriptionIds: hq_tts, hq_tts_annual, auto_translation,
        // auto_translation_annual; each detail is {name, price, period, ...}.
        boolean any = false;
        for (int i = 0; i < app.subscriptionDetails.length; i++) {
            // A slot that does not hold a String[] gets no button; the index of the slot is still
            // what launchSubscription receives.
            if (!(app.subscriptionDetails[i] instanceof String[])) continue;
            final int which = i;
            // which is copied into a final local so the lambda buys the product of this slot, not
            // the last value of i.
            addProductButton(layout, (String[]) app.subscriptionDetails[i], v -> app.launchSubscription(SettingsActivity.this, which));
            any = true;
        }
        // When no slot produced a button, a text takes their place so the dialog is not blank.
        if (!any) {
            TextView unavailable = new TextView(this);
            unavailable.setText(R.string.settings_billingunavailable);
            layout.addView(unavailable);
        }
        // Each switch writes its feature flag to themePrefs but is enabled by the subscription
        // flag in defaultPrefs, so the subscription is app-wide while the feature is switched per
        // theme.
        ttsSwitch = premiumSwitch(layout, R.string.settings_hqtts, "hqtts", "ttssubscription");
        translationSwitch = premiumSwitch(layout, R.string.settings_autotranslation, "autotranslation", "translationsubscription");
        // Created before show so currentDialog already holds it when it appears and a purchase
        // callback can dismiss it.
        currentDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_premium)
                .setView(layout)
                .setNegativeButton(R.string.close, null)
                .create();
        currentDialog.show();
    }

    // One button a product, with its name and price; a tap starts its purchase.
    private void addProductButton(LinearLayout layout, String[] detail, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setAllCaps(false);
        // detail[0] is the product name and detail[1] its price, shown on one line two spaces
        // apart.
        button.setText(detail[0] + "  " + detail[1]);
        button.setOnClickListener(onClick);
        layout.addView(button);
    }

    // A feature can be switched on only while its subscription is active.
    private SwitchCompat premiumSwitch(LinearLayout layout, int textRes, final String key, String subscriptionKey) {
        SwitchCompat sw = new SwitchCompat(this);
        sw.setText(textRes);
        sw.setPadding(0, 24, 0, 24);
        sw.setChecked(themePrefs.getBoolean(key, false));
        // Disabled switches keep their stored state; they only become usable once the subscription
        // flag is true.
        sw.setEnabled(defaultPrefs.getBoolean(subscriptionKey, false));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                themePrefs.edit().putBoolean(key, isChecked).apply();
            }
        });
        layout.addView(sw);
        return sw;
    }

    private void showDonateDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        TextView text = new TextView(this);
        text.setText(R.string.settings_donatetext);
        layout.addView(text);
        boolean any = false;
        // inAppDetails holds {name, price}: 0-3 the donations, 4-7 the repeat donations that
        // launchPurchase buys once the first one is owned.
        for (int i = 0; i < 4; i++) {
            Object detail = app.inAppDetails[i];
            // Trace: when donation 2 is already owned, slot 6 (2 + 4) supplies the name and price,
            // while launchPurchase still receives 2. A null purchasedSkus counts as nothing owned.
            if (app.purchasedSkus != null && app.purchasedSkus.contains(app.donationIds.get(i))) {
                detail = app.inAppDetails[i + 4];
            }
            if (!(detail instanceof String[])) continue;
            final int which = i;
            // Only slots 0 to 3 are passed; the choice between first and repeat product is left to
            // launchPurchase.
            addProductButton(layout, (String[]) detail, v -> app.launchPurchase(SettingsActivity.this, which));
            any = true;
        }
        if (!any) {
            TextView unavailable = new TextView(this);
            unavailable.setText(R.string.settings_billingunavailable);
            layout.addView(unavailable);
        }
        // Stored in currentDialog, like the premium dialog, so a purchase callback can reach it.
        currentDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_donate)
                .setView(layout)
                .setNegativeButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Opened for the donation alone, the screen has nothing else to show.
                        if (mode == null) finish();
                    }
                })
                .create();
        currentDialog.show();
    }

    // ---------------------------------------------------------------- about

    private void buildAbout() {
        String version = "";
        try {
            // If the package lookup fails, version stays empty and only the app name is shown.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        addText(getString(R.string.app_name) + " " + version);
        addText(getString(R.string.settings_abouttext));
        addText(getString(R.string.settings_helptext));
    }

    // ---------------------------------------------------------------- file: import, backup, restore

    private void buildFile() {
        addButton(R.string.settings_importfile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(REQUEST_IMPORT);
            }
        });
        addButton(R.string.settings_importdeck, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(REQUEST_DECK);
            }
        });
        addButton(R.string.settings_export, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                // The suggested name ends in "FullBackup_dAFc.zip", the suffix that
                // onActivityResult looks for ("dAFc.zip") to treat a picked restore file as a full
                // backup.
                intent.putExtra(Intent.EXTRA_TITLE, CardActivity.timestampedFileName() + "FullBackup_dAFc.zip");
                startActivityForResult(intent, REQUEST_SAVE_BACKUP);
            }
        });
        addButton(R.string.settings_restore, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any type is accepted because a restore can be a zip, a .db or a .bak file; the
                // extension is checked after the pick.
                intent.setType("*/*");
                Intent chooser = Intent.createChooser(intent, getString(R.string.settings_restore));
                // The auto backups on Drive are offered next to the file picker.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(getApplication(), RestoreFromAutoBackupActivity.class)});
                // The chooser returns either a picked document uri or the extra set by
                // RestoreFromAutoBackupActivity, which onActivityResult tells apart.
                startActivityForResult(chooser, REQUEST_RESTORE);
            }
        });
    }

    /**
     * Any type is offered, since the import kind is decided afterwards from the file name's
     * extension, not from its MIME type.
     */
    private void openDocument(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in returns here whatever its result code; success is judged only by whether an
        // account is now signed in.
        if (requestCode == REQUEST_SIGN_IN) {
            boolean signedIn = GoogleSignIn.getLastSignedInAccount(getApplicationContext()) != null;
            if (signInAction.equals("autobackup")) {
                if (signedIn) {
                    setAutoBackup(true);
                } else if (autoBackupSwitch != null) {
                    // A failed sign-in for auto backup turns the switch back off; its listener
                    // sees the stored value is already false and does nothing more.
                    autoBackupSwitch.setChecked(false);
                }
            } else if (signInAction.equals("restore") && signedIn) {
                restoreFromAutoBackup();
            }
            signInAction = "";
            return;
        }
        // A cancelled picker or one returning no data ends here without a message.
        if (resultCode != RESULT_OK || data == null) return;
        // The auto backup entry of the chooser answers with a "restoreFromAutoBackup" extra
        // instead of a uri; reaching Drive needs a signed-in account first.
        if (requestCode == REQUEST_RESTORE && data.getExtras() != null && data.getExtras().getString("restoreFromAutoBackup") != null) {
            if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) == null) {
                signInAction = "restore";
                startSignIn();
            } else {
                restoreFromAutoBackup();
            }
            return;
        }
        // From here on a document uri is needed; a result without one is ignored.
        final Uri uri = data.getData();
        if (uri == null) return;
        // A backup destination needs no name check: the zip is written straight to the uri.
        if (requestCode == REQUEST_SAVE_BACKUP) {
            saveBackup(uri);
            return;
        }
        // queryFileName returns a string in every case, possibly empty, so the checks below can
        // call methods on it.
        fileName = queryFileName(uri);
        String lowerName = fileName.toLowerCase(Locale.ENGLISH);
        // Trace: "Deck.CSV" becomes "Deck.csv". Restore names are left as they are, so the
        // "dAFc.zip" check below is case-sensitive while the .db and .bak checks are not.
        if (requestCode != REQUEST_RESTORE && lowerName.contains(".")) {
            // The listeners match the extension in lower case.
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + lowerName.substring(lowerName.lastIndexOf("."));
        }
        if (requestCode == REQUEST_IMPORT) {
            // Database and XML imports are copied into the cache because they are opened by file
            // path, which a content uri does not give.
            if (lowerName.endsWith(".db") || lowerName.endsWith(".bak") || lowerName.endsWith(".xml")) {
                String cachePath = getCacheDir().getPath() + "/" + fileName;
                if (!copyToFile(uri, cachePath)) {
                    MyApplication.showToastRes(this, R.string.fileerror, Toast.LENGTH_SHORT);
                    return;
                }
                // dbPath is set before showImportDialog, which reads the fields from it.
                dbPath = cachePath;
                showImportDialog("", uri);
            } else if (lowerName.endsWith(".apkg") || lowerName.endsWith(".csv")) {
                // CSV is read straight from the uri and an .apkg is unpacked from it, so no copy
                // is made here.
                showImportDialog("", uri);
            } else {
                MyApplication.showToastRes(this, R.string.fileerror, Toast.LENGTH_SHORT);
            }
        } else if (requestCode == REQUEST_DECK) {
            // csvBaseName holds ".csv" and csvZipName ".zip", so a deck is either a plain CSV or a
            // zip.
            if (lowerName.endsWith(csvBaseName) || lowerName.endsWith(csvZipName)) {
                showDeckDialog(uri);
            } else {
                MyApplication.showToastRes(this, R.string.fileerror, Toast.LENGTH_SHORT);
            }
        } else if (requestCode == REQUEST_RESTORE) {
            // Checked on fileName in its original case, so "...dAFc.zip" qualifies but a name
            // differing only in case falls through to the error toast.
            if (fileName.endsWith("dAFc.zip")) {
                // Cleared so a Drive download left from an earlier restore is not picked up for
                // this picked file.
                cachedFilePath = "";
                showRestoreDialog(uri);
            } else if (lowerName.endsWith(".db") || lowerName.endsWith(".bak")) {
                // RestoreBackupListener takes a database file from the cache directory.
                cachedFilePath = "";
                // The database is copied under its own name into the cache, where the restore
                // listener looks for it.
                if (!copyToFile(uri, getCacheDir().getPath() + "/" + fileName)) {
                    MyApplication.showToastRes(this, R.string.fileerror, Toast.LENGTH_SHORT);
                    return;
                }
                showRestoreDialog(uri);
            } else {
                MyApplication.showToastRes(this, R.string.fileerror, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Starts from the uri's last path segment and prefers the provider's DISPLAY_NAME when the
     * query returns one; a failing query keeps the segment.
     */
    private String queryFileName(Uri uri) {
        String name = uri.getLastPathSegment();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            // moveToFirst is false for an empty result, which also keeps the path segment.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) name = cursor.getString(index);
            }
        } catch (RuntimeException e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // A uri with no path segment and no display name yields an empty name rather than null.
        if (name == null) name = "";
        // Keeps the text after the last slash, e.g. a segment "primary:Download/deck.csv" gives
        // "deck.csv"; with no slash, lastIndexOf gives -1 and the whole name is kept.
        return name.substring(name.lastIndexOf("/") + 1);
    }

    /**
     * Returns false when the provider gives no stream or any read or write fails, and true after a
     * full copy.
     */
    private boolean copyToFile(Uri uri, String path) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return false;
            OutputStream out = new FileOutputStream(path);
            copyStream(in, out);
            out.close();
            in.close();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Copies in 8 KB chunks and closes neither stream, which lets callers copy into or out of a
     * single zip entry and keep using the zip.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        // read returns -1 only at the end of the stream; a read of 0 bytes writes nothing and
        // loops again.
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    private TextView tagTextView() {
        final TextView tagView = new TextView(this);
        tagView.setText(R.string.notags);
        tagView.setPadding(0, 24, 0, 24);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same view is passed to TagSelector, which is given an empty list; the import
                // listeners receive this view to read the tags chosen.
                new TagSelector().show(SettingsActivity.this, resources, tagView, new ArrayList<String[]>());
            }
        });
        return tagView;
    }

    private void showDeckDialog(Uri uri) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        TextView text = new TextView(this);
        text.setText(getString(R.string.settings_deckconfirm, fileName));
        layout.addView(text);
        TextView tagView = tagTextView();
        layout.addView(tagView);
        // The deck is read from the uri later by ImportDeckListener, given false and an empty
        // path; this dialog only confirms the name and collects tags.
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_importdeck)
                .setView(layout)
                .setPositiveButton(R.string.settings_import, new ImportDeckListener(this, false, "", uri, tagView))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showRestoreDialog(Uri uri) {
        // uri is null for a Drive download; the message names fileName, which the caller set
        // beforehand.
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_restore)
                .setMessage(getString(R.string.settings_restoreconfirm, fileName))
                .setPositiveButton(R.string.settings_restore, new RestoreBackupListener(this, uri))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The field-mapping dialog of an import: the fields of the file are listed with a sample
     * value, and the first tap picks the front, the second the back and, for CSV, a third the
     * category line. ImportClickListener (through DialogShowListener) imports on the positive
     * button.
     */
    private void showImportDialog(String path, Uri uri) {
        // These fields outlive a single dialog, so the choices of an earlier import are cleared
        // first.
        importProgress = 0;
        frontKey = "";
        backKey = "";
        categoryKey = "";
        fieldKeys.clear();
        fieldViews.clear();
        // key -> sample text shown; for CSV every cell is listed, since the import reads them all
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        try {
            // .db and .bak read from dbPath, the cache copy that onActivityResult made just
            // before.
            if (fileName.endsWith(".db") || fileName.endsWith(".bak")) {
                readDatabaseFields(dbPath, fields);
            } else if (fileName.endsWith(".apkg")) {
                // An .apkg with neither collection file inside ends with a file error instead of
                // an empty dialog.
                if (!extractAnkiCollection(uri)) {
                    MyApplication.showToastRes(this, R.string.fileerror, Toast.LENGTH_SHORT);
                    return;
                }
                readDatabaseFields(ankiCollectionPath, fields);
            } else if (fileName.endsWith(".xml")) {
                readXmlFields(dbPath, fields);
            } else if (fileName.endsWith(".csv")) {
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) throw new IOException();
                // Decoded as UTF-8; the BufferedReader also gives parseCsv the mark and reset it
                // relies on.
                List<List<String>> rows = parseCsv(new BufferedReader(new InputStreamReader(in, "UTF-8")));
                in.close();
                // Trace: rows "a,b" and "c,d" add keys 1,2,1,2 with texts "1=a", "2=b", "1=c",
                // "2=d", so one key covers a whole column.
                for (List<String> row : rows) {
                    for (int c = 0; c < row.size(); c++) {
                        fieldKeys.add(String.valueOf(c + 1));
                        TextView cell = new TextView(this);
                        cell.setText((c + 1) + "=" + row.get(c));
                        fieldViews.add(cell);
                    }
                }
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            MyApplication.showToastRes(this, R.string.readerror, Toast.LENGTH_SHORT);
            return;
        }
        // For CSV the rows were already built above; other formats get one row per map entry, in
        // the order the reader put them.
        if (!fileName.endsWith(".csv")) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                fieldKeys.add(field.getKey());
                TextView view = new TextView(this);
                view.setText(field.getValue());
                fieldViews.add(view);
            }
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        final TextView status = new TextView(this);
        // A CSV import asks for a third tap, the category field, so the progress limit is 3
        // instead of 2.
        final boolean csv = fileName.endsWith(".csv");
        status.setText(csv ? R.string.settings_selectfieldscsv : R.string.settings_selectfields);
        layout.addView(status);
        Spinner categorySpinner = new Spinner(this);
        // The spinner shows the current theme's category names, falling back to the built-in word,
        // phrase and sentence labels.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{
                themePrefs.getString("category_1", getString(R.string.word)),
                themePrefs.getString("category_2", getString(R.string.phrase)),
                themePrefs.getString("category_3", getString(R.string.sentence))});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        layout.addView(categorySpinner);
        TextView tagInput = tagTextView();
        layout.addView(tagInput);
        // One colour per role, indexed by importProgress at the time of the tap: 0 front, 1 back,
        // 2 category.
        final int[] roleColors = {0x6643A047, 0x661E88E5, 0x66FB8C00};
        for (int i = 0; i < fieldViews.size(); i++) {
            final TextView view = fieldViews.get(i);
            final String key = fieldKeys.get(i);
            view.setPadding(0, 16, 0, 16);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the last choice a tap starts over.
                    if (importProgress >= (csv ? 3 : 2)) {
                        importProgress = 0;
                        frontKey = "";
                        backKey = "";
                        categoryKey = "";
                        for (TextView other : fieldViews) other.setBackgroundColor(Color.TRANSPARENT);
                    }
                    // The first tap after a reset sets the front, whichever field it is.
                    if (importProgress == 0) {
                        frontKey = key;
                    } else if (importProgress == 1) {
                        // A key already chosen for the front is ignored as the back; progress does
                        // not advance, so the next tap still picks the back.
                        if (key.equals(frontKey)) return;
                        backKey = key;
                    } else {
                        if (key.equals(frontKey) || key.equals(backKey)) return;
                        categoryKey = key;
                    }
                    // Every row carrying this key is coloured, so in a CSV the whole column is
                    // marked by one tap.
                    for (int j = 0; j < fieldViews.size(); j++) {
                        if (fieldKeys.get(j).equals(key)) fieldViews.get(j).setBackgroundColor(roleColors[importProgress]);
                    }
                    // Advanced only after colouring, so roleColors is indexed by the role just
                    // chosen.
                    importProgress++;
                    status.setText(getString(R.string.settings_selectedfields,
                            labelOf(frontKey), labelOf(backKey)) + (categoryKey.equals("") ? "" : "\n" + labelOf(categoryKey)));
                }
            });
            layout.addView(view);
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(layout);
        // The positive button gets no listener here; DialogShowListener, set before show, attaches
        // the import action once the dialog exists.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(fileName)
                .setView(scroll)
                .setPositiveButton(R.string.settings_import, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // path is passed through as given, an empty string from both callers in this class.
        alertDialog.setOnShowListener(new DialogShowListener(this, categorySpinner, path, uri, tagInput));
        alertDialog.show();
    }

    private String labelOf(String key) {
        // Gives "-" for a key not yet chosen, since the empty string is not in fieldKeys;
        // otherwise the text of the first row with that key.
        int index = fieldKeys.indexOf(key);
        if (index < 0) return "-";
        return shorten(fieldViews.get(index).getText().toString());
    }

    private static String shorten(String text) {
        // Trace: a 100-character text becomes its first 80 characters followed by an ellipsis; 80
        // or fewer are kept whole.
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    // Keys are the table name followed by the column index, as ImportClickListener matches them.
    private void readDatabaseFields(String path, Map<String, String> fields) {
        // Opened read-only and closed in the finally block, even when a query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                // Tables kept by Android and SQLite for their own bookkeeping are skipped.
                if (table.equals("android_metadata") || table.equals("sqlite_sequence")) continue;
                // The table name is quoted with inner quotes doubled, so any name forms a valid
                // identifier; LIMIT 1 reads just one sample row.
                Cursor rows = db.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\" LIMIT 1;", null);
                // An empty table still lists its columns, with empty samples.
                boolean hasRow = rows.moveToFirst();
                for (int c = 0; c < rows.getColumnCount(); c++) {
                    String sample = "";
                    if (hasRow) {
                        try {
                            sample = rows.getString(c);
                        } catch (SQLiteException e) {
                            // a blob column has no text sample
                        }
                    }
                    // A NULL cell gives a null string, shown as empty.
                    if (sample == null) sample = "";
                    // Trace: column 2 of table notes gets key "notes2"; the unit separator
                    // character U+001F in a sample is shown as " | ".
                    fields.put(table + c, table + "." + rows.getColumnName(c) + ": " + shorten(sample.replace("\u001f", " | ")));
                }
                rows.close();
            }
            tables.close();
        } finally {
            db.close();
        }
    }

    // Keys as ImportClickListener counts them: depth + tag name, depth + 1 + attribute name, and
    // depth + "テキスト" for text.
    private void readXmlFields(String path, Map<String, String> fields) throws IOException, XmlPullParserException {
        // Reads the cache copy at path in one pass; only the first sample for each key is kept.
        XmlPullParser parser = Xml.newPullParser();
        Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
        parser.setInput(reader);
        // Starts at -1 so the root element is at depth 0.
        int depth = -1;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    depth++;
                    // Only the first element of each depth and name is kept, so a repeated element
                    // appears once in the list.
                    if (!fields.containsKey(depth + parser.getName())) {
                        fields.put(depth + parser.getName(), "<" + parser.getName() + ">");
                    }
                    for (int a = 0; a < parser.getAttributeCount(); a++) {
                        // Attributes are keyed one level below their element; trace: a <card
                        // id="7"> at depth 1 gives keys "1card" and "2id".
                        String key = (depth + 1) + parser.getAttributeName(a);
                        if (!fields.containsKey(key)) {
                            fields.put(key, "<" + parser.getName() + " " + parser.getAttributeName(a) + "> " + shorten(parser.getAttributeValue(a)));
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text is keyed one level below its enclosing element, like attributes;
                    // whitespace-only text is skipped, and only the first non-blank text at a
                    // depth is kept.
                    String key = (depth + 1) + "テキスト";
                    if (!parser.getText().trim().equals("") && (!fields.containsKey(key) || fields.get(key).equals(""))) {
                        fields.put(key, shorten(parser.getText().trim()));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Keeps the counter in step so the next sibling gets the same depth as this
                    // element.
                    depth--;
                    break;
            }
            eventType = parser.next();
        }
        reader.close();
        // whitespace-only text keys have nothing to show
        ArrayList<String> empty = new ArrayList<>();
        // Empty keys are collected first and removed afterwards, since removing from the map while
        // iterating its entry set would throw.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue().equals("")) empty.add(field.getKey());
        }
        for (String key : empty) fields.remove(key);
    }

    /**
     * Splits CSV text into rows of fields: commas separate, double quotes enclose fields that may
     * hold commas and line breaks, and "" inside quotes is one quote. A leading BOM is skipped.
     */
    static List<List<String>> parseCsv(Reader reader) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // quoted is true inside quotes; pending marks that the current row has content, even an
        // empty field after a comma, so a line of only commas still makes a row.
        boolean quoted = false, first = true, pending = false;
        int ch;
        while ((ch = reader.read()) != -1) {
            char c = (char) ch;
            if (first) {
                first = false;
                // Only the very first character can be a skipped byte order mark.
                if (c == '\uFEFF') continue;
            }
            if (quoted) {
                if (c == '"') {
                    // Looks one character ahead; needs a reader that supports mark, as the
                    // BufferedReader passed by showImportDialog does.
                    reader.mark(1);
                    int next = reader.read();
                    // A doubled quote inside quotes adds one quote; anything else ends the quoted
                    // part and is pushed back to be read normally.
                    if (next == '"') {
                        field.append('"');
                    } else {
                        quoted = false;
                        if (next != -1) reader.reset();
                    }
                } else {
                    field.append(c);
                }
                continue;
            }
            // A quote opens quoted mode anywhere in a field and text before it stays; trace:
            // ab"c,d" gives the single field abc,d.
            if (c == '"') {
                quoted = true;
                pending = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
                pending = true;
            } else if (c == '\r' || c == '\n') {
                // A \r\n pair counts as one line break; a lone \r also ends the row.
                if (c == '\r') {
                    reader.mark(1);
                    if (reader.read() != '\n') reader.reset();
                }
                // A blank line adds no row.
                if (pending || field.length() > 0) {
                    row.add(field.toString());
                    rows.add(row);
                }
                // Starts a fresh row; the finished one was handed to rows, so it is not reused.
                row = new ArrayList<>();
                field.setLength(0);
                pending = false;
            } else {
                field.append(c);
                pending = true;
            }
        }
        // A last line without a final line break is still added as a row.
        if (pending || field.length() > 0) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    // An Anki package is a zip whose collection.anki21 (or, in older ones, collection.anki2) is
    // the SQLite database of the notes.
    private boolean extractAnkiCollection(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) return false;
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        String anki2 = "", anki21 = "";
        // Every entry is scanned, and both collection files are copied when present.
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            // Entries are matched by exact name, so collection files in a subfolder are not found.
            if (name.equals("collection.anki2") || name.equals("collection.anki21")) {
                String path = getCacheDir().getPath() + "/" + name;
                OutputStream out = new FileOutputStream(path);
                copyStream(zip, out);
                out.close();
                if (name.equals("collection.anki2")) anki2 = path;
                else anki21 = path;
            }
        }
        zip.close();
        // collection.anki21 is preferred when both exist; false is returned when neither was
        // found.
        ankiCollectionPath = !anki21.equals("") ? anki21 : anki2;
        return !ankiCollectionPath.equals("");
    }

    /**
     * Unpacks the media of an Anki package into imageDirPath under their own names: the package's
     * "media" entry maps the numbered entries to those names. Runs in ImportTask's background.
     */
    void extractMediaFiles(String imageDirPath, String path, Uri uri) {
        try {
            JSONObject media = null;
            // A non-empty path means a zip file on disk; an empty path reads the package again
            // from the uri.
            ZipInputStream zip = new ZipInputStream(path.equals("") ? getContentResolver().openInputStream(uri) : new FileInputStream(path));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("media")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copyStream(zip, bytes);
                    media = new JSONObject(bytes.toString("UTF-8"));
                    break;
                }
            }
            zip.close();
            if (media == null) return;
            // A zip stream reads forward only, so the package is opened a second time to copy the
            // entries the map names.
            zip = new ZipInputStream(path.equals("") ? getContentResolver().openInputStream(uri) : new FileInputStream(path));
            File imageDir = new File(imageDirPath);
            while ((entry = zip.getNextEntry()) != null) {
                // Entries not listed in the map, such as the collection files, are skipped.
                if (!media.has(entry.getName())) continue;
                // Only the last component of the mapped name is kept, so the file lands directly
                // in imageDir; trace: entry "0" mapped to "cat.jpg" becomes imageDir/cat.jpg.
                File target = new File(imageDir, new File(media.getString(entry.getName())).getName());
                OutputStream out = new FileOutputStream(target);
                copyStream(zip, out);
                out.close();
            }
            zip.close();
        } catch (IOException | JSONException | RuntimeException e) {
            // Any failure stops the extraction and is only printed; files already written stay in
            // place.
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- backup

    private void saveBackup(final Uri uri) {
        // The loading views are shown on the UI thread before the work moves to a background
        // thread.
        loadingIcon.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                // The whole backup, including the checkpoint and file copies, runs off the UI
                // thread.
                FlashcardDatabaseHelper dbHelper = new FlashcardDatabaseHelper(getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String currentDBPath = db.getPath();
                // Moves what the write-ahead log holds into the database file before it is copied.
                Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL);", null);
                checkpoint.moveToFirst();
                checkpoint.close();
                // The database is closed before its file is copied.
                db.close();
                // The copy's name ends in dAFc.db, and exportBackup stores it in the zip under
                // that name.
                String backupDBPath = getCacheDir().getPath() + "/backup_dAFc.db";
                try {
                    InputStream in = new FileInputStream(currentDBPath);
                    OutputStream out = new FileOutputStream(backupDBPath);
                    copyStream(in, out);
                    out.close();
                    in.close();
                    // saved turns true only when both the copy and the zip export succeed.
                    saved = exportBackup(backupDBPath, uri, SettingsActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The temporary copy is deleted whether or not the export worked.
                new File(backupDBPath).delete();
                final boolean done = saved;
                // Views can only be touched on the UI thread, so the result is posted back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIcon.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        MyApplication.showToastRes(SettingsActivity.this, done ? R.string.settings_exported : R.string.error, Toast.LENGTH_LONG);
                    }
                });
            }
        }).start();
    }

    /**
     * Writes cacheDir/FullBackup_dAFc.zip with file entries only: the database copy at dbPath
     * (its name ends with dAFc.db), theme0.xml to theme4.xml in the SharedPreferences XML form
     * that RestoreBackupListener reads, and every file under Images/. With a destination uri the
     * zip is then copied there. Returns false when writing failed.
     */
    static boolean exportBackup(String dbPath, Uri destination, android.content.Context context) {
        // Built in the cache under a fixed name, so each export replaces the previous zip.
        File zipFile = new File(context.getCacheDir().getPath() + "/FullBackup_dAFc.zip");
        try {
            ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            File dbFile = new File(dbPath);
            zip.putNextEntry(new ZipEntry(dbFile.getName()));
            InputStream in = new FileInputStream(dbFile);
            copyStream(in, zip);
            in.close();
            zip.closeEntry();
            // Writes all five theme files 0 to 4, the indices onCreate maps to styles; a theme
            // never used is written as an empty map.
            for (int i = 0; i < 5; i++) {
                SharedPreferences prefs = context.getSharedPreferences("theme" + i, MODE_PRIVATE);
                zip.putNextEntry(new ZipEntry("theme" + i + ".xml"));
                zip.write(preferencesXml(prefs.getAll()).getBytes("UTF-8"));
                zip.closeEntry();
            }
            // getExternalFilesDir can return null when shared storage is unavailable; the backup
            // then holds no images.
            File baseDir = context.getExternalFilesDir(null);
            if (baseDir != null) {
                addFilesToZip(zip, new File(baseDir, "Images"), "Images/");
            }
            zip.close();
            // With a null destination the zip is left in the cache for the caller to use.
            if (destination != null) {
                OutputStream out = context.getContentResolver().openOutputStream(destination);
                // A provider that gives no output stream makes the export report failure.
                if (out == null) return false;
                InputStream zipIn = new FileInputStream(zipFile);
                copyStream(zipIn, out);
                zipIn.close();
                out.close();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void addFilesToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        // listFiles returns null when the folder is missing, which adds nothing.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders add their name to the prefix, e.g. Images/a/b.png for file b.png in
                // folder a.
                addFilesToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                InputStream in = new FileInputStream(file);
                copyStream(in, zip);
                in.close();
                zip.closeEntry();
            }
        }
    }

    private static String preferencesXml(Map<String, ?> values) throws IOException {
        // Writes a <map> root element holding one element per value.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, "map");
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            String tag;
            // Values of other types, such as string sets, are left out of the XML.
            if (value instanceof Boolean) tag = "boolean";
            else if (value instanceof Integer) tag = "int";
            else if (value instanceof Float) tag = "float";
            else if (value instanceof Long) tag = "long";
            else if (value instanceof String) tag = "string";
            else continue;
            serializer.startTag(null, tag);
            serializer.attribute(null, "name", entry.getKey());
            // Strings are written as element text and other values as a value attribute, e.g. <int
            // name="theme" value="2" />.
            if (tag.equals("string")) {
                serializer.text((String) value);
            } else {
                serializer.attribute(null, "value", String.valueOf(value));
            }
            serializer.endTag(null, tag);
        }
        serializer.endTag(null, "map");
        serializer.endDocument();
        return writer.toString();
    }

    // ---------------------------------------------------------------- Drive

    private void startSignIn() {
        // Requests the Drive scope together with the account email; the result returns through
        // onActivityResult as REQUEST_SIGN_IN.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DRIVE_SCOPES[0]))
                .requestEmail()
                .build();
        // The sign-in client is built from this activity each time, with the options above.
        startActivityForResult(GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), REQUEST_SIGN_IN);
    }

    private Drive driveService() {
        // Built anew on each call from the last signed-in account; the callers run it inside try
        // blocks that catch RuntimeException, so a missing account ends in their error toast.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(getApplicationContext(), Arrays.asList(DRIVE_SCOPES))
                .setBackOff(new ExponentialBackOff());
        // Requests go out under that account with the Drive scope; ExponentialBackOff is set for
        // retries of token requests.
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("dA Flashcards")
                .build();
    }

    /**
     * Lists the auto backups in the Drive folder dAFlashcards (named as NotificationReceiver
     * uploads them), newest first; the one chosen is downloaded into the cache and restored.
     */
    private void restoreFromAutoBackup() {
        loadingIcon.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<com.google.api.services.drive.model.File> backups = new ArrayList<>();
                boolean failed = false;
                try {
                    Drive drive = driveService();
                    // A stored folder id is used as is; otherwise the first folder named
                    // dAFlashcards that is not trashed is used.
                    String folderId = defaultPrefs.getString("driveFolderId", "");
                    // With no folder found, folderId stays empty and the list stays empty, which
                    // shows the no-backups message rather than an error.
                    if (folderId.equals("")) {
                        FileList folders = drive.files().list()
                                .setQ("mimeType='application/vnd.google-apps.folder' and trashed = false and name = 'dAFlashcards'")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name)")
                                .execute();
                        if (folders.getFiles() != null && folders.getFiles().size() > 0) {
                            folderId = folders.getFiles().get(0).getId();
                        }
                    }
                    if (!folderId.equals("")) {
                        // Lists the zips in that folder that are not trashed, with only the id,
                        // name, creation time and size of each.
                        FileList result = drive.files().list()
                                .setQ("mimeType='application/zip' and trashed = false and '" + folderId + "' in parents")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name, createdTime, size)")
                                .execute();
                        if (result.getFiles() != null) {
                            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                                // Only names with the auto backup prefix and suffix are offered,
                                // so other zips in the folder are ignored.
                                if (file.getName().startsWith("Auto_") && file.getName().endsWith("_FullBackup_dAFc.zip")) {
                                    backups.add(file);
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    failed = true;
                }
                // The names hold the upload time, so the newest sorts first in reverse order.
                Collections.sort(backups, new java.util.Comparator<com.google.api.services.drive.model.File>() {
                    @Override
                    public int compare(com.google.api.services.drive.model.File a, com.google.api.services.drive.model.File b) {
                        return b.getName().compareTo(a.getName());
                    }
                });
                // failed is copied into a final local so the UI runnable can read it.
                final boolean error = failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIcon.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        // An error takes precedence over an empty list, so a failed query never
                        // reports that there are no backups.
                        if (error) {
                            MyApplication.showToastRes(SettingsActivity.this, R.string.error, Toast.LENGTH_LONG);
                        } else if (backups.isEmpty()) {
                            MyApplication.showToastRes(SettingsActivity.this, R.string.settings_nobackups, Toast.LENGTH_LONG);
                        } else {
                            String[] names = new String[backups.size()];
                            for (int i = 0; i < names.length; i++) names[i] = backups.get(i).getName();
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle(R.string.settings_restore)
                                    .setItems(names, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The file chosen is downloaded in its own background
                                            // step before the restore is confirmed.
                                            downloadBackup(backups.get(which));
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    }
                });
            }
        }).start();
    }

    private void downloadBackup(final com.google.api.services.drive.model.File backup) {
        loadingIcon.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Saved in the cache under the Drive file's name, which also becomes fileName for
                // the restore message.
                final String path = getCacheDir().getPath() + "/" + backup.getName();
                boolean downloaded = false;
                try {
                    OutputStream out = new FileOutputStream(path);
                    // Streams the file's content into out; out is closed only after the download
                    // returns.
                    driveService().files().get(backup.getId()).executeMediaAndDownloadTo(out);
                    out.close();
                    downloaded = true;
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                final boolean done = downloaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIcon.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        if (!done) {
                            MyApplication.showToastRes(SettingsActivity.this, R.string.error, Toast.LENGTH_LONG);
                            return;
                        }
                        // RestoreBackupListener reads a null uri's zip from cachedFilePath.
                        fileName = backup.getName();
                        cachedFilePath = path;
                        showRestoreDialog(null);
                    }
                });
            }
        }).start();
    }
}
