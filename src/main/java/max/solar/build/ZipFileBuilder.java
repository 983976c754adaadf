package max.solar.build;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds zip-files.
 *
 */
public class ZipFileBuilder extends ArchiveFileBuilder {
    /**
     * Creates a new ZipFileBuilder instance.
     *
     * @param zipFile The zip-file of this builder.
     */
    public ZipFileBuilder(File zipFile) {
        super(zipFile);
    }

    /**
     * Creates a new ZipFileBuilder instance.
     *
     * @param zipFileName The filename of the zip-file.
     */
    public ZipFileBuilder(String zipFileName) {
        super(zipFileName);
    }

    protected ZipOutputStream createZipOutputStream(OutputStream ostream) throws IOException {
        // Plain zip format. Unlike JarFileBuilder, no manifest entry is written ahead of the
        // sources.
        return new ZipOutputStream(ostream);
    }
    
    protected ZipEntry createZipEntry(String entry) throws IOException {
        return new ZipEntry(entry);
    }
}
