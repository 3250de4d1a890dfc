/*
 * A callback that stores the helper's totalPhotoBackupCnt as newBackupPhotoCount and increments
 * currentBackupCount, both before checkAutoBackup runs, so the check sees the updated values.
 */
package com.ixratra.photofast.base

import com.ixratra.photofast.utility.BackupAllHelper
import kotlin.jvm.internal.Lambda

internal class CheckAutoBackupAction2(private val backupAllHelper: BackupAllHelper,
        private val activity: BaseActivity) : Lambda<Unit>(0),
        Function0<Unit> {

    override fun invoke() {countAndRecheck()}

    fun countAndRecheck() {
        BaseActivity.autoBackupData.newBackupPhotoCount = this.backupAllHelper.totalPhotoBackupCnt
        BaseActivity.autoBackupData.currentBackupCount += 1
        this.activity.checkAutoBackup()
    }
}
