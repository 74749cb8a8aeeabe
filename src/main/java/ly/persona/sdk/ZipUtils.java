/*
 * Extracts a zip file into a target directory, streaming each entry to disk. Before writing, it
 * resolves each entry's canonical path and rejects any entry that would land outside the target.
 * Streams are opened through PersonalyFilesBridge. The zip stream is closed when extraction ends,
 * whether it finishes or fails.
 */
package ly.persona.sdk;

import com.safedk.android.internal.partials.PersonalyFilesBridge;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("ALL")
public final class ZipUtils {

    /**
     * mkdir creates only the last level of location. The canonical path resolves ".." and symbolic
     * links. An entry such as "../x" resolves outside the target, throws IOException, and stops
     * extraction, while files already written stay in place.
     */
    public static void unzip(String zipFile, String location) throws IOException {

        File file = new File(location);
        if (!file.exists()) {
            file.mkdir();
        }
        final String locationPath = file.getCanonicalPath();

        ZipInputStream zis = new ZipInputStream(PersonalyFilesBridge.fileInputStreamCtor(zipFile));
        try {
        ZipEntry ze = zis.getNextEntry();

        while (ze != null) {

            final String entryName = ze.getName();
            final String filePath = location + File.separator + entryName;

            // reject entries that would end up outside of location
            final String targetPath = new File(filePath).getCanonicalPath();
            // Accepts the target itself and anything beneath it. The appended separator stops a
            // sibling such as "/data/out2" from matching "/data/out".
            if (!targetPath.equals(locationPath) && !targetPath.startsWith(locationPath + File.separator)) {
                throw new IOException("Zip entry outside of target dir: " + entryName);
            }

            if (!ze.isDirectory()) {
                // Parent folders are created because a file entry can come before, or without, its
                // directory entry.
                new File(filePath).getParentFile().mkdirs();
                writeEntry(zis, filePath);
            } else {
                File dir = new File(filePath);
                dir.mkdirs();
            }
            zis.closeEntry();
            ze = zis.getNextEntry();
        }
        } finally {
            zis.close();
        }
    }

    /**
     * Copies the current entry in 4 KB chunks until read returns -1 at the end of that entry,
     * replacing any existing file.
     */
    private static void writeEntry(ZipInputStream zis, String filePath) throws IOException {
        final int BUFFER_SIZE = 4096;
        BufferedOutputStream bos = new BufferedOutputStream(PersonalyFilesBridge.fileOutputStreamCtor(filePath));
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read = 0;
        try {
            while ((read = zis.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }
}
