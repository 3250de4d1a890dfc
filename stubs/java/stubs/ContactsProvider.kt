/*
 * Stands in for Android's contacts provider (authority com.android.contacts). Each raw contact is
 * one contact (lookup key "k<id>"); its data rows hold the name, numbers and e-mails. Serves
 * Contacts, RawContacts and Data, the inserts of a restore (applyBatch), and each contact's vCard,
 * built from its rows, at Contacts.CONTENT_VCARD_URI/<lookup key>.
 */
package stubs

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.io.File

class ContactsProvider : SqlProvider(
    "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)",
    "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, " +
        (1..15).joinToString { "data$it" } + ")",
    "CREATE VIEW contacts AS SELECT r._id AS _id, 'k' || r._id AS lookup, (SELECT data1 FROM data " +
        "WHERE raw_contact_id = r._id AND mimetype = '${StructuredName.CONTENT_ITEM_TYPE}') AS display_name FROM raw_contacts r",
    "CREATE VIEW data_view AS SELECT data.*, c._id AS contact_id, c.lookup, c.display_name FROM data " +
        "JOIN contacts c ON c._id = data.raw_contact_id"
) {
    override fun view(uri: Uri) = if (table(uri) == "data") "data_view" else table(uri)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val card = StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n")
        db.rawQuery("SELECT mimetype, data1, data2, data3, data4, data5, data6 FROM data WHERE raw_contact_id = ? ORDER BY _id",
            arrayOf(uri.lastPathSegment!!.removePrefix("k"))).use {
            while (it.moveToNext()) card.append(when (it.getString(0)) {
                StructuredName.CONTENT_ITEM_TYPE ->
                    "N:" + listOf(3, 2, 5, 4, 6).joinToString(";") { i -> escape(it.getString(i)) } + "\r\nFN:${escape(it.getString(1))}\r\n"
                Phone.CONTENT_ITEM_TYPE -> "TEL;TYPE=${PHONE_TYPES[it.getInt(2)] ?: "VOICE"}:${it.getString(1)}\r\n"
                Email.CONTENT_ITEM_TYPE -> "EMAIL;TYPE=${EMAIL_TYPES[it.getInt(2)] ?: "INTERNET"}:${it.getString(1)}\r\n"
                else -> ""
            })
        }
        val file = File.createTempFile("contact", ".vcf", context!!.cacheDir)
        file.writeText(card.append("END:VCARD\r\n").toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun escape(value: String?) = (value ?: "").replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")

    companion object {
        private val PHONE_TYPES = mapOf(Phone.TYPE_MOBILE to "CELL", Phone.TYPE_HOME to "HOME", Phone.TYPE_WORK to "WORK")
        private val EMAIL_TYPES = mapOf(Email.TYPE_HOME to "HOME", Email.TYPE_WORK to "WORK")

        fun install() = install(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }
}
