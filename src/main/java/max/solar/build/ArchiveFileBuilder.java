package max.solar.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Base-class for builders for jar and zip-files.
 * <p/>
 * This implementation is general in so far that it only allows to
 * combine {@link InputStream}s, and {@link File}s to
 * {@link java.util.zip.ZipEntry}s. The actual type of archives
 * depends on the concrete implementation of the
 * {@link #createZipOutputStream(OutputStream)} template method.
 *
 */
public abstract class ArchiveFileBuilder {
    /**
     * List of source-files for this archive.
     */
    private List sourceFiles;

    /**
     * Set off all file-dependencies for this archive.
     */
    private Set dependencies;

    /**
     * List of regular-expressions matching names of archive-entries
     * that will be excluded from the archive.
     */
    private List excludePatterns;

    /**
     * List of regular-expressions matching names of archive-entries that will
     * be included in the archive only.
     */
    private List includePatterns;

    /**
     * The archive file.
     */
    private File archiveFile;

    /**
     * Creates a new ArchiveFileBuilder instance.
     *
     * @param archiveFile the archive file.
     */
    public ArchiveFileBuilder(File archiveFile) {
        // Every list starts empty. With no include patterns, isValidEntry accepts every entry
        // name.
        this.archiveFile = archiveFile;
        sourceFiles = new LinkedList();
        dependencies = new HashSet();
        excludePatterns = new LinkedList();
        includePatterns = new LinkedList();
    }
    
    /**
     * Creates a new ArchiveFileBuilder instance.
     *
     * @param archiveFileName the name of the archive file.
     */
    public ArchiveFileBuilder(String archiveFileName) {
        this(new File(archiveFileName));
    }

    /**
     * Adds the given file with the given entry-name to this
     * builder. The file may be a single file or a directory. If it is
     * a directory, it's hierarchy will be mapped into the resources.
     *
     * @param file The file to add to the archive.
     * @param entry The name the file gets in the resources.
     * @throws IOException In case of a system-error.
     */
    public final void addSourceFile(File file, String entry) throws IOException {
        sourceFiles.add(new FileEntryPair(file, entry));
    }

    /**
     * Adds the given file with the given entry-name to this
     * builder. The file may be a single file or a directory. If it is
     * a directory, it's hierarchy will be mapped into the resources.
     *
     * @param file The file to add to the archive.
     * @param entry The name the file gets in the resources.
     * @throws IOException In case of a system-error.
     */
    public final void addSourceFile(String file, String entry) throws IOException {
        sourceFiles.add(new FileEntryPair(new File(file), entry));
    }
    
    /**
     * Adds the given file as an dependency-file for this archive, such
     * that a rebuild is enforced as soon as the file is modified (or
     * added).
     *
     * @param file The file to add as a dependency.
     * @throws IOException In case of IO-problems.
     */
    public final void addDependencyFile(File file) throws IOException {
        // Dependencies are stored in canonical form, so removeDependencyFile matches the same file
        // even when given a different path spelling.
        dependencies.add(file.getCanonicalFile());
    }
    
    /**
     * Adds the given file as an dependency-file for this archive, such
     * that a rebuild is enforced as soon as the file is modified (or
     * added).
     *
     * @param file The file to add as a dependency.
     * @throws IOException In case of IO-problems.
     */
    public final void addDependencyFile(String file) throws IOException {
        dependencies.add(new File(file).getCanonicalFile());
    }

    /**
     * Removes the given dependency file.
     *
     * @param file The file to remove from the set of dependencies.
     * @throws IOException In case of IO-problems.
     */
    public final void removeDependencyFile(File file) throws IOException {
        dependencies.remove(file.getCanonicalFile());
    }

    /**
     * Removes the given dependency file.
     *
     * @param file The file to remove from the set of dependencies.
     * @throws IOException In case of IO-problems.
     */
    public final void removeDependencyFile(String file) throws IOException {
        dependencies.remove(new File(file).getCanonicalFile());
    }

    /**
     * Adds an include pattern. All files that match one of the include-patterns
     * are part of the archive. If no pattern has been provided, all files are
     * considered to be part of the archive.
     *
     * @param rePattern the (regular expression) pattern to add as an include-pattern.
     */
    public final void addIncludePattern(String rePattern) {
        includePatterns.add(Pattern.compile(rePattern));
    }
    
    /**
     * Adds an exclude pattern. All files that match one of the
     * exclude-patterns won't be part of this archive.
     *
     * @param rePattern the (regular expression) pattern to add as an
     *        exclude-pattern.
     */
    public final void addExcludePattern(String rePattern) {
        excludePatterns.add(Pattern.compile(rePattern));
    }

    /**
     * Builds the archive. If the archive is uptodate, nothing happens.
     * Otherwise it will be rebuilt completely.
     *
     * @throws IOException In case of IO-problems.
     */
    public final void buildArchive() throws IOException {
        // The file set is computed before the up-to-date check because that check compares against
        // every collected file and directory.
        Set files = calculateFiles();
        if (isUptodate(files)) return;
        
        System.out.println("+====================================================================");
        System.out.println("| " + archiveFile.getCanonicalPath());
        System.out.println("+--------------------------------------------------------------------");

        // The archive is opened, and truncated, only once a rebuild is needed, so an up-to-date
        // archive is never touched.
        FileOutputStream ostream = new FileOutputStream(archiveFile);
        // On any failure the stream is closed and the partial archive deleted, so a truncated
        // archive is never taken as up to date.
        boolean built = false;
        try {
            ZipOutputStream out = createZipOutputStream(ostream);

            long counter = 0;
            Iterator it = files.iterator();
            while (it.hasNext()) {
                FileEntryPair fileEntryPair = (FileEntryPair) it.next();
                // Directories take part in the timestamp check, but only plain files become entries.
                if (!fileEntryPair.isFile()) continue;
                // Include and exclude patterns are tested against the entry name, not the file path.
                if (!isValidEntry(fileEntryPair.getEntry())) continue;
                counter++;
                System.out.println("| " + fileEntryPair.getEntry());
                System.out.println("|        " + fileEntryPair.getFile());
            
                writeEntry(fileEntryPair.getEntry(), fileEntryPair.getInputStream(), out);
            }

            // ZipOutputStream refuses to finish an archive without entries, so an empty-named entry is
            // written instead. The counter covers only entries from this loop, so entries written by
            // createZipOutputStream (like a jar manifest) don't count.
            if (counter == 0) {
                ZipEntry zipEntry = createZipEntry("");
                out.putNextEntry(zipEntry);
                out.closeEntry();
            }

            // finish() writes the central directory. Without it the archive cannot be read.
            out.finish();
            out.flush();
            out.close();
            built = true;

            System.out.println("+-----------------------------");
            System.out.println("| # Entries: " + counter);
            System.out.println("+====================================================================");
            System.out.println();
        } finally {
            ostream.close();
            if (!built) archiveFile.delete();
        }
    }


    /**
     * Creates the archive output-stream writing to the given stream.
     *
     * @param ostream The stream to write the archive to.
     * @return The new archive output-stream.
     * @throws IOException In case of a system-error.
     */
    protected abstract ZipOutputStream createZipOutputStream(OutputStream ostream) throws IOException;

    /**
     * Creates a new ZipEntry with the given name.
     *
     * @param entry The name to give the new entry.
     * @return The new zip entry.
     * @throws IOException In case of a system-error.
     */
    protected abstract ZipEntry createZipEntry(String entry) throws IOException;

    /**
     * Writes the given InputStream to the ZipOutputStream out.
     */
    protected void writeEntry(String entry, InputStream istream, ZipOutputStream out) throws IOException {
        ZipEntry zipEntry = createZipEntry(entry);
        out.putNextEntry(zipEntry);
        write(istream, out);
        out.closeEntry();
    }

    /**
     * Writes the content of the InputStream to the OutputStream. The
     * input-stream will be closed after completion. The output-stream
     * most not be closed and will be nor flushed either.
     *
     * @param istream The bytes to write.
     */
    protected void write(InputStream istream, OutputStream ostream) throws IOException {
        // The input stream is closed once read to the end, or on failure. The output stream stays
        // open for further entries.
        byte[] buff = new byte[2048];
        int len;
        try {
            while ((len = istream.read(buff)) != -1) {
                ostream.write(buff, 0, len);
            }
        } finally {
            istream.close();
        }
    }

    /**
     * The archive is stale if it is missing, or if any collected source or existing dependency is
     * strictly newer. Equal timestamps count as up to date. Missing dependencies are ignored.
     */
    private boolean isUptodate(Set files) {
        if (archiveFile.exists()) {
            long timestamp = archiveFile.lastModified();
            
            Iterator it = files.iterator();
            while (it.hasNext()) {
                FileEntryPair fileEntryPair = (FileEntryPair) it.next();
                if (fileEntryPair.lastModified() > timestamp) {
                    return false;
                }
            }

            it = dependencies.iterator();
            while (it.hasNext()) {
                File file = (File) it.next();
                if (file.exists() && file.lastModified() > timestamp) {
                    return false;
                }
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    private boolean isValidEntry(String entry) {
        // An entry must fully match at least one include pattern (when any exist) and no exclude
        // pattern. Exclusion wins over inclusion.
        boolean mustBeIncluded = true;

        if (includePatterns.size() > 0) {
            mustBeIncluded = false;
            Iterator it = includePatterns.iterator();
            while (!mustBeIncluded && it.hasNext()) {
                Pattern pattern = (Pattern) it.next();
                Matcher matcher = pattern.matcher(entry);
                mustBeIncluded = matcher.matches();
            }
        }

        if (!mustBeIncluded) {
            return false;
        }


        Iterator it = excludePatterns.iterator();
        while (it.hasNext()) {
            Pattern pattern = (Pattern) it.next();
            Matcher matcher = pattern.matcher(entry);
            if (matcher.matches()) {
                return false;
            }
        }

        return true;
    }

    private Set calculateFiles() throws IOException {
        // The map key and value are the same pair, so put() reports an earlier equal pair and
        // duplicates can be detected.
        Map files = new HashMap();

        Iterator it = sourceFiles.iterator();
        while (it.hasNext()) {
            FileEntryPair fileEntryPair = (FileEntryPair) it.next();
            calculateFiles(fileEntryPair, files);
        }

        // A TreeSet gives entries the natural ordering of FileEntryPair, independent of the order
        // sources were added or directories were listed.
        return new TreeSet(files.keySet());
    }

    private void calculateFiles(FileEntryPair fileEntryPair, Map fileEntryPairs)
        throws IOException
    {
        // Sources that don't exist are skipped silently, without any error.
        if (!fileEntryPair.exists()) return;

        // Two sources that collide as FileEntryPairs abort the build instead of one silently
        // replacing the other.
        FileEntryPair previous = (FileEntryPair) fileEntryPairs.put(fileEntryPair, fileEntryPair);
        if (previous != null) {
            throw new IOException("Conflict: " + previous + ", " + fileEntryPair);
        }

        if (fileEntryPair.isFile()) {
            return;
        }

        File directory = fileEntryPair.getFile();
        String entry = fileEntryPair.getEntry();
        // An empty entry name maps the directory's contents to the archive root. For example,
        // entry "" with child "a.txt" gives "a.txt", while entry "res" gives "res/a.txt".
        if (!entry.equals("")) entry += '/';
        
        String[] fileNames = directory.list();
        if (fileNames == null) throw new IOException("Cannot list: " + directory);

        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            FileEntryPair sub =
                new FileEntryPair(new File(directory, fileName), entry + fileName);
            // Recursion adds every nested file and directory, each checked for conflicts.
            calculateFiles(sub, fileEntryPairs);
        }
    }
}
