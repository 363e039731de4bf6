/*
 * Provides two device identifiers: the system ANDROID_ID setting, and a random UUID kept in an
 * app-private file so it stays the same across launches. id creates the file on first use, reads
 * it after that, and caches the value in a static field.
 */
package net.valnoria.mobilecabinet;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    private static final String UUID_FILENAME = "uuid.txt";
    private static String sId = null;

    public static String androidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static synchronized String id(Context context) {
        // With a null context, or after any failure, this returns the cached value, which may
        // still be null, and a later call tries again. The synchronized lock keeps two threads in
        // one process from both creating the file.
        if (context != null && null == sId) {
            try {
                File uuidFile = new File(context.getFilesDir(), UUID_FILENAME);
                sId = uuidFile.exists() ? readInstallationFile(uuidFile) : writeInstallationFile(uuidFile);
            } catch (Exception ignored) {
            }
        }
        return sId;
    }

    private static String readInstallationFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // The whole file is read and decoded with the default charset, which matches getBytes in
        // writeInstallationFile.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static String writeInstallationFile(File file)
            throws IOException {
        String uuid = UUID.randomUUID().toString();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(uuid.getBytes());
        } catch (IOException e) {
            // No empty id file is left for the next call to read.
            file.delete();
            throw e;
        } finally {
            out.close();
        }
        return uuid;
    }
}
