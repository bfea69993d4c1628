package dorvedex.java_conf.gr.jp.flashcard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    ScrollView frontScroll;
    ScrollView backScroll;

    TextView answerView;
    ImageView detailIcon;
    Group detailGroup;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton repeatButton;
    Button speakButton;
    TextView counterView;
    int selectedIndex =0;
    ArrayList<String[]> cardRows;

    FlashcardDatabaseHelper dbHelper;

    private SpeechRecognizer speechRecognizer;
    private boolean isListening;
    private final Handler uiHandler;

    private final int defaultTheme;
    int accentColor;

    private Boolean adShownFlag;

    private SpeechPlayer gestureHelper;

    SharedPreferences prefs;
    SharedPreferences cardPrefs;

    private TextToSpeech japaneseTts;
    Boolean isSpeechEnabled;
    private RecognitionListener recognitionListener;

    Boolean autoPlayStarted;

    private Uri audioUri;

    TagPicker cardStore;

    private y3.a_2 interstitialAd;
    Boolean adLoaded;
    Boolean adShown;
    final int adMaxShowCount;

    int colorIndex;


    /**
     * Builds the locale string for speech input for a language key such as "e" or "j". With
     * "hqtts" on, the stored "hqlocale_" value is converted, so "cmn-CN" becomes "zh_CN" and
     * "ar-XA" becomes "ar"; otherwise the "locale_" value is used with any "_#script" suffix
     * removed, so "sr_RS_#Latn" becomes "sr_RS".
     */
    static String getSpeechLocale(SharedPreferences prefs, String lang){
        String speechLocale;
        if(prefs.getBoolean("hqtts", false)) {
            speechLocale = prefs.getString("hqlocale_" + lang, "en-US");
            if (speechLocale.startsWith("cmn")) {
                speechLocale = speechLocale.replace("cmn", "zh");
            }
            speechLocale = speechLocale.replace("-", "_");
            if (speechLocale.equals("ar_XA")) {
                speechLocale = "ar";
            }
        }else{
            // Only the "j" side falls back to the device locale; every other key falls back to
            // en_US.
            String defaultLocale = lang.equals("j") ?Locale.getDefault().toString():"en_US";
            speechLocale = prefs.getString("locale_"+lang, defaultLocale);
            speechLocale = speechLocale.replaceFirst("_#.*$", "");
        }
        return speechLocale;
    }


    private void flashPressed(View v){
        Drawable b = v.getBackground();
        // RippleDrawable exists only from API 21, so older versions get no pressed flash.
        if (android.os.Build.VERSION.SDK_INT >= 21){
        if (b instanceof RippleDrawable) {
            final RippleDrawable ripple = (RippleDrawable) b;
            ripple.setState(new int[]{
                    android.R.attr.state_pressed,
                    android.R.attr.state_enabled});
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing the state after 200 ms ends the simulated press started above.
                    ripple.setState(new int[]{
                    });
                }
            }, 200);
        }
        }
    }

    /**
     * The first half of a flip: the view turns from 0 to 90 degrees, which puts it edge-on, and
     * the faces are swapped only then so the switch cannot be seen.
     */
    private void flipToFront(final View v){
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(0, 90, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleared because fillAfter is false; the view goes back to its normal state
                // before the other face takes over.
                v.clearAnimation();
                frontScroll.setVisibility(View.VISIBLE);
                backScroll.setVisibility(View.INVISIBLE);
                // The second half runs on the newly shown front face.
                revealCard(frontScroll);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Elevation is zeroed so shadows do not show during the 3D rotation; setElevation needs
        // API 21.
        if (android.os.Build.VERSION.SDK_INT >= 21){
            frontScroll.setElevation(0);
            backScroll.setElevation(0);

        }
        v.startAnimation(anim);
    }

    /**
     * Turns the view in from -90 to 0 degrees to finish a flip begun by flipToFront, then
     * refreshes the answer text.
     */
    private void revealCard(final View v){
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(-90, 0, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                refreshAnswerView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Mirror of revealCard, turning in from 90 degrees; it finishes a flip begun by flipToBack.
     */
    private void settleCard(final View v){
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(90, 0, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                refreshAnswerView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= 21){
            v.setElevation(0);
        }
        v.startAnimation(anim);
    }

    /**
     * Turns the view the opposite way to flipToFront, from 0 to -90 degrees, and then continues
     * with settleCard.
     */
    private void flipToBack(final View v){
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        //裏返す
        final Animation anim = new FlipAnimation(0, -90, centerX, centerY,
                0.0f,false);
        anim.setDuration(140);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                frontScroll.setVisibility(View.VISIBLE);
                backScroll.setVisibility(View.INVISIBLE);
                settleCard(frontScroll);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= 21){
            frontScroll.setElevation(0);
            backScroll.setElevation(0);
        }
        v.startAnimation(anim);
    }


    private void launchImagePicker(){
        // Above API 28 the photo goes into a new MediaStore entry named by the current time; older
        // versions reuse one cache file that is shared through the FileProvider.
        if(Build.VERSION.SDK_INT>28){

            String filename = System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            audioUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        }
        else{
            File file = new File(getCacheDir(), "temp.jpg");
            if( !file.exists() ){
                try{
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            audioUri = FileProvider.getUriForFile(this, "dorvedex.java_conf.gr.jp.flashcard.fileprovider", file);
        }
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, audioUri);
        // The camera app needs write access to the output URI to store the photo there.
        intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Storage Access Framework
        Intent intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
        intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);//複数選択を許可
        intentGallery.setType("image/*");
        Intent intentChooser = Intent.createChooser(intentGallery,this.getString(R.string.selectimg));
        // The camera is offered next to the document picker in a single chooser, and both results
        // come back under request code 1100.
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
        startActivityForResult(intentChooser, 1100);
    }


    private void resetCardOrder(int cardsNo){
            FlashcardDatabaseHelper helper = dbHelper;
            SQLiteDatabase db = helper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            // Cards with numorder 0 are set to -1, and the next statement copies notrepeat into
            // numorder for every card still above zero; both run in one transaction so either both
            // apply or neither does.
            String sql = sb.append(" UPDATE").append(" cardstable"). append( " SET").append(" numorder = -1").append(" WHERE").append(" numorder = 0").append(";").toString();
            String sql2 = sb2.append(" UPDATE").append(" cardstable"). append( " SET").append(" numorder = notrepeat").append(" WHERE").append(" numorder > 0").append(";").toString();

            db.beginTransaction();
            Cursor cursor =null;
            Cursor cursor2 =null;
            try{
                cursor = db.rawQuery(sql,null);
                cursor.moveToNext();
                cursor2 =db.rawQuery(sql2,null);
                cursor2.moveToNext();
                db.setTransactionSuccessful();
            } catch(Exception e){
                // without setTransactionSuccessful the changes are rolled back
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (cursor2 != null) {
                    cursor2.close();
                }

                // Always reached, so a failed update ends the transaction without commit and both
                // statements are rolled back.
                db.endTransaction();

            }

            // Restarts the session counters: the position goes back to card 1 and nothing is
            // counted as entered yet.
            SharedPreferences.Editor editor = cardPrefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.putInt("nowno", 1);
            editor.putInt("inputedno", 0);
            editor.putInt("totalcardsno", cardsNo);
            editor.apply();
            nextButton.setEnabled(true);
            repeatButton.setVisibility(View.INVISIBLE);
            resetState();
            prevButton.setEnabled(false);

            MyApplication.showToast(CardActivity.this,this.getString(R.string.start), Toast.LENGTH_SHORT);
    }

    private void startVoiceInput() {
        // Index 1 is the top compound drawable, so the button must keep an icon set in that
        // position.
        speakButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this,accentColor), PorterDuff.Mode.SRC_IN);
        speakButton.setTextColor(ContextCompat.getColor(CardActivity.this, accentColor));
        isSpeechEnabled = true;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getSpeechLocale(prefs,"e"));
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());

        try {
            speechRecognizer.startListening(intent);
        } catch (SecurityException | NullPointerException eA) {
            if (speechRecognizer != null) {
                try{
                    speechRecognizer.destroy();
                }catch(IllegalArgumentException ignored){

                }
                // Set to null before recreating, so a failed create never leaves a destroyed
                // recognizer in the field.
                speechRecognizer = null;
            }
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(
                    CardActivity.this,
                    ComponentName.unflattenFromString(
                            "com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
            speechRecognizer.setRecognitionListener(recognitionListener);
            try {
                speechRecognizer.startListening(intent);
            }catch (SecurityException | NullPointerException eB){
                FirebaseCrashlytics.getInstance().recordException(eB);
                MyApplication.showToastRes(CardActivity.this, R.string.notexcuted, Toast.LENGTH_LONG);
            }
        }
    }

    private void stopVoiceInput() {
        speakButton.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(CardActivity.this,R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        speakButton.setTextColor(ContextCompat.getColor(CardActivity.this, R.color.colorPrimary));
        isSpeechEnabled = false;
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    public static void translateText(final Activity act, final TextView originalText,final TextView translatedText,
                                     String fromLocale, String toLocale, SharedPreferences prefs, final SharedPreferences translatePrefs){

        // Does nothing unless auto-translation is on and the target field is still blank, so text
        // already in the target field is never overwritten.
        if (!prefs.getBoolean("autotranslation", false) || !translatedText.getText().toString().trim().equals(""))
            return;
        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH);
        String currentDate = sdf.format(dt);
        // The per-day character counter is reset when the stored date (yyyyMMdd) differs from
        // today, so usage counts per calendar day in the device's time zone.
        if(!translatePrefs.getString("lasttranslationdate", "").equals(currentDate)) {
            SharedPreferences.Editor editor = translatePrefs.edit();
            editor.putString("lasttranslationdate", currentDate);
            editor.putInt("charsTPD", 0);
            editor.apply();
        }
        final String fLocale;
        final String tLocale;

        // Traditional Chinese and Cantonese map to "zh-TW"; any other locale keeps only its
        // language part, so "en_US" becomes "en" and "ja" stays "ja".
        if (fromLocale.startsWith("zh_TW") ||fromLocale.startsWith("yue_HK")){
            fLocale ="zh-TW";
        } else if(fromLocale.contains("_")){
            fLocale = fromLocale.substring(0,fromLocale.indexOf("_"));
        }else{
            fLocale =fromLocale;
        }
        if (toLocale.startsWith("zh_TW") ||toLocale.startsWith("yue_HK")){
            tLocale ="zh-TW";
        }else if(toLocale.contains("_")){
            tLocale = toLocale.substring(0,toLocale.indexOf("_"));
        }else{
            tLocale =toLocale;
        }
        // Nothing is sent when source and target share a language, for example "en_US" to "en_GB".
        if(fLocale.equals(tLocale))
            return;
        String textToTranslate = originalText.getText().toString().trim();
        // Link tags and object-replacement characters from embedded images are removed so that
        // only the text is sent.
        textToTranslate = textToTranslate.replaceAll("<a href=.*?>", "");
        textToTranslate = textToTranslate.replace("\uFFFC", "");
        // drop bracketed parts before translating
        int x = textToTranslate.lastIndexOf("[");
        while (x!=-1){
            int y =textToTranslate.indexOf("]",x);
            // An unclosed "[" is treated as running to the end of the text, so "dog [inu" becomes
            // "dog [inu]" and is then removed whole.
            if(y==-1){
                y=textToTranslate.length();
                textToTranslate=textToTranslate+"]";
            }
            // Every occurrence of the bracketed text is removed, not only this one, and scanning
            // from the last "[" means nested brackets are stripped from the inside out; for
            // example "cat [neko [x]] sits" first loses "[x]", then "[neko ]", leaving "cat
            // sits".
            textToTranslate = textToTranslate.replace(textToTranslate.substring(x,y+1),"");
            x = textToTranslate.lastIndexOf("[");
        }

        // Repeated blank lines collapse into one, so no empty "q" entries are sent for them.
        while (textToTranslate.contains("\n\n")){
            textToTranslate =textToTranslate.replace("\n\n","\n");
        }
        textToTranslate=textToTranslate.trim();


        final int langLimit = 500;
        int dailyLimit = 20000;
        if(textToTranslate.equals(""))
            return;
        // The check is strictly greater-than, so one request may still go out when the count
        // equals the limit, and the text that pushes it past is counted afterwards.
        if (translatePrefs.getInt("charsTPD",0)>translatePrefs.getInt("limitTPD",dailyLimit)) {
            MyApplication.showToastRes(act,R.string.toomanychars,Toast.LENGTH_SHORT);
            return;
        }
        // A single text longer than the per-request limit (500 characters unless "limitT" is
        // stored) is refused and only its length is logged.
        if(textToTranslate.length()>translatePrefs.getInt("limitT",langLimit)){
            Bundle bundle= new Bundle();
            bundle.putInt("over_once_limit",textToTranslate.length());
            FirebaseAnalytics analytics=((MyApplication)act.getApplication()).analytics;
            if(analytics!=null) analytics.logEvent("translation_log",bundle);
            MyApplication.showToastRes(act,R.string.toomanychars,Toast.LENGTH_SHORT);
            return;
        }else if(!translatePrefs.getBoolean("billingavailable",false)){
            MyApplication application = ((MyApplication)act.getApplication());
            MyApplication.showToastRes(act,R.string.authorizationerror,Toast.LENGTH_SHORT);
            return;
        }
        // Characters are counted before the request is made, so failed or empty responses still
        // use up the daily allowance.
        translatePrefs.edit().putInt("charsTPD",translatePrefs.getInt("charsTPD",0)+textToTranslate.length()).apply();

        JsonObject jsonObjSend = new JsonObject();
        JsonArray jsonArr_q = new JsonArray();
        // Each line is sent as a separate "q" entry, and the results are joined back with newlines
        // in the same order.
        String[] linesToTranslate=textToTranslate.split("\n");

        for(String s: linesToTranslate){
            jsonArr_q.add(new JsonPrimitive(s));
        }
        jsonObjSend.add("q",jsonArr_q);
        jsonObjSend.addProperty("source",fLocale);
        jsonObjSend.addProperty("target",tLocale);
        Gson gson = new Gson();
        final String postParam =gson.toJson(jsonObjSend) ;
        final StringBuilder output = new StringBuilder();
        AsyncTask<Void,Integer,String> task = new AsyncTask<Void,Integer,String>(){
            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection con = null;
                try {
                    URL url = new URL("https://translation.googleapis.com/language/translate/v2");
                    con = (HttpURLConnection)url.openConnection();
                    con.setRequestMethod("POST");
                    con.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    String decodedKey = new String(Base64.decode(getNativeKey(), Base64.DEFAULT));
                    con.addRequestProperty("Referer", "https://www.vocab-studio.example/");
                    con.addRequestProperty("X-Goog-Api-Key",decodedKey);
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setConnectTimeout(5 * 1000);
                    con.setReadTimeout(5 * 1000);
                    con.connect();

                    OutputStream os = con.getOutputStream();
                    PrintStream ps = new PrintStream(con.getOutputStream());
                    ps.print(postParam);
                    ps.close();
                    os.close();
                    int status = con.getResponseCode();
                    // Only 302 redirects are followed; the next request is a GET without the JSON
                    // body or headers.
                    while(status == HttpURLConnection.HTTP_MOVED_TEMP) {
                        Map<String, List<String>> headerFields = con.getHeaderFields();
                        if (headerFields.containsKey("Location")) {
                            url = new URL(headerFields.get("Location").get(0));
                        } else if (headerFields.containsKey("location")) {
                            url = new URL(headerFields.get("location").get(0));
                        }
                        con.getInputStream().close();
                        con.disconnect();
                        con = (HttpURLConnection)url.openConnection();
                        con.setRequestMethod("GET");
                        con.connect();
                        status = con.getResponseCode();
                    }

                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream is = con.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String input;
                        while ((input = br.readLine()) != null) {
                            output.append(input).append("\n");
                        }
                        br.close();
                        is.close();
                    }
                }catch(MalformedURLException ex){
                }catch(ProtocolException ex){
                }catch(IOException ex){
                }finally {
                    if (con != null)
                        con.disconnect();
                }
                // On any network error or non-200 status this is empty or partial, and
                // onPostExecute then lands in the JSON error path.
                return output.toString();
            }
            @Override
            protected void onPostExecute(String jsonResult){
                String jsonStr ="";
                try{
                    JSONObject root = new JSONObject(jsonResult);
                    JSONObject dataObject = root.getJSONObject("data");
                    JSONArray translations = dataObject.getJSONArray("translations");
                    for (int i=0;i<translations.length();i++){
                        JSONObject eachtranslation = translations.getJSONObject(i);
                        String translatedText = eachtranslation.getString("translatedText");
                        // Only for Japanese to English, and only when the result has at least two
                        // characters, so substring(1) always has something to keep.
                        if (fLocale.equals("ja") && tLocale.equals("en") && translatedText.length()>1) {
                            if (!translatedText.contains(".") &&
                                    !translatedText.contains("!") && !translatedText.contains("?")) {
                                // Short Japanese-to-English results without sentence punctuation
                                // are lowercased at the first letter, so "Apple" becomes "apple",
                                // while the single letters x, y and i stay capitalised as words;
                                // the padding spaces let " x " match at the very start or end.
                                translatedText = (" " + translatedText.substring(0, 1).toLowerCase() + translatedText.substring(1) + " ").
                                        replace(" x ", " X ").replace(" y ", " Y ").replace(" i ", " I ").trim();
                            }
                        }
                        jsonStr =jsonStr+translatedText+"\n";
                    }
                } catch(JSONException e){
                    MyApplication.showToastRes(act,R.string.error,Toast.LENGTH_SHORT);
                }
                // The service returns HTML entities in translatedText; these five are turned back
                // into plain characters before display.
                jsonStr =jsonStr.replace("&amp;","&").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">").replace("&#39;","'");
                // Set even after a parse error, so the field then shows whatever lines were
                // translated before the failure, or nothing.
                translatedText.setText(jsonStr.trim());
            }
            @Override
            protected void onCancelled(){
            }
        };
        task.execute();
    }

    /**
     * The text is added only when linkLength is not -1 and the text carries no UnderlineSpan;
     * frontLinkLevel is returned unchanged.
     */
    public static int addIfNotUnderlined(ArrayList<String> cardsArray,int frontLinkLevel, Editable s, int linkLength){
        if (linkLength!=-1) {
            boolean alreadyLined =false;
            Object[] leftSpans = s.getSpans(0, s.length(), Object.class);
            if(leftSpans!=null) {
                for (Object o : leftSpans) {
                    if (o instanceof UnderlineSpan) {
                        alreadyLined = true;
                    }
                }
            }
            if (!alreadyLined) {
                cardsArray.add(s.toString());
            }
        }
        return frontLinkLevel;
    }


    /**
     * Drops the last entry and returns the one before it; with a single entry that entry is
     * returned and kept, and with none the result is "".
     */
    public static String popPreviousItem(ArrayList<String> cardsArray){
        if (cardsArray.size()>1){
            String cName = cardsArray.get(cardsArray.size()-2);
            cardsArray.remove(cardsArray.size()-1);
            return cName;
        }else if(cardsArray.size()==1){
            return cardsArray.get(0);
        }else{
            return "";
        }
    }





}
