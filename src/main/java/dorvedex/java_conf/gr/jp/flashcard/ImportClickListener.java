/*
 * Imports flashcards into the app database when the import dialog's confirm button is pressed. The
 * file extension picks the source: SQLite tables for .db, .apkg and .bak, XML nodes for .xml, or
 * the activity's field views for .csv. Each value is matched against the activity's frontKey and
 * backKey to fill parallel front and back lists, which are then written as one row per front text
 * in a single transaction. In .apkg cards, image references raise imageCardCount and may start an
 * ImportTask that unpacks media in the background, and a raised count stops the cached source path
 * from being deleted afterwards.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Xml;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the DialogShowListener for the spinner, path, uri and tag input; all other import state is
 * read from and written to its activity.
 */
class ImportClickListener implements View.OnClickListener {

    final DialogShowListener dialogListener;

    ImportClickListener(DialogShowListener listener) {
        this.dialogListener = listener;
    }

    @Override
    public void onClick(View v) {
        // importProgress must be above 1 before anything is read; otherwise only a toast asking to
        // select an element appears and the dialog stays open.
        if (dialogListener.activity.importProgress > 1) {

            // The three lists are parallel by index: englishList gives each card's front,
            // japaneseList its back, and categoryList (csv only) a label prefixed to the back. The
            // front list sets the row count, and a front with no back at its index gets a single
            // space.
            ArrayList<String> japaneseList = new ArrayList<>();
            ArrayList<String> englishList = new ArrayList<>();
            ArrayList<String> categoryList = new ArrayList<>();
            // Reset on each click because its value at the end decides whether a cached source
            // file may be deleted.
            dialogListener.activity.imageCardCount = 0;
            // Spinner ids start at 0 and categories at 1, so id 2 gives "3"; the value goes
            // unquoted into the INSERT.
            String cardCategory = String.valueOf(dialogListener.categorySpinner.getSelectedItemId() + 1);

            if (dialogListener.activity.fileName.endsWith(".db") || dialogListener.activity.fileName.endsWith(".apkg") || dialogListener.activity.fileName.endsWith(".bak")) {
                dialogListener.activity.xmlDepth = -1;
                String dbPath;
                // A .db file uses the dialog path, or the cached copy named after the file when
                // that path is empty; .apkg uses ankiCollectionPath and .bak the activity's
                // dbPath.
                if (dialogListener.activity.fileName.endsWith(".db")) {
                    dbPath = dialogListener.path;
                    if (dbPath.equals("")) {
                        dbPath = dialogListener.activity.getCacheDir() + "/" + dialogListener.activity.fileName;
                    }
                } else if (dialogListener.activity.fileName.endsWith(".apkg")) {
                    dbPath = dialogListener.activity.ankiCollectionPath;
                } else {
                    dbPath = dialogListener.activity.dbPath;
                }
                // Opened read-only; the outer finally closes it after the cursor, whether or not
                // the queries fail.
                SQLiteDatabase importDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = null;
                try {
                    // Every table in the file is scanned, except the Android metadata and sequence
                    // tables skipped below.
                    cursor = importDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
                    String imageFolderId = CardActivity.getImageFolderId();
                    // The folder name uses the same "dAFc_" + id prefix that image references get
                    // written with below, so converted card text points into this folder.
                    String imageDirPath = dialogListener.activity.getExternalFilesDir(null) + "/Images/dAFc_" + imageFolderId;
                    File imageDir = new File(imageDirPath);
                    while (cursor.moveToNext()) {
                        String tableName = cursor.getString(0);
                        if (tableName.equals("android_metadata") || tableName.equals("sqlite_sequence")) continue;
                        Cursor dataCursor = null;
                        try {
                            // Double quotes inside the name are doubled so that any table name
                            // remains a valid quoted identifier.
                            dataCursor = importDb.rawQuery("SELECT * FROM \"" + tableName.replace("\"", "\"\"") + "\";", null);
                            while (dataCursor.moveToNext()) {
                                String japaneseText;
                                for (int columnIndex = 0; columnIndex < dataCursor.getColumnCount(); ++columnIndex) {
                                    // Column keys are the table name followed by the column index,
                                    // so column 3 of table notes is "notes3". If both keys name
                                    // the same column, its value goes to both lists.
                                    if ((tableName + columnIndex).equals(dialogListener.activity.frontKey)) {
                                        englishList.add(dataCursor.getString(columnIndex));
                                    }
                                    if ((tableName + columnIndex).equals(dialogListener.activity.backKey)) {
                                        japaneseText = dataCursor.getString(columnIndex);
                                        if (dialogListener.activity.fileName.endsWith(".apkg")) {
                                            // Anki note fields are joined by the unit separator character
                                            if (japaneseText.indexOf("\u001f") != 0 && japaneseText.length() > japaneseText.indexOf("\u001f")) {
                                                japaneseText = japaneseText.substring(japaneseText.indexOf("\u001f") + 1);
                                            }
                                            // Remaining fields become lines and [sound:...] tags
                                            // are removed. An img tag becomes a bracketed
                                            // reference: <img src="cat.jpg"> turns first into
                                            // [dAFc_<id>/cat.jpg"> and then, through the extension
                                            // replace, into [dAFc_<id>/cat.jpg]. A link <a
                                            // href="x">y</a> becomes [[x]y]. Only the listed jpg,
                                            // jpeg, png and gif spellings get the image closing
                                            // bracket.
                                            japaneseText = japaneseText
                                                    .replace("\u001f", "\n")
                                                    .replaceAll("\\[sound:.*?\\]\n?", "")
                                                    .replaceAll("\\< *img *src *= *('|\")", "[dAFc_" + imageFolderId + "/")
                                                    .replaceAll(".jpg('|\") */?>", ".jpg]")
                                                    .replaceAll(".jpeg('|\") */?>", ".jpeg]")
                                                    .replaceAll(".JPG('|\") */?>", ".JPG]")
                                                    .replaceAll(".JPEG('|\") */?>", ".JPEG]")
                                                    .replaceAll(".png('|\") */?>", ".png]")
                                                    .replaceAll(".PNG('|\") */?>", ".PNG]")
                                                    .replaceAll(".gif('|\") */?>", ".gif]")
                                                    .replaceAll(".GIF('|\") */?>", ".GIF]")
                                                    .replaceAll("\\< *a *href *= *('|\")", "[[")
                                                    .replaceAll("('|\") *>", "]")
                                                    .replaceAll("< */ *a *>", "]").trim();
                                            // Repeated until no empty line is left, because one
                                            // replace pass turns three newlines into two.
                                            while (japaneseText.contains("\n\n")) {
                                                japaneseText = japaneseText.replace("\n\n", "\n");
                                            }
                                            // Any image reference means media must be unpacked;
                                            // imageCardCount is raised so the source file is kept for
                                            // the extraction.
                                            if (japaneseText.indexOf("[dAFc_" + imageFolderId + "/") != -1) {
                                                dialogListener.activity.imageCardCount++;
                                                // The task starts only when the folder does not
                                                // exist yet. After mkdirs, later image cards in this
                                                // click find the folder and start no further task,
                                                // and a folder that already exists starts none.
                                                if (!imageDir.exists()) {
                                                    imageDir.mkdirs();
                                                    dialogListener.activity.loadingIcon.setVisibility(View.VISIBLE);
                                                    dialogListener.activity.loadingBar.setVisibility(View.VISIBLE);
                                                    new ImportTask(this, imageDirPath).execute();
                                                }
                                            }
                                        }
                                        // The back value is added once per matching column. Values
                                        // from .db and .bak files are stored exactly as read.
                                        japaneseList.add(japaneseText);
                                    }
                                }
                            }
                        } catch (SQLiteException e) {
                            // an unreadable table is skipped
                        } finally {
                            if (dataCursor != null) {
                                dataCursor.close();
                            }
                        }
                    }
                } catch (SQLiteException e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Closing happens after any outer SQLiteException too, and the rows collected
                    // up to that point are still inserted below.
                    importDb.close();
                }
            } else if (dialogListener.activity.fileName.endsWith(".xml")) {
                try {
                    String xmlPath = dialogListener.path;
                    if (xmlPath.equals("")) {
                        xmlPath = dialogListener.activity.getCacheDir() + "/" + dialogListener.activity.fileName;
                    }
                    // The \z delimiter matches only at the end of input, so next() returns the
                    // whole file as one string.
                    String fileContent = new Scanner(new File(xmlPath)).useDelimiter("\\z").next();
                    XmlPullParser xmlParser = Xml.newPullParser();
                    xmlParser.setInput(new StringReader(fileContent));
                    int eventType = xmlParser.getEventType();
                    // keys are the current depth followed by the tag, attribute or text name
                    dialogListener.activity.xmlDepth = -1;
                    // xmlDepth starts at -1, so the root start tag is at depth 0 and its key is
                    // "0" plus the root name.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // xmlDepth is raised per start tag and lowered per end
                                // tag, so keys read like "2word" for tag word at depth 2.
                                dialogListener.activity.xmlDepth++;
                                String tagName = dialogListener.activity.xmlDepth + xmlParser.getName();
                                if (tagName.equals(dialogListener.activity.frontKey)) {
                                    // A matching tag key stores the tag's name itself, not its
                                    // content.
                                    englishList.add(xmlParser.getName());
                                }
                                if (tagName.equals(dialogListener.activity.backKey)) {
                                    japaneseList.add(xmlParser.getName());
                                }
                                int attrCount = xmlParser.getAttributeCount();
                                // Attributes are keyed one level deeper than their tag. An
                                // attribute id on the root at depth 0 gives "1id". The decrement
                                // after the loop restores the tag's depth.
                                dialogListener.activity.xmlDepth++;
                                for (int a = 0; a < attrCount; a++) {
                                    String attrName = dialogListener.activity.xmlDepth + xmlParser.getAttributeName(a);
                                    if (attrName.equals(dialogListener.activity.frontKey)) {
                                        englishList.add(xmlParser.getAttributeValue(a));
                                    }
                                    if (attrName.equals(dialogListener.activity.backKey)) {
                                        japaneseList.add(xmlParser.getAttributeValue(a));
                                    }
                                }
                                dialogListener.activity.xmlDepth--;
                                break;
                            case XmlPullParser.TEXT:
                                // Text nodes are also keyed one level below the enclosing tag,
                                // using the fixed text suffix: text inside a tag at depth 2 is
                                // keyed "3" plus the suffix. Only empty text is skipped;
                                // whitespace-only text still counts.
                                dialogListener.activity.xmlDepth++;
                                if (!xmlParser.getText().equals("")) {
                                    String textTagName = dialogListener.activity.xmlDepth + "テキスト";
                                    if (textTagName.equals(dialogListener.activity.frontKey)) {
                                        englishList.add(xmlParser.getText());
                                    }
                                    if (textTagName.equals(dialogListener.activity.backKey)) {
                                        japaneseList.add(xmlParser.getText());
                                    }
                                }
                                dialogListener.activity.xmlDepth--;
                                break;
                            case XmlPullParser.END_TAG:
                                // Each end tag undoes its start tag's increment, so sibling tags
                                // share a depth.
                                dialogListener.activity.xmlDepth--;
                                break;
                        }
                        eventType = xmlParser.next();
                    }
                } catch (XmlPullParserException | IOException e) {
                    // After a parse or read error the toast shows, but values gathered so far are
                    // still inserted below.
                    MyApplication.showToastRes(dialogListener.activity, R.string.readerror, Toast.LENGTH_SHORT);
                }
            } else if (dialogListener.activity.fileName.endsWith(".csv")) {
                int i = 0;
                // fieldKeys and fieldViews share the index i. Each view's text is split at its
                // first "=" and the rest is kept: "word=apple" gives "apple", and "word=" gives
                // "". Text with no "=" is kept whole, since indexOf gives -1 and substring(0)
                // follows.
                for (String id : dialogListener.activity.fieldKeys) {
                    if (id.equals(dialogListener.activity.frontKey)) {
                        String selectedText = dialogListener.activity.fieldViews.get(i).getText().toString();
                        if (selectedText.indexOf("=") + 1 == selectedText.length()) {
                            englishList.add("");
                        } else {
                            englishList.add(selectedText.substring(selectedText.indexOf("=") + 1));
                        }
                    } else if (id.equals(dialogListener.activity.backKey)) {
                        String savedText = dialogListener.activity.fieldViews.get(i).getText().toString();
                        if (savedText.indexOf("=") + 1 == savedText.length()) {
                            japaneseList.add("");
                        } else {
                            japaneseList.add(savedText.substring(savedText.indexOf("=") + 1));
                        }
                    } else if (id.equals(dialogListener.activity.categoryKey)) {
                        String categoryText = dialogListener.activity.fieldViews.get(i).getText().toString();
                        if (categoryText.indexOf("=") + 1 == categoryText.length()) {
                            categoryList.add("");
                        } else {
                            // A category "fruit" is stored as "[fruit]", ready to be prefixed to
                            // the back text.
                            categoryList.add("[" + categoryText.substring(categoryText.indexOf("=") + 1) + "]");
                        }
                    }
                    i++;
                }
                int j = 0;
                // Categories are matched to backs by index, so "[fruit]" with back "apple" becomes
                // "[fruit]\napple". An empty or absent category leaves the back unchanged.
                for (String backText : japaneseList) {
                    if (categoryList.size() > j && !categoryList.get(j).equals("")) {
                        japaneseList.set(j, categoryList.get(j) + "\n" + backText);
                    }
                    j++;
                }
            }

