/*
 * Compresses a file or folder into a zip archive with zip4j, and extracts an archive into a new
 * folder. A non-empty password turns on standard zip encryption. compressZip4j fills the shared
 * zipFile and zipParameters fields. When the target is a directory, it names the archive after the
 * source and either writes a split archive (folder source) or calls itself once with the full
 * archive path (file source). uncompressZip4j picks a destination name that is not taken, checks
 * the archive, then extracts it. On a ZipException both methods set result to -1; compression also
 * closes the progress dialog, and extraction cleans up and shows a Toast on the Activity's UI
 * thread.
 */
package com.ixratra.photofast.zip4j;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ixratra.photofast.base.ArchLifecycleApp;
import com.ixratra.photofast.data.LoadingData;
import com.ixratra.photofast.data.ViewModel.LoadingViewModel;
import com.ixratra.photofast.file.DevicePFFile;
import com.ixratra.photofast.file.PFFile;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * 圖片或影片壓縮或解壓縮的類方法。
 */
public class CompressOperate_zip4j {
    /**
     * Evaluates to 314,572,800 bytes (300 MiB). 5*1024*1024 is computed as an int, and the 60L
     * factor makes the final product a long.
     */
    public static final long maxZipFileSize = 5 * 1024 * 1024 * 60L;//單個壓縮檔案大小限制
    /**
     * Passed as the split length to createZipFileFromFolder, so each archive part holds at most
     * 104,857,600 bytes.
     */
    static final long splitZipFileSize = 100 * 1024 * 1024L;//分割壓縮檔案大小，100M
    private static final String TAG = "cacaca";
    /**
     * Appended to the archive base name to name the folder that holds split output, e.g. "photos"
     * becomes "photos_split_files".
     */
    public static final String splitFilesName = "_split_files";
    /**
     * Shared by both methods and reassigned on each call; the recursive compress call overwrites
     * it before the outer call returns it.
     */
    private ZipFile zipFile;
    private ZipParameters zipParameters;

    /**
     * Only ever assigned -1 in this class, so it stays -1 after the first failure on this
     * instance.
     */
    private int result = 0;//壓縮或解壓縮執行結果。-1:失敗

    /**
     * May be null; hideDialog checks for null before posting.
     */
    public LoadingViewModel loadingViewModel;//處理進度條的viewModel

