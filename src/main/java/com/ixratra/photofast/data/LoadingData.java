package com.ixratra.photofast.data;

/**
 * Progress of one long task (backup, restore, zip, lock), handed to LoadingDialog and
 * LoadingViewModel. Callers use both the public fields and the getters/setters, so both exist.
 */
public class LoadingData {
    public int currentPosition;
    public int totalCount;
    public boolean finished;
    public boolean cancel;
    public boolean needShow;
    /** "dataActionTypeZip", "dataActionTypeUnZip", "dataActionTypeLock" or "dataActionTypeUnLock". */
    public String type;
    public String fileName;

    public LoadingData() {
    }

    public int getCurrentPosition() { return currentPosition; }

    public void setCurrentPosition(int currentPosition) { this.currentPosition = currentPosition; }

    public int getTotalCount() { return totalCount; }

    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }

    public boolean isFinished() { return finished; }

    public void setFinished(boolean finished) { this.finished = finished; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public boolean isNeedShow() { return needShow; }

    public void setNeedShow(boolean needShow) { this.needShow = needShow; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }
}
