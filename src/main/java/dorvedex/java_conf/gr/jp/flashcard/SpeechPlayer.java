/*
 * Speaks card text in a synthesized voice. speak first looks for base64 WAV audio saved in a local
 * speech table keyed by text and voice, and plays it through ExoPlayer if found. Otherwise it
 * checks connectivity, a daily character quota, a per-request length limit and a billing flag,
 * then posts a JSON request to the Google Cloud Text-to-Speech synthesize endpoint on an
 * AsyncTask, plays the returned audioContent and saves it. The busy flag covers the whole call,
 * including the network wait, and isPlaying combines it with the player state; release nulls the
 * player, so it has to be the last call.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechPlayer {
    /**
     * One player is reused for every utterance; each playAudio call prepares it with a new source,
     * which replaces whatever was loaded before.
     */
    com.google.android.exoplayer2.ExoPlayer player;
    /**
     * Sent as the voice name in each request and also used as the second cache key, so audio saved
     * for one voice is never played for another.
     */
    String voiceName = "";
    String languageCode = "";
    /**
     * Default shared preferences, separate from settings; they hold the quota state (charsSPD,
     * lastttsdate) and the limits limitSPD, limitS and billingavailable.
     */
    SharedPreferences prefs;
    /**
     * Used for toasts and to reach MyApplication; each cast treats it as an Activity, and
     * otherwise as a Service.
     */
    ContextWrapper wrapper;
    SpeechDbHelper dbHelper;
    /**
     * True from the start of speak until playAudio has handed audio to the player or a failure
     * path clears it, so a pending network request already counts as playing.
     */
    Boolean busy = false;
    Context appContext;
    SharedPreferences settings;
    /**
     * Starts false; speak also runs while it is false if the hqtts setting is true.
     */
    Boolean enabled;
    String languagePrefix = "";
    SpeechPlayer(Context context, ContextWrapper contextWrapperArg,String languageCodeArg, String voiceNameArg, SharedPreferences settingsArg) {
        languageCode =languageCodeArg;
        voiceName = voiceNameArg;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wrapper = contextWrapperArg;
        appContext = context;
        dbHelper = new SpeechDbHelper(context.getApplicationContext());
        com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
        player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(context, new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter)));
        settings = settingsArg;
        enabled =false;
        // Keeps the part before the first hyphen and maps cmn to zh, e.g. "cmn-CN" gives "zh" and
        // "en-US" gives "en"; a code with no hyphen leaves the prefix empty.
        if(languageCode.contains("-")){
            languagePrefix =languageCode.substring(0,languageCode.indexOf("-")).replace("cmn","zh");
        }
    }
    /**
     * Returns false when there is no active network, and otherwise whether that network is
     * connected.
     */
    public static boolean isNetworkConnected(Context context_) {
        ConnectivityManager connectivity = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        } else {
            return false;
        }
    }
    /**
     * Returns false only if building or starting the source throws; in that case the exception
     * goes to Crashlytics and an error toast is shown. Either way busy is cleared afterwards.
     */
    private Boolean playAudio(String soundData,Float pitch, Float speed,Float volume){
        boolean readFlag = true;
        try {
            // The audio is played straight from a data URI, so nothing is written to a file;
            // soundData must be base64 WAV, the form in which both the cache and the service
            // supply it.
            Uri uri = Uri.parse("data:audio/x-wav;base64,"+soundData);
            com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
            com.google.android.exoplayer2.upstream.DefaultDataSourceFactory factory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(appContext, com.google.android.exoplayer2.util.Util.getUserAgent(appContext, "AppName"), bandwidthMeter);
            com.google.android.exoplayer2.source.ExtractorMediaSource mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(factory).createMediaSource(uri);
            player.prepare(mediaSource);

            // PlaybackParameters takes speed first, then pitch, so pitch and speed are applied
            // here during playback rather than in the request.
            com.google.android.exoplayer2.PlaybackParameters audioParameters = new com.google.android.exoplayer2.PlaybackParameters(
                    speed,
                    pitch
            );
            player.setPlaybackParameters(audioParameters);
            ((com.google.android.exoplayer2.SimpleExoPlayer) player).setVolume(volume);
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            MyApplication myApp;
            if(wrapper instanceof Activity){
                myApp = (MyApplication) ((Activity) wrapper).getApplication();
            }else{
                myApp = (MyApplication) ((Service) wrapper).getApplication();
            }
            MyApplication.showToastRes(wrapper,
                    R.string.error, Toast.LENGTH_SHORT);
            readFlag =false;
        }
        busy =false;
        return readFlag;
    }
    /**
     * Stops and frees the player; afterwards player is null, so isPlaying reports false, and the
     * other methods that use player can't be called.
     */
    public void release(){
        player.setPlayWhenReady(false);
        player.release();
        player = null;
        enabled=busy =false;
    }
    /**
     * Returns true if audio was played from the cache, if the text is empty, or once a network
     * request has been started; the result of that request arrives later in onPostExecute. Returns
     * false if speech is off or a check fails.
     */
    public Boolean speak(String textToRead,float pitch, float speed, float volume){
        busy =true;
        // Runs only while speech is enabled or the hqtts setting is on; otherwise it clears busy
        // and returns false.
        if(enabled || settings.getBoolean("hqtts",false)) {
            // Empty text counts as done: nothing is played and no quota is used.
            if(textToRead.equals("")){

                busy =false;
                return true;
            }
            boolean suc = false ;
            // Cache lookup: the first row matching both text and voice supplies the stored base64
            // audio.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder cmd = new StringBuilder();
            cmd.append(" SELECT")
                    .append(" result")
                    .append(" FROM speech")
                    .append(" WHERE")
                    .append(" text = ?")
                    .append(" AND")
                    .append(" voice = ?")
                    .append(";");
            db.beginTransaction();
            Cursor c = null;
            try
            {


                // make query
                c = db.rawQuery(cmd.toString(), new String[]{textToRead, voiceName});
                // A cache hit plays the audio right away and skips the quota checks and the
                // network.
                if(c.moveToNext()) {
                    playAudio(c.getString(0),pitch, speed,volume);
                    suc = true;
                }
                // Commit the changes
                db.setTransactionSuccessful();
            }
            catch (Exception e) {

            }finally {
                if(c!=null) {
                    c.close();
                }
                db.endTransaction();
            }
            if(suc){
                return true;
            }
            // check online
            if (!isNetworkConnected(appContext)) {
                // Offline with no cached audio: shows the no-connection toast and returns false.
                MyApplication myApp;
                if(wrapper instanceof Activity){
                    myApp = (MyApplication) ((Activity) wrapper).getApplication();
                }else{
                    myApp = (MyApplication) ((Service) wrapper).getApplication();
                }
                MyApplication.showToastRes(wrapper, R.string.nonwc, Toast.LENGTH_SHORT);
                busy =false;
                return busy ;
            }

            // The date is kept as yyyyMMdd in English locale, e.g. 20240105, so a plain string
            // comparison detects a new day.
            Date date = new Date(System.currentTimeMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            String formattedDate = sdf.format(date);
            // On the first call of a new day, yesterday's character total is logged as per_day,
            // the stored date is updated and the counter is reset to 0.
            if(!prefs.getString("lastttsdate","").equals(formattedDate)){
                // log the characters consumed
                Bundle params = new Bundle();
                params.putInt("per_day",prefs.getInt("charsSPD",0));
                MyApplication myApp;
                if(wrapper instanceof Activity){
                    myApp = (MyApplication) ((Activity) wrapper).getApplication();
                }else{
                    myApp = (MyApplication) ((Service) wrapper).getApplication();
                }
                if(myApp.analytics!=null) {
                    myApp.analytics.logEvent("tts_log", params);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastttsdate",formattedDate);
                editor.putInt("charsSPD",0);
                editor.apply();

            }


            // The daily check is strictly greater-than, so the call that goes past the limit still
            // runs. With the default 20000, a counter of 19990 and a 30-character text pass and
            // leave the counter at 20020; every later call that day is refused.
            if (prefs.getInt("charsSPD",0) > prefs.getInt("limitSPD",20000)){

                MyApplication myApp;
                if(wrapper instanceof Activity){
                    myApp = (MyApplication) ((Activity) wrapper).getApplication();
                }else{
                    myApp = (MyApplication) ((Service) wrapper).getApplication();
                }

                MyApplication.showToastRes(wrapper,
                        R.string.toomanychars, Toast.LENGTH_SHORT);
                busy =false;
                return busy ;
            }
            // Rejects any single text longer than limitS (default 500 characters), logs its length
            // as over_once_limit, and does not add it to the daily counter.
            if (textToRead.length() >  prefs.getInt("limitS",500)) {
                Bundle params = new Bundle();
                params.putInt("over_once_limit",textToRead.length());
                MyApplication myApp;
                if(wrapper instanceof Activity){
                    myApp = (MyApplication) ((Activity) wrapper).getApplication();
                }else{
                    myApp = (MyApplication) ((Service) wrapper).getApplication();
                }
                if(myApp.analytics!=null) {
                    myApp.analytics.logEvent("tts_log", params);
                }
                MyApplication.showToastRes(wrapper, R.string.toomanychars, Toast.LENGTH_SHORT);
                busy =false;
                return busy ;
            }
            // Synthesis needs billingavailable to be true; if it is missing, it counts as false.
            if (!prefs.getBoolean("billingavailable",false)) {

                MyApplication myApp;
                if(wrapper instanceof Activity){
                    myApp = (MyApplication) ((Activity) wrapper).getApplication();
                }else{
                    myApp = (MyApplication) ((Service) wrapper).getApplication();
                }
                MyApplication.showToastRes(wrapper, R.string.authorizationerror, Toast.LENGTH_SHORT);
                busy =false;
                return busy ;
            }
            // get text-to-speech
            prefs.edit().putInt("charsSPD",prefs.getInt("charsSPD",0)+textToRead.length()).apply();
            // make POST request
            com.google.gson.JsonObject requestJson = new com.google.gson.JsonObject();
            // The request asks for LINEAR16 audio with pitch 0 and speaking rate 1, and playAudio
            // applies the caller's pitch and speed later. The saved audio is therefore neutral,
            // which fits a cache keyed only by text and voice.
            com.google.gson.JsonObject requestInput = new com.google.gson.JsonObject();
            com.google.gson.JsonObject requestVoice= new com.google.gson.JsonObject();
            com.google.gson.JsonObject requestAudioConfig= new com.google.gson.JsonObject();
            requestInput.addProperty("text",textToRead);
            requestVoice.addProperty("languageCode",languageCode);
            requestVoice.addProperty("name",voiceName);
            requestAudioConfig.addProperty("audioEncoding","LINEAR16");
            requestAudioConfig.addProperty("pitch",0);
            requestAudioConfig.addProperty("speakingRate",1);
            requestJson.add("input",requestInput);
            requestJson.add("voice",requestVoice);
            requestJson.add("audioConfig",requestAudioConfig);
            // The request body is serialized once on the calling thread, so the background task
            // only sends the final string.
            final String requestJsonStr = new com.google.gson.Gson().toJson(requestJson);
            // The background thread fills this buffer and returns it; it stays empty when the call
            // fails or the status isn't 200.
            final StringBuilder responseBuffer = new StringBuilder();
            // The background work does the HTTP exchange; onPostExecute runs on the main thread
            // and plays and stores the result.
            AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    URL url;
                    HttpURLConnection connection = null;
                    // The API key is decoded from Base64 on the background thread and sent in the
                    // X-Goog-Api-Key header.
                    String apiKey = new String(Base64.decode(CardActivity.getNativeKey(), Base64.DEFAULT));

                    try {
                        url = new URL("https://texttospeech.googleapis.com/v1beta1/text:synthesize");

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.addRequestProperty("Referer", "https://www.vocab-app.example/");
                        connection.addRequestProperty("X-Goog-Api-Key", apiKey);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("Cache-Control", "no-store");
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        // Both the connect and read timeouts are 2 seconds; a timeout raises an
                        // IOException, which leaves the response empty.
                        connection.setConnectTimeout(2000);
                        connection.setReadTimeout(2000);
                        connection.connect();
                        // send request body
                        OutputStream os = connection.getOutputStream();
                        // Writes the JSON body to the connection's output stream; the response
                        // code below is read only after the stream is closed.
                        PrintStream stream = new PrintStream(connection.getOutputStream());
                        stream.print(requestJsonStr);
                        stream.close();
                        os.close();
                        int responseCode = connection.getResponseCode();
                        // Follows 302 redirects to the Location header (either case) as plain GET
                        // requests with no body, repeating until some other status comes back.
                        while (responseCode==HttpURLConnection.HTTP_MOVED_TEMP){
                            Map<String, List<String>> headers = connection.getHeaderFields();
                            if (headers.containsKey("Location")) {
                                url = new URL(headers.get("Location").get(0));
                            }else if (headers.containsKey("location")) {
                                url = new URL(headers.get("location").get(0));
                            }
                            InputStream responseInputStream = connection.getInputStream();
                            responseInputStream.close();
                            connection.disconnect();
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");
                            connection.connect();
                            responseCode =connection.getResponseCode();
                        }
                        // Only a 200 response is read, and its lines are joined without
                        // separators, which suits a single JSON object.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream responseInputStream = connection.getInputStream();
                            //response
                            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(responseInputStream,"UTF-8"));
                            String line ="";
                            while ((line = bufferReader.readLine()) != null) {
                                responseBuffer.append(line);
                            }
                            bufferReader.close();
                            responseInputStream.close();
                        }
                    }  catch (MalformedURLException e) {
                    } catch (ProtocolException e) {
                    } catch (IOException e) {
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Returns an empty string for errors and non-200 statuses; onPostExecute then
                    // fails to parse it and shows the error toast.
                    return responseBuffer.toString();

                }

                @Override
                protected void onPostExecute(String response) {
                    String audioContent="";
                    try {
                        // Only the audioContent field of the response is used, a base64 string
                        // that playAudio can take as is.
                        audioContent = (new JSONObject(response)).getString("audioContent") ;
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        MyApplication myApp;
                        if(wrapper instanceof Activity){
                            myApp = (MyApplication) ((Activity) wrapper).getApplication();
                        }else{
                            myApp = (MyApplication) ((Service) wrapper).getApplication();
                        }
                        MyApplication.showToastRes(wrapper,
                                R.string.error, Toast.LENGTH_SHORT);
                        // Clears busy here because playAudio, which would otherwise clear it, is
                        // never reached on this path.
                        busy =false;
                        return;
                    }

                    // Audio is saved only when playback started; the next speak with the same text
                    // and voice then plays it from the table without using quota.
                    boolean suc = playAudio( audioContent,pitch, speed,volume);
                    if(suc){
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        StringBuilder cmd = new StringBuilder();
                        cmd.append(" INSERT")
                                .append(" INTO speech (text, voice, result)")
                                .append(" VALUES")
                                .append(" (?, ?, ?)")
                                .append(";");


                        Cursor db_cursor = null;

                        // start a new transaction
                        db.beginTransaction();

                        try
                        {

                            // The row is written through rawQuery, and moveToNext is what makes
                            // the statement run; a failure here leaves playback unaffected.
                            db_cursor = db.rawQuery(cmd.toString(), new String[]{textToRead, voiceName, audioContent});
                            // execute the insert
                            db_cursor.moveToNext();
                            // Commit the changes
                            db.setTransactionSuccessful();
                        }
                        catch (Exception e) {
                            // fail silently
                        }finally {
                            if(db_cursor!=null) {
                                db_cursor.close();
                            }
                            db.endTransaction();
                        }

                    }


                }
                @Override
                protected void onCancelled() {
                    // Clears busy if the task is cancelled, since onPostExecute will not run.
                    busy=false;
                }
            };
            task.execute();
            return true;
        }
        busy =false;
        return busy ;
    }
    /**
     * Pauses rather than releases, so the same player can be prepared again by the next speak; it
     * does not cancel a request that is still in flight.
     */
    public void stop(){
        player.setPlayWhenReady(false);
        busy =false;
    }
    public void disable(){
        enabled =false;
    }

    /**
     * Reports true while a request is pending (busy), or while the player is set to play and has
     * not reached the end.
     */
    public Boolean isPlaying() {
        if(busy){
            return true;
        }
        // 4: playback has ended
        return player!=null  && player.getPlayWhenReady() && player.getPlaybackState()!=com.google.android.exoplayer2.Player.STATE_ENDED;
    }
    /**
     * Turns speech on for this instance even when the hqtts setting is off; disable undoes only
     * this flag.
     */
    public void enable(){
        enabled =true;
    }
}
