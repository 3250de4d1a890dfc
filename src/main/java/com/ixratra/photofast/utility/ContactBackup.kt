/*
 * Builds one .vcf backup of every contact on the device and writes it to the target PFFile.
 * exportVcard walks the contacts cursor and calls readVcard for each row, which adds that
 * contact's vCard text to the shared vCard list; the list is then joined and written out. Progress
 * goes to onProgressUpdate through a single LoadingData that is updated as the export runs, and
 * onBackFinished signals the end. Both callbacks and the cancel flag are set through the setters
 * and are only read while exportVcard runs, so callbacks set after it starts are missed for
 * earlier events.
 */
package com.ixratra.photofast.utility

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.text.format.DateFormat
import android.util.Log

import com.ixratra.photofast.base.BaseFileActivity
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.data.ViewModel.LoadingViewModel
import com.ixratra.photofast.file.DevicePFFile
import com.ixratra.photofast.file.DocumentPFFile
import com.ixratra.photofast.file.NSPFile
import com.ixratra.photofast.file.PFFile

import java.io.FileInputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale

/**
 * The constructor only fixes the file name and date; nothing is read or written until exportVcard
 * is called.
 */
class ContactBackup(val context: Context, private val pfFile: PFFile) {
    /**
     * Set once in init as the yyyyMMddHHmmss timestamp plus ".vcf", so two instances created
     * within the same second produce the same name.
     */
    var vfileName: String?
    var vCard: ArrayList<String>? = null
    /**
     * Taken from the same instant as vfileName, and stored in PrefHelper only when the write path
     * did not mark loadData finished.
     */
    var lastModifyDate: String?
    private var isCancel = false
    var loadingDataViewModel: LoadingViewModel? = null
    private var onBackFinished: (() -> Unit)? = null
    private var onProgressUpdate: ((LoadingData) -> Unit)? = null

    init {

        vCard = ArrayList<String>()
        val dateNow = Calendar.getInstance(Locale.ENGLISH)
        dateNow.timeInMillis = System.currentTimeMillis()
        vfileName = String.format(
            "%s%s",
            DateFormat.format("yyyyMMddHHmmss", dateNow).toString(),
            ".vcf"
        )
        lastModifyDate = DateFormat.format("yyyy/MM/dd HH:mm:ss", dateNow).toString()

    }

    fun exportVcard() {
        // A single LoadingData instance is passed to every progress callback, so listeners see the
        // same object with changing fields.
        val loadData = LoadingData()
        //获取联系信息
        val contactCursor = context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        var count: Int = 0

        // A null cursor and an empty one both take the else branch, which fires onBackFinished but
        // sends no finished progress update.
        if (contactCursor != null && contactCursor.count > 0) {
            loadData.totalCount = contactCursor.count
            onProgressUpdate?.invoke(loadData)

            contactCursor.moveToFirst()
            count = contactCursor!!.count
            if (count > 0) {
                // currentPosition is reported before each read, so the last value a listener sees
                // is count - 1.
                for (x in 0..count - 1) {
                    if (isCancel) break
                    loadData.currentPosition = x
                    onProgressUpdate?.invoke(loadData)
                    readVcard(contactCursor)
                    contactCursor.moveToNext();
                }
                // The cursor is closed before the cancel check, so a cancelled run also releases
                // it.
                contactCursor.close();
                loadData.totalCount = vCard?.size!!
                onProgressUpdate?.invoke(loadData)
                // On cancel nothing is written, onBackFinished is not called and finished stays
                // false.
                if (isCancel) {
                    return
                }
                // vCards are joined in cursor order with nothing added between them.
                var vcardString: String = ""
                vCard?.let {
                    for (vcard in vCard!!) {
                        vcardString += vcard
                    }
                }

                if (pfFile is DocumentPFFile) {
                    var fileContact = pfFile.createFile(vfileName!!)
                    try {
                        val fp =
                            context.contentResolver.openOutputStream(fileContact.uri!!)!!
                        fp.use { fp.write(vcardString.toByteArray()) }
                    } catch (e: IOException) {
                        loadData.finished = true
                    }
                }

                if (pfFile is NSPFile) {
                    // For NSPFile the text is first written to a temporary file in the external
                    // folder, copied to the target, then deleted.
                    val fileFromUri = DevicePFFile(BaseFileActivity.getExternalFolder(context))
                    var tempFile = fileFromUri.createContact(context, vfileName!!, vcardString)
                    pfFile.copyFile(context, tempFile)
                    tempFile.deleteFile()
                }


                // This is reached even when the document write hit an I/O error, which the catch
                // above marks as finished; the date is then left as it was.
                if (!loadData.finished) PrefHelper(context).lastModifyContact = lastModifyDate
                // onBackFinished runs before the final progress update that carries finished =
                // true.
                loadData.finished = true
                onBackFinished?.invoke()
                onProgressUpdate?.invoke(loadData)

            }


        } else {
            onBackFinished?.invoke()
            Log.d("cacaca", "No Contacts in Your Phone")
        }
    }

    // Reads the contact's vCard; an empty read is retried with a growing delay.
    @JvmOverloads
    @Throws(IOException::class)
    fun readVcard(contactCursor: Cursor, retryCnt: Int = 0) {
        // Uses the row the cursor currently points at, so the caller must have moved the cursor to
        // a valid row.
        var cursorIndex = contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
        val vcardDataName = contactCursor.getString(cursorIndex)
        val contactUri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_VCARD_URI,
            vcardDataName
        )
        var fd: AssetFileDescriptor? = null
        var fin: FileInputStream? = null
        try {
            fd = context.contentResolver.openAssetFileDescriptor(contactUri, "r")
            fin = fd!!.createInputStream()
            // The stream is read to its end, however little of it available() reports.
            val buf = fin!!.readBytes()
            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
            var str = String(buf)
            if (str.isBlank()) {
                // The delay grows by 100 ms per attempt (0, 100, 200 ms); after the third retry the
                // contact is left out. Both handles are closed before the retry opens new ones.
                if (retryCnt == 3) return
                Thread.sleep(100L * retryCnt)
                fd!!.close()
                fin!!.close()
                readVcard(contactCursor, retryCnt + 1)
            } else {

                vCard!!.add(str)

            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, so that contact is left out and exportVcard
            // goes on with the next row.
            e.printStackTrace()
        } finally {
            fd?.close()
            fin?.close()
        }
    }


    fun setOnBackupFinish(callback: () -> Unit) {
        onBackFinished = callback
    }

    fun setOnProgressUpdate(callback: (LoadingData) -> Unit) {
        onProgressUpdate = callback
    }

    /**
     * Checked once per contact in exportVcard's loop, so a read already in progress still
     * completes.
     */
    fun setCancel(cancel: Boolean) {
        isCancel = cancel
    }
}
