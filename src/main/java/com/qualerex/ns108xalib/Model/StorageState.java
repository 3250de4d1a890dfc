package com.qualerex.ns108xalib.Model;

/**
 * Answer of NS108XAccDevice.testUnitReady. The native side answers with the ordinal.
 */
public enum StorageState {
    READY,
    NOT_READY,
    NO_MEDIA
}
