/*
 * Attribute bits for a file entry, each flag one bit; ATTR_INVALID carries -1 rather than a bit.
 */
package com.qualerex.ns108xalib.Model;

public enum FileAttribute
{
    ATTR_READ_ONLY(0x01),
    ATTR_HIDDEN(0x02),
    ATTR_SYSTEM(0x04),
    ATTR_VOLUME_ID(0x08),
    ATTR_DIRECTORY(0x10),
    ATTR_ARCHIVE(0x20),
    ATTR_INVALID(-1);

    private int index;
    FileAttribute(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }
}