            FlashcardDatabaseHelper helper = new FlashcardDatabaseHelper(dialogListener.activity.getApplicationContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            boolean success = true;
            // All inserts share this transaction. Any SQLException skips setTransactionSuccessful,
            // so endTransaction rolls back every row and the error toast appears.
            db.beginTransaction();
            String date = CardActivity.currentTimestamp();
            String selectedTags = dialogListener.tagInput.getText().toString();
            // The no-tags and all-tags labels both store "'|'". Other input is wrapped in pipes,
            // any "|" + no-tags label + "|" part collapses to "|", and quotes are doubled, so
            // "a|b" becomes "'|a|b|'".
            if (selectedTags.equals(dialogListener.activity.resources.getString(R.string.notags)) ||
                    selectedTags.equals(dialogListener.activity.resources.getString(R.string.alltags))) {
                selectedTags = "'|'";
            } else {
                selectedTags = ("|" + selectedTags + "|").replace("|" + dialogListener.activity.resources.getString(R.string.notags) + "|", "|").replace("'", "''");
                selectedTags = "'" + selectedTags + "'";
            }
            ArrayList<String> sqlStatements = new ArrayList<>();
            int index = 0;
            // Statements are built first and run together inside the transaction. Each front and
            // back has its single quotes doubled so the SQL literals stay closed.
            for (String englishText : englishList) {
                String quotedEnglish = "'" + englishText.replace("'", "''") + "'";
                // New cards start with memorized 0, and the timestamp is inserted unquoted as
                // returned by currentTimestamp.
                sqlStatements.add(" INSERT INTO cardstable (category, english, japanese, memorized, inputdate, tag)"
                        + " VALUES (" + cardCategory + "," + quotedEnglish + ","
                        + (japaneseList.size() > index ? "'" + japaneseList.get(index).replace("'", "''") + "'" : "' '")
                        + "," + "0" + "," + date + "," + selectedTags + ");");
                index++;
            }

            try {
                for (String sql : sqlStatements) {
                    db.execSQL(sql);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                success = false;
            } finally {
                db.endTransaction();
            }

            if (success) {
                String message = dialogListener.activity.getString(R.string.imported);
                MyApplication.showToast(dialogListener.activity, message, Toast.LENGTH_LONG);
            } else {
                String errorMessage = dialogListener.activity.getString(R.string.importerror);
                MyApplication.showToast(dialogListener.activity, errorMessage, Toast.LENGTH_LONG);
            }

            dialogListener.activity.alertDialog.dismiss();
            // Only a source path inside the cache directory is removed, and only when no image
            // card needs it for media extraction.
            if (dialogListener.path.startsWith(dialogListener.activity.getCacheDir().toString())) {
                // A cached source is kept while imageCardCount is above zero because the media
                // extraction still reads it.
                if (dialogListener.activity.imageCardCount == 0) {
                    new File(dialogListener.path).delete();
                }
            }

            // The cache copy named after fileName is removed whenever it exists, whatever
            // imageCardCount is.
            File cacheFile = new File(dialogListener.activity.getCacheDir() + "/" + dialogListener.activity.fileName);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } else {
            // The dialog is not dismissed here, so the user can still make a selection.
            MyApplication.showToastRes(dialogListener.activity, R.string.selectelement, Toast.LENGTH_SHORT);
        }
    }
}
