package dorvedex.java_conf.gr.jp.flashcard;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.ads.mediation.admob.AdMobAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardActivity extends AppCompatActivity implements

        TextToSpeech.OnInitListener {
    ImageButton prevButton;
    int accentColor;
    Button actionButton;
    androidx.appcompat.app.b_2 dialog;
    SeekBar seekBar;
    ProgressBar progressBar;
    SharedPreferences displayPrefs;
    SharedPreferences cardPrefs;
    TextView detailTitle;
    TextView cat1Label;
    TextView cat1Text;
    TextView cat2Label;
    TextView cat2Text;
    TextView cat3Text;
    TextView backTextView;
    TextView infoLabel;
    TextView infoText;
    Group detailGroup;
    Group hintGroup;
    private TextToSpeech japaneseTts;
    private CardHelper cardHelper;
    private SpeechRecognizer  speechRecognizer2; // Speech recognition for voice input into fields
    AppCompatEditText answerInput;
    TextView statusText;
    ImageView detailIcon;
    TextView detailLabel;
    CardManager cardManager;
    ImageButton backButton;
    ScrollView backScroll;
    ScrollView frontScroll;
    TextView frontText;
    TextView backText2;
    TextView cardCategory;
    private y3.a_2 interstitialAd;
    TextView cardTitle;
    MyApplication app;
    LinkTouchMovement linkMovement;
    private Uri audioUri;
    ImageButton nextButton;
    float baseTextSize;
    float answerTextSize;
    float fontScale;
    int displayMode;
    int pendingMode;
    Boolean adLoaded;
    float density;
    View.OnTouchListener touchListener;
    private RecognitionListener inputSpeechListener;  // Listen for voice input into fields

    // Shows or hides the navigation buttons and the detail views according to the display preferences.
    final void applyDisplayVisibility() {
        if (displayPrefs.getBoolean("displaybutton", false) == false) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }
        if (displayPrefs.getBoolean("displaydetail", false) == false) {
            detailGroup.setVisibility(View.GONE);
            cardCategory.setVisibility(View.GONE);
            detailLabel.setVisibility(View.GONE);
            detailIcon.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) cardTitle.getLayoutParams();
            layoutParams.i = -1;
            layoutParams.l = R.id.oldCardTextScroll;
            layoutParams.v = R.id.oldCardTextScroll;
            // Adding 0.5 before the int cast rounds dp to the nearest pixel. For example, 4 dp at
            // density 2.75 is 11.0, plus 0.5 is 11.5, which casts to 11 px.
            layoutParams.bottomMargin = (int) (4.0F *
                    density + 0.5);
            cardTitle.setLayoutParams(layoutParams);
        } else {
            cat1Label.setVisibility(View.VISIBLE);
            findViewById(R.id.bar1).setVisibility(View.VISIBLE);
            cat1Text.setVisibility(View.VISIBLE);
            cat2Label.setVisibility(View.VISIBLE);
            cat2Text.setVisibility(View.VISIBLE);
            cat3Text.setVisibility(View.VISIBLE);
            findViewById(R.id.into).setVisibility(View.VISIBLE);
            findViewById(R.id.bar1).setVisibility(View.VISIBLE);
            findViewById(R.id.bar2).setVisibility(View.VISIBLE);
            backTextView.setVisibility(View.VISIBLE);
            infoLabel.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            cardCategory.setVisibility(View.VISIBLE);
            detailLabel.setVisibility(View.VISIBLE);
            detailIcon.setVisibility(View.VISIBLE);
            detailTitle.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) cardTitle.getLayoutParams();
            layoutParams.i = R.id.category;
            layoutParams.l = R.id.category;
            layoutParams.v = R.id.constraint;
            layoutParams.bottomMargin = (int) (0.0F *
                    density + 0.5);
            cardTitle.setLayoutParams(layoutParams);
        }
    }

    // Goes back to MainActivity and closes this screen.
    private void returnToMain(Boolean showInterstitialAd) {
        // The preferences are written before MainActivity starts. apply() saves them in the
        // background.
        SharedPreferences.Editor prefsEditor = cardPrefs.edit();
        prefsEditor.putString("activity", "main");
        prefsEditor.putInt("nexttime", 0);
        prefsEditor.apply();
        Intent intent = new Intent(getApplication(), MainActivity.class);
        startActivity(intent);
        // The ad is opened after MainActivity is started and before this screen finishes.
        if (showInterstitialAd) {
            openDonateInterstitial();
        }
        finish();
    }

    /**
     * The "kk" pattern gives hours 1 to 24, so the midnight hour is written as 24. Locale.ENGLISH
     * keeps the digits ASCII whatever the device locale is.
     */
    public static String currentTimestamp() {
        Date dateNow;
        dateNow = new Date(System.currentTimeMillis());
        SimpleDateFormat
                dateformatyyyyMMddkkmmss =
                new SimpleDateFormat("yyyyMMddkkmmss", Locale.ENGLISH);
        return dateformatyyyyMMddkkmmss.format(dateNow);
    }

    // Timestamp with an underscore after the date and a trailing underscore.
    public static String timestampedFileName () {
        // The 14-digit timestamp becomes 8 digits, an underscore, 6 digits and a trailing
        // underscore. This is 16 characters in all.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(currentTimestamp ());
        strBuilder.insert ( 8 , "_" );
        strBuilder.append ( "_" );

        return  strBuilder.toString();
    }


    // Switches text sizes and view positions between mode 2 (full screen) and the normal layout.
    private void applyTextSizeMode (int textSizeMode) {
        ConstraintLayout.LayoutParams layoutParams;
        View decorView = getWindow().getDecorView();
        // Mode 2 adds 10 to both text sizes and hides the system bars with sticky immersive flags.
        // Any other value restores the normal layout with no extra size.
        if ( textSizeMode == 2 ) {
            fontScale = 10;
            frontText.setTextSize(baseTextSize + fontScale);
            backText2.setTextSize(answerTextSize + fontScale);
            decorView
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            layoutParams = (ConstraintLayout.LayoutParams) cat3Text.getLayoutParams();
            layoutParams.v = -1;
            layoutParams.u = R.id.memo;
            cat3Text.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) backTextView.getLayoutParams();
            layoutParams.t = -1;
            layoutParams.j = -1;
            layoutParams.i = R.id.cat3;
            layoutParams.s = R.id.cat3;
            layoutParams.topMargin = 0;

            backTextView.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) backButton.getLayoutParams();
            layoutParams.k = R.id.mobLinear;
            layoutParams.e = -1;
            layoutParams.f = R.id.prevbutton;
            backButton.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) prevButton.getLayoutParams();
            layoutParams.g = R.id.editbutton;
            prevButton.setLayoutParams(layoutParams);

            hideDetailViews();
        } else {
            fontScale = 0;
            frontText.setTextSize(baseTextSize + fontScale);
            backText2.setTextSize(answerTextSize + fontScale);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            layoutParams = (ConstraintLayout.LayoutParams) cat3Text.getLayoutParams();
            layoutParams.u = -1;
            layoutParams.v = 0;
            cat3Text.setLayoutParams(layoutParams);
            layoutParams = (ConstraintLayout.LayoutParams) backTextView.getLayoutParams();
            layoutParams.i = -1;
            layoutParams.s = -1;
            layoutParams.t = 0;
            layoutParams.j = R.id.cat3;
            layoutParams.topMargin = (int) (2.0F * density + 0.5);
            backTextView.setLayoutParams(layoutParams);
            layoutParams = (ConstraintLayout.LayoutParams) backButton.getLayoutParams();
            layoutParams.k = R.id.prevbutton;
            layoutParams.e = R.id.prevbutton;
            layoutParams.f = -1;
            backButton.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) prevButton.getLayoutParams();
            layoutParams.g = R.id.nextbutton;
            prevButton.setLayoutParams(layoutParams);
            // Leaving mode 2 shows the detail and button groups again only if they are enabled.
            // The hint group is always shown.
            if ( displayPrefs.getBoolean("displaydetail", false) == true ) {
                detailGroup.setVisibility(View.VISIBLE);
            }
            if ( displayPrefs.getBoolean("displaybutton", false) == true ) {
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
            hintGroup.setVisibility(View.VISIBLE);
        }
    }

    // Converts card text with [link], [image], [b] and [r] markup into HTML.
    public static String formatCardHtml (String text, Context context) {
        // Escaping has to run before any tag is inserted. Otherwise the tags built below would be
        // escaped too. It also stops card text from adding its own HTML. The ampersand goes first
        // so the entities produced by the later replaces are not escaped again.
        String formattedText = text
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;")
                ;

        int start_anchor;
        int end_anchor;
        String tag;

        // Work backwards from the last bracketed link or image.
        while ( true ) {
            int[] vec = { formattedText.lastIndexOf("[http:"),
                    formattedText.lastIndexOf("[https:"),
                    formattedText.lastIndexOf("[mailto:"),
                    formattedText.lastIndexOf("[tel:"),
                    formattedText.lastIndexOf("[dAFc_") };
            // Takes the largest of the five indexes, which is the last bracketed link or image of
            // any kind. An index of -1 means that prefix is absent, so max is -1 only when none is
            // left.
            int max = vec[0];
            for ( int i = 1; i < vec.length; i++ )
                    max = Math.max(max, vec[i]);
            if ( max == -1 ) {
                break;
            }

            end_anchor = formattedText.indexOf("]", max);
            if (end_anchor != -1) {
                start_anchor = max + 1;
                tag = formattedText.substring(start_anchor, end_anchor);
                if ( tag.startsWith("https://encrypted-tbn")
                        || tag.endsWith(".jpg")
                        || tag.endsWith(".JPG")
                        || tag.endsWith(".jpeg")
                        || tag.endsWith(".JPEG")
                        || tag.endsWith(".png")
                        || tag.endsWith(".PNG")
                        || tag.endsWith(".gif")
                        || tag.endsWith(".GIF")
                ) {
                    if ( tag.startsWith("dAFc_") ) {
                        File file = new File ( context.getExternalFilesDir(null) + "/Images/" + tag );
                        Uri fileUri = FileProvider.getUriForFile(
                                context,
                                "dorvedex.java_conf.gr.jp.flashcard.fileprovider",
                                file);

                        // replace changes every copy of "[tag]", so repeated occurrences of the
                        // same link are all handled in one pass.
                        formattedText = formattedText.replace(
                                "[" + tag + "]",
                                "<a href='" +
                                        fileUri.toString() +
                                        "'><img src='" +
                                        "file://" +
                                        context.getExternalFilesDir(null).getPath() +
                                        "/Images/" +
                                        tag +
                                        "'></a>"
                        );
                    } else {
                        formattedText = formattedText.replace(
                                "[" + tag + "]",
                                "<a href='" + tag + "'>" +
                                        "<img src='" + tag + "'></a>");
                    }
                } else {
                    // [label[link]] becomes a link showing the label.
                    Pattern pattern = Pattern.compile("\\[[^\\[]+\\["
                            + Pattern.quote(tag) + "\\]\\]");

                    Matcher matcher = pattern.matcher(formattedText);

                    if (matcher.find()) {
                        String matchedString = matcher.group();
                        String text_link = "[" + "<u>" + "<a href='" + tag
                                + "'>" + matchedString.substring(1,
                                matchedString.indexOf("[", 1))
                                + "</a>" + "</u>" + "]";
                        formattedText = formattedText.replace(matchedString,
                                text_link);
                    } else {
                        formattedText = formattedText.replace(
                                "[" + tag + "]",
                                "[" + "<u>" + "<a href='" + tag + "'>" + tag + "</a>"
                                + "</u>" + "]"
                        );
                    }
                }
            }
            else {
                // No closing bracket: the link runs to the end of the text.
                start_anchor = max + 1;
                // Without a closing bracket, the tag is everything from the prefix to the end of
                // the text. A "]" is added in the replacement so the brackets stay balanced.
                tag = formattedText.substring ( start_anchor );

                formattedText =  formattedText.replace ( "[" + tag,
                        "[" + "<u>" + "<a href='" + tag + "'>" + tag + "</a>"
                        + "</u>" + "]" );
            }
        }


        // Each newline becomes a small double break. The example-label regex below and the final
        // fix-ups search for this exact string, so all of them must change together.
        formattedText = formattedText.replace("\n",
                "<small><small><small><small><br><br></small></small></small></small>");
        // Masking with 0xffffff drops the alpha byte so only RGB digits are written. toHexString
        // does not pad with zeros, though.
        String hexColor = "#" + Integer.toHexString(
                ContextCompat.getColor(context, R.color.AlertRed) & 0xffffff);
        formattedText = formattedText
                .replace("[b]", "<b>")
                .replace("[/b]", "</b>")
                .replace("[r]", "<font color=" + hexColor + ">")
                .replace("[/r]", "</font>");
        formattedText = "<small><small><small><small><br><br></small></small></small></small>"
                + formattedText
        + "<small><small><small><small><br><br></small></small></small></small>";
        // Bracketed parts are shown smaller.
        formattedText = formattedText.replace("[", "<small><small>[")
                .replace("]", "]</small></small>");
        // The localized example label is used as a regex. Its ".", "[" and "]" are escaped so they
        // match literally.
        String regex = context.getResources().getString(R.string.eg).replace(".", "\\.");
        regex = regex.replace("[", "\\[");
        regex = regex.replace("]", "\\]");
        // The lazy ".*?" stops at the first line break after the label, so only that one line is
        // changed.
        regex += ".*?<small><small><small><small>"
                + "<br><br></small></small></small></small>";

        // Text from the example label to the end of its line is shown smaller too.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(formattedText);
        while (matcher.find()) {
            String matchedString = matcher.group();
            matchedString = matchedString.replaceFirst("]</small></small>",
                    "]</small></small>" + "<small>")
                    .replace("<small><small>[", "</small><small"
                            + "><small>[")
                    .replace("<small><small><small><small><br><br></small>"
                            + "</small></small></small>",
                            "</small>"
                                    + "<small><small><small><small><br><br></small>"
                                    + "</small></small></small>");
            // matcher.group() is the string as it was before rewriting. Replacing it in
            // formattedText does not affect the matcher, which still scans the original text.
            formattedText = formattedText.replace(matcher.group(),
                    matchedString);

        }
        // Replace the line breaks added at the beginning and at the end.
        String worryingString = "<small><small><small><small><br><br></small></small></small></small>";
        // The first and last breaks added above become single <br> tags. The "$" anchors the
        // second replace to the very end of the text.
        formattedText = formattedText.replaceFirst(worryingString, "<br>");
        formattedText = formattedText.replaceFirst(worryingString + "$", "<br>");
        formattedText = formattedText.replace("]</small></small><br>", "]<br></small></small>");
        formattedText = formattedText.replace("</small><br>", "<br></small>");
        return formattedText;

    }

    // Loads an interstitial ad, non-personalized unless the consent state allows otherwise.
    private void loadInterstitialAd() {
        // adLoaded stays false until the load callback succeeds. Callers can check it before
        // showing an ad.
        adLoaded = false;
        o3.f_2 adRequest;
        if ( this.app.consentState.equals("PERSONALIZED")
                ||
                this.app.consentState.equals("NO_NEED")
        ) {
            adRequest = new o3.f_2.a_2().c();
        } else {
            // Without personalized or not-needed consent, the request sets "npa" to "1" so only
            // non-personalized ads are asked for.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new o3.f_2.a_2()
                    .b(AdMobAdapter.class, extras).c();
        }
        y3.a_2.c(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new y3.b_2() {
                    @Override
                    public void a(o3.k_2 loadAdError) {
                        super.a(loadAdError);
                        Log.d("interstitialAd", "loadAdError");
                        adLoaded = false;
                    }

                    @Override
                    public void b(y3.a_2 ad) {
                        super.b(ad);
                        adLoaded = true;
                        interstitialAd = ad;
                        Log.d("interstitialAd", "onAdLoaded");
                        interstitialAd.d(new o3.j_2() {
                            @Override
                            public void a() {
                                // Clicked: reset the ad counters.
                                SharedPreferences.Editor prefsEditor = cardPrefs.edit();
                                // Both ad counters go back to zero when the ad is clicked.
                                prefsEditor.putInt("interstitialshowed", 0);
                                prefsEditor.putInt("bannershowed", 0);
                                prefsEditor.apply();
                                Log.d("interstitialAd", "Ad was clicked.");
                            }

                            @Override
                            public void b() {
                                Log.d("interstitialAd", "Ad dismissed fullscreen content.");
                                loadBanner();
                            }

                            @Override
                            public void d() {
                                Log.d("interstitialAd", "Ad recorded an impression.");
                            }

                            @Override
                            public void e() {
                                // Shown: count it.
                                SharedPreferences.Editor prefsEditor = cardPrefs.edit();
                                // Adds one to the stored count each time the ad is shown
                                // fullscreen.
                                prefsEditor.putInt("interstitialshowed", cardPrefs.getInt("interstitialshowed", 0) + 1);
                                prefsEditor.apply();

                                Log.d("interstitialAd", "Ad showed fullscreen content.");
                            }
                        });

                    }
                });
    }


    // Hides the hint and detail groups, showing the buttons if they are enabled.
    private void hideDetailViews() {
        hintGroup.setVisibility(View.GONE);
        detailGroup.setVisibility(View.GONE);

        if (displayPrefs.getBoolean("displaybutton", false) == true) {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }

    }

    // Shows the hint group and hides the buttons; the detail group only if enabled.
    private void showDetailViews() {
        hintGroup.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);

        if (displayPrefs.getBoolean("displaydetail", false)== true)
                detailGroup.setVisibility(View.VISIBLE);
    }

    // Removes link tags, lines starting with the keyword or the mute mark,
    // bracketed parts and line breaks.
    public static String removeBracketedNotes(String input, String keyword) {
        int startIndex, endIndex;
        String removedText;
        String inputStrMinusLinkText = input
                .replaceAll("<a href=.*?>", "")
                .replace("\uFFFC", "")
        ;
        // lastIndexOf is used so removal works from the end back to the start. Lines are cut up
        // to, but not including, their newline, so the line structure stays intact until newlines
        // are dropped below.
        startIndex = inputStrMinusLinkText.lastIndexOf(keyword);
        while ( startIndex != -1 ) {
            endIndex = inputStrMinusLinkText.indexOf("\n", startIndex);
            if (endIndex == -1) {
                removedText = inputStrMinusLinkText.substring(startIndex);
                // replace removes every identical copy of this line, not only the one found.
                inputStrMinusLinkText
                        = inputStrMinusLinkText.replace(removedText, "");

            } else {
                removedText = inputStrMinusLinkText.substring(startIndex, endIndex);
                inputStrMinusLinkText = inputStrMinusLinkText.replace(removedText, "");
            }
            startIndex = inputStrMinusLinkText.lastIndexOf(keyword);
        }

        startIndex = inputStrMinusLinkText.lastIndexOf("[\ud83d\udd07]");
        while ( startIndex != -1 ) {
            endIndex = inputStrMinusLinkText.indexOf("\n", startIndex);
            if (endIndex == -1) {
                removedText = inputStrMinusLinkText.substring(startIndex);
                inputStrMinusLinkText = inputStrMinusLinkText.replace(removedText, "");

            } else {
                removedText = inputStrMinusLinkText.substring(startIndex, endIndex);
                inputStrMinusLinkText = inputStrMinusLinkText.replace(removedText, "");
            }
            startIndex = inputStrMinusLinkText.lastIndexOf("[\ud83d\udd07]");
        }


        // Searching from the last "[" forward to its "]" removes the innermost brackets first.
        // Nested notes like "[a[b]]" are therefore removed completely.
        startIndex = inputStrMinusLinkText.lastIndexOf("[");
        while ( startIndex != -1 ) {
            endIndex = inputStrMinusLinkText.indexOf("]", startIndex);
            // An unclosed "[" gets a "]" appended, so everything from it to the end is removed.
            if ( endIndex == -1 ) {
                endIndex = inputStrMinusLinkText.length();
                inputStrMinusLinkText += "]";
            }
            // Pre-increment makes the substring include the "]" itself. For example, a "[" at
            // index 3 and a "]" at index 7 remove indexes 3 to 7.
            removedText = inputStrMinusLinkText.substring ( startIndex, ++endIndex );
            inputStrMinusLinkText = inputStrMinusLinkText.replace ( removedText, "" );
            startIndex = inputStrMinusLinkText.lastIndexOf("[");
        }

        inputStrMinusLinkText = inputStrMinusLinkText.replace("\n", "");
        // Removing parts can leave runs of spaces, which are collapsed to one. The result is then
        // trimmed.
        while ( inputStrMinusLinkText.contains("  ") ) {
            inputStrMinusLinkText = inputStrMinusLinkText.replace("  ", " ");
        }

        return inputStrMinusLinkText.trim();
    }

    // Modify string for better talking experience by Text-To-Speech
    public static String prepareForSpeech ( String sourceText ) {
        // Link tags and object-replacement characters are stripped first so they are not read
        // aloud.
        String sourceLinkText = Pattern.compile("<a href=.*?>")
                .matcher(sourceText)
                .replaceAll("")
                .replace("\uFFFC", "")
        ;
        // Remove lines starting with the mute mark, then bracketed parts.
        int startIndex = sourceLinkText.lastIndexOf("[\ud83d\udd07]");
        int endIndex;
        String removedText;
        while ( startIndex != -1 ) {
            endIndex = sourceLinkText.indexOf("\n", startIndex);
            if ( endIndex == -1 ) {
                removedText = sourceLinkText.substring ( startIndex );
                sourceLinkText
                        = sourceLinkText.replace(removedText, "");

            } else {
                removedText = sourceLinkText.substring ( startIndex, endIndex );
                sourceLinkText = sourceLinkText.replace ( removedText, "" );
            }
            startIndex = sourceLinkText.lastIndexOf("[\ud83d\udd07]");
        }


        // Same innermost-first removal as removeBracketedNotes. An unclosed "[" swallows the rest
        // of the text.
        startIndex = sourceLinkText.lastIndexOf("[");
        while ( startIndex != -1 ) {
            endIndex = sourceLinkText.indexOf("]", startIndex);
            if ( endIndex == -1 ) {
                endIndex = sourceLinkText.length();
                sourceLinkText += "]";
            }
            removedText = sourceLinkText.substring ( startIndex, ++endIndex );
            sourceLinkText = sourceLinkText.replace ( removedText, "" );
            startIndex = sourceLinkText.lastIndexOf("[");
        }


        sourceLinkText =   sourceLinkText
                .replace ( "\uFF5E", " X " )
                .replace ( "\u301C", " X " )
                .replace ( "...", " X " )
                .replace ( " \u2026", " X " )
                .replace ( " \u2026", " X " )
                .replace ( "\u2B55\uFE0F", "\u25CB." )
                .replace ( "\u25EF", "\u25CB." )
                .replace("\u274C", "\u274C.")
                .trim()
        ;
        // Blank lines are collapsed first so each remaining newline gets exactly one ",." in the
        // step below.
        while ( sourceLinkText.contains ( "\n\n" ) ) {
            sourceLinkText = sourceLinkText.replace ( "\n\n", "\n" );
        }
        while ( sourceLinkText.contains(" \n") ) {
            sourceLinkText = sourceLinkText.replace ( " \n", "\n" );
        }
        // End every line with ",." before the line break.
        sourceLinkText = sourceLinkText.replace("\n", ",.\n");
        return sourceLinkText;
    }


    // Starts voice input into the given field, or stops it if it is running.
    private void startVoiceInput ( View inputEditBox, String languageCode ) {

        if ( speechRecognizer2 == null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ( ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO )
                        == PackageManager.PERMISSION_GRANTED) {

                    // Any running recognizer is stopped on the old answerInput before answerInput
                    // is switched to the new field. Reversing these steps would stop it on the
                    // wrong view.
                    speechRecognizer2 = InputActivity.stopSpeechRecognition(
                            this,
                            answerInput,
                            speechRecognizer2);
                    answerInput = (AppCompatEditText) inputEditBox;
                    speechRecognizer2 = InputActivity.startSpeechRecognition(
                            this, answerInput,
                            languageCode, inputSpeechListener,
                            accentColor);
                } else {
                    // Without RECORD_AUDIO permission, only the request is made and recognition
                    // does not start. The result comes back under request code 1011.
                    ActivityCompat.requestPermissions (
                            this,
                            new String[]{ Manifest.permission.RECORD_AUDIO},
                            1011 );
                }
            } else {
                speechRecognizer2 = InputActivity.stopSpeechRecognition(
                        this,
                        answerInput,
                        speechRecognizer2);
                answerInput = (AppCompatEditText) inputEditBox;
                speechRecognizer2 = InputActivity.startSpeechRecognition(
                        this, answerInput,
                        languageCode, inputSpeechListener,
                        accentColor);
            }
        } else {
            // A second call while recognition runs turns it off, so this method toggles
            // recognition.
            inputEditBox.requestFocus();
            speechRecognizer2 = InputActivity.stopSpeechRecognition(
                    this,
                    answerInput,
                    speechRecognizer2);

        }
    }

    // Copies the front text to the answer view and optionally speaks it.
    private void refreshAnswerView () {
        if (Build.VERSION.SDK_INT >= 21) {
            backScroll.setElevation(4 * density);
            frontScroll.setElevation(4 * density);
        }
        frontScroll.setScrollY(0);

        backText2.setText(frontText.getText());
        // The answer view takes the front text and its base size, discarding any earlier
        // answer-only size. fontScale keeps the mode 2 enlargement.
        answerTextSize = baseTextSize;
        backText2.setTextSize(answerTextSize + fontScale);
        backText2.setGravity(frontText.getGravity() );

        // Automatic speech runs only when auto speech is on and play is off.
        if (cardPrefs.getBoolean("autospeech", false) &&
                ! cardPrefs.getBoolean("play", false)) {
            speakTextIfJapanese(backText2.getText().toString());
        }
        frontText.setMovementMethod ( linkMovement );
        backText2.setMovementMethod ( linkMovement );

    }


    // Returns the selected text of a focused field and offers the "show" item
    // when the selection is a link or an image name.
    public static String addImageMenuItem(Menu menu, EditText activeEditText) {
        String formattedText = "";
        // Unfocused fields return an empty string and leave the menu unchanged.
        if (activeEditText.isFocused() == true) {
            try {
                Editable editableItems = activeEditText.getText();
                formattedText = editableItems.subSequence ( activeEditText.getSelectionStart (),
                        activeEditText.getSelectionEnd()).toString();

                // Below API 23, the selection is widened by one character when there is text after
                // it.
                if (Build.VERSION.SDK_INT < 23 &&
                        activeEditText.getText ().toString().length()
                                > activeEditText.getSelectionEnd()) {
                    formattedText = editableItems.subSequence ( activeEditText.getSelectionStart (),
                            activeEditText.getSelectionEnd() + 1).toString();
                }

                // The item is removed before it may be added, so it never appears twice. It also
                // disappears when the selection is not a link.
                menu.removeItem(R.id.displayimage);
                if (formattedText.startsWith("http:") == true ||
                        formattedText.startsWith("https:") == true ||
                        formattedText.startsWith("mailto:") == true ||
                        formattedText.startsWith("tel:") == true ||
                        formattedText.startsWith("dAFc_") == true
                ) {
                    menu.add(0, R.id.displayimage, 0, R.string.show)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } catch (StringIndexOutOfBoundsException E) {
                menu.removeItem(R.id.displayimage);
            }
        }
        return formattedText;
    }

}
