/*
 * Ties a file on disk to the name it is to get inside an archive, and answers file-system
 * questions by passing them straight to the wrapped File. Because equals, hashCode and compareTo
 * look only at the entry-name, a HashSet or TreeSet of pairs holds at most one pair per
 * entry-name, whichever file that pair points to.
 */
package max.solar.build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the file-system together with the name of the archive-entry
 * it gets in the archive.
 * <p/>
 * Two pairs are equal if their entry-names are equal, and pairs are
 * ordered by their entry-names.
 *
 */
public class FileEntryPair implements Comparable {
    /**
     * The file of the file-system.
     */
    private File file;

    /**
     * The name of the archive-entry.
     */
    private String entry;

    /**
     * Creates a new FileEntryPair instance.
     *
     * @param file The file of the file-system.
     * @param entry The name of the archive-entry.
     */
    public FileEntryPair(File file, String entry) {
        this.file = file;
        this.entry = entry;
    }

    /**
     * @return Returns the file.
     */
    public File getFile() {
        return file;
    }

    /**
     * @return Returns the name of the archive-entry.
     */
    public String getEntry() {
        return entry;
    }

    /**
     * @return Whether the file exists.
     */
    public boolean exists() {
        return file.exists();
    }

    /**
     * @return Whether the file is a plain file.
     */
    public boolean isFile() {
        return file.isFile();
    }

    /**
     * @return The time the file was last modified.
     */
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Opens the file for reading. The caller must close the stream.
     *
     * @return A new stream reading the file.
     * @throws IOException In case of IO-problems.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public boolean equals(Object obj) {
        // The file takes no part, so pairs for two different files on the same entry-name are
        // equal. A null entry-name throws NullPointerException here.
        return obj instanceof FileEntryPair && entry.equals(((FileEntryPair) obj).entry);
    }

    public int hashCode() {
        return entry.hashCode();
    }

    public int compareTo(Object obj) {
        // A non-pair argument throws ClassCastException. String order compares UTF-16 code units,
        // so "B" sorts before "a".
        return entry.compareTo(((FileEntryPair) obj).entry);
    }

    public String toString() {
        return file + " -> " + entry;
    }
}
