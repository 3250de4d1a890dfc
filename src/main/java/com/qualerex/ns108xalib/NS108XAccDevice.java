package com.qualerex.ns108xalib;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.qualerex.ns108xalib.Model.CardStatus;
import com.qualerex.ns108xalib.Model.StorageState;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The accessory (Android Open Accessory) and its card. openAccessory opens the attached accessory
 * through UsbManager and keeps its streams in fin/fout, which the native calls talk over.
 */
public class NS108XAccDevice {

    public static final String ACTION_ACCESSORY_CLOSED = "com.qualerex.accessory.action.ACCESSORY_CLOSED";

    /** The manufacturer string the accessory announces. */
    private static final String MANUFACTURER = "PhotoFast CO. LTD.";

    private static final String TAG = "NS108XAccDevice";

    static {
        System.loadLibrary("ns108xa");
    }

    protected final Context context;
    private final Handler handler;
    private ParcelFileDescriptor descriptor;
    protected FileInputStream fin;
    protected FileOutputStream fout;

    /**
     * @param handler gets each printUi text as a message's obj; may be null
     */
    public NS108XAccDevice(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public NS108XAccDevice(Context context) {
        this(context, null);
    }

    /** True while the accessory's streams are open. */
    protected boolean checkStream() {
        try {
            return fin != null && fout != null && fin.getFD().valid();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the first attached accessory of the maker. Already open counts as success; no
     * accessory, or no permission for it, gives false.
     */
    public synchronized boolean openAccessory() {
        if (checkStream()) {
            return true;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = manager == null ? null : manager.getAccessoryList();
        if (accessories == null) {
            return false;
        }
        for (UsbAccessory accessory : accessories) {
            if (accessory == null || !MANUFACTURER.equals(accessory.getManufacturer())) {
                continue;
            }
            try {
                descriptor = manager.openAccessory(accessory);
            } catch (SecurityException | IllegalArgumentException e) {
                printUi("openAccessory: " + e.getMessage());
                return false;
            }
            if (descriptor == null) {
                printUi("openAccessory failed");
                return false;
            }
            FileDescriptor fd = descriptor.getFileDescriptor();
            fin = new FileInputStream(fd);
            fout = new FileOutputStream(fd);
            printUi("accessory opened");
            return true;
        }
        return false;
    }

    /** Closes the streams and tells the app with the ACCESSORY_CLOSED broadcast. */
    public synchronized void closeAccessory() {
        close(fin);
        close(fout);
        close(descriptor);
        fin = null;
        fout = null;
        descriptor = null;
        printUi("accessory closed");
        context.sendBroadcast(new Intent(ACTION_ACCESSORY_CLOSED));
    }

    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // already closed along with the descriptor they share
        }
    }

    protected void printUi(String text) {
        Log.d(TAG, text);
        if (handler != null) {
            handler.obtainMessage(0, text).sendToTarget();
        }
    }

    public StorageState testUnitReady(byte lun) {
        if (!checkStream()) {
            return StorageState.NOT_READY;
        }
        return StorageState.values()[TestUnitReady(fin, fout, lun)];
    }

    public CardStatus checkCardStatus(byte lun) {
        if (!checkStream()) {
            return CardStatus.NOT_EXIST;
        }
        return CardStatus.values()[CheckCardStatus(fin, fout, lun)];
    }

    /** The card's size in 512-byte sectors, or -1. */
    public long readCapacity(byte lun) {
        if (!checkStream()) {
            return -1;
        }
        return ReadCapacity(fin, fout, lun);
    }

    /** Sets newPwd; oldPwd must match a password already set. */
    public boolean setPWD(byte lun, byte[] oldPwd, byte[] newPwd) {
        if (!checkStream()) {
            return false;
        }
        return SetPWD(fin, fout, lun, oldPwd, newPwd);
    }

    /** Removes the password when pwd matches it. */
    public boolean clrPWD(byte lun, byte[] pwd) {
        if (!checkStream()) {
            return false;
        }
        return ClrPWD(fin, fout, lun, pwd);
    }

    public boolean unlockCard(byte lun, byte[] pwd) {
        if (!checkStream()) {
            return false;
        }
        return UnlockCard(fin, fout, lun, pwd);
    }

    /** Removes the password without knowing it; the card's data goes with it. */
    public boolean erasePWD(byte lun) {
        if (!checkStream()) {
            return false;
        }
        return ErasePWD(fin, fout, lun);
    }

    private synchronized native int TestUnitReady(FileInputStream in, FileOutputStream out, byte lun);

    private synchronized native int CheckCardStatus(FileInputStream in, FileOutputStream out, byte lun);

    private synchronized native long ReadCapacity(FileInputStream in, FileOutputStream out, byte lun);

    private synchronized native boolean SetPWD(FileInputStream in, FileOutputStream out, byte lun, byte[] oldPwd, byte[] newPwd);

    private synchronized native boolean ClrPWD(FileInputStream in, FileOutputStream out, byte lun, byte[] pwd);

    private synchronized native boolean UnlockCard(FileInputStream in, FileOutputStream out, byte lun, byte[] pwd);

    private synchronized native boolean ErasePWD(FileInputStream in, FileOutputStream out, byte lun);
}
