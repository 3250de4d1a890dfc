/*
 * Exposes file-system operations on an accessory-attached storage device by routing each call to a
 * native method, passing it the fin and fout streams inherited from NS108XAccDevice. Nearly every
 * public method first calls checkStream() and, when that fails, returns a fallback (null, false,
 * -1, 0, zeroed or empty results) without touching native code; isCurrentFsValid and fsFree skip
 * that check. fsInit fills partition details for a LUN and selectLun picks the partition that, per
 * their doc comments, capacity, label and file calls act on. openFile yields a long handle that
 * the read, write, seek, attribute, size, time, delete, rename and close calls take. listDir and
 * searchFile share one two-pass native protocol and the same fixed 538-byte record decoding.
 */
package com.qualerex.ns108xalib;

import android.content.Context;
import android.os.Handler;

import com.qualerex.ns108xalib.Model.FileInfo;
import com.qualerex.ns108xalib.Model.PartitionInfo;
import com.qualerex.ns108xalib.Model.StorageState;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class NS108XFSManager extends NS108XAccDevice {

    /**
     * Holds the list built by the most recent fsInit call; each call replaces it with a fresh list
     * rather than appending.
     */
    ArrayList<PartitionInfo> partitionInfos;

    public NS108XFSManager(Context context, Handler handler) {
        super(context, handler);
    }

    public NS108XFSManager(Context context) {
        super(context);
    }

    /**
     * 初始化lun设备中所有分区的文件系统，并获得所有分区的基本信息
     */
    public ArrayList<PartitionInfo> fsInit(int lun){
        // A new list is made before the stream check, so a failed check returns an empty list,
        // never null; the native FsInit adds PartitionInfo entries to this same object.
        partitionInfos = new ArrayList<PartitionInfo>();
        if (checkStream())
            FsInit(fin, fout, lun, partitionInfos);
        return partitionInfos;
    }

    /**
     * 释放所有分区文件系统空间
     */
    public void fsFree() {
        FsFree();
    }

    /**
     * 选择lun设备的主分区
     */
    public boolean selectLun(int lun) {
        // Delegates with partition 0, which the doc comment calls the main partition.
        return selectLun(lun, 0);
    }

    /**
     * 选择lun设备的指定分区
     */
    public boolean selectLun(int lun, int partitionID) {
        if (checkStream())
            return SelectLun(fin, fout, lun, partitionID);
        return false;
    }

    /**
     * Only forwards to the superclass; kept as an override point with no extra behaviour.
     */
    @Override
    public boolean openAccessory() {
        return super.openAccessory();
    }

    @Override
    public void closeAccessory() {
        super.closeAccessory();
    }

    /**
     * 询问当前文件系统状态
     */
    public StorageState testUnitReady() {
        // Forwards to the inherited byte-argument overload with 0; no stream check happens here.
        return testUnitReady((byte) 0);
    }

    /**
     * 以字节为单位获得当前锁选分区的容量
     * [0]：可用空间
     * [1]：已使用空间
     */
    public long[] getFsCapacity() {
        // Index 0 and index 1 stay 0 when the stream check fails, so callers cannot tell a failed
        // call from an empty partition by the values alone.
        long[] blocks = new long[2];
        if (checkStream())
            GetFsCapacity(fin, fout, blocks);
        return blocks;
    }

    /**
     * 获得当前选中分区的卷标字符串
     */
    public String getVolumnLabel() {
        if (checkStream())
            return GetVolumnLabel(fin, fout);
        return null;
    }

    /**
     * 搜索目录下的文件和文件夹
     * @param name 要搜索的名称
     * @param dir 搜索的目录
     */
    public ArrayList<FileInfo> searchFile(String name, String dir) {
        // Two-pass protocol: the first native call passes a null buffer to learn the needed byte
        // length, then a buffer of that size is filled by the second call; a result of zero or
        // less at either step returns null.
        if (checkStream()) {
            int length = SearchFile(fin, fout, name, dir, null);
            if (length <= 0) {
                return null;
            }
            byte[] buf = new byte[length];
            int result = SearchFile(fin, fout, name, dir, buf);
            if (result <= 0)
                return null;
            ArrayList<FileInfo> list = new ArrayList<FileInfo>();
            // Each entry is a 538-byte record; integer division drops any trailing partial record,
            // e.g. result 1100 gives 2 entries and ignores 24 bytes.
            for (int i = 0; i < result / 538; i++) {
                FileInfo info = new FileInfo();
                // Bit 0x10 of the record's first byte marks a folder; the whole byte is also kept
                // as attribute.
                info.isFolder = (buf[538 * i] & 16) == 16;
                info.attribute = buf[538 * i];
                byte[] size = new byte[8];
                // Offsets 1, 9 and 17 hold three 8-byte values turned into longs by
                // Utils.bytes2Long: size, then creation and modification times.
                System.arraycopy(buf, 538 * i + 1, size, 0, 8);
                info.size = Utils.bytes2Long(size);
                System.arraycopy(buf, 538 * i + 9, size, 0, 8);
                // The native time is scaled by 1000 into milliseconds, e.g. 1 becomes 1000.
                info.createTime = Utils.bytes2Long(size) * 1000l;
                System.arraycopy(buf, 538 * i + 17, size, 0, 8);
                info.lastModifyTime = Utils.bytes2Long(size) * 1000l;

                // Byte 25 is the name length in characters, read unsigned; each character takes 2
                // bytes and 2 more are reserved for the prefix, so 5 characters gives a 12-byte
                // array.
                int nameLen = ((int) buf[538 * i + 25] & 0xff) * 2 + 2;
                byte[] temp = new byte[nameLen];
                // The two bytes of Utils.LITTLE_ENDIAN go in front of the raw name bytes so the
                // "UNICODE" decoder reads its byte order from them.
                System.arraycopy(Utils.LITTLE_ENDIAN, 0, temp, 0, 2);
                System.arraycopy(buf, 538 * i + 26, temp, 2, nameLen - 2);
                try {
                    info.name = new String(temp, "UNICODE");
                    // Avoids a doubled slash when building the path, e.g. "/a/" + "b" and "/a" +
                    // "/" + "b" both give "/a/b".
                    if (dir.endsWith("/")) {
                        info.path = dir + info.name;
                    } else {
                        info.path = dir + "/" + info.name;
                    }
                } catch (UnsupportedEncodingException e) {
                    // On a decoding failure the entry is still added, with name and path left
                    // unset.
                    e.printStackTrace();
                }
                list.add(info);
            }

            return list;
        }
        return null;
    }

    /**
     * 获取当前文件系统文件类型
     * @return
     * 7 DOS_FILE:文件没有读写权限
     * 6 FS_NTFS:NTFS格式
     * 5 FS_EXFAT:exFAT格式
     * 4 FS_FLAT_FILE: LUN设备可当做一个文件来操作
     * 3 FS_FLAT_DATA:LUN设备没有独立的文件系统，没有MBR和分区表等
     * 2 FS_IVALID:文件系统不是FAT16、FAT32或LUN中没有分区存在
     * 1 FS_FAT32:FAT32文件系统
     * 0 FS_FAT16:FAT16文件系统
     */
    public byte getCurrentFsType() {
        // -1 signals a failed stream check and lies outside the documented 0 to 7 range.
        if (checkStream())
            return GetCurrentFsType();
        return -1;
    }

    /**
     * 获得锁前分区文件系统是否已挂载
     */
    public boolean isCurrentFsValid() {
        // Unlike its neighbours this goes straight to native code with no stream check.
        return IsCurrentFsValid();
    }

    /**
     * 枚举目录文件和目录操作函数
     * 以目录或文件的绝对路径为参数，如“/test/exe.rmvb”
     * 可以创建目录，删除目录，删除文件，移动文件和目录，改名目录和文件
     * 列出目录下的文件夹和文件
     * @param dir 要列出的目录的绝对路径
     */
    public ArrayList<FileInfo> listDir(String dir) {
        if (checkStream()) {
            // Same two-pass length-then-fill protocol and 538-byte record layout as searchFile;
            // only the native call differs.
            int length = ListDir(fin, fout, dir, null);
            if (length <= 0) {
                return null;
            }

            byte[] buf = new byte[length];
            int result = ListDir(fin, fout, dir, buf);
            if (result <= 0)
                return null;
            ArrayList<FileInfo> list = new ArrayList<FileInfo>();
            for (int i = 0; i < result/538; i++) {
                FileInfo info = new FileInfo();
                info.isFolder = (buf[538 * i] & 16) == 16;
                info.attribute = buf[538 * i];
                byte[] size = new byte[8];
                System.arraycopy(buf, 538 * i + 1, size, 0, 8);
                info.size = Utils.bytes2Long(size);
                System.arraycopy(buf, 538 * i + 9, size, 0, 8);
                info.createTime = Utils.bytes2Long(size) * 1000l;
                System.arraycopy(buf, 538 * i + 17, size, 0, 8);
                info.lastModifyTime = Utils.bytes2Long(size) * 1000l;

                int nameLen = ((int) buf[538 * i + 25] & 0xff) * 2 + 2;
                byte[] temp = new byte[nameLen];
                System.arraycopy(Utils.LITTLE_ENDIAN, 0, temp, 0, 2);
                System.arraycopy(buf, 538 * i + 26, temp, 2, nameLen - 2);
                try {
                    info.name = new String(temp, "UNICODE");
                    if (dir.endsWith("/")) {
                        info.path = dir + info.name;
                    } else {
                        info.path = dir + "/" + info.name;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                list.add(info);
            }

            return list;
        }

        return null;
    }

    /**
     * 创建文件夹
     */
    public boolean createDir(String dir, String name) {
        if (!checkStream()) {
            return false;
        }
        // Rejects when the combined Java character count of parent and name exceeds 255, e.g. 200
        // + 60 = 260 returns false before any native call.
        int length = dir.length() + name.length();
        if (length > 255) {
            return false;
        }
        return CreateDir(fin, fout, dir, name);
    }

    /**
     * 删除文件夹
     */
    public boolean deleteDir(String dir) {
        // Stream check is the only guard; path validation is left to the native DeleteDir.
        if (!checkStream())
            return false;
        return DeleteDir(fin, fout, dir);
    }

    /**
     * 强制删除文件夹
     */
    public boolean forceDeleteDir(String dir) {
        // Same guard as deleteDir but calls the native forced variant.
        if (!checkStream())
            return false;
        return ForceDeleteDir(fin, fout, dir);
    }

    /**
     * 把UTF-16LE字节（不含BOM）转换为GBK字节
     */
    private byte[] unicodeToOem(byte[] unicode) {
        try {
            // The input is assumed to be byte-order-mark-less UTF-16LE per the doc comment; two
            // prefix bytes are prepended, the result decoded, and the text re-encoded as GBK.
            // Returns null on an encoding failure.
            byte[] temp = new byte[unicode.length + 2];
            System.arraycopy(Utils.LITTLE_ENDIAN, 0, temp, 0, 2);
            System.arraycopy(unicode, 0, temp, 2, unicode.length);
            return new String(temp, "UNICODE").getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把GBK字节转换为UTF-16LE字节（不含BOM）
     */
    private byte[] oemToUnicode(byte[] oem) {
        try {
            // Java's "UNICODE" encoder emits a 2-byte byte-order mark, which is stripped below;
            // when Utils.checkUnicodeHeader() is false the bytes first pass through
            // Utils.bigToLittleEndian.
            byte[] unicode = new String(oem, "GBK").getBytes("UNICODE");
            if (!Utils.checkUnicodeHeader()) {
                unicode = Utils.bigToLittleEndian(unicode);
            }
            // 去掉开头的两字节BOM
            int length = unicode.length - 2;
            byte[] result = new byte[length];
            System.arraycopy(unicode, 2, result, 0, length);
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            printUi("oemToUnicode err");
            return null;
        }
    }

    private String getDirectory(String filepath) {
        // Returns the parent including its trailing slash, e.g. "/a/b" gives "/a/" and "/test"
        // gives "/"; a path with no slash gives null.
        int index = filepath.lastIndexOf("/");
        if (index < 0) {
            return null;
        }
        return filepath.substring(0, index+1);
    }

    /**
     * 文件夹改名
     * @param dir 目录文件绝对路径，如“/test”
     * @param newdir 新文件夹的名称文件绝对路径，如“/mytest”
     */
    public boolean renameDir(String dir, String newdir) {
        if (!checkStream())
            return false;
        // A dir with no slash makes getDirectory return null and the rename is refused.
        String oldParentDir = getDirectory(dir);
        if (oldParentDir == null) {
            return false;
        }
        // The length rule checks the old parent plus newdir, e.g. parent "/" and "/mytest" give 1
        // + 7 = 8.
        int length = oldParentDir.length() + newdir.length();
        if (length > 255) {
            return false;
        }
        return RenameDir(fin, fout, dir, newdir);
    }

    /**
     * 按文件路径打开文件
     * 以文件的绝对路径为参数，如“/test/exe.rmvb”
     * 文件句柄代表了一个打开的文件，对文件可以进行读、写、设置读写指针、查询读写指针、查询文件的属性、关闭文件等操作
     * 打开文件，system_path 文件的绝对路径，如“/test/exe.rmvb”
     * mode为打开文件方式
     *  ”w“                     以文本文件方式创建文件
     *  ”ab+”                   以二进制文件方式创建文件
     *  ”r/rb”                  以文本/二进制方式打开一个已存在的文件
     *  ”a/ab”                  追加读
     *  ”w/br+”                 新建读写方式打开
     *  ”a/ab+”                 追加读写方式打开
     */
    public long openFile(String system_path, String mode) {
        if (!checkStream())
            return -1;

        // Paths over 255 Java characters are refused with -1 and a message via printUi.
        if (system_path.length() > 255) {
            printUi("error!");
            return -1;
        }

        // getBytes() uses the platform default charset; a terminating zero byte is then appended
        // so native code receives a C-style string, e.g. "rb" becomes 3 bytes.
        byte[] temp = mode.getBytes();

        byte[] tmpout = new byte[temp.length + 1];

        System.arraycopy(temp, 0, tmpout, 0, temp.length);
        tmpout[tmpout.length-1] = '\0';

        return OpenFile(fin, fout, system_path, tmpout);
    }

    /**
     * 关闭句柄代表的文件
     */
    public void closeFile(long handle) {
        // CloseFile and the other handle-only natives receive no streams, only the handle from
        // openFile.
        if (!checkStream())
            return;
        CloseFile(handle);
    }

    /**
     * 读文件操作，实现从si指向位置读取count个字节，返回实际读取的字节数。读操作从si指向位置进行。
     * @param fileHandle 文件操作句柄
     * @param buffer 指向文件数据缓冲区的指针
     * @param count 文件缓冲区指向的长度
     * @return 实际操作的buffer的长度
     */
    public int readFile(long fileHandle, byte[] buffer, int count) {
        if (checkStream()) {
            // Reads up to count bytes into buffer; -1 is returned after a "closed" message when
            // the stream check fails.
            return ReadFile(fin, fout, fileHandle, buffer, count);
        }
        printUi("closed");
        return -1;
    }

    /**
     * 写文件操作，实现把buffer指向的数据内容的count个字节写到文件指针指向的位置，返回实际写入文件的字节数。写操作从su指向位置开始
     * @param fileHandle 文件操作句柄
     * @param buffer 指向文件数据缓冲区的指针
     * @param count 文件缓冲区指向的buffer的字节数
     * @return 实际写入的大小或者错误码
     */
    public int writeFile(long fileHandle, byte[] buffer, int count) {
        // Returns -1 on a failed stream check; otherwise the native result, which per the doc
        // comment may be a byte count or an error code.
        if (checkStream())
            return WriteFile(fin, fout, fileHandle, buffer, count);
        return -1;
    }

    /**
     * 在文件中移动文件 si/su 指针
     * SR_SET	读写指针设置到文件的offset处
     * SR_CUR	读写指针当前指向位置,相对于当前位置的offset，可以为正数也可以为负数
     * SR_END 读写指针在文件末尾位置，文件末尾的偏移量offset
     * @param fileHandle 对应的文件操作句柄
     * @param offset Offset相对于base的移动量，与base配合使用
     * @param base 偏移起始位置
     * @return 偏移后读写指针指向的位置（以字节为单位的绝对位置）
     */
    public long seek(long fileHandle, long offset, int base) {
        // The native Seek returns an int that is widened to long here; base selects SR_SET, SR_CUR
        // or SR_END per the doc comment.
        if (checkStream())
            return Seek(fileHandle, offset, base);
        return -1;
    }

    /**
     * 询问文件类型
     * [0]：普通文件
     * [1]：只读文件 (存在限制)
     * [2]：系统文件 (存在限制)
     * [4]：卷标，只读 (存在限制)
     * [5]：目录文件，只读 (存在限制)
     * [6]：归档文件，只读 (存在限制)
     * [7]：文件系统错误，无法确认
     * @param fileHandle 文件操作句柄
     * @return 对应句柄文件的属性
     */
    public byte getFileAttribute(long fileHandle) {
        // -1 signals a failed stream check, distinct from the documented 0 to 7 attribute values.
        if (checkStream())
            return GetFileAttribute(fileHandle);
        return -1;
    }

    /**
     * 获取文件大小
     * @param fileHandle 文件操作句柄
     * @return 对应句柄的文件大小
     */
    public long getFileSize(long fileHandle) {
        // Returns -1 as the failure value so it cannot be confused with a zero-length file.
        if (checkStream())
            return GetFileSize(fileHandle);
        return -1;
    }

    /**
     * 删除文件句柄对应的文件
     * @param fileHandle 文件操作句柄
     * @return 操作成功返回true,否则为false
     */
    public boolean deleteFile(long fileHandle) {
        if (!checkStream())
            return false;
        // Per its doc comment this deletes the file the handle refers to.
        return DeleteFile(fin, fout, fileHandle);
    }

    /**
     * 文件重命名
     * @param fileHandle 文件操作句柄
     * @return 操作成功返回true,否则为false
     */
    public boolean renameFile(long fileHandle, String name) {
        if (!checkStream())
            return false;
        // name is passed through unchecked, unlike the length limits applied in createDir and
        // moveFile.
        return RenameFile(fin, fout, fileHandle, name);
    }

    /**
     * 移动文件
     * @param dstPath 目标文件路径--绝对路径，不包含name
     * @param srcPath 源文件路径--绝对路径，包含name
     */
    public boolean moveFile(String dstPath, String srcPath) {
        if (!checkStream())
            return false;
        // The file name is the text after srcPath's last slash, e.g. "/a/b.txt" gives "b.txt";
        // with destination "/c" the checked length is 2 + 5 = 7, and over 255 is refused.
        int index = srcPath.lastIndexOf("/");
        if (index < 0) {
            return false;
        }
        String name = srcPath.substring(index+1);
        int length = dstPath.length() + name.length();
        if (length > 255) {
            return false;
        }
        return MoveFile(fin, fout, dstPath, srcPath);
    }

    /**
     * 对fat32进行格式化(主分区)
     * @param name 最多11个字符 (只有 0-9、a-z、A-Z、!、#、$、%、&、\'、(、)、-、@、^、_、`、{、}、~)，参见ASCII表
     * @param lun LUN
     */
    public boolean fat32Format(String name, int lun) {
        // The stream is checked here and again in the three-argument overload.
        if (!checkStream())
            return false;
        return fat32Format(name, lun, 0);
    }

    /**
     * 对fat32进行格式化
     * @param name 最多11个字符
     * @param lun LUN
     * @param PartID lun下的分区序号
     */
    public boolean fat32Format(String name, int lun, int PartID) {
        // Forwards name, lun and partition to the native formatter; name rules in the doc comment
        // are not checked on the Java side.
        if (!checkStream())
            return false;
        return Fat32Format(fin, fout, name, lun, PartID);
    }

    /**
     * 对exfat进行格式化(主分区)
     * @param name 最多15字符 (去 * / ： < > ？ “ ），参见ASCII码表)
     * @param lun LUN
     */
    public boolean exfatFormat(String name, int lun){
        // Delegates to the overload with partition 0, which repeats the stream check.
        if (!checkStream())
            return false;
        return exfatFormat(name, lun, 0);
    }

    /**
     * 对exfat进行格式化
     * @param name 最多15字符 (去 * / ： < > ？ “ ），参见ASCII码表)
     * @param lun LUN
     * @param PartID lun下的分区序号
     */
    public boolean exfatFormat(String name, int lun, int PartID) {
        // name's 15-character limit from the doc comment is left to native code.
        if (!checkStream())
            return false;
        return ExfatFormat(fin, fout, name, lun, PartID);
    }

    /**
     * 对NTFS进行格式化(主分区)
     * @param name 最多15字符 (去 * / ： < > ？ “ ），参见ASCII码表)
     * @param lun LUN
     */
    public boolean ntfsFormat(String name, int lun) {
        // Unlike the FAT32 and exFAT variants, this calls the native NTFSFormat directly with
        // partition 0.
        if (!checkStream())
            return false;
        return NTFSFormat(fin, fout, name, lun, 0);
    }

    /**
     * 对NTFS进行格式化
     * @param name 最多15字符 (去 * / ： < > ？ “ ），参见ASCII码表)
     * @param lun LUN
     * @param PartID lun下的分区序号
     */
    public boolean ntfsFormat(String name, int lun, int PartID) {
        // Same call as the two-argument form, with an explicit partition.
        if (!checkStream())
            return false;
        return NTFSFormat(fin, fout, name, lun, PartID);
    }

    /**
     * 获取创建文件的时间
     * @param fileHandle 文件操作句柄
     */
    public long getFileCreateTime(long fileHandle) {
        // Seconds from native code become milliseconds; 0 is returned when the stream check fails.
        if (checkStream())
            return GetFileCreateTime(fileHandle) * 1000l;
        return 0;
    }

    /**
     * 获取文件最后操作时间
     * @param fileHandle 文件操作句柄
     */
    public long getFileLastModifyTime(long fileHandle) {
        // Same seconds-to-milliseconds scaling as getFileCreateTime, e.g. 60 becomes 60000.
        if (checkStream())
            return GetFileLastModifyTime(fileHandle) * 1000l;
        return 0;
    }

    /**
     * Marking the native methods synchronized makes each hold this object's monitor for the whole
     * call, so calls on one instance run one at a time.
     */
    private synchronized native boolean SelectLun(FileInputStream in, FileOutputStream out, int lun, int PartID);


    /**
     * Native code appends PartitionInfo entries to the given list.
     */
    private synchronized native int FsInit(FileInputStream in, FileOutputStream out, int lun, ArrayList<PartitionInfo> list);

    private synchronized native void FsFree();

    private synchronized native boolean GetFsCapacity(FileInputStream in, FileOutputStream out, long blocks[]);

    private synchronized native String GetVolumnLabel(FileInputStream in, FileOutputStream out);

    /**
     * With a null buffer this returns the needed length; with a buffer it fills it and returns the
     * bytes written, as used by searchFile.
     */
    private synchronized native int SearchFile(FileInputStream in, FileOutputStream out, String name, String dir, byte[] buffer);

    private synchronized native byte GetCurrentFsType();

    /**
     * The only native method here without synchronized, so it may run while another native call on
     * this instance is in progress.
     */
    private native boolean IsCurrentFsValid();

    /**
     * Same null-buffer length query convention as SearchFile.
     */
    private synchronized native int ListDir(FileInputStream in, FileOutputStream out, String dir, byte[] buffer);

    //////////////////////////////////目录操作////////////////////////////////////////////

    /**
     * 创建文件夹
     */
    private synchronized native boolean CreateDir(FileInputStream si, FileOutputStream su, String dir, String name);

    /**
     * 删除文件夹
     */
    private synchronized native boolean DeleteDir(FileInputStream si, FileOutputStream su, String dir);

    /**
     * 文件夹改名
     */
    private synchronized native boolean RenameDir(FileInputStream si, FileOutputStream su, String dir, String newdir);

    /**
     * 强制删除文件夹
     */
    private synchronized native boolean ForceDeleteDir(FileInputStream si, FileOutputStream su, String dir);

    ////////////////////////////////////文件操作//////////////////////////////////////////
    private synchronized native long OpenFile(FileInputStream in, FileOutputStream out, String name, byte[] mode);

    /**
     * Takes only the handle, with no streams.
     */
    private synchronized native void CloseFile(long handle);

    private synchronized native int ReadFile(FileInputStream si, FileOutputStream su, long handle, byte[] buf, int size);

    private synchronized native int WriteFile(FileInputStream si, FileOutputStream su, long handle, byte[] buf, int size);

    /**
     * Returns int while the public seek wrapper returns long.
     */
    private synchronized native int Seek(long handle, long offset, int base);

    private synchronized native byte GetFileAttribute(long handle);

    private synchronized native long GetFileSize(long handle);

    private synchronized native boolean DeleteFile(FileInputStream in, FileOutputStream out, long handle);

    private synchronized native boolean RenameFile(FileInputStream si, FileOutputStream su, long handle, String name);

    private synchronized native boolean MoveFile(FileInputStream si, FileOutputStream su, String dstPath, String srcPath);

    private synchronized native boolean Fat32Format(FileInputStream si, FileOutputStream su, String name, int lun, int PartID);

    private synchronized native boolean ExfatFormat(FileInputStream si, FileOutputStream su, String name, int lun, int PartID);

    private synchronized native boolean NTFSFormat(FileInputStream si, FileOutputStream su, String name, int lun, int PartID);

    /**
     * 获取创建文件时的时间，以秒为单位
     */
    private synchronized native long GetFileCreateTime(long handle);

    /**
     * 获取最后一次操作的时间，以秒为单位
     */
    private synchronized native long GetFileLastModifyTime(long handle);

}
