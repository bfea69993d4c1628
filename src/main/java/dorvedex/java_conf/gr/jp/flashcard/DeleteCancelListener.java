/*
 * Cancel handler for the delete confirmation; it does nothing, so the prompt just closes and no
 * data changes.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    final DeleteButtonListener deleteButton;
    DeleteCancelListener(DeleteButtonListener deleteButton){
        this.deleteButton=deleteButton;
    }
    public void onClick(DialogInterface dialog, int whichButton)
    {
    }}
