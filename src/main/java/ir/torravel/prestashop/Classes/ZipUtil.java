/*
 * Reads the first entry of an in-memory ZIP archive and returns its contents as a String, or null
 * if anything fails.
 */
package ir.torravel.prestashop.Classes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    static String unzipToString(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ZipInputStream zis = new ZipInputStream(bais);
            // Only the first entry is read; any later entries in the archive are ignored.
            zis.getNextEntry();
            // Collect all bytes first so multi-byte characters are not split between chunks
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int count;
            while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, count);
            }
            zis.close();
            // The bytes are decoded with the platform default charset.
            return new String(out.toByteArray());
        } catch (Exception ex) {
            // Any exception, such as null or malformed input, yields null rather than propagating.
            return null;
        }
    }
}
