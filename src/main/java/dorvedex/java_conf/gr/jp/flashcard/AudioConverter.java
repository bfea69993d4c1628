/*
 * Repackages an AAC audio stream into an MP4 container file. A content URI source is first copied
 * into a fixed file in the app cache directory. That file, or the given file path, is then read as
 * the AAC track, and the MP4 builder writes its output to the destination path.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class AudioConverter{
    public void convertAudio(Context context, String path, String destPath) throws IOException {

        // The file data source below reads from a filesystem path, so a content URI's bytes are
        // first streamed into a local file.
        if (path.startsWith("content://")){
            Uri uri = Uri.parse(path);
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            // Every call reuses the same cache file name, so a later conversion overwrites the
            // previous copy.
            String tmpPath = context.getCacheDir().getPath()+"/forcomvert.aac";
            FileOutputStream fileOut = new FileOutputStream(tmpPath);
            BufferedOutputStream out = new BufferedOutputStream(fileOut);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.close();
            fileOut.close();
            inputStream.close();
            // From here on the cache copy, not the URI, is the input.
            path = context.getCacheDir().getPath()+"/forcomvert.aac";
        }

        // Wrap the raw AAC track into an MP4 container and write it to destPath
        com.googlecode.mp4parser.FileDataSourceImpl streamingSource = new com.googlecode.mp4parser.FileDataSourceImpl(path);

        com.googlecode.mp4parser.authoring.Movie movie = new com.googlecode.mp4parser.authoring.Movie();
        movie.addTrack(new com.googlecode.mp4parser.authoring.tracks.AACTrackImpl(streamingSource));

        FileOutputStream fos = new FileOutputStream(destPath);

        // The builder writes the whole container through the file channel, and the finally block
        // closes the stream even if building or writing throws.
        try {
            FileChannel fc = fos.getChannel();
            new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(movie).writeContainer(fc);
        } finally {
            fos.close();
        }

    }
}
