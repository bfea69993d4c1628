/*
 * Copies an image from a content URI into the app's external Images folder in the background. The
 * image is downscaled to fit part of the screen and rotated upright from its EXIF orientation. The
 * source is opened four times: once each for EXIF data, bounds, the pixel decode and the file
 * signature, which chooses PNG or JPEG output. After decoding, it deletes a second URI. On
 * completion it recycles the bitmap and may finish the owning activity.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSaveTask extends AsyncTask<Object, Void, Bitmap>{

    /**
     * These are the size limits for the image, in pixels: 70% of the screen height and 80% of its
     * width, taken from the system display metrics.
     */
    double maxHeight;
    double maxWidth;
    String fileName;
    Bitmap bitmap;
    /**
     * This stays null when no activity is passed, and then completion finishes nothing.
     */
    Activity activity = null;
    String sourceUri;

    @Override
    protected Bitmap doInBackground(Object... params) {

        // The params are expected in this order: source URI string, Context, output file name, a
        // Uri to delete, and an optional Activity. A wrong type throws ClassCastException.
        sourceUri = (String)params[0];
        Context mContext = (Context)params[1];
        fileName = (String)params[2];
        Uri uriToDelete = (Uri) params[3];
        Object activityParam = params[4];
        if(activityParam != null){
            activity = (Activity)activityParam;
        }

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        maxHeight = ((double)metrics.heightPixels)*0.7;
        maxWidth = ((double)metrics.widthPixels)*0.8;
        // This stays 0 unless EXIF reports a 90, 180 or 270 degree rotation; other orientation
        // values, including mirrored ones, are not rotated.
        float orientation = 0;
        int width = 0;
        int height = 0;
        InputStream inputStream;
        boolean isLossless = false;

        try {
            inputStream = mContext.getContentResolver().openInputStream(Uri.parse(sourceUri));
            ExifInterface exifInterface = new ExifInterface(inputStream);
            int exiforientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exiforientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }

            // The EXIF dimensions default to -1 when absent, which triggers the fallback to the
            // decoded bounds below.
            width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
            height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
            // The EXIF read has consumed the stream, so the bounds are read from a new one.
            inputStream.close();
            inputStream = mContext.getContentResolver().openInputStream(Uri.parse(sourceUri));
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the size fields are filled and no pixels are
            // allocated.
            BitmapFactory.decodeStream(inputStream, null, boundsOptions);
            if (width <= 0){
                width = boundsOptions.outWidth;
                height = boundsOptions.outHeight;
            }
            double widthRatio = (double)(width*2) / maxWidth;
            double heightRatio = (double)(height*2)/ maxHeight;
            inputStream.close();

            // A ratio above 2 means that dimension exceeds its limit, since width*2/maxWidth > 2
            // exactly when width > maxWidth.
            if ((widthRatio > 2) || (heightRatio > 2)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // The sample size becomes the largest power of two not above the floored larger
                // ratio. For example, width 4000 with maxWidth 864 gives 8000/864 ≈ 9.26, floored
                // to 9, so the loop sets 2, 4, then 8, decoding to 500 pixels wide.
                double maxRatio = Math.floor((widthRatio < heightRatio ? heightRatio : widthRatio));
                for (int i = 2; i <= maxRatio; i *= 2) {
                    options.inSampleSize = i;
                }
                inputStream = mContext.getContentResolver().openInputStream(Uri.parse(sourceUri));
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }else{
                inputStream = mContext.getContentResolver().openInputStream(Uri.parse(sourceUri));
                // Images within both limits are decoded at full size.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            inputStream.close();

            // PNG and GIF files are saved losslessly
            InputStream headerStream = mContext.getContentResolver().openInputStream(Uri.parse(sourceUri));
            byte[] header = new byte[8];
            // Only the first 8 bytes are hex-encoded and compared against the PNG and GIF
            // signatures; a shorter read leaves zeros in the rest of the array.
            headerStream.read(header, 0, 8);
            String sig = Hex.encodeHexString(header).toUpperCase();
            if(sig.equals("89504E470D0A1A0A") || sig.matches("^474946383961.*") || sig.matches("^474946383761.*")){
                isLossless = true;
            }
            headerStream.close();

            try{
                // The other URI is removed only after the source has been fully read. Any
                // exception from the delete is ignored so the save still goes on.
                mContext.getContentResolver().delete(uriToDelete, null, null);
            }catch(Exception e){
            }

            // Rotation runs after downsampling, so it works on the smaller bitmap, with filtering
            // on to smooth the rotated pixels.
            if (orientation != 0 && bitmap != null) {
                Matrix mat = new Matrix();
                mat.preRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
            }

            String newDir = mContext.getExternalFilesDir(null).getPath() + "/Images";
            File newFolder = new File(newDir);
            if(!newFolder.exists()){
                newFolder.mkdirs();
            }
            // An existing file with the same name is overwritten.
            String fileSave = newDir+"/" + fileName;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(fileSave));

                // If decoding returned null, the file is still created but left empty.
                if (bitmap != null) {
                    if(isLossless){
                        // Lossless sources are written as PNG, which ignores the quality value;
                        // everything else becomes JPEG at quality 80.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }else{
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    }
                }
                out.close();
            } catch (FileNotFoundException e) {
                // Write failures are reported to Crashlytics, but the bitmap is still returned.
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return bitmap;
        }catch(FileNotFoundException e){
            Log.d("imageChooser", "filenotfound");
        }catch(IOException e){
            Log.d("imageChooser", "IO");
        }catch(IllegalStateException e){
            Log.d("imageChooser", "Illegal");
        }catch(SecurityException e){
            Log.d("imageChooser", "Security");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The bitmap is recycled here, so it is not kept for display after the save.
        if(result != null){
            result.recycle();
        }
        if(activity != null) {
            // The shared counter goes up once for each completed save that has an activity. The
            // activity finishes only on the save whose increment brings the counter to exactly
            // zero.
            if (++CopyActivity.pendingCount == 0) {
                Log.d("finish", "bySaveImage");
                activity.finish();
            }
        }
    }
}
