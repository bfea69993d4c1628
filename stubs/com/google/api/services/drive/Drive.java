/*
 * Stand-in for the Drive API v3 client com.google.api.services.drive.Drive (Drive.Builder,
 * Drive.Files and its Create, Get, List and Delete requests): not the real library. The Drive
 * service cannot be reached here, so this is a small working replacement that keeps the files in a
 * folder on this machine: the system property "drive.stub.dir" names it, by default
 * java.io.tmpdir + "/drive-stub". Each Drive file is <id>.properties there (name, mimeType,
 * parents, createdTime, size) with its content, if any, in <id>.content. No network call is made;
 * the transport, JSON factory and credential given to the Builder are not used.
 *
 * files().list() understands the query terms the app uses, joined by "and": mimeType = / != 'x',
 * name = / != 'x', name contains 'x', trashed = true|false (nothing is ever trashed: delete
 * removes at once), 'id' in parents; files come by createdTime, oldest first. setFields and
 * setSpaces are accepted and every kept field is returned. Errors are thrown as
 * HttpResponseException with the status the service would give (400 bad query, 404 unknown id,
 * 403 download of a file without content).
 */
package com.google.api.services.drive;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.UUID;

/**
 * Each request object keeps its arguments until execute, which locks on the Drive class so that
 * calls from every Drive instance in this process run one at a time, and then works through the
 * static helpers over the store folder. Every list reads all the metadata files in the folder
 * again. A delete first removes, recursively, each file that names the id among its parents.
 */
public class Drive {

    private Drive() {
    }

