package max.solar.build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds jar-files.
 *
 */
public class JarFileBuilder extends ArchiveFileBuilder {
    /**
     * A null manifestFile means the jar is written without a manifest.
     */
    private File manifestFile = null;
    
    /**
     * Creates a new JarFileBuilder instance.
     *
     * @param archiveFile The archive-file of this builder.
     */
    public JarFileBuilder(File archiveFile) {
        super(archiveFile);
    }

    /**
     * Creates a new JarFileBuilder instance.
     *
     * @param archiveFileName The archive-file name of this builder.
     */
    public JarFileBuilder(String archiveFileName) {
        super(archiveFileName);
    }

    /**
     * Creates a new JarFileBuilder instance.
     *
     * @param archiveFile The archive-file of this builder.
     * @param manifestFile the manifest file to add to this jar.
     */
    public JarFileBuilder(File archiveFile, File manifestFile) throws IOException {
        super(archiveFile);
        this.manifestFile = manifestFile;
        // Registering the manifest as a dependency forces a rebuild whenever it is newer than the
        // jar.
        addDependencyFile(manifestFile);
    }

    /**
     * Creates a new JarFileBuilder instance.
     *
     * @param archiveFileName The archive-file name of this builder.
     * @param manifestFileName the manifest file name to add to this jar.
     * @throws IOException In case of an IO-problem.
     */
    public JarFileBuilder(String archiveFileName, String manifestFileName) throws IOException {
        super(archiveFileName);
        manifestFile = new File(manifestFileName);
        addDependencyFile(manifestFileName);
    }

    /**
     * Sets a new MANIFEST file for this jar. If the file is newer than the jar,
     * the jar will be rebuilt.
     *
     * @param manifestFile the MANIFEST file to set for this jar.
     * @throws IOException if an I/O-problem occurs.
     */
    public void setManifestFile(File manifestFile) throws IOException {
        // The old manifest's dependency is removed first, so a replaced manifest no longer
        // triggers rebuilds. Passing null drops the manifest entirely.
        if (this.manifestFile != null) {
            removeDependencyFile(this.manifestFile);
        }
        this.manifestFile = manifestFile;
        if (manifestFile != null) {
            addDependencyFile(manifestFile);
        }
    }

    /**
     * Sets a new MANIFEST file for this jar. If the file is newer than the jar,
     * the jar will be rebuilt.
     *
     * @param manifestFileName the name of the MANIFEST file to set for this jar.
     * @throws IOException if an I/O-problem occurs.
     */
    public void setManifestFile(String manifestFileName) throws IOException {
        if (this.manifestFile != null) {
            removeDependencyFile(this.manifestFile);
        }
        this.manifestFile = new File(manifestFileName);
        // Unlike the File variant, this always sets a non-null manifest.
        addDependencyFile(this.manifestFile);
    }

    /**
     * Returns the currently used MANIFEST file for this jar.
     *
     * @return Returns the manifestFile.
     */
    public File getManifestFile() {
        return manifestFile;
    }

    protected ZipOutputStream createZipOutputStream(OutputStream ostream) throws IOException {
        JarOutputStream ret = new JarOutputStream(ostream);

        if (manifestFile != null) {
            // the manifest is written as a plain first entry of the jar
            FileInputStream istream = new FileInputStream(manifestFile);
            // writeEntry closes the manifest stream. This entry bypasses the include and exclude
            // patterns, and it is not counted in the entry total.
            writeEntry("META-INF/MANIFEST.MF", istream, ret);
        }
        
        return ret;
    }
    
    protected ZipEntry createZipEntry(String entry) throws IOException {
        // JarEntry keeps entries consistent with the JarOutputStream created above.
        return new JarEntry(entry);
    }
}
