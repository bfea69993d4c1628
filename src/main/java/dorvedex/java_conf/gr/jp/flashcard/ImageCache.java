/*
 * Caches bitmaps as files in the app's cache directory. Each source path is named by the absolute
 * value of its string hash, so saveBitmap and loadBitmap for the same path use the same file. The
 * most recently decoded bitmap is kept in lastBitmap.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache {
    private File cacheDir;
    private Bitmap lastBitmap;
    ImageCache(Context context){
        cacheDir = new File(context.getCacheDir().getPath());
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }
    public Bitmap loadBitmap(String path, Boolean small){
        File file = new File(buildPath(cacheDir, hashKey(path)));
        //判断文件是否存在
        boolean exists = file.exists();
        if(exists){
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 2 decodes at half width and half height, which is a quarter of
            // the pixels.
            if(small){
                options.inSampleSize = 2;
            }
            lastBitmap = BitmapFactory.decodeFile(buildPath(cacheDir, hashKey(path)),options);
            return lastBitmap;
        }else{
            return null;
        }
    }
    public void saveBitmap(String path,Bitmap bitmap){
        FileOutputStream fileout;
        try {
            fileout = new FileOutputStream(new File(buildPath(cacheDir, hashKey(path))));

            if(bitmap!=null) {
                // PNG and GIF sources are stored losslessly as PNG; anything else is stored as
                // JPEG at quality 80.
                if(path.endsWith(".png") || path.endsWith(".gif")|| path.endsWith(".PNG") || path.endsWith(".GIF") ){
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileout);
                }else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileout);
                }
                // The bitmap is recycled after compressing, so callers must not draw it after
                // saving it.
                bitmap.recycle();
            }
            fileout.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }
    private String buildPath(File cacheDir, String key) {
        return cacheDir.getAbsolutePath() + File.separator + key;
    }
    private String hashKey(String key) {
        // Different paths can share a hash code and then share one file; Math.abs keeps the name
        // free of a minus sign, except for Integer.MIN_VALUE.
        return String.valueOf(Math.abs(key.hashCode()));
    }

}
