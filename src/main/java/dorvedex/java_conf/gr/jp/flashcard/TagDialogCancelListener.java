package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;

//  Listener for "Cancel" button dialog for save all
class TagDialogCancelListener implements DialogInterface.OnClickListener {
    final SaveAllClickListener saveAll;

    TagDialogCancelListener(SaveAllClickListener saveAll) {
        this.saveAll = saveAll;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
