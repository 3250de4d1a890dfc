/*
 * Abstract model of a file or folder that the app browses, whatever storage backs it: subclasses
 * supply listing, creation, copying, renaming, memo and metadata operations, and this base holds
 * the state they share. That state is the current child list, a root URI, a file-type filter, a
 * selection flag and two listener callbacks. getChildFileListAsync returns nothing, so its results
 * can reach callers only through that shared state. updateFileIndex is a static helper that asks
 * the system media scanner to index one local file.
 */
package com.ixratra.photofast.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixratra.photofast.data.FileExploreSortData;
import com.ixratra.photofast.data.MemoTextData;
import com.ixratra.photofast.file.NSFileSystem.CustomizeApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class PFFile {
    public abstract Uri getUri();
    public abstract String getFileName();
    public abstract PFFile getParentFile();
    public abstract ArrayList<PFFile> getChildFileList(Context context);
    /**
     * Returns nothing, so a listing fetched this way has to reach callers through state such as
     * currentChildList or the onFetchChildFinished callback.
     */
    public abstract void getChildFileListAsync();
    public abstract void refreshChildList(Context context);
    public abstract long getFileSize();
    public abstract boolean canReadAndWrite();
    public abstract boolean isDirectory();
    public abstract PFFile findFile(String fileName);
    public abstract void deleteFile();
    public abstract void rename(String fileName);
    public abstract PFFile createFile(String fileName);
    public abstract PFFile createFolder(String folderName);
    public abstract PFFile createImage(Context context, Uri uri, String fileName);
    public abstract String getType();
    public abstract String getFilePath(Context context);
    public abstract long getLastModify();
    public abstract PFFile createMemo(Context context, MemoTextData memoTextData);
    public abstract String readMemo(Context context, PFFile memoFile);
    public abstract void createBackupNote(Context context, MemoTextData memoDataList);

    /**
     * Copy one file to current file folder.
     *
     * @param context Context
     * @param srcFile The source file to be copied
     *
     * @return The file object has been copied to
     */
    public abstract PFFile copyFile(Context context, PFFile srcFile);

    /**
     * Copy a folder or file to current directory.
     *
     * @param context Context
     * @param srcFile The source file or folder
     *
     * @return The PFFile object of the folder or file in the target location
     */
    public abstract PFFile copyFileRecursive(Context context, PFFile srcFile);

    /**
     * Both listeners are null until their setters run, so code invoking them has to check for null
     * first.
     */
    private Function0<Unit> onFetchChildFinished;
    private Function1<Integer, Unit> onActionFinished;
    /**
     * Protected and not exposed through a getter, so only subclasses and classes in this package
     * read or fill it.
     */
    protected List<PFFile> currentChildList;
    public abstract List<PFFile> sortChildFileList(Context context, FileExploreSortData sortType);

    private Uri rootUri;
    private String showOnlyFileType = "";
    /**
     * Starts false for every new object; the flag belongs to this object alone, so each file's
     * selection is tracked separately.
     */
    private boolean isFileSelected = false;

    public Function0<Unit> getOnFetchChildFinished() { return onFetchChildFinished; }
    public void setOnFetchChildFinished(Function0<Unit> onFetchChildFinished) { this.onFetchChildFinished = onFetchChildFinished; }
    public Function1<Integer, Unit> getOnActionFinished() { return onActionFinished; }
    public void setOnActionFinished(Function1<Integer, Unit> onActionFinished) { this.onActionFinished = onActionFinished; }
    public Uri getRootUri() { return rootUri; }
    public void setRootUri(Uri rootUri) { this.rootUri = rootUri; }
    public String getShowOnlyFileType() { return showOnlyFileType; }
    public void setShowOnlyFileType(String showOnlyFileType) { this.showOnlyFileType = showOnlyFileType; }
    public boolean isFileSelected() { return isFileSelected; }
    public void setFileSelected(boolean fileSelected) { isFileSelected = fileSelected; }

    public static final int SPACE_FULL = 1000;

    public static void updateFileIndex(File tmpFile) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(tmpFile);
        scanIntent.setData(contentUri);
        CustomizeApplication.getAppContext().sendBroadcast(scanIntent);
    }
}
