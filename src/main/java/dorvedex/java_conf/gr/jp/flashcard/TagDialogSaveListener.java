/*
 * Saves each filled-in input row as a new card with one multi-row INSERT when Save is tapped in
 * the Save All dialog. It first stores the dialog's tag text as bulkTags, then builds the
 * statement row by row, merging each row's tags with those bulk tags, and runs it in a
 * transaction. On failure the rows are left unchanged. On success every row view and its per-row
 * list entries are cleared and one new row is added.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

class TagDialogSaveListener implements View.OnClickListener {
    final TagDialogShowListener showListener;

    TagDialogSaveListener(TagDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {
        showListener.saveAll.activity.bulkTags = showListener.tagView.getText().toString();
        // The rows are read only after applyReplacements, so the saved text is whatever it leaves
        // in them.
        showListener.saveAll.activity.applyReplacements();
        SQLiteDatabase db = showListener.saveAll.activity.dbHelper.getWritableDatabase();
        StringBuilder sbCommand = new StringBuilder();
        sbCommand.append(" INSERT");
        sbCommand.append(" INTO cardstable (category, english, japanese, memorized, numorder, inputdate, tag)");
        sbCommand.append(" VALUES");
        for (int i = 0; i < showListener.saveAll.activity.lineCount; i++) {
            // A row is skipped only when both front and back are blank after trimming; a row with
            // just one side filled is still saved.
            if ((showListener.saveAll.activity.editTexts.get(i).getText().toString().trim().equals("")) &&
                    (showListener.saveAll.activity.backInputs.get(i).getText().toString().trim().equals(""))) {
                // Each row appends its own comma unless it is the last, so when the last row is
                // skipped, the comma after the previous row is cut off here.
                if (i == showListener.saveAll.activity.lineCount - 1) {
                    sbCommand.delete(sbCommand.length() - 1, sbCommand.length());
                }
                continue;
            }
            String category;
            // Category is 2 or 3 when that radio button is checked, and 1 otherwise.
            if (showListener.saveAll.activity.radio2Buttons.get(i).isChecked()) {
                category = "2";
            } else if (showListener.saveAll.activity.radio3Buttons.get(i).isChecked()) {
                category = "3";
            } else {
                category = "1";
            }
            String tag = showListener.saveAll.activity.tagLabels.get(i).getText().toString();
            // Tags are stored pipe-delimited with a pipe at each end, so the label "a|b" becomes
            // "|a|b|". An empty label becomes "|", and the no-tags and all-tags labels shrink to a
            // bare pipe.
            if (tag.equals("")) {
                tag = "|";
            } else {
                tag = "|" + tag + "|";
                tag = tag.replace("|" + showListener.saveAll.activity.resources.getString(R.string.notags) + "|", "|");
                tag = tag.replace("|" + showListener.saveAll.activity.resources.getString(R.string.alltags) + "|", "|");
            }

            String tags = "|" + showListener.saveAll.activity.bulkTags + "|";
            tags = tags.replace("|" + showListener.saveAll.activity.resources.getString(R.string.notags) + "|", "|");
            // With bulk tags set, each "|x|" segment of them is first removed from the row's tags
            // and then the bulk list is put in front, so no tag is stored twice. For example, with
            // bulk "a" and row "|a|b|", the row becomes "|b|", and the result is "|a|" + "b|" =
            // "|a|b|".
            if ((!showListener.saveAll.activity.bulkTags.equals(showListener.saveAll.activity.resources.getString(R.string.alltags))) && (!showListener.saveAll.activity.bulkTags.equals(""))) {
                int segmentStart = 0;
                for (; ; ) {
                    // The loop ends when segmentStart reaches the closing pipe of tags.
                    if (segmentStart + 1 == tags.length()) {
                        break;
                    }
                    int segmentEnd = tags.indexOf("|", segmentStart + 1);
                    // Neighbouring segments share a pipe, so each is replaced by "|" to keep the
                    // remaining tags delimited.
                    tag = tag.replace(tags.substring(segmentStart, segmentEnd + 1), "|");
                    segmentStart = segmentEnd;
                }
                tag = tags + tag.substring(1);
            }
            // Single quotes are doubled to keep the value inside its SQL string literal, as is
            // done for the front and back.
            String tagLiteral = " ," + "'" + tag.replace("'", "''") + "'";
            sbCommand.append("(");
            sbCommand.append(category); // category
            sbCommand.append(",");
            sbCommand.append("'");
            sbCommand.append(showListener.saveAll.activity.editTexts.get(i).getText().toString().trim().replace("'", "''")); // Front
            sbCommand.append("'");
            sbCommand.append(",");
            sbCommand.append("'");
            sbCommand.append(showListener.saveAll.activity.backInputs.get(i).getText().toString().trim().replace("'", "''")); // Back
            sbCommand.append("'");
            sbCommand.append(",");
            sbCommand.append("0"); // Memorized
            sbCommand.append(",");
            sbCommand.append("0"); // order
            sbCommand.append(",");
            // The timestamp is appended without quotes, and tagLiteral supplies its own leading
            // comma.
            sbCommand.append(CardActivity.currentTimestamp());
            sbCommand.append(tagLiteral); /// tag
            sbCommand.append(")");
            if (i != showListener.saveAll.activity.lineCount - 1) { // Add comma except for last item
                sbCommand.append(",");
            }
        }
        String insertCommand = sbCommand.append(";").toString();
        Cursor cursor = null;
        boolean inserted = false;
        db.beginTransaction();
        try {
            cursor = db.rawQuery(insertCommand, null);
            // Moving the cursor is what runs the statement, since rawQuery only prepares it.
            cursor.moveToNext();
            db.setTransactionSuccessful();
            MyApplication.showToastRes(showListener.saveAll.activity, R.string.inputcomplete, Toast.LENGTH_SHORT);
            inserted = true;
        } catch (Exception e) {
            MyApplication.showToastRes(showListener.saveAll.activity, R.string.inputerror, Toast.LENGTH_LONG);
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }
        // After a failure the rows stay in place so the user can try again.
        if (!inserted) {
            showListener.saveAll.activity.cardDialog.dismiss();
            return;
        }
        // Delete existing objects
        for (LinearLayout layout : showListener.saveAll.activity.cardLayouts) {
            showListener.saveAll.container.removeView(layout);
        }
        // The per-row lists are index-aligned, so they are all emptied together before addRow adds
        // a single fresh row, and lineCount takes addRow's return value.
        showListener.saveAll.activity.lineCount = 0;
        showListener.saveAll.activity.cardLayouts.clear();
        showListener.saveAll.activity.rowLayoutsAlt.clear();
        showListener.saveAll.activity.editTexts.clear();
        showListener.saveAll.activity.backInputs.clear();
        showListener.saveAll.activity.frontHistory.clear();
        showListener.saveAll.activity.backHistory.clear();
        showListener.saveAll.activity.radio1Buttons.clear();
        showListener.saveAll.activity.radio2Buttons.clear();
        showListener.saveAll.activity.radio3Buttons.clear();
        showListener.saveAll.activity.categoryGroups.clear();
        showListener.saveAll.activity.tagButtons.clear();
        showListener.saveAll.activity.imageSearchButtons.clear();
        showListener.saveAll.activity.webSearchButtons.clear();
        showListener.saveAll.activity.speechButtons.clear();
        showListener.saveAll.activity.removeButtons.clear();
        showListener.saveAll.activity.tagLabels.clear();
        showListener.saveAll.activity.duplicateRows.clear();
        showListener.saveAll.activity.lineCount = showListener.saveAll.activity.addRow(showListener.saveAll.container);
        showListener.saveAll.activity.addLineButton.setEnabled(true);
        showListener.saveAll.activity.cardDialog.dismiss();
    }
}
