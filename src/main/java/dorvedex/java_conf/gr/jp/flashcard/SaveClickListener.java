/*
 * Validates and saves the folder or tag entered in the edit dialog, reading everything through the
 * EditDialogShowListener it was given. The name must be non-empty and free of "|". It also may not
 * be used by another item of the same type or match the names of the two built-in rows. A folder
 * also may not pick itself as its parent. A failed check shows a toast and leaves the dialog open.
 * On success, one REPLACE writes the row, a renamed tag is carried into the filters, the open
 * selection and the cards, and the tree is rebuilt before the dialog is dismissed.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;

class SaveClickListener implements View.OnClickListener{
    final EditDialogShowListener editListener;
    SaveClickListener(EditDialogShowListener editListener){
        this.editListener=editListener;
    }
    @Override
    public void onClick(View view) {
        ((android.view.inputmethod.InputMethodManager) editListener.tagSelector.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editListener.nameInput.getWindowToken(), android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
        String name=editListener.nameInput.getText().toString();
        if(!name.equals("")){
            // "|" separates names in stored tag lists and in the cards' tag column, so a name
            // containing it could not be matched or replaced as one unit.
            if(!name.contains("|")) {
                // Counts the failed checks; the save goes ahead only while this stays 0.
                int queryFailed=0;
                // The duplicate check is skipped when the name is unchanged, since the item's own
                // row would otherwise count as a duplicate.
                if(!editListener.originalName.equals(name)) {
                    SQLiteDatabase db = editListener.tagSelector.dbHelper.getWritableDatabase ();
                    StringBuilder selQuery = new StringBuilder ();
                    selQuery.append (" SELECT").append (" COUNT(*)");
                    selQuery.append (" FROM tagtable");
                    selQuery.append (" WHERE");
                    // Only names of the same type clash, so a folder and a tag may share a name.
                    selQuery.append (" name = '").append (name.replace ("'", "''")).append ("' AND type = '").append (editListener.type).append ("'");
                    selQuery.append (";");
                    Cursor c = null;
                    int dupcount = 0;
                    try {
                        c = db.rawQuery (selQuery.toString (), null);
                        while (c.moveToNext ()) {
                            dupcount = c.getInt (0);
                        }
                    }
                    catch (SQLiteException e) {
                    }
                    finally {
                        if (c != null) c.close();
                        // The root row's name and the no-tags row's name are also treated as
                        // taken, since the tree shows rows with those names.
                        if (name.equals (editListener.tagSelector.resources.getString (R.string.notags)) || name.equals (editListener.tagSelector.resources.getString (R.string.alltags))) {
                            dupcount = dupcount + 1;
                        }
                        if (dupcount != 0) {
                            queryFailed++;
                            MyApplication.showToast(editListener.tagSelector.context, editListener.tagSelector.resources.getString(R.string.namedup), Toast.LENGTH_SHORT);
                        }
                    }
                }
                if(editListener.type.equals(editListener.tagSelector.folderType)){
                    // The spinner lists folders by name, so a chosen parent equal to the folder's
                    // stored name would make the folder its own parent. For a new folder the
                    // stored name is "".
                    if(((String)editListener.spinner.getSelectedItem()).equals(editListener.originalName)){
                        queryFailed++;
                        MyApplication.showToast(editListener.tagSelector.context, editListener.tagSelector.resources.getString(R.string.samefolder), Toast.LENGTH_SHORT);
                    }
                    // Reset on every folder save attempt, since folder row positions can change
                    // when the tree is rebuilt.
                    editListener.tagSelector.expandedPosition=0;
                }
                if(queryFailed==0) {
                    StringBuilder insertQuery = new StringBuilder();
                    // REPLACE INTO with a null _id inserts a new row. With an existing _id, the
                    // old row is replaced and every column is written again.
                    insertQuery.append(" REPLACE");
                    insertQuery.append(" INTO tagtable (_id, parent_id, type, name, pinorder)");
                    insertQuery.append(" VALUES(");
                    if (editListener.isNew) {
                        insertQuery.append(" null,");
                    } else {
                        insertQuery.append(" ").append(editListener.id).append(",");
                    }
                    // Spinner entry 0 is the root and is stored as parent_id -1. Any other entry
                    // is a folder name, which is looked up to get its _id.
                    if (editListener.spinner.getSelectedItemId() == 0){
                        insertQuery.append (" -1,");//選択が"全て"
                    } else {
                        String pName = (String)editListener.spinner.getSelectedItem();
                        SQLiteDatabase db = editListener.tagSelector.dbHelper.getWritableDatabase();
                        StringBuilder selQuery = new StringBuilder();
                        selQuery.append(" SELECT _id FROM tagtable WHERE name = '").append(pName.replace("'", "''")).append("' AND type = 'folder';");
                        Cursor c = null;
                        try {
                            c = db.rawQuery(selQuery.toString(), null);
                            while (c.moveToNext()) {
                                insertQuery.append(" ").append(c.getInt(0)).append(",");
                            }
                            c.close();
                        } catch (SQLiteException e) {
                            if (c != null) c.close();
                        }
                    }
                    insertQuery.append(" '").append (editListener.type).append ("',");
                    insertQuery.append (" '").append (name.replace ("'", "''")).append ("',");
                    // A pinorder below 0 means pinned. Pinning takes one less than the current
                    // minimum, so the item sorts first: with pinOrders 0, -1 and -2 it gets -3.
                    // Unpinning writes 0.
                    if(editListener.originalPin!=editListener.pin.isChecked()){
                        if (editListener.pin.isChecked())
                            insertQuery.append (" ").append (Collections.min (editListener.tagSelector.pinOrders) - 1);
                        else
                            insertQuery.append (" 0");
                    }else{
                        // The pin state is unchanged, so the old value is kept. For a new item
                        // ids.indexOf(-1) is the root row, whose pinorder is 0.
                        insertQuery.append (" ").append (editListener.tagSelector.pinOrders.get(editListener.tagSelector.ids.indexOf(editListener.id)));
                    }
                    insertQuery.append (");");
                    SQLiteDatabase db = editListener.tagSelector.dbHelper.getWritableDatabase ();
                    Cursor c = null;
                    try {
                        c = db.rawQuery(insertQuery.toString (), null);
                        c.moveToNext ();
                    }
                    catch (SQLiteException e) {
                    }
                    finally {
                        if (c != null) {
                            c.close ();
                        }
                        MyApplication.showToast(editListener.tagSelector.context, editListener.tagSelector.resources.getString(R.string.saved) + name + "\"", Toast.LENGTH_SHORT);
                        // A rename of an existing tag is pushed to everywhere the old name is
                        // stored. The pair is added to the shared changes list, and currentTags,
                        // the saved filters and the cards all swap "|old|" for "|new|", so
                        // "|a|old|b|" becomes "|a|new|b|". Wrapping the names in "|" stops a name
                        // from matching inside a longer one.
                        if(editListener.type.equals(editListener.tagSelector.tagType) && !editListener.isNew){
                            editListener.tagSelector.changes.add(new String[]{"|"+editListener.originalName+"|","|"+name+"|"});
                            editListener.tagSelector.currentTags=editListener.tagSelector.currentTags.replace("|"+editListener.originalName+"|","|"+name+"|");
                            editListener.tagSelector.replaceTag("|"+editListener.originalName+"|","|"+name+"|");
                            String oldName=editListener.originalName.replace("'","''");
                            //カードデータ更新
                            String newName=name.replace("'","''");
                            StringBuilder updateQuery = new StringBuilder ();
                            updateQuery.append (" UPDATE");
                            // SQL REPLACE runs over the whole cards table; both names have their
                            // quotes doubled for the literal.
                            updateQuery.append (" cardstable SET tag = REPLACE(tag, '|").append(oldName).append("|', '|").append(newName).append("|')");//”|name1|”を”|name2|”に変換
                            updateQuery.append (";");
                            db = editListener.tagSelector.dbHelper.getWritableDatabase ();
                            db.beginTransaction ();
                            c = null;
                            try {
                                c = db.rawQuery(updateQuery.toString (), null);
                                c.moveToNext ();
                                // 現在のスレッドのトランザクション成功とする
                                db.setTransactionSuccessful ();
                            }
                            catch (Exception e) {
                            }
                            finally {
                                if (c != null) {
                                    c.close ();
                                }
                                db.endTransaction ();
                            }
                        }
                    }
                    // The selector tree is rebuilt from the table, then the edit dialog is closed;
                    // this is the only place where saving closes it.
                    editListener.tagSelector.reloadTree();
                    editListener.alert.dismiss();
                    SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(editListener.tagSelector.context);
                    // After a new item is saved, showTutorial runs unless its second button has
                    // already set tuto4.
                    if(!preferences.getBoolean("tuto4", false) && editListener.isNew){
                        editListener.tagSelector.showTutorial();
                    }
                }
            }else{
                MyApplication.showToast(editListener.tagSelector.context, editListener.tagSelector.resources.getString(R.string.cannotuse), Toast.LENGTH_SHORT);
            }
        }else{
            MyApplication.showToast(editListener.tagSelector.context, editListener.tagSelector.resources.getString(R.string.nameempty), Toast.LENGTH_SHORT);
        }
    }
}
