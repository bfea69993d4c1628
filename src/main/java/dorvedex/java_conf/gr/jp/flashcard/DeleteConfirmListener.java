/*
 * Carries out a confirmed delete of a folder or tag in tagtable and then rebuilds the selector
 * tree. A folder's children are first moved up to the folder's own parent, and the folder row is
 * removed only if that succeeds. When a tag is deleted, its name is then stripped from the saved
 * filters, the open selection and the cards table. Each statement runs in its own transaction.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteButtonListener deleteButton;
    DeleteConfirmListener(DeleteButtonListener deleteButton){
        this.deleteButton=deleteButton;
    }
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // The new parent comes from the selector's parallel lists: ids.indexOf(id) is the folder's
        // row position, and parentIds at that position is its parent. Deleting folder 5 whose
        // parent is 2 runs SET parent_id = 2 WHERE parent_id = 5. A top-level folder has parent
        // -1, so its children become top-level.
        if(deleteButton.type.equals(deleteButton.tagSelector.folderType)) {
            //子要素を親にぶら下げる
            StringBuilder updateQuery = new StringBuilder ();
            updateQuery.append (" UPDATE");
            updateQuery.append (" tagtable");
            updateQuery.append (" SET parent_id = ").append (deleteButton.tagSelector.parentIds.get(deleteButton.tagSelector.ids.indexOf(deleteButton.id)));
            updateQuery.append (" WHERE parent_id = ").append (deleteButton.id);
            updateQuery.append (";");
            SQLiteDatabase db = deleteButton.tagSelector.dbHelper.getWritableDatabase ();
            db.beginTransaction ();
            Cursor c = null;
            try {
                c = db.rawQuery (updateQuery.toString (), null);
                // Stepping the cursor once is what makes rawQuery execute the statement.
                c.moveToNext ();
                db.setTransactionSuccessful ();
            }
            catch (Exception e) {
                // the folder is kept while its children could not be moved
                return;
            }
            finally {
                if (c != null) {
                    c.close ();
                }
                // When the update threw, setTransactionSuccessful was skipped, so endTransaction
                // rolls the update back. The return in the catch then also skips the delete and
                // the rebuild.
                db.endTransaction ();
            }
            // Row positions shift once a folder is gone, so the open row is reset to the root
            // before the tree is rebuilt.
            deleteButton.tagSelector.expandedPosition=0;
        }
        //削除
        StringBuilder deleteQuery = new StringBuilder ();
        deleteQuery.append (" DELETE");
        deleteQuery.append (" FROM tagtable");
        deleteQuery.append (" WHERE _id = ").append(deleteButton.id);
        deleteQuery.append (";");
        SQLiteDatabase db = deleteButton.tagSelector.dbHelper.getWritableDatabase ();
        db.beginTransaction ();
        Cursor c = null;
        // Set only after the delete has been marked successful; it gates the toast and the tag
        // cleanup below.
        boolean deleted = false;
        try {
            c = db.rawQuery (deleteQuery.toString (), null);
            c.moveToNext ();
            db.setTransactionSuccessful ();
            deleted = true;
        }
        catch (Exception e) {
        }
        finally {
            if (c != null) {
                c.close ();
            }
            db.endTransaction ();
            if (deleted) MyApplication.showToast(deleteButton.tagSelector.context, deleteButton.tagSelector.resources.getString(R.string.deletedfolder), Toast.LENGTH_SHORT);
            // For a tag, the name is also stripped from the saved filters, from the dialog's
            // current selection and from every card. "|x|" is replaced by "|", so "|a|x|b|"
            // becomes "|a|b|". Nothing is stripped when the delete failed.
            if(deleted && deleteButton.type.equals(deleteButton.tagSelector.tagType) && !deleteButton.isNew){
                deleteButton.tagSelector.changes.add(new String[]{"|"+deleteButton.originalName+"|","|"});
                deleteButton.tagSelector.currentTags= deleteButton.tagSelector.currentTags.replace("|"+deleteButton.originalName+"|","|");
                deleteButton.tagSelector.replaceTag("|"+deleteButton.originalName+"|","|");
                //カードデータ更新
                String escapedName= deleteButton.originalName.replace("'","''");
                StringBuilder updateQuery = new StringBuilder ();
                updateQuery.append (" UPDATE");
                updateQuery.append (" cardstable SET tag = REPLACE(tag, '|").append(escapedName).append("|', '|')");//”|name1|”を”|"に変換
                updateQuery.append (";");
                db = deleteButton.tagSelector.dbHelper.getWritableDatabase ();
                db.beginTransaction ();
                c = null;
                try {
                    c = db.rawQuery (updateQuery.toString (), null);
                    c.moveToNext ();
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
        // Reached on every path except a failed folder update; it rebuilds the tree from the
        // table.
        deleteButton.tagSelector.reloadTree();
    }}
