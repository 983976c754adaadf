/*
 * Drives the zip and jar builders on real files in a temporary folder and checks each archive by
 * reading its entry-names back in stored order. Up-to-date checks work by stamping the archive
 * with a fixed time before a build and seeing whether the build rewrote it.
 */
package max.solar.build;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveFileBuilderTest {
    /**
     * This is a whole number of seconds, and the tests shift times by 1000 ms, so file systems
     * that keep modification times in seconds still tell them apart.
     */
    static final long T = 1_000_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File write(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static List<String> entries(File archive) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
        }
        return names;
    }

    static boolean rebuilds(ArchiveFileBuilder builder, File archive) throws IOException {
        archive.setLastModified(T);
        builder.buildArchive();
        // True only if the build wrote the archive again, replacing the T stamp with the current
        // time.
        return archive.lastModified() != T;
    }

    @Test
    public void zipMapsFoldersAndAppliesPatterns() throws IOException {
        write("d/a.txt", "a");
        write("d/c.log", "c");
        write("d/sub/b.txt", "b");
        File zip = new File(tmp.getRoot(), "out.zip");
        ZipFileBuilder builder = new ZipFileBuilder(zip);
        builder.addSourceFile(new File(tmp.getRoot(), "d"), "");
        builder.addSourceFile(new File(tmp.getRoot(), "d"), "copy");
        builder.addIncludePattern(".*\\.txt");
        builder.addIncludePattern("copy/c");
        builder.addExcludePattern("copy/sub/.*");
        builder.buildArchive();
        // Here "copy/c" does not admit "copy/c.log", so a pattern must match the whole entry-name.
        // c.log matches no include, and the exclude drops copy/sub/b.txt while sub/b.txt under the
        // empty prefix stays.
        assertEquals(Arrays.asList("a.txt", "copy/a.txt", "sub/b.txt"), entries(zip));
    }

    @Test
    public void rebuildsOnlyWhenSourceOrDependencyIsNewer() throws IOException {
        File source = write("src/a.txt", "a");
        File dir = source.getParentFile();
        File dependency = write("dep.txt", "d");
        File zip = new File(tmp.getRoot(), "out.zip");
        ZipFileBuilder builder = new ZipFileBuilder(zip);
        builder.addSourceFile(dir, "");
        builder.addDependencyFile(dependency);
        // A dependency that doesn't exist must not force a rebuild, as the first check below
        // shows.
        builder.addDependencyFile(new File(tmp.getRoot(), "missing.txt"));
        builder.buildArchive();
        // Every input is stamped with T after the first build, so none is newer than the archive.
        // The directory is stamped too, so its own current time can't count as newer.
        dir.setLastModified(T);
        source.setLastModified(T);
        dependency.setLastModified(T);
        assertFalse(rebuilds(builder, zip));

        source.setLastModified(T + 1000);
        assertTrue(rebuilds(builder, zip));
        source.setLastModified(T);

        dependency.setLastModified(T + 1000);
        assertTrue(rebuilds(builder, zip));
        // The path holds "..", yet the next build is skipped though dep.txt is newer, so removal
        // matches the file this path resolves to.
        builder.removeDependencyFile(tmp.getRoot() + "/src/../dep.txt");
        assertFalse(rebuilds(builder, zip));
    }

    @Test
    public void jarWritesAndReplacesItsManifest() throws IOException {
        File one = write("one.mf", "Manifest-Version: 1.0\nName: one\n");
        File two = write("two.mf", "Manifest-Version: 1.0\nName: two\n");
        File source = write("a.txt", "a");
        File jar = new File(tmp.getRoot(), "out.jar");
        JarFileBuilder builder = new JarFileBuilder(jar, one);
        builder.addSourceFile(source, "a.txt");
        builder.buildArchive();
        assertEquals(Arrays.asList("META-INF/MANIFEST.MF", "a.txt"), entries(jar));

        builder.setManifestFile(two);
        source.setLastModified(T - 1000);
        two.setLastModified(T - 1000);
        one.setLastModified(T + 1000);
        // Only the current manifest counts, so the replaced one being newer does not trigger a
        // build.
        assertFalse(rebuilds(builder, jar));
        two.setLastModified(T + 1000);
        assertTrue(rebuilds(builder, jar));
        try (JarFile file = new JarFile(jar)) {
            assertEquals("two", file.getManifest().getMainAttributes().getValue("Name"));
        }

        builder.setManifestFile((File) null);
        jar.delete();
        builder.buildArchive();
        assertEquals(Arrays.asList("a.txt"), entries(jar));

        builder.setManifestFile(new File(tmp.getRoot(), "missing.mf"));
        jar.delete();
        assertThrows(IOException.class, builder::buildArchive);
        // A missing manifest fails the build and leaves no jar behind.
        assertFalse(jar.exists());
    }

    @Test
    public void twoSourcesOnOneEntryConflict() throws IOException {
        ZipFileBuilder builder = new ZipFileBuilder(new File(tmp.getRoot(), "out.zip"));
        builder.addSourceFile(write("a.txt", "a"), "x");
        // Both files claim the entry-name "x", which FileEntryPair treats as equal pairs, and the
        // build reports the clash.
        builder.addSourceFile(write("b.txt", "b"), "x");
        IOException e = assertThrows(IOException.class, builder::buildArchive);
        assertTrue(e.getMessage().startsWith("Conflict: "));
    }

    @Test
    public void archiveWithoutMatchingFilesHoldsOneEmptyEntry() throws IOException {
        File zip = new File(tmp.getRoot(), "out.zip");
        ZipFileBuilder builder = new ZipFileBuilder(zip);
        builder.addSourceFile(write("a.log", "a"), "a.log");
        builder.addIncludePattern(".*\\.txt");
        builder.buildArchive();
        // With no file matched, the archive still holds one entry, whose name is empty.
        assertEquals(Arrays.asList(""), entries(zip));
    }
}
