package max.solar.build;

import java.io.File;
import java.io.IOException;

/**
 * Builds a jar-file. Every sub-directory of the resource-directory is packed
 * into a zip-file of its own, which is added to the jar under 'resources/'.
 *
 */
public class SetupBuilder {
    /**
     * Application-entry-point. Expects the following arguments:<br>
     * [0] = The output JAR-file.<br>
     * [1] = The MANIFEST-file to add to the JAR.<br>
     * [2] = The resource-directory that shall be packed to zip-files.<br>
     * [3..n] = The source-files/directories to pack as resources.<br>
     * 
     * @param args The arguments.
     */
    public static void main(String[] args) throws Exception {
        // At least three arguments are required: jar, manifest and resource directory.
        String jarFile = args[0];
        String manifestFile = args[1];
        String zipDir = args[2];

        JarFileBuilder builder = new JarFileBuilder(jarFile, manifestFile);
        // The resource zips are built before the jar, so their timestamps are current when the
        // jar's up-to-date check runs.
        prepareZipFiles(builder, zipDir);
                
        for (int i = 3; i < args.length; i++) {
            File file = new File(args[i]);
            // Each source lands at the jar root under its own base name, with its directory
            // contents nested below it.
            builder.addSourceFile(file, file.getName());
        }
        
        // Patterns must match whole entry names, so root-level and nested CVS data each need their
        // own pattern.
        builder.addExcludePattern("CVS/.*");
        builder.addExcludePattern(".*/CVS/.*");
        builder.addExcludePattern("\\.cvsignore");
        builder.addExcludePattern(".*/\\.cvsignore");

        builder.buildArchive();
    }

    private static void prepareZipFiles(JarFileBuilder jarBuilder, String zipDir) throws Exception {
        File zipDirFile = new File(zipDir);
        File[] files = zipDirFile.listFiles();
        if (files == null) throw new IOException("Cannot list: " + zipDirFile);

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String dirName = file.getName();
            // The generated .zip files sit beside the directories in the resource directory and
            // are skipped here on later runs.
            if (!file.isDirectory()) continue;
            if (dirName.equals("CVS")) continue;

            String fileName = dirName + ".zip";
            File zipFile = new File(zipDirFile, fileName);
            // The zip is registered with the jar before it exists. Its existence is checked only
            // when the jar is built.
            jarBuilder.addSourceFile(zipFile, "resources/" + fileName);
            
            ZipFileBuilder builder = new ZipFileBuilder(zipFile);
            // An empty entry name puts the directory's contents at the zip root, without the
            // directory's own name.
            builder.addSourceFile(file, "");

            builder.addExcludePattern("CVS/.*");
            builder.addExcludePattern(".*/CVS/.*");
            builder.addExcludePattern("\\.cvsignore");
            builder.addExcludePattern(".*/\\.cvsignore");
            
            builder.buildArchive();
        }
    }
}
