package com.ixratra.photofast.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.ixratra.photofast.file.DevicePFFile;
import com.ixratra.photofast.file.NSPFile;
import com.ixratra.photofast.file.PFFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Volume look-ups and streams for the PFFile kinds.
 */
public class FileUtil {
    private final Context context;

    public FileUtil(Context context) {
        this.context = context;
    }

    /**
     * UUID of the mounted removable volume that is the USB drive (isUsb) or the SD card, "" when
     * there is none. Before API 30 the public API has no USB flag, so the volume's description
     * ("USB drive" against "SD card") tells the two apart.
     */
    public String getDiskInfo(boolean isUsb) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            String description = volume.getDescription(context);
            boolean usb = description != null && description.toUpperCase(Locale.ROOT).contains("USB");
            if (volume.isRemovable() && volume.getUuid() != null && usb == isUsb
                    && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                return volume.getUuid();
            }
        }
        return "";
    }

    /**
     * A readable path for a document tree URI: "ABCD-1234:Backup" gives "/storage/ABCD-1234/Backup"
     * and "primary:DCIM" gives the shared storage path plus "/DCIM". Other URIs give their path.
     */
    public String getFullPathFromTreeUri(Uri treeUri) {
        List<String> segments = treeUri.getPathSegments();
        if (segments.size() < 2 || !"tree".equals(segments.get(0))) {
            return treeUri.getPath();
        }
        // ".../tree/<tree id>/document/<document id>" names a document inside the tree; the
        // decoded id is "<volume>:<path>".
        String[] docId = segments.get(segments.size() >= 4 ? 3 : 1).split(":", 2);
        String volume = "primary".equals(docId[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + docId[0];
        return docId.length < 2 || docId[1].isEmpty() ? volume : volume + File.separator + docId[1];
    }

    public InputStream getInputStream(PFFile file) throws FileNotFoundException {
        if (file instanceof DevicePFFile) {
            return new FileInputStream(((DevicePFFile) file).getFile());
        }
        if (file instanceof NSPFile) {
            return ((NSPFile) file).getInputStreamByteArray();
        }
        Uri uri = file.getUri();
        InputStream inputStream = uri == null ? null : context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return inputStream;
    }

    public OutputStream getOutputStream(PFFile file) throws FileNotFoundException {
        if (file instanceof DevicePFFile) {
            return new FileOutputStream(((DevicePFFile) file).getFile());
        }
        Uri uri = file.getUri();
        OutputStream outputStream = uri == null ? null : context.getContentResolver().openOutputStream(uri);
        if (outputStream == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return outputStream;
    }
}
