/*
 * Runs a Dropbox download off the UI thread. doInBackground writes the first FileMetadata's
 * content into a cache subfolder under the file's own name. onPostExecute then passes either that
 * File or the stored exception to the Callback. Failures are never thrown out of the task; they
 * are kept in exception, and the partly written file is deleted.
 */
package com.ixratra.photofast.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one Dropbox file into cacheDir/dropbox (a folder the FileProvider serves) and reports
 * the result on the UI thread.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    private final Context context;
    private final DbxClientV2 dbxClient;
    private final Callback callback;
    private Exception exception;

    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        // The application context is kept so the task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.dbxClient = dbxClient;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        File folder = new File(context.getCacheDir(), "dropbox");
        File file = new File(folder, metadata.getName());
        try {
            // A folder that already exists is reused; only a failed creation aborts the download.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // Passing the revision fetches exactly the version that the metadata describes.
                dbxClient.files().download(metadata.getPathLower(), metadata.getRev()).download(outputStream);
            }
            return file;
        } catch (DbxException | IOException e) {
            file.delete();
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        // The exception field picks the branch, so onDownloadComplete is reached only after a
        // successful write.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onDownloadComplete(result);
        }
    }
}
