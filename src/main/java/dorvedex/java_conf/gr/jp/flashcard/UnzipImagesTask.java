/*
 * Extracts the image entries of a backup archive into the app's external files directory on a
 * background thread, then hides the loading views and reports the outcome. It reopens the same
 * source as its RestoreBackupListener (the Uri, or else the activity's cachedFilePath) and skips
 * the database and .xml entries the listener already handled. Any exception cancels the task, so
 * onCancelled runs in place of onPostExecute. Both callbacks delete the cached archive when it
 * lies inside the cache directory.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class UnzipImagesTask extends AsyncTask<Void, Void, Void> {

    final RestoreBackupListener listener;

    @Override
    protected Void doInBackground(Void[] objects) {
        try {
            InputStream imageInputStream;
            if(listener.uri!=null) {
                imageInputStream = listener.activity.getContentResolver().openInputStream(listener.uri);
            }else {
                imageInputStream = new FileInputStream(listener.activity.cachedFilePath);
            }
            ZipInputStream zipIn = new ZipInputStream(imageInputStream);
            ZipEntry imageZipEntry;
            while ((imageZipEntry = zipIn.getNextEntry()) != null) {
                String targetName = imageZipEntry.getName();
                if (imageZipEntry.getName().endsWith("dAFc.db") ||
                        imageZipEntry.getName().endsWith(".xml")) {
                    continue;
                }
                char slash = "/".toCharArray()[0];
                int slashCount = 0;
                for (char ch : targetName.toCharArray()) {
                    if (ch == slash) {
                        slashCount++;
                    }
                }
                // An entry name with exactly two slashes, such as Images/deck/a.png, gets its
                // parent folder Images/deck created; mkdir makes that one level only.
                if (slashCount == 2) {
                    File baseDir = new File(listener.activity.getExternalFilesDir(null).getPath());
                    File prepareFile = new File(baseDir, targetName.substring(0, targetName.lastIndexOf("/")));
                    // A folder or file whose canonical path falls outside the external files
                    // directory throws, which cancels the task and skips all remaining entries.
                    if (!prepareFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + "/")) {
                        throw new Exception( "Found Zip Path Traversal Vulnerability with canonicalPath" );
                    }

                    if (!prepareFile.exists()) {
                        prepareFile.mkdir();
                    }
                }
                File baseDir = new File(listener.activity.getExternalFilesDir(null).getPath());
                File rFile = new File(baseDir, targetName);
                if (!rFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + "/")) {
                    throw new Exception( "Found Zip Path Traversal Vulnerability with canonicalPath" );
                }
                // Each entry's bytes are copied in 1024-byte chunks until read returns -1 at the
                // end of that entry.
                FileOutputStream fos = new FileOutputStream(rFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                byte[] buffer = new byte[1024];

                int len;
                while ((len = zipIn.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.close();
                fos.close();
            }
            zipIn.closeEntry();
            zipIn.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute once this
            // method returns.
            cancel(false);
        } catch (IOException e) {
            e.printStackTrace();
            cancel(false);
        } catch (Exception e) {
            e.printStackTrace();
            cancel(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        listener.activity.loadingIcon.setVisibility(View.GONE);
        listener.activity.loadingBar.setVisibility(View.GONE);
        String restoreMessage = listener.activity.getString(R.string.restored);
        MyApplication.showToast(listener.activity, restoreMessage,Toast.LENGTH_LONG);
        // Only a copy inside the cache directory is deleted; a cachedFilePath that points
        // elsewhere is kept.
        if(listener.activity.cachedFilePath.startsWith(listener.activity.getCacheDir().toString())){
            File cacheFile = new File(listener.activity.cachedFilePath);
            cacheFile.delete();
        }
    }

    @Override
    protected void onCancelled() {
        listener.activity.loadingIcon.setVisibility(View.GONE);
        listener.activity.loadingBar.setVisibility(View.GONE);
        String errorMessage = listener.activity.getString(R.string.error);
        MyApplication.showToast(listener.activity, errorMessage,Toast.LENGTH_SHORT);
        // Cleans up the cached archive the same way on failure, so a cancelled restore leaves no
        // copy in the cache directory.
        if(listener.activity.cachedFilePath.startsWith(listener.activity.getCacheDir().toString())){
            File cacheFile = new File(listener.activity.cachedFilePath);
            cacheFile.delete();
        }
    }

    UnzipImagesTask(RestoreBackupListener listener) {
        this.listener = listener;
    }
}
