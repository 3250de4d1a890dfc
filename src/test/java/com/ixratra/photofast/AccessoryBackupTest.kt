/*
 * Robolectric tests of backing files up to the accessory and restoring them. Each test first
 * creates files in the phone's storage and then runs BackupActivity for one type. It checks that
 * the accessory holds each file at its backup path, and that each copy's text equals the phone
 * path it came from. Three tests then restore one entry through RestoreListActivity and compare
 * the result under "PhotoFast ONE/Restored". The typeAll test backs up photos, audio and documents
 * in one run and only checks the backups.
 */
package com.ixratra.photofast

import android.Manifest
import android.content.Intent
import android.os.Environment
import com.ixratra.photofast.drive.MODEL
import com.ixratra.photofast.drive.alertMessage
import com.ixratra.photofast.drive.phoneFile
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccessoryBackupTest {
    @get:Rule
    val acc = AccessoryRule()

    /**
     * Runs before every test, so each backup and restore starts with both external-storage
     * permissions already granted.
     */
    @Before
    fun storagePermission() = shadowOf(acc.app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Opens the home screen first and only then builds BackupActivity with the wanted type. The
     * screen is returned so the caller can tap restore on the same instance.
     */
    private fun backUp(type: String): BackupActivity {
        acc.home()
        val screen = Robolectric.buildActivity(BackupActivity::class.java,
            Intent(acc.app, BackupActivity::class.java).putExtra(BackupActivity.keyType, type)).setup().get()
        tap(screen.findViewById(R.id.btn_backup))
        // The backup counts as done only once the shown alert reads st_photo_backup_completed, and
        // this holds for every type, typeAll included.
        idleUntil("backup") { alertMessage() == screen.getString(R.string.st_photo_backup_completed) }
        return screen
    }

    /** Backs up [phone], finds it on the accessory at [backup], and restores the [pick]ed entry of the type's folder. */
    private fun backUpAndRestore(type: String, phone: String, backup: String, pick: String, restored: String) {
        phoneFile(phone)
        val screen = backUp(type)
        // The backup path can differ from the phone path: "DCIM/a.jpg" is expected at
        // "Photo/2021/03/a.jpg", under a year and a month folder.
        assertEquals(phone, acc.backupFile(backup).readText())
        tap(screen.findViewById(R.id.btn_restore))
        // RestoreListActivity must have been started by the restore button. The test opens the
        // MODEL entry in it and then selects pick; for photos pick is the year folder "2021", not
        // the file.
        val restore = screen.started<RestoreListActivity>()
        restore.open(MODEL)
        restore.select(pick)
        tap(restore.findViewById(R.id.tv_select_files))
        // Finishing the restore activity is taken as the signal that the restore is complete.
        idleUntil("restore") { restore.isFinishing }
        // Photos come back flat: the backup at Photo/2021/03/a.jpg is restored as
        // Restored/Picture/a.jpg.
        assertEquals(phone, File(Environment.getExternalStorageDirectory(), "PhotoFast ONE/Restored/$restored").readText())
    }

    @Test
    fun photosByMonthAndBack() =
        backUpAndRestore(BackupActivity.typePhoto, "DCIM/a.jpg", "Photo/2021/03/a.jpg", "2021", "Picture/a.jpg")

    @Test
    fun musicAndBack() = backUpAndRestore(BackupActivity.typeAudio, "Music/s.mp3", "Audio/s.mp3", "s.mp3", "Audio/s.mp3")

    @Test
    fun documentsAndBack() =
        backUpAndRestore(BackupActivity.typeDocument, "Documents/n.txt", "Document/n.txt", "n.txt", "Document/n.txt")

    @Test
    fun all() {
        // Each key is a phone path and each value is the place its backup is expected on the
        // accessory.
        val files = mapOf("DCIM/a.jpg" to "Photo/2021/03/a.jpg", "Music/s.mp3" to "Audio/s.mp3", "Documents/n.txt" to "Document/n.txt")
        files.keys.forEach { phoneFile(it) }
        backUp(BackupActivity.typeAll)
        files.forEach { (phone, backup) -> assertEquals(phone, acc.backupFile(backup).readText()) }
    }
}
