package com.ixratra.photofast.utility;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * The stored document trees of the USB drive and the SD card, kept as strings in PrefHelper.
 * Callers take the persistable permission before handing a tree to the setters.
 */
public class OTGUtility {
    private final Context context;
    private final PrefHelper prefHelper;

    public OTGUtility(Context context) {
        this.context = context;
        this.prefHelper = new PrefHelper(context);
    }

    /**
     * Null when no USB tree is stored.
     */
    public DocumentFile getRootDocFile() {
        return fromTree(prefHelper.getUriTree());
    }

    /**
     * Null when no SD card tree is stored.
     */
    public DocumentFile getRootSDCardFile() {
        return fromTree(prefHelper.getSDCardUriTree());
    }

    /**
     * True when a USB tree is stored and the app may still write to it.
     */
    public boolean isUriTreeGrant() {
        String tree = prefHelper.getUriTree();
        if (tree == null) {
            return false;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && tree.equals(permission.getUri().toString())) {
                return true;
            }
        }
        return fromTree(tree).canWrite();
    }

    /**
     * Null clears the stored tree.
     */
    public void setRootUriTree(Uri uri) {
        prefHelper.setUriTree(uri == null ? null : uri.toString());
    }

    public void setKeepableUriTree(Uri uri) {
        prefHelper.setKeepableUriTree(uri.toString());
    }

    public void setSDCardUriTree(Uri uri) {
        prefHelper.setSDCardUriTree(uri.toString());
    }

    private DocumentFile fromTree(String tree) {
        return tree == null ? null : DocumentFile.fromTreeUri(context, Uri.parse(tree));
    }
}
