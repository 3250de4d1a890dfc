/*
 * Mutable record for one file or folder entry, filled field by field.
 */
package com.qualerex.ns108xalib.Model;

public class FileInfo {
    public String name;
    public byte attribute;
    public long size;
    public long createTime;
    public long lastModifyTime;
    public boolean isFolder;

    public String path;
}
