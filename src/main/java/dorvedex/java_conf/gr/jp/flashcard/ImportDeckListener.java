/*
 * Imports a CSV deck into the cards table when a dialog button is clicked. The CSV arrives in one
 * of three ways: as downloaded text, as a file path, or through a content Uri. A zip archive is
 * unpacked first, so its CSV entry is read from the cache directory, while any other entries are
 * handed to ZipExtractRunnable on a separate thread. A character-by-character loop turns each CSV
 * row into the value list of an INSERT statement, clamping the category, memorized and date
 * columns and tagging every row with the tag shown in tagView. All statements then run in one
 * transaction, and a toast reports the outcome.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ImportDeckListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;
    final Boolean isDownload;
    /**
     * Holds the CSV text itself when isDownload is true; otherwise it holds a file path, or the
     * empty string when the source is read through uri instead.
     */
    final String content;
    final Uri uri;
    final TextView tagView;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            InputStream stream;
            BufferedReader r;
            // Both readers end with a line break, so the last row is padded like the others.
            if (isDownload){
                r = new BufferedReader(new StringReader(content + "\n"));
                final Bundle params = new Bundle();
                params.putString("file_name", activity.fileName);
                if(activity.app.analytics!=null) {
                    activity.app.analytics.logEvent("download_deck", params);
                }
            }else {
                if (activity.fileName.endsWith(activity.csvZipName)){
                    // CSV以外のエントリがあれば別スレッドで展開する
                    boolean prepareNewImages = false;
                    String cachePath = "";
                    try {
                        InputStream inputStream;
                        // An empty content means the archive is opened through the content
                        // resolver; any other value is taken as a file path.
                        if(content.equals("")) {
                            inputStream = activity.getContentResolver().openInputStream(uri);
                        }else {
                            inputStream = new FileInputStream(content);
                        }
                        ZipInputStream zipInput = new ZipInputStream(inputStream);
                        ZipEntry zipEntry;
                        while((zipEntry = zipInput.getNextEntry())!=null) {
                            File zipEntryFile = new File(zipEntry.getName());
                            // Only an entry whose name ends with csvBaseName is written out. Its
                            // directory part is dropped, so it lands directly in the cache
                            // directory under its base name, and cachePath remembers it for
                            // reading below.
                            if(zipEntry.getName().endsWith(activity.csvBaseName)) {
                                File bDir = new File(activity.getCacheDir().getPath());
                                File rfile = new File(activity.getCacheDir(), zipEntryFile.getName());
                                // The entry is rejected, through the generic catch below, when its
                                // resolved path does not sit inside the cache directory.
                                if (!rfile.getCanonicalPath().startsWith(bDir.getCanonicalPath() + "/")) {
                                    throw new Exception( "Found Zip Path Traversal Vulnerability with canonicalPath" );
                                }
                                FileOutputStream fileOutputStream = new FileOutputStream(rfile);
                                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                                byte[] buffer = new byte[1024];
                                int length;
                                while((length = zipInput.read(buffer))!=-1) {
                                    bufferedOutputStream.write(buffer,0,length);
                                }
                                bufferedOutputStream.close();
                                fileOutputStream.close();
                                cachePath = rfile.getPath();
                                continue;
                            }
                            prepareNewImages = true;
                        }
                        zipInput.closeEntry();
                        if(inputStream!=null) {
                            inputStream.close();
                        }
                    } catch (FileNotFoundException fe) {
                        // Each failure here is only recorded in the activity's dbImportFailed
                        // flag, and the method carries on to the import steps below.
                        activity.dbImportFailed = true;
                    } catch (IOException e) {
                        activity.dbImportFailed = true;
                    } catch (Exception e) {
                        activity.dbImportFailed = true;
                    }
                    if(prepareNewImages) {
                        File eUnzipDir = new File(activity.getExternalFilesDir(null).getPath());
                        new Thread(new ZipExtractRunnable(this, eUnzipDir)).start();
                    }
                    stream = new FileInputStream(cachePath);
                }else {
                    if(content.equals("")) {
                        stream = activity.getContentResolver().openInputStream(uri);
                    }else {
                        stream = new FileInputStream(content);
                    }
                }
                r = new BufferedReader(new InputStreamReader(new SequenceInputStream(stream, new ByteArrayInputStream(new byte[]{'\n'})), "UTF8"));
            }
            int character = r.read();
            String currentTag;
            String tagSql;
            currentTag = tagView.getText().toString();
            // The placeholder tags for no tag and for all tags both store the bare separator '|'.
            // Any other tag text is wrapped in separators, a notags label inside it collapses to a
            // single separator, and single quotes are doubled so the text stays one SQL string
            // literal; for example, verbs becomes '|verbs|'.
            if(currentTag.equals(activity.resources.getString(R.string.notags))||currentTag.equals(activity.resources.getString(R.string.alltags))){
                tagSql = "'|'";
            }else{
                tagSql = "|" + currentTag + "|";
                tagSql = tagSql.replace("|"+activity.resources.getString(R.string.notags)+"|","|");
                tagSql = tagSql.replace("'","''");
                tagSql = "'" + tagSql + "'";
            }
            ArrayList<String> nonQueries = new ArrayList<>();
            FlashcardDatabaseHelper dbHelper = new FlashcardDatabaseHelper(activity.getApplicationContext());
            SQLiteDatabase dbForNonQueries = dbHelper.getWritableDatabase();
            // The transaction is opened before parsing and ended in the finally block below, so
            // the inserts of one import commit or roll back together.
            dbForNonQueries.beginTransaction();
            StringBuilder currentCard = new StringBuilder();
            currentCard.append("(");
            // charno counts the characters read, and cr holds that count at the last carriage
            // return, which lets the loop spot a line feed that follows it directly.
            int charno = 0;
            int cr = 0;
            // inQuotes is true inside a quoted field; afterQuote is true just after a quote
            // character that was dropped.
            boolean inQuotes = false;
            boolean afterQuote = false;
            // colno is the current column, from 0 to 4, and fieldLength is the number of
            // characters counted for that column so far.
            int colno = 0;
            int fieldLength = 0;
            for (; character != -1; character = r.read()) {
                String glyph = String.valueOf((char) character);
                charno++;
                // A carriage return ends the row like a line feed. A line feed right after it
                // becomes a carriage return, which is ignored, so CRLF gives a single row break.
                if (glyph.equals("\r")) {
                    cr = charno;
                    glyph = "\n";
                }
                if (charno - 1 == cr && glyph.equals("\n")) {
                    glyph = "\r";
                }
                // 連続する二重引用符は引用符そのものとして扱う
                if (glyph.equals("\"")) {
                    // Every quote toggles inQuotes and the first quote of a run is dropped.
                    // Tracing "a""b" gives a"b: the second quote of the pair is kept after its
                    // toggle has reopened the quoted state.
                    inQuotes = !inQuotes;
                    if (!afterQuote) {
                        glyph = "\r";
                        afterQuote = true;
                    } else {
                        afterQuote = false;
                    }
                } else {
                    afterQuote = false;
                }
                // Only the first four commas outside quotes separate columns; later commas fall
                // into column 4, where the digit filter drops them.
                if (!inQuotes && ((glyph.equals(",") && colno < 4))) {
                    // 各フィールドでSQL文用にクォートを追加
                    switch (colno) {
                        case 0:
                            // An empty category before its comma is filled with 1, followed by the
                            // opening quote of the english literal.
                            currentCard.append(fieldLength == 0 ? "1,'" : ",'");
                            break;
                        case 1:
                            currentCard.append("','");
                            break;
                        case 2:
                            // Closes the japanese literal; memorized and inputdate are written as
                            // bare numbers.
                            currentCard.append("',");
                            break;
                        default:
                            // An empty memorized field becomes 0.
                            currentCard.append(fieldLength == 0 ? "0," : ",");
                            break;
                    }
                    colno++;
                    fieldLength = 0;
                } else if (!inQuotes && glyph.equals("\n")) {
                    // Blank lines leave the builder at ( and produce no insert.
                    if (!currentCard.toString().equals("(")){
                        // 各カラムに値をセット
                        switch (colno) {
                            // Short rows are padded with defaults for the missing columns. For
                            // example, the row 2,dog arrives here as (2,'dog at column 1 and
                            // becomes (2,'dog','',0,0 before the tag is added.
                            case 0:
                                if(fieldLength==0){
                                    currentCard.append("1");
                                }
                                currentCard.append(",'','',0,0");
                                break;
                            case 1:
                                currentCard.append("','',0,0");
                                break;
                            case 2:
                                currentCard.append("',0,0");
                                break;
                            case 3:
                                if (fieldLength == 0) {
                                    currentCard.append("0");
                                }
                                currentCard.append(",0");
                                break;
                            case 4:
                                // The date is kept only when exactly 14 digits were counted;
                                // otherwise everything after the last comma is replaced by 0.
                                if (fieldLength != 14) {
                                    currentCard.delete(currentCard.lastIndexOf(","), currentCard.length());
                                    currentCard.append(",0");
                                }
                                break;
                                default:
                                    //do nothing
                                    break;
                        }
                        currentCard.append(",").append(tagSql).append(")");
                        nonQueries.add(" INSERT INTO cardstable (category, english, japanese, memorized, inputdate, tag) VALUES" + currentCard.toString() + ";");
                    }
                    // Starts the next row with the column and length counters cleared.
                    currentCard = new StringBuilder();
                    currentCard.append("(");
                    colno = 0;
                    inQuotes = false;
                    fieldLength = 0;
                } else if(!glyph.equals("\r")) {
                    switch (glyph) {
                        case "'":
                            // A single quote is doubled so that it stays inside the SQL string
                            // literal.
                            currentCard.append("''");
                            break;
                        // A byte order mark is skipped and does not count toward the field length.
                        case "\uFEFF":
                            break;
                        default:
                            if(colno>4){
                                break;
                            }
                            switch (colno){
                                case 0:
                                    // The category keeps one digit from 1 to 3. A first character
                                    // outside that range becomes 1, and later characters are
                                    // dropped, although they still count in fieldLength.
                                    if(!glyph.matches("[1-3]")||fieldLength>0){
                                        if(fieldLength>0){
                                            glyph = "";
                                        }else {
                                            glyph = "1";
                                        }
                                    }
                                    break;
                                case 3:
                                    // memorized keeps a single 0 or 1; any other first character
                                    // becomes 0, and later characters are dropped.
                                    if(!glyph.matches("[0-1]")||fieldLength>0){
                                        glyph = "0";
                                        if(fieldLength>0){
                                            glyph = "";
                                        }
                                    }
                                    break;
                                case 4:
                                    // Non-digits, and digits past the fifteenth, are dropped; the
                                    // decrement cancels the increment below, so they are not
                                    // counted.
                                    if(!glyph.matches("[0-9]")||fieldLength>14){
                                        fieldLength--;
                                        glyph = "";
                                    }
                                    break;
                                default:
                                    //do nothing
                                    break;

                            }
                            currentCard.append(glyph);
                            fieldLength++;
                            break;
                    }
                }
            }
            // 最後の行を保存
            if (!currentCard.toString().equals("(")){
                // Text is left over here only when the input ends inside an open quote, because
                // the final line break otherwise flushes the row.
                currentCard.append(",").append(tagSql).append(")");
                nonQueries.add(" INSERT INTO cardstable (category, english, japanese, memorized, inputdate, tag) VALUES" + currentCard.toString() + ";");
            }
            //一件でも失敗したらエラーとしている
            boolean importFailed = false;
            try {
                // The first failing statement leaves the loop, so setTransactionSuccessful is
                // skipped and endTransaction rolls back every insert from this import.
                for (String nonQuery : nonQueries) {
                    dbForNonQueries.execSQL(nonQuery);
                }
                dbForNonQueries.setTransactionSuccessful();
            } catch (SQLException e) {
                importFailed = true;
            } finally {
                r.close();
                dbForNonQueries.endTransaction();
                if (importFailed) {
                    String errorMessage = activity.getString(R.string.importerror);
                    MyApplication.showToast(activity, errorMessage,Toast.LENGTH_LONG);
                } else {
                    // The imported1 text is followed by the file name and a closing double quote.
                    String restoreMessage = activity.getString(R.string.imported1) + activity.fileName + "\"";
                    MyApplication.showToast(activity, restoreMessage,Toast.LENGTH_LONG);
                }
            }
        } catch (IOException e) {
            // Opening or reading the source failed; only the file error toast is shown.
            String errorMessage = activity.getString(R.string.fileerror);
            MyApplication.showToast(activity, errorMessage,Toast.LENGTH_LONG);
        }

    }
    /**
     * Stores the source and the tag view; nothing is read until onClick runs.
     */
    ImportDeckListener(final SettingsActivity activity, final Boolean isDownload, final String content, final Uri uri, final TextView tagView) {
        this.activity = activity;
        this.isDownload = isDownload;
        this.content = content;
        this.uri = uri;
        this.tagView = tagView;
    }

}
