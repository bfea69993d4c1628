/*
 * Once the Save All dialog is shown, replaces the positive button's click handling with
 * TagDialogSaveListener. The button exists only after show, and this keeps the dialog open until
 * that listener dismisses it.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.widget.TextView;

class TagDialogShowListener implements DialogInterface.OnShowListener {
    final SaveAllClickListener saveAll;
    final TextView tagView;

    TagDialogShowListener(SaveAllClickListener saveAll, TextView tagView) {
        this.saveAll = saveAll;
        this.tagView = tagView;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        saveAll.activity.cardDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new TagDialogSaveListener(this)); // Listener for "Save" button dialog for save all
    }
}
