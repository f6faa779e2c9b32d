package com.taldetor.android.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files kept on the SD card, by folder relative to the external storage directory.
 */
public class FileUtils {

    /**
     * The file for name in folder; it may not exist.
     */
    public static File getFileFromSdCard(String folder, String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), folder), name);
    }

    /**
     * Writes the stream into name in folder, making the folder first. Returns the file, or null
     * when it can't be written.
     */
    public static File writeSdCard(String folder, String name, InputStream is) {
        File file = getFileFromSdCard(folder, name);
        file.getParentFile().mkdirs();
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                os.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
