/*
 * Supplies drawables for image tags while HTML text is shown in a TextView, returning a
 * placeholder at once and filling it in from a background task. getDrawable must run first: it
 * records the density and screen-based limits that each ImageTask reads, then starts the task with
 * the placeholder. The task loads the bitmap from a content URI, from ImageCache or over the
 * network, clips it to rounded corners, switches the placeholder to it and re-sets the text.
 * cancelTasks cancels every started task and disconnects the network connections they registered.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

/*
    The class handling the fetching of images for displaying them to the textView where html tags of images exist

 */

public class HtmlImageGetter implements Html.ImageGetter {
    /**
     * Tasks on several pool threads add their connections here. Copy-on-write lets
     * ConnectionCloser iterate a snapshot while tasks keep adding.
     */
    CopyOnWriteArrayList<URLConnection> connections;
    TextView textView;
    Context context;
    /**
     * Both box fields are shared by all tasks; each doInBackground rewrites them at its start, and
     * applyRoundedBitmap reads whatever values are current.
     */
    double boxHeight = 0; //Height limit of the imageView
    double boxWidth = 0; //Width limit of the imageView
    /**
     * Set in getDrawable from the whole display, at 70% of its height and 80% of its width; they
     * drive downsampling and the reduced box size.
     */
    double maxHeight, maxWidth; //Maximum box size (height and width)
    /**
     * The height limit comes from view (the ScrollView when one is given, else the TextView),
     * while the width limit always comes from textView.
     */
    View view;
    /**
     * This is only a starting value; getDrawable replaces it with the display density before
     * starting any task.
     */
    float density = 3;
    /**
     * When true, both sides of the box come from maxWidth instead of from the laid-out views.
     */
    Boolean reduced; //If true, the picture should be obtained in half size
    ImageTask currentTask;
    ArrayList<ImageTask> tasks = new ArrayList<>();

    public HtmlImageGetter(Context context, TextView textView,Boolean reduced,ScrollView scrollView) {
        this.context = context;
        this.textView = textView;
        if(scrollView!=null) {
            this.view = scrollView;
        }else {
            this.view = textView;
        }
        this.reduced = reduced;
        this.connections = new CopyOnWriteArrayList<>();
    }

