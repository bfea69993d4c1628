/*
 * Restores a backup when a dialog button is clicked by replacing the app's card database file with
 * a restored one. A plain database file is expected in the cache directory under
 * activity.fileName. An archive ending in dAFc.zip is instead read entry by entry: the dAFc.db
 * entry is copied to the cache, each .xml entry is parsed into a theme's SharedPreferences, and
 * any other entry starts UnzipImagesTask to extract images in the background. The restored file is
 * then renamed over the live database after the live database's -shm and -wal companions are
 * deleted.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Xml;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RestoreBackupListener implements DialogInterface.OnClickListener{
    final SettingsActivity activity;
    /**
     * When null, the archive is read from activity.cachedFilePath instead.
     */
    final Uri uri;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String baseDirectoryPath = activity.getExternalFilesDir(null).getPath();
        File baseDirectory = new File(baseDirectoryPath);
        if(!baseDirectory.exists()) {
            baseDirectory.mkdirs();
        }
        // Default source for a plain database restore; the zip branch overwrites it when it finds
        // a dAFc.db entry.
        String dbPath = activity.getCacheDir().getPath() + "/" + activity.fileName;
        boolean prepareNewImages = false;
        if(activity.fileName.endsWith("dAFc.zip")) {
            // UnzipImagesTask creates at most one directory level per entry with mkdir, so this
            // folder is prepared here before any entry is read.
            File imageDirectory = new File(baseDirectoryPath + "/Images");
            if (!imageDirectory.exists()) {
                imageDirectory.mkdirs();
            }
            try {
                InputStream dbInputStream;
                if (uri != null) {
                    dbInputStream = activity.getContentResolver().openInputStream(uri);
                } else {
                    dbInputStream = new FileInputStream(activity.cachedFilePath);
                }
                ZipInputStream zipIn = new ZipInputStream(dbInputStream);
                ZipEntry zipEntry;
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    File file = new File(zipEntry.getName());
                    if (zipEntry.getName().endsWith("dAFc.db")) {
                        // The database entry is always written to the same cache name,
                        // restore_dAFc.db, whatever its path in the archive.
                        FileOutputStream fileOutputStream = new FileOutputStream(activity.getCacheDir().getPath() + "/restore_dAFc.db");
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = zipIn.read(buffer)) != -1) {
                            bufferedOutputStream.write(buffer, 0, length);
                        }
                        bufferedOutputStream.close();
                        fileOutputStream.close();
                        dbPath = activity.getCacheDir().getPath() + "/restore_dAFc.db";
                    } else if (zipEntry.getName().endsWith(".xml")) {
                        SharedPreferences themeSetting;
                        String xmlTxt;
                        // Entries named theme1.xml to theme4.xml go into the preferences of that
                        // name; any other .xml entry is written into theme0.
                        String currentThemeName = "theme0";
                        if (file.getName().equals("theme1.xml")) {
                            currentThemeName = "theme1";
                        } else if (file.getName().equals("theme2.xml")) {
                            currentThemeName = "theme2";
                        } else if (file.getName().equals("theme3.xml")) {
                            currentThemeName = "theme3";
                        } else if (file.getName().equals("theme4.xml")) {
                            currentThemeName = "theme4";
                        }
                        themeSetting = activity.getSharedPreferences(currentThemeName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = themeSetting.edit();
                        try {
                            //zipinput streamからXMLファイルを読み込む
                            Reader reader = new InputStreamReader(zipIn);
                            StringBuilder sb = new StringBuilder();
                            char[] buffer = new char[1024];
                            while (true) {
                                int length = reader.read(buffer);
                                if (length < 0) {
                                    break;
                                }
                                sb.append(buffer, 0, length);
                            }
                            xmlTxt = sb.toString();
                            XmlPullParser xmlPullParser = Xml.newPullParser();
                            xmlPullParser.setInput(new StringReader(xmlTxt));
                            int eventType = xmlPullParser.getEventType();
                            // Follows the SharedPreferences XML layout. For boolean, float and int
                            // elements, attribute 0 is the key and attribute 1 the value; a string
                            // element uses its last attribute as the key and its text as the
                            // value.
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.END_TAG:
                                        break;
                                    case XmlPullParser.START_TAG:
                                        String tag = xmlPullParser.getName();
                                        switch (tag) {
                                            case "boolean":
                                                editor.putBoolean(xmlPullParser.getAttributeValue(0), Boolean.valueOf(xmlPullParser.getAttributeValue(1)));
                                                break;
                                            case "float":
                                                editor.putFloat(xmlPullParser.getAttributeValue(0), Float.valueOf(xmlPullParser.getAttributeValue(1)));
                                                break;
                                            case "int":
                                                editor.putInt(xmlPullParser.getAttributeValue(0), Integer.valueOf(xmlPullParser.getAttributeValue(1)));
                                                break;
                                            case "string":
                                                String key = "";
                                                for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                                    key = xmlPullParser.getAttributeValue(i);
                                                }
                                                // A string element with no text, where next()
                                                // reaches the end tag, puts nothing.
                                                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                                    editor.putString(key, xmlPullParser.getText());
                                                }
                                                break;
                                            default:
                                                //do nothing
                                                break;
                                        }
                                        break;
                                    default:
                                        //do nothing
                                        break;
                                }
                                eventType = xmlPullParser.next();
                            }
                        } catch (XmlPullParserException e) {
                            // A parse error shows a toast, but values already put into the editor
                            // are still applied below.
                            MyApplication.showToast(activity, activity.getString(R.string.error),Toast.LENGTH_SHORT);
                        } catch (IOException e) {
                            MyApplication.showToast(activity, activity.getString(R.string.error),Toast.LENGTH_SHORT);
                        }
                        editor.apply();
                    } else {
                        // Any entry that is neither the database nor an .xml file counts as an
                        // image, and its extraction is left to the background task.
                        prepareNewImages = true;
                    }
                }
                zipIn.closeEntry();
                zipIn.close();
            } catch (FileNotFoundException e) {
                // Errors here set dbImportFailed, and the method continues with the database swap.
                activity.dbImportFailed = true;
                e.printStackTrace();
            } catch (IOException e) {
                activity.dbImportFailed = true;
                e.printStackTrace();
            }
            if (prepareNewImages) {
                File baseDir = new File(activity.getExternalFilesDir(null).getPath());
                if (!baseDir.exists()) {
                    baseDir.mkdir();
                }
                // Showing the loading icon also suppresses the toast at the end of this method,
                // leaving UnzipImagesTask to report when it finishes.
                activity.loadingIcon.setVisibility(View.VISIBLE);
                activity.loadingBar.setVisibility(View.VISIBLE);
                new UnzipImagesTask(this).execute();
            }
        }
        FlashcardDatabaseHelper dbHelper = new FlashcardDatabaseHelper(activity.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The database is opened through the helper only to learn its file path, and it is closed
        // before that file is replaced.
        String restoredPath = db.getPath();
        db.close();
        String restoreMessage = activity.getString(R.string.restored);
        File currentDbFile = new File(restoredPath);
        File restoredDbFile = new File(dbPath);
        File currentDbShmFile = new File(restoredPath + "-shm");
        File currentDbWalFile = new File(restoredPath + "-wal");
        // The write-ahead log and shared-memory files of the live database are deleted before the
        // swap, so the replaced file is not paired with the old database's journal.
        currentDbShmFile.delete();
        currentDbWalFile.delete();

        // If renameTo returns false, for example when the restored file does not exist, the
        // message becomes the error string.
        if(!restoredDbFile.renameTo(currentDbFile)){
            restoreMessage = activity.getString(R.string.error);
        }
        // The toast appears only while the loading icon is GONE; when an image extraction was
        // started above, the task's own callback shows the message instead.
        if(activity.loadingIcon.getVisibility() == View.GONE){
            MyApplication.showToast(activity, restoreMessage,Toast.LENGTH_LONG);
        }
    }

    /**
     * Keeps the activity and the optional Uri, which UnzipImagesTask also reads through this
     * listener.
     */
    RestoreBackupListener(final SettingsActivity activity, final Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

}
