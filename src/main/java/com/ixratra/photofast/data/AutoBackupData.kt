/*
 * A plain holder of mutable counters and flags, which start at zero or false and are never reset
 * here.
 */
package com.ixratra.photofast.data

class AutoBackupData {
    /**
     * Each CheckAutoBackupAction callback adds one to this field before it calls checkAutoBackup
     * again.
     */
    var currentBackupCount : Int = 0
    var isNeedShowCompleteAlert : Boolean = false
    var isFromErasePwd : Boolean = false
    var hasBackupPhotoThisTime : Boolean = false
    var totalBackupCount : Int = 0
    var newBackupPhotoCount : Int = 0
    var isStartBackup : Boolean = false
    var isBackupDoc : Boolean = false
    var isBackupAudio : Boolean = false
    var isBackupFacebook : Boolean = false
    var isBackupContact : Boolean = false
    var isBackupCalendar : Boolean = false
    var isBackupPhoto : Boolean = false
    var isBackupSDCard : Boolean = false
}