    /**
     * cancel(true) interrupts the task threads, so a task still waiting for layout falls back to
     * the 100dp box. Connections are closed on a pool thread, off the caller's thread.
     */
    public void cancelTasks(){
        for(ImageTask task:tasks) task.cancel(true);
        new ConnectionCloser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*It is given the image url
       They should start loading to display them after they finish with doInBackground()
     */
    @Override
    public Drawable getDrawable(String image_url) {
        // Level 0 shows the placeholder icon; ImageTask later adds level 1 with the real image and
        // switches to it.
        LevelListDrawable d = new LevelListDrawable();
        Drawable empty = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_menu_image_2,null);
        d.addLevel(0, 0, empty);
        // Resources.getSystem() gives the metrics of the whole display, not of this window.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        density = metrics.density;
        maxHeight = metrics.heightPixels * 0.7;
        maxWidth = metrics.widthPixels * 0.8;
        // The placeholder is 100dp square until the image arrives, for example 300 by 300 px at
        // density 3.
        d.setBounds(0, 0, (int) (100*density), (int) (100*density));
        currentTask = new ImageTask();
        // Every task is kept in tasks, so cancelTasks cancels the loads of all images of the text.
        tasks.add(currentTask);
        // The thread pool lets several images load at the same time instead of one after another
        // on the serial executor.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image_url, d);//called in getDrawable() of HtmlImageGetter
        return d;
    }
    @SuppressLint("StaticFieldLeak")
    class ConnectionCloser extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... uris) {
            // Timeouts are cut to 1 ms and the connection is disconnected. A connection that is
            // not an HttpURLConnection fails the cast and is skipped.
            for(URLConnection con:connections){
                try {
                    con.setReadTimeout(1);
                    con.setConnectTimeout(1);
                    ((HttpURLConnection) con).disconnect();
                }catch(ClassCastException e){
                }
            }
            return null;
        }

    }
    @SuppressLint("StaticFieldLeak")
    class ImageTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * This is the LevelListDrawable handed out by getDrawable. It is taken from args[1] and
         * switched to level 1 once the image is ready.
         */
        private LevelListDrawable placeholder;
        ImageCache cache;
        Bitmap bitmap;
        String url="";
        /**
         * Becomes true only on the network path, where applyRoundedBitmap works on a copy of the
         * decoded bitmap.
         */
        Boolean copied = false;
        private void applyRoundedBitmap(Bitmap sourceBitmap){
            int realWidth = sourceBitmap.getWidth();
            int realHeight = sourceBitmap.getHeight();
            int targetHeight,targetWidth;
            // The image is fitted inside the box while keeping its aspect ratio. With a box of 300
            // by 200 and an image of 600 by 300, 600*200/300 = 400 > 300, so the result is 300 by
            // 150. An image of 300 by 600 gives 100 ≤ 300, so the result is 100 by 200.
            if((realWidth*boxHeight)/realHeight > boxWidth){
                targetWidth = (int) boxWidth;
                targetHeight = (int) ((realHeight*boxWidth)/realWidth);
            }else{
                targetHeight = (int) boxHeight;
                targetWidth = (int) ((realWidth*boxHeight)/realHeight);
            }
            // The corner radius is 4dp, for example 12 px at density 3. It also pads the bounds
            // below, twice on the width and once on the height.
            int roundPixels = (int) (4 * context.getResources().getDisplayMetrics().density);

            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, false);

            final Rect rect = new Rect(0, 0, targetWidth, targetHeight);
            final RectF rectF = new RectF(0, 0, targetWidth, targetHeight);

            Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The round rect is drawn first and the bitmap is then drawn with SRC_IN, so only
            // pixels inside the round rect remain, giving rounded corners on a transparent ground.
            canvas.drawRoundRect(rectF, (float) roundPixels, (float) roundPixels, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            BitmapDrawable bitmapFrame = new BitmapDrawable(context.getResources(), output);
            bitmapFrame.setGravity(Gravity.TOP);
            Drawable empty = ResourcesCompat.getDrawable(context.getResources(), R.drawable.rectangle_transparent,null);

            //The border of transparent is added as a padding.

            Drawable[] layers = {empty, bitmapFrame};
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // Level 1 holds the image, and setting the level after the bounds swaps the shown
            // drawable away from the placeholder icon.
            this.placeholder.addLevel(1, 1, layerDrawable);
            this.placeholder.setBounds(0, 0, targetWidth + roundPixels * 2, targetHeight + roundPixels);

            this.placeholder.setLevel(1);
            // The output bitmap lives on inside the drawable. Only the scaled intermediate is
            // recycled, and only for loads from storage or the cache.
            if(!copied){
                bitmap.recycle();
            }
        }
        @Override
        protected Boolean doInBackground(Object... args) {
            InputStream is = null;
            try {
                //
                //     GET THE MAXIMUM SIZE OF THE IMAGE
                //
                if(reduced){
                    // A reduced image uses a square box. For example, on a screen 1080 px wide,
                    // maxWidth is 864 and each side of the box is about 397 px.
                    boxHeight = boxWidth = maxWidth*0.46;
                }else{
                    // The height comes from the outer view. The width comes from the text view
                    // minus its left padding counted twice and a 12dp margin.
                    boxHeight = view.getHeight() * 0.63;
                    boxWidth = textView.getWidth() - (textView.getPaddingLeft()*2) - (12*context.getResources().getDisplayMetrics().density);
                    //
                    //  IF view HAVE NO HEIGHT BECAUSE OF NOT HAVING APPEARED YET,
                    // THIS STEPS IN ONCE EVERY 100 MILSEC TO GET THE HEIGHT
                    //
                    //
                    for(int i=0; boxHeight == 0; i++){
                        // The loop checks only the height. Views that are not laid out yet report
                        // 0, so the loop polls every 100 ms and after 20 tries uses a 100dp
                        // square.
                        if(i>=20){
                            //Give up after about 2 seconds
                            boxHeight = boxWidth = density * 100;
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt, such as the one from cancelTasks, ends the wait with
                            // the same fallback size.
                            boxHeight = boxWidth = density * 100;
                            break;
                        }
                        boxHeight = view.getHeight() * 0.63;
                        boxWidth = textView.getWidth() - (textView.getPaddingLeft()*2) - (12*context.getResources().getDisplayMetrics().density);

                    }
                }

                // The args are the URL and the placeholder, in the order getDrawable passes them.
                url = (String) args[0];
                cache = new ImageCache(context);
                //
                //   GET BITMAP FROM STORAGE
                //
                if(url.startsWith("file://")){
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        if(reduced){
                            options.inSampleSize = 2;
                        }
                        bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(Uri.parse(url)),null,options);
                    } catch (FileNotFoundException e) {
                    } catch(SecurityException e){
                    }
                }else{
                    // Other URLs try ImageCache first, and a hit skips the network entirely.
                    bitmap = this.cache.loadBitmap(url,reduced);//getting saved picture
                }
                // The placeholder must be assigned before any applyRoundedBitmap call, because
                // that method adds the image level to it.
                this.placeholder = (LevelListDrawable) args[1];
                if(bitmap != null) {//if it acquired save picture,
                    applyRoundedBitmap(bitmap);//transform to drawable
                    return true;
                }
                //
                //   CALCULATING REQUIRED SCALE
                //
                URLConnection con;
                // https connections get a TlsSocketFactory, whose construction can throw the
                // NoSuchAlgorithmException and KeyManagementException caught below.
                if(url.startsWith("https://")) {
                    HttpsURLConnection ns = (HttpsURLConnection) new URL(url).openConnection();
                    ns.setSSLSocketFactory(new TlsSocketFactory());
                    con = ns;
                }else{
                    con = new URL(url).openConnection();
                }
                // Connect and read are both limited to 5 seconds.
                con.setReadTimeout(5000);
                con.setConnectTimeout(5000);
                con.connect();
                is = con.getInputStream();
                connections.add(con);
                // The first pass reads only the image size. That stream is then spent and closed,
                // so a second connection fetches the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                // The scale is twice the image size divided by the screen limit. For example, an
                // image 2000 px wide with maxWidth 864 gives about 4.63.
                double scaleW = (((double) options.outWidth * 2) / maxWidth);
                double scaleH = (((double) options.outHeight * 2) / maxHeight);
                is.close();
                if(scaleW > 2 || scaleH > 2) {

                    options.inJustDecodeBounds = false;
                    double maxScale = (scaleW < scaleH ? scaleH : scaleW);
                    // inSampleSize becomes the largest power of two that is not above the larger
                    // scale, so 4.63 gives 4 and a 2000 px image decodes at 500 px. Scales of 2 or
                    // below skip sampling and decode at full size.
                    for (int i = 2; i <= maxScale; i *= 2) {
                        options.inSampleSize = i;
                    }
                    URLConnection con2;
                    if(url.startsWith("https://")) {
                        HttpsURLConnection ns = (HttpsURLConnection) new URL(url).openConnection();
                        ns.setSSLSocketFactory(new TlsSocketFactory());
                        con2 = ns;
                    }else{
                        con2 = new URL(url).openConnection();
                    }
                    con2.setReadTimeout(5000);
                    con2.setConnectTimeout(5000);
                    con2.connect();
                    is = con2.getInputStream();
                    connections.add(con2);
                    bitmap = BitmapFactory.decodeStream(is, null, options);

                }else{
                    URLConnection con2;
                    if(url.startsWith("https://")) {
                        HttpsURLConnection ns = (HttpsURLConnection) new URL(url).openConnection();
                        ns.setSSLSocketFactory(new TlsSocketFactory());
                        con2 = ns;
                    }else{
                        con2 = new URL(url).openConnection();
                    }
                    con2.setReadTimeout(5000);
                    con2.setConnectTimeout(5000);
                    con2.connect();
                    is = con2.getInputStream();
                    connections.add(con2);
                    bitmap = BitmapFactory.decodeStream(is);
                }
                is.close();
                if(bitmap != null){

                    // copied must be set before applyRoundedBitmap so the scaled intermediate is
                    // not recycled there; the field bitmap itself is recycled in onPostExecute.
                    final Bitmap copiedBitmap = bitmap.copy(bitmap.getConfig(),true);
                    copied = true;
                    // The cache gets its own copy on a separate thread, so recycling in this task
                    // does not reach the bitmap being saved. An out-of-memory error there only
                    // skips the save.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                cache.saveBitmap(url, copiedBitmap.copy(copiedBitmap.getConfig(),true));
                            } catch (OutOfMemoryError e) {
                            }
                        }
                    }).start();
                    applyRoundedBitmap(copiedBitmap);
                    return true;
                }else{
                    return false;
                }
            } catch (IOException e) {
                // Each failure frees any decoded bitmap and returns false, which leaves the
                // placeholder icon in place.
                recycleBitmap();
                return false;
            } catch (IllegalStateException e){
                recycleBitmap();
                return false;
            } catch (SecurityException e){
                recycleBitmap();
                return false;
            } catch (NoSuchAlgorithmException e) {
                recycleBitmap();
                return false;
            } catch (KeyManagementException e) {
                recycleBitmap();
                return false;
            } catch (OutOfMemoryError e) {
                // Out of memory requests a garbage collection and falls through to return false
                // without recycling.
                System.gc();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // This runs on the UI thread. In both branches the field bitmap is recycled, because
            // the drawable holds its own output bitmap.
            if (result) {
                CharSequence text = textView.getText();
                // Re-set the text so the updated drawable gets redrawn
                textView.setText(text);
                recycleBitmap();
            } else {
                recycleBitmap();
            }
        }
        /**
         * Does nothing while bitmap is still null, which is the case when nothing was decoded.
         */
        public void recycleBitmap(){
            if(bitmap!=null)
            bitmap.recycle();
        }
    }
}