    public static final class Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            return new Drive();
        }
    }

    public Files files() {
        return new Files();
    }

    public class Files {

        public Create create(File content) {
            return new Create(content, null);
        }

        public Create create(File content, AbstractInputStreamContent mediaContent) {
            return new Create(content, mediaContent);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public List list() {
            return new List();
        }

        public class Create {
            private final File content;
            private final AbstractInputStreamContent mediaContent;

            Create(File content, AbstractInputStreamContent mediaContent) {
                this.content = content;
                this.mediaContent = mediaContent;
            }

            public Create setFields(String fields) {
                return this;
            }

            public File execute() throws IOException {
                synchronized (Drive.class) {
                    return createFile(content, mediaContent);
                }
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public File execute() throws IOException {
                synchronized (Drive.class) {
                    return readFile(fileId);
                }
            }

            public void executeMediaAndDownloadTo(OutputStream outputStream) throws IOException {
                synchronized (Drive.class) {
                    readFile(fileId);
                    java.io.File data = contentFile(fileId);
                    if (!data.isFile()) {
                        throw error(403, "Only files with binary content can be downloaded.");
                    }
                    try (InputStream in = new FileInputStream(data)) {
                        copy(in, outputStream);
                    }
                }
            }
        }

        public class List {
            private String q;

            List() {
            }

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public List setSpaces(String spaces) {
                return this;
            }

            public List setFields(String fields) {
                return this;
            }

            public FileList execute() throws IOException {
                synchronized (Drive.class) {
                    return listFiles(q);
                }
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                synchronized (Drive.class) {
                    readFile(fileId);
                    deleteFile(fileId);
                    return null;
                }
            }
        }
    }

    // ---- the local store ----

    private static long lastCreatedTime;

    private static java.io.File storeDir() throws IOException {
        java.io.File dir = new java.io.File(System.getProperty("drive.stub.dir",
                System.getProperty("java.io.tmpdir") + java.io.File.separator + "drive-stub"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    private static java.io.File metadataFile(String id) throws IOException {
        return new java.io.File(storeDir(), id + ".properties");
    }

    private static java.io.File contentFile(String id) throws IOException {
        return new java.io.File(storeDir(), id + ".content");
    }

    /**
     * The Drive client throws GoogleJsonResponseException, a subclass of HttpResponseException
     * that carries the parsed error details. This stub throws a plain HttpResponseException with
     * no content, so only the status code and the message carry the error.
     */
    private static HttpResponseException error(int status, String message) {
        return new HttpResponseException.Builder(status, null, new HttpHeaders()).setMessage(status + " " + message).build();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static boolean isValidId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]+");
    }

    private static File createFile(File content, AbstractInputStreamContent mediaContent) throws IOException {
        if (content.getParents() != null) {
            for (String parent : content.getParents()) {
                readFile(parent);
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Properties properties = new Properties();
        properties.setProperty("name", content.getName() != null ? content.getName() : "Untitled");
        String mimeType = content.getMimeType();
        if (mimeType == null && mediaContent != null) {
            mimeType = mediaContent.getType();
        }
        if (mimeType != null) {
            properties.setProperty("mimeType", mimeType);
        }
        if (content.getParents() != null && !content.getParents().isEmpty()) {
            properties.setProperty("parents", String.join(",", content.getParents()));
        }
        // Creation times are kept strictly increasing, so "newest" and "oldest" are never tied.
        lastCreatedTime = Math.max(System.currentTimeMillis(), lastCreatedTime + 1);
        properties.setProperty("createdTime", String.valueOf(lastCreatedTime));
        if (mediaContent != null) {
            java.io.File data = contentFile(id);
            try (InputStream in = mediaContent.getInputStream(); OutputStream out = new FileOutputStream(data)) {
                copy(in, out);
            }
            properties.setProperty("size", String.valueOf(data.length()));
        }
        try (OutputStream out = new FileOutputStream(metadataFile(id))) {
            properties.store(out, "Drive stand-in metadata");
        }
        return readFile(id);
    }

    private static File readFile(String id) throws IOException {
        java.io.File metadata = isValidId(id) ? metadataFile(id) : null;
        if (metadata == null || !metadata.isFile()) {
            throw error(404, "File not found: " + id + ".");
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(metadata)) {
            properties.load(in);
        }
        File file = new File()
                .setId(id)
                .setName(properties.getProperty("name"))
                .setMimeType(properties.getProperty("mimeType"))
                .setCreatedTime(new DateTime(false, Long.parseLong(properties.getProperty("createdTime")), 0));
        String parents = properties.getProperty("parents");
        if (parents != null) {
            file.setParents(new ArrayList<>(Arrays.asList(parents.split(","))));
        }
        String size = properties.getProperty("size");
        if (size != null) {
            file.setSize(Long.valueOf(size));
        }
        return file;
    }

    private static void deleteFile(String id) throws IOException {
        for (File child : allFiles()) {
            if (child.getParents() != null && child.getParents().contains(id)) {
                deleteFile(child.getId());
            }
        }
        contentFile(id).delete();
        metadataFile(id).delete();
    }

    private static java.util.List<File> allFiles() throws IOException {
        java.util.List<File> files = new ArrayList<>();
        String[] names = storeDir().list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".properties")) {
                    files.add(readFile(name.substring(0, name.length() - ".properties".length())));
                }
            }
        }
        return files;
    }

    private static FileList listFiles(String q) throws IOException {
        java.util.List<java.util.List<String>> terms = parseQuery(q);
        java.util.List<File> matches = new ArrayList<>();
        for (File file : allFiles()) {
            boolean match = true;
            for (java.util.List<String> term : terms) {
                match &= matches(file, term);
            }
            if (match) {
                matches.add(file);
            }
        }
        matches.sort(Comparator.comparingLong(f -> f.getCreatedTime().getValue()));
        return new FileList().setFiles(matches);
    }

    /** Splits q into its "and"-joined terms, each a list of tokens (words, operators, 'quoted'). */
    private static java.util.List<java.util.List<String>> parseQuery(String q) throws IOException {
        java.util.List<java.util.List<String>> terms = new ArrayList<>();
        if (q == null) {
            return terms;
        }
        java.util.List<String> term = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            String token;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder("'");
                i++;
                while (i < q.length() && q.charAt(i) != '\'') {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                        i++;
                    }
                    value.append(q.charAt(i++));
                }
                if (i >= q.length()) {
                    throw error(400, "Invalid Value: q " + q);
                }
                i++;
                token = value.toString();
            } else if (c == '=') {
                token = "=";
                i++;
            } else if (q.startsWith("!=", i)) {
                token = "!=";
                i += 2;
            } else if (Character.isLetterOrDigit(c)) {
                int start = i;
                while (i < q.length() && Character.isLetterOrDigit(q.charAt(i))) {
                    i++;
                }
                token = q.substring(start, i);
            } else {
                throw error(400, "Invalid Value: q " + q);
            }
            if (token.equalsIgnoreCase("and")) {
                terms.add(term);
                term = new ArrayList<>();
            } else {
                term.add(token);
            }
        }
        terms.add(term);
        for (java.util.List<String> t : terms) {
            if (!isKnownTerm(t)) {
                throw error(400, "Invalid Value: q " + q);
            }
        }
        return terms;
    }

    /**
     * Any term outside these three-token shapes gives 400 here, though the Drive service accepts
     * it. That includes "or", "not" and comparisons such as modifiedTime; parentheses and '>'
     * already fail in parseQuery.
     */
    private static boolean isKnownTerm(java.util.List<String> t) {
        if (t.size() != 3) {
            return false;
        }
        String field = t.get(0), op = t.get(1), value = t.get(2);
        boolean equality = op.equals("=") || op.equals("!=");
        if (field.equals("mimeType") || field.equals("name")) {
            return value.startsWith("'") && (equality || (field.equals("name") && op.equals("contains")));
        }
        if (field.equals("trashed")) {
            return equality && (value.equals("true") || value.equals("false"));
        }
        return field.startsWith("'") && op.equals("in") && value.equals("parents");
    }

    private static boolean matches(File file, java.util.List<String> t) {
        String field = t.get(0), op = t.get(1), value = t.get(2);
        if (field.startsWith("'")) {
            return file.getParents() != null && file.getParents().contains(field.substring(1));
        }
        if (field.equals("trashed")) {
            return value.equals("false") == op.equals("=");
        }
        String actual = field.equals("name") ? file.getName() : file.getMimeType();
        String wanted = value.substring(1);
        // Here any substring of the name or mime type matches. The Drive service matches name
        // contains only at the start of the name, so 'World' finds "HelloWorld" here but not
        // there.
        if (op.equals("contains")) {
            return actual != null && actual.contains(wanted);
        }
        return wanted.equals(actual) == op.equals("=");
    }
}
