/*
 * Carries the edit dialog's widgets and original values to the save handler. Once the dialog is
 * shown, onShow focuses the name field and gives the positive button a SaveClickListener, which
 * reads these fields. Because that listener replaces the button's default behaviour, the dialog
 * stays open unless the save handler dismisses it.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

class EditDialogShowListener implements DialogInterface.OnShowListener{
    final TagSelector tagSelector;
    final AlertDialog alert;
    final AppCompatEditText nameInput;
    final String originalName;
    final String type;
    final Spinner spinner;
    final Boolean isNew;
    final int id;
    final Boolean originalPin;
    final CheckBox pin;
    EditDialogShowListener(TagSelector tagSelector, AlertDialog editDialog, AppCompatEditText nameInput, String originalName, String type, Spinner spinner, Boolean isNew, int id, Boolean originalPin, CheckBox pin){
        this.tagSelector=tagSelector;
        this.alert=editDialog;
        this.nameInput=nameInput;
        this.originalName=originalName;
        this.type=type;
        this.spinner=spinner;
        this.isNew=isNew;
        this.id=id;
        this.originalPin=originalPin;
        this.pin=pin;
    }
    @Override
    public void onShow(DialogInterface dialog) {
        // getButton only returns the button after the dialog is shown, which is why this wiring
        // happens in onShow.
        Button saveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        nameInput.requestFocus();
        saveButton.setOnClickListener(new SaveClickListener(this));
    }
}