    /**
     * 壓縮指定路徑之文件夾成EX:.zip 壓縮檔案的方法。原檔資料不刪除。
     * @param filePath 要壓縮的原始文件夾或檔案路徑。
     * @param zipFilePath 壓縮後文件夾的路径输出
     * @param zipFilePassword 壓縮檔案密碼，空白時不加密
     * @param isTooLarge 是否以分割模式存放於獨立資料夾
     * @return 壓縮後的檔案
     */
    public File compressZip4j(String filePath, String zipFilePath, String zipFilePassword, boolean isTooLarge) {
        File sourceFile = new File(filePath );
        File zipFile_ = new File(zipFilePath );
        try {
            zipFile = new ZipFile(zipFile_);
            zipFile.setFileNameCharset("UTF-8");
            zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            // A null or "" password leaves the parameters unencrypted.
            if (hasPassword(zipFilePassword)) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                zipParameters.setPassword(zipFilePassword.toCharArray());
            }

            Log.i(TAG, "sourceFile:" + sourceFile.getAbsolutePath());
            Log.i(TAG, "zipFile_:" + zipFile_.getAbsolutePath());
            Log.i(TAG, "sourceFile is dir:" + sourceFile.isDirectory());
            Log.i(TAG, "zipFile_.isDirectory():" + zipFile_.isDirectory());
            Log.i(TAG, "isTooLarge:" + isTooLarge);
            Log.i(TAG, "--------------:-------:-------:");

            // A directory target means the archive file name still has to be built; a file target
            // is used as the archive itself.
            if (zipFile_.isDirectory()) {
                //如果壓縮目標路経為文件夾的話....
                String extensionName = ".zip";//在文件夾路徑後添加<.zip>字串。
                // For example, "IMG_01.jpg" gives "IMG_01", so the archive becomes "IMG_01.zip",
                // or "IMG_01.lock" when a password is set.
                String zipFileName = removeExtension(sourceFile.getName());
                if (hasPassword(zipFilePassword)) {
                    extensionName = ".lock";
                }
                Log.i(TAG, "儲存壓縮檔案的路徑(zipFilePath)："+zipFilePath);
                if (sourceFile.isDirectory()) {
                    //如果壓縮源路徑為文件夾的話...
                    if (isTooLarge) {
                        File tmpFile = new File(zipFilePath);
                        DevicePFFile Folder = new DevicePFFile(tmpFile);
                        // The split folder is created inside the target directory, giving e.g.
                        // target/IMG_01_split_files/IMG_01.zip.
                        PFFile split_Folder = Folder.createFolder(zipFileName + splitFilesName );
                        Log.i(TAG, "儲存壓縮檔案的路徑(zipFilePath)3："+split_Folder.getFilePath(ArchLifecycleApp.sContext));
                        zipFilePath = split_Folder.getFilePath(ArchLifecycleApp.sContext) + "/" + zipFileName + extensionName;
                        Log.i(TAG, "儲存壓縮檔案的路徑(zipFilePath)4："+zipFilePath);
                    } else {
                        zipFilePath = zipFilePath + "/" + zipFileName + extensionName;
                    }
                    zipFile = new ZipFile(zipFilePath);
                    zipFile.setFileNameCharset("UTF-8");
                    // The split flag is always true here; isTooLarge only decides whether the
                    // parts go into the _split_files folder.
                    zipFile.createZipFileFromFolder(sourceFile, zipParameters,true,splitZipFileSize);//以分割模式產生壓縮檔案。
                } else {
                    //如果壓縮源路徑為檔案檔案的話...
                    if (isTooLarge) {
                        File tmpFile = new File(zipFilePath);
                        DevicePFFile Folder = new DevicePFFile(tmpFile);
                        PFFile split_Folder = Folder.createFolder(zipFileName + splitFilesName );
                        Log.i(TAG, "儲存壓縮檔案的路徑(zipFilePath)3："+split_Folder.getFilePath(ArchLifecycleApp.sContext));

                        zipFilePath = split_Folder.getFilePath(ArchLifecycleApp.sContext) + "/" + zipFileName + extensionName;
                        Log.i(TAG, "儲存壓縮檔案的路徑(zipFilePath)4："+zipFilePath);
                    } else {
                        zipFilePath = zipFilePath + "/" + zipFileName + extensionName;
                    }
                    // The recursive call below gets a path that ends in the archive name rather
                    // than an existing folder, so it takes the addFile branch and does not recurse
                    // again.
                    Log.i(TAG, "儲存壓縮檔案的路徑(zipFilePath) 5："+zipFilePath);
                    Log.i(TAG, "儲存壓縮檔案的路徑(filePath) 6："+filePath);
                    //在壓縮目標路徑後，添加 .zip , .lock壓縮檔案之後，最後在遞入。
                    compressZip4j(filePath, zipFilePath, zipFilePassword,isTooLarge);
                }
            //把壓縮檔案寫入到\zipFile_\
            } else if (sourceFile.isDirectory()) {
                // The target path is a file here, so zip4j adds the source folder straight into
                // that archive.
                zipFile.addFolder(sourceFile, zipParameters);
            } else {
                zipFile.addFile(sourceFile, zipParameters);
            }
            Log.i(TAG, "compressZip4j: 壓縮成功");

        } catch (ZipException e) {
            Log.e(TAG, "compressZip4j: 異常：" + e);
            result = -1;
            hideDialog();
        }
        // After the recursive branch, this returns the inner call's archive, because that call
        // replaced the zipFile field.
        return zipFile.getFile();
    }

    /**
     * Posts a LoadingData marked finished so observers can close the progress display; postValue
     * allows this from a background thread.
     */
    private void hideDialog() {
        LoadingData loadingData = new LoadingData();
        loadingData.setFinished(true);
        if (loadingViewModel != null) {
            loadingViewModel.getLoadingData().postValue(loadingData);
        }
    }

    /**
     *  判斷壓縮處理是否設定有密碼。
     *
     * @param zipFilePassword 密碼
     */
    private boolean hasPassword(String zipFilePassword) {
        //如果有密碼
        return zipFilePassword != null && !zipFilePassword.equals("");
    }

    /**
     * 指檢查處理影檔們的名字。
     * @param sourceFileName 影檔們的名字。
     */
    private String removeExtension(String sourceFileName) {
        // Requiring the index to be > 0 keeps dot-leading names such as ".nomedia" whole; cutting
        // at the last dot turns "a.b.jpg" into "a.b".
        if(sourceFileName.indexOf(".") > 0){
            //有找到.就截取字串
            sourceFileName = sourceFileName.substring(0,sourceFileName.lastIndexOf("."));
            Log.i(TAG, "removeExtension: 校驗過的sourceFileName是：" + sourceFileName);
        }
        return sourceFileName;
    }

    /**
     * 单文件的解压缩方法。
     * @param context  主页面
     * @param zipFilePath EX:壓縮檔案路徑\壓縮檔案名稱.zip/.lock
     * @param filePath  目標路徑\
     * @param zipFilePassword   壓縮檔案密碼
     * @throws ZipException
     */
    public File uncompressZip4j(final Context context, String zipFilePath, String filePath, String zipFilePassword) throws ZipException {
        File sourceFile = new File(zipFilePath);
        //EX:壓縮檔案名稱
        String zipFileName = sourceFile.getName();
        // replace removes every occurrence, not just the suffix: "a.zip.b.zip" becomes "a.b".
        zipFileName = zipFileName.replace(".zip", "");
        zipFileName = zipFileName.replace(".lock", "");
        //EX:目標路徑\壓縮檔案名稱
        filePath =filePath + File.separator + zipFileName;
        File dest = new File(filePath);
        if (dest.exists()) {
            // Tries "name (1)", "name (2)" and so on, stopping at the first path that does not
            // exist.
            for (int i = 1; ; i++) {
                String suffix = String.format(" (%s)", i + "");
                filePath = dest.getParentFile().getAbsolutePath() + File.separator + String.format("%s%s", zipFileName, suffix);
                dest = new File(filePath);
                if (!dest.exists()) {
                    break;
                }
            }
        }
        try {
            zipFile = new ZipFile(sourceFile);
            zipFile.setFileNameCharset("UTF-8");

            // Throwing here routes an invalid archive into the same catch cleanup as a failed
            // extraction.
            if (!zipFile.isValidZipFile()) {
                //壓縮檔案不合法
                throw new ZipException("壓縮檔案不合法,可能被損壞.");
            }

            if (dest.isDirectory() && !dest.exists()) {
                dest.mkdir();
            }
            // The password is applied only when the archive reports encryption.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(zipFilePassword.toCharArray());
            }

            // Extracts into the chosen, previously unused folder path.
            zipFile.extractAll(filePath);
            Log.i(TAG, "uncompressZip4j: 解壓成功");
        } catch (ZipException e) {
            // Passes the partly written destination to DevicePFFile.deleteFile. The Toast is
            // posted through runOnUiThread, which requires the context to be an Activity.
            DevicePFFile devicePFFile = new DevicePFFile(dest);
            devicePFFile.deleteFile();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            Log.e(TAG, "uncompressZip4j: 異常：" + e);
            result = -1;
        }

        // Returns the archive file, not the extracted folder.
        return zipFile.getFile();
    }

}
