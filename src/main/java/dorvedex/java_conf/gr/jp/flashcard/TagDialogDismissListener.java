/*
 * Runs the activity's applyReplacements each time the Save All dialog is dismissed, whether after
 * saving, cancelling, or closing it another way.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;

class TagDialogDismissListener implements DialogInterface.OnDismissListener {
    final SaveAllClickListener saveAll;

    TagDialogDismissListener(SaveAllClickListener saveAll) {
        this.saveAll = saveAll;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        saveAll.activity.applyReplacements();
    }
}
