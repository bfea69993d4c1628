/*
 * Runs the activity's media extraction for the import source off the main thread, passing the
 * image folder, source path and uri. The loading icon and bar that the click listener showed
 * before starting the task are hidden again once it finishes or is cancelled.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.os.AsyncTask;
import android.view.View;

class ImportTask extends AsyncTask<Void, Void, Void> {
    final ImportClickListener clickListener;
    final String imageDirPath;

    ImportTask(ImportClickListener listener, String imageDirPath) {
        this.clickListener = listener;
        this.imageDirPath = imageDirPath;
    }

    @Override
    protected void onPostExecute(Void param) {
        clickListener.dialogListener.activity.loadingIcon.setVisibility(View.GONE);
        clickListener.dialogListener.activity.loadingBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCancelled() {
        clickListener.dialogListener.activity.loadingIcon.setVisibility(View.GONE);
        clickListener.dialogListener.activity.loadingBar.setVisibility(View.GONE);
    }

    @Override
    protected Void doInBackground(Void... params) {
        clickListener.dialogListener.activity.extractMediaFiles(imageDirPath, clickListener.dialogListener.path, clickListener.dialogListener.uri);
        return null;
    }
}
