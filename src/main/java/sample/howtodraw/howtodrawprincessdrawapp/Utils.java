/*
 * Static helpers: the storage directory is the app's private files directory, and parseJSONFile
 * reads a whole stream into memory, closes it, and parses it as one JSON object.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class Utils {

    public static File getStoragePath(Context context) {
        return context.getFilesDir();
    }

    public static JSONObject parseJSONFile(InputStream is) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int count;
        try {
            while ((count = is.read(bytes)) != -1) {
                buffer.write(bytes, 0, count);
            }
        } finally {
            is.close();
        }
        // Decoding once after the loop keeps UTF-8 characters that are split across 4096-byte
        // reads intact.
        return new JSONObject(buffer.toString("UTF-8"));
    }
}
