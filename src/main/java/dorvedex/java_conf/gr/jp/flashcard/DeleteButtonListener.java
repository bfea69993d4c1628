/*
 * Handles the delete button of the folder or tag edit dialog by opening a second dialog that asks
 * for confirmation. The constructor keeps the edit dialog's state: the owning selector, the name
 * field, the type, the stored name, the row id and whether the item is new. The confirm and cancel
 * listeners each receive this object and read that state back from it. Only the confirm path
 * changes data; this class just hides the keyboard and builds the prompt.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

class DeleteButtonListener implements android.content.DialogInterface.OnClickListener{
    final TagSelector tagSelector;
    final AppCompatEditText nameInput;
    final TextView titleView;
    final String type;
    final String originalName;
    /**
     * Database _id of the item in tagtable. DeleteConfirmListener uses it for the DELETE and, for
     * a folder, to find the folder's parent in the selector's ids and parentIds lists.
     */
    final int id;
    final Boolean isNew;
    DeleteButtonListener(TagSelector tagSelector, AppCompatEditText nameInput, TextView titleView, String type, String originalName, int id, Boolean isNew){
        this.tagSelector=tagSelector;
        this.nameInput=nameInput;
        this.titleView =titleView;
        this.type=type;
        this.originalName =originalName;
        this.id=id;
        this.isNew=isNew;
    }
    /**
     * Runs when the edit dialog's delete button is pressed. The keyboard raised for the name field
     * is hidden before the prompt is built.
     */
    public void onClick(android.content.DialogInterface dialog, int whichButton)
    {
        ((android.view.inputmethod.InputMethodManager) tagSelector.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(), android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
        AlertDialog.Builder alert=new AlertDialog.Builder(tagSelector.context);
        TextView deleteTitleView=new TextView(tagSelector.context);
        LinearLayout dialogConfirmLinearLayout=new LinearLayout(tagSelector.context);
        dialogConfirmLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // Sizes are given in dp and turned into pixels with the selector's density: 8 dp at
        // density 3 gives 24 px of side and bottom padding.
        dialogConfirmLinearLayout.setPadding((int)(tagSelector.density*8),0,(int)(tagSelector.density*8),(int)(tagSelector.density*8));
        deleteTitleView.setGravity(android.view.Gravity.CENTER);
        // This aligns the edit dialog's title field, not deleteTitleView.
        this.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        deleteTitleView.setTextSize(15);
        deleteTitleView.setPadding((int)(tagSelector.density*2),(int)(tagSelector.density*2),(int)(tagSelector.density*2),(int)(tagSelector.density*2));
        deleteTitleView.setTextColor(ContextCompat.getColor(tagSelector.context, R.color.AlertRed));
        TextView subTitleView=new TextView(tagSelector.context);
        subTitleView.setTextColor(ContextCompat.getColor(tagSelector.context, R.color.color333));
        subTitleView.setTextSize(15);
        subTitleView.setPadding((int)(tagSelector.density*2),(int)(tagSelector.density*2),(int)(tagSelector.density*2),(int)(tagSelector.density*2));
        StringBuilder message = new StringBuilder ();
        // The folder or tag choice only changes the wording. The message wraps the stored name,
        // the one saved in the table rather than what is typed now, between two resource strings
        // and adds a warning on a second line.
        if(type.equals(tagSelector.folderType)){
            deleteTitleView.setText(tagSelector.resources.getString(R.string.deletefolder)+tagSelector.resources.getString(R.string.folder));
            subTitleView.setText(message.append(tagSelector.resources.getString(R.string.quostartfolder)).append(originalName).append(tagSelector.resources.getString(R.string.quoend)).append("\n").append(tagSelector.resources.getString(R.string.folderdelete)).toString());
        }else{
            deleteTitleView.setText(tagSelector.resources.getString(R.string.deletefolder)+tagSelector.resources.getString(R.string.tag));
            subTitleView.setText(message.append(tagSelector.resources.getString(R.string.quostarttag)).append(originalName).append(tagSelector.resources.getString(R.string.quoend)).append("\n").append(tagSelector.resources.getString(R.string.tagdelete)).toString());
        }
        dialogConfirmLinearLayout.addView(deleteTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogConfirmLinearLayout.addView(subTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Confirm and cancel both get this listener, so they see the same type, id and name as the
        // edit dialog that opened the prompt.
        alert.setPositiveButton(tagSelector.resources.getString(R.string.delete), new DeleteConfirmListener(this));
        alert.setNegativeButton(tagSelector.resources.getString(R.string.cancel), new DeleteCancelListener(this));
        alert.setView(dialogConfirmLinearLayout);
        alert.show();
    }
}
