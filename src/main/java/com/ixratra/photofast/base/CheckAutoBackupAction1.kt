/*
 * A zero-argument callback that adds one to the shared currentBackupCount and then asks the
 * activity to re-run checkAutoBackup.
 */
package com.ixratra.photofast.base

import kotlin.jvm.internal.Lambda

internal class CheckAutoBackupAction1(private val activity: BaseActivity) : Lambda<Unit>(0),
        Function0<Unit> {

    override fun invoke() {countAndRecheck()}

    fun countAndRecheck() {
        BaseActivity.autoBackupData.currentBackupCount += 1
        this.activity.checkAutoBackup()
    }
}
