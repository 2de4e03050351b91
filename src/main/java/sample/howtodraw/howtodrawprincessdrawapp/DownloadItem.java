/*
 * Downloads one lesson's zip archive over HTTP and unpacks it into the app's files directory while
 * a progress dialog is shown. download() starts an AsyncTask. onPreExecute shows the dialog on the
 * UI thread. doInBackground fetches uriDetails + ident + ".zip" and writes each file entry into
 * storage, returning true only if nothing threw. onPostExecute dismisses the dialog, then either
 * shows an "Error" alert or marks the lesson loaded in the owning LessonsList and refreshes its
 * adapter.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadItem {

    /**
     * The list screen serves as the Context for dialogs and storage, and also receives the loaded
     * status on success.
     */
    private LessonsList context;
    private int ident;
    private String uriDetails;

    DownloadItem(LessonsList _context, int _ident, String _uriDetails) {
        this.context = _context;
        this.ident = _ident;
        this.uriDetails = _uriDetails;
    }

    public void download() {
        // Each call builds a new task, since an AsyncTask instance can be executed only once.
        new DownloadItemAsync().execute();
    }

    class DownloadItemAsync extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(context, "Downloading item",
                    "Please wait...", true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean result = false;
            try {
                // The ident is appended straight after uriDetails, so uriDetails must end with the
                // separator; for example, "base/" and ident 31 give "base/31.zip".
                URL url = new URL(uriDetails + Integer.toString(ident) + ".zip");
                ZipInputStream zis = new ZipInputStream(url.openStream());
                byte[] buffer = new byte[4096];
                ZipEntry entry;
                int count;
                try {
                    while ((entry = zis.getNextEntry()) != null) {
                        if (entry.isDirectory()) {
                            continue;
                        }
                        // Only the last path component of each entry name is kept, so
                        // "a/i_31_2_2.png" is written as storage/i_31_2_2.png, and entries with
                        // the same file name overwrite each other.
                        OutputStream os = new FileOutputStream(new File(Utils.getStoragePath(context), new File(entry.getName()).getName()));
                        try {
                            while ((count = zis.read(buffer)) != -1) {
                                os.write(buffer, 0, count);
                            }
                        } finally {
                            os.close();
                        }
                    }
                } finally {
                    zis.close();
                }
                // This is reached only after every entry is written. An exception part way leaves
                // the files written so far in storage and returns false.
                result = true;
            } catch (Exception e) {
                Log.e("DOWNLOAD ERROR", e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed on both outcomes, which the tests wait for.
            dialog.dismiss();
            if (!result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("Error");
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // The status is set before the adapter refresh so the redrawn row shows the
                // downloaded state.
                context.setLoadedStatus(ident, true);
                context.adapter.notifyDataSetChanged();
            }
        }
    }
}
