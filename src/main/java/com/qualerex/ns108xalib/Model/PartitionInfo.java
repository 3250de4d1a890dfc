/*
 * Holds one partition: its lun id, partition id, a validity flag, a type byte and its extent as a
 * start sector plus sector count. The fields are package-private, so code in this package can set
 * them directly as well as through the setters. A caller can also pass all of them at once to the
 * six-argument constructor.
 */
package com.qualerex.ns108xalib.Model;

public class PartitionInfo {
    int  lunId;
    int  paritionId;
    boolean valid;
    byte type;
    long sectorCount;
    /**
     * The partition covers sectors offsetSector through offsetSector + sectorCount - 1. For
     * example, offset 2048 and count 1000 end at sector 3047.
     */
    long offsetSector;
    /**
     * Leaves every field zero or false until the setters fill it.
     */
    public PartitionInfo()
    {

    }

    public PartitionInfo(int lunId, int paritionId, boolean valid, byte type, long sectorCount,
               long offsetSector )
    {
        this.lunId = lunId;
        this.paritionId = paritionId;
        this.valid = valid;
        this.type = type;
        this.sectorCount = sectorCount;
        this.offsetSector = offsetSector;
    }
    public byte getType()
    {
        return type;
    }

    public int getLunId()
    {
        return lunId;
    }
    public int getParitionId()
    {
        return paritionId;
    }

    public long getOffsetSector()
    {
        return offsetSector;
    }
    public long getSectorCount()
    {
        return sectorCount;
    }

    public void setLunId(int lunId)
    {
        this.lunId = lunId;
    }
    public void setOffsetSector(long offsetSector)
    {
        this.offsetSector = offsetSector;
    }
    public void setParitionId(int paritionId)
    {
        this.paritionId = paritionId;
    }
    public void setSectorCount(long sectorCount)
    {
        this.sectorCount = sectorCount;
    }
    public void setType(byte type)
    {
        this.type = type;
    }
    public void setValid(boolean valid)
    {
        this.valid = valid;
    }
    public boolean getValid() {
        return this.valid;
    }



}
