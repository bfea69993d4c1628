/*
 * Sets the import dialog's confirm action once the dialog is showing. It keeps the selections the
 * import needs: category spinner, source path and uri, and tag input.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

class DialogShowListener implements DialogInterface.OnShowListener {
    final SettingsActivity activity;
    final Spinner categorySpinner;
    final String path;
    final Uri uri;
    final TextView tagInput;

    DialogShowListener(SettingsActivity activity, Spinner categorySpinner, String path, Uri uri, TextView tagInput) {
        this.activity = activity;
        this.categorySpinner = categorySpinner;
        this.path = path;
        this.uri = uri;
        this.tagInput = tagInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Replacing the button's listener means a click runs ImportClickListener, which dismisses
        // the dialog itself, so the dialog stays open when that listener only shows a toast.
        Button positiveButton = activity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        positiveButton.setOnClickListener(new ImportClickListener(this));
    }
}
