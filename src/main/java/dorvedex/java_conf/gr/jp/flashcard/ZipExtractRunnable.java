/*
 * Unpacks a zip deck into the app's external files directory. The archive is read from
 * deckListener.uri through the content resolver when content is empty, otherwise from the file
 * path in content. Any exception ends extraction at the current entry. Afterwards a content path
 * inside the cache directory is deleted.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipExtractRunnable implements Runnable {
    final ImportDeckListener deckListener;
    final File targetDir;

    ZipExtractRunnable(ImportDeckListener listener, File directory) {
        this.deckListener = listener;
        this.targetDir = directory;
    }

    @Override
    public void run() {
        try {
            InputStream inputStream = null;
            if (deckListener.content.equals("")) {
                inputStream = deckListener.activity.getContentResolver().openInputStream(deckListener.uri);
            } else {
                inputStream = new FileInputStream(deckListener.content);
            }
            ZipInputStream zipStream = new ZipInputStream(inputStream);
            while (true) {
                ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                String entryName = entry.getName();
                // Entries ending with csvBaseName are not written out.
                if (entry.getName().endsWith(deckListener.activity.csvBaseName)) {
                    continue;
                }
                char[] nameChars = entryName.toCharArray();
                // Only whether the count reaches one matters: a slash means the entry lies in a
                // folder.
                int slashCount = 0;
                for (char c : nameChars) {
                    if (c == "/".toCharArray()[0]) {
                        slashCount++;
                    }
                }
                // Entries in folders need their parent folders made first.
                if (slashCount >= 1) {
                    // The parent folder is made under targetDir, so "media/a.png" gives
                    // targetDir/media. It must resolve inside targetDir, or the thrown exception
                    // ends extraction.
                    File dir = new File(targetDir, entryName.substring(0, entryName.lastIndexOf("/")));
                    if (!dir.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + "/")) {
                        throw new Exception("Found Zip Path Traversal Vulnerability with canonicalPath");
                    }
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                // The file itself is written under the external files directory, not targetDir,
                // and must likewise resolve inside it.
                File baseDir = new File(deckListener.activity.getExternalFilesDir(null).getPath());
                File entryFile = new File(baseDir, entryName);
                if (!entryFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + "/")) {
                    throw new Exception("Found Zip Path Traversal Vulnerability with canonicalPath");
                }
                FileOutputStream fileOut = new FileOutputStream(entryFile);
                BufferedOutputStream bufOut = new BufferedOutputStream(fileOut);
                byte[] buffer = new byte[1024];
                int len;
                // The entry is copied in 1024-byte chunks; read returns -1 at the end of the
                // current entry, not the whole archive.
                while ((len = zipStream.read(buffer)) != -1) {
                    bufOut.write(buffer, 0, len);
                }
                bufOut.close();
                fileOut.close();
            }
            zipStream.closeEntry();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            // extraction stops at the first failing entry
        }

        // Runs after success or failure, because the catch above lets control reach this cleanup.
        if (deckListener.content.startsWith(deckListener.activity.getCacheDir().toString())) {
            new File(deckListener.content).delete();
        }
    }
}
