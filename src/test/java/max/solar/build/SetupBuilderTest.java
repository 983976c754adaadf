/*
 * Runs SetupBuilder's main on a small tree, then checks the jar it writes and the per-folder zips
 * it leaves in the resource folder.
 */
package max.solar.build;

import static max.solar.build.ArchiveFileBuilderTest.entries;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String write(String path) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "Manifest-Version: 1.0\n".getBytes());
        // Returns the path as a string, since files reach main as command-line arguments.
        return file.getPath();
    }

    @Test
    public void packsManifestResourceZipsAndSourcesWithoutCvsData() throws Exception {
        write("res/images/a.png");
        write("res/images/CVS/Entries");
        write("res/sounds/sub/b.wav");
        write("res/sounds/.cvsignore");
        write("res/sounds/sub/.cvsignore");
        write("res/sounds/sub/CVS/Entries");
        write("src/C.class");
        write("src/CVS/Root");
        write("src/.cvsignore");
        File jar = new File(tmp.getRoot(), "setup.jar");
        // The arguments are the jar, its manifest, the resource folder, a source folder, a plain
        // file and a file that doesn't exist, which is left out without failing.
        SetupBuilder.main(new String[] {jar.getPath(), write("manifest.mf"), tmp.getRoot() + "/res",
            tmp.getRoot() + "/src", write("readme.txt"), tmp.getRoot() + "/missing.txt"});

        assertEquals(Arrays.asList("META-INF/MANIFEST.MF", "readme.txt", "resources/images.zip",
            "resources/sounds.zip", "src/C.class"), entries(jar));
        // Each resource subfolder is packed into a zip beside it, with CVS folders and .cvsignore
        // files left out at every depth.
        assertEquals(Arrays.asList("a.png"), entries(new File(tmp.getRoot(), "res/images.zip")));
        assertEquals(Arrays.asList("sub/b.wav"), entries(new File(tmp.getRoot(), "res/sounds.zip")));
    }
}
