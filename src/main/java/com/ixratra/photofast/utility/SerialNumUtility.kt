/*
 * Turns a device serial number into feature flags stored in BaseActivity's static fields: init
 * sets them from the serial and release turns them off. Each check reads fixed character positions
 * of a 12-character serial, and any other length gives false.
 */
package com.ixratra.photofast.utility

import android.util.Log

import com.ixratra.photofast.base.BaseActivity

class SerialNumUtility(var activity: BaseActivity) {

    fun release() {
        BaseActivity.isKittyDevice = false
        BaseActivity.isCanLockProd = false
        // release also sets the show mode to showModeBoth (2), a field that init leaves unchanged.
        BaseActivity.intCanShowMode = showModeBoth
        BaseActivity.isCanChangeSDCard = false
    }

    fun init(serialNumber: String) {
        BaseActivity.isKittyDevice = isKitty(serialNumber)
        BaseActivity.isCanLockProd = canLockCard(serialNumber)
        BaseActivity.isCanChangeSDCard = canChangeSDCard(serialNumber)

    }

    companion object {
        var serNum: String = ""
        val showModeBoth = 2

        fun isKitty(ser: String): Boolean {
            // One fixed serial is accepted without the position check.
            if (ser == "000000002509") return true;

            if (ser.length == 12) {
                val kittyType: String = ser.substring(0, 1)
                Log.d("cacacalock", "isKitty ser" + kittyType)
                // Only the character at index 5 decides; for example "AB0021XXXXXX" returns true.
                return ser.substring(5, 6) == "1"

            }
            return false;
        }

        fun canChangeSDCard(ser: String): Boolean {
            var can: Boolean = false;
            if (ser.length == 12) {
                Log.d("cacacalock", "canChangeSDCard{ser.substring(3,5)}")
                // The characters at indexes 3 and 4 must be "00" or "02"; "AB0021XXXXXX" gives
                // "02" and passes.
                if (ser.substring(3, 5) == "00" || ser.substring(3, 5) == "02")
                    can = true;

            }
            return can;
        }

        fun canLockCard(ser: String): Boolean {
            var can: Boolean = false;
            if (ser.length == 12) {
                // The check is case-sensitive, so a serial starting with "a" cannot lock.
                can = ser.startsWith("A");

            }
            return can;
        }
    }
}
