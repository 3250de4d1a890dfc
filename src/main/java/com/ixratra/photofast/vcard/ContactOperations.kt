/*
 * Parses vCard text with plain string handling and writes each card to the contacts provider.
 * startRestore reads the whole file, cuts it into cards with a regex, and runs unfold, parseLine
 * and insertContact on each card in that order. One LoadingData is updated after every card.
 * parseLine decodes quoted-printable values, and insertContact unescapes values before building
 * one batch per card. A failing card is skipped but still counted, and properties other than N,
 * FN, TEL and EMAIL are parsed and then ignored.
 */
package com.ixratra.photofast.vcard

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.ixratra.photofast.data.LoadingData
import com.ixratra.photofast.file.PFFile
import com.ixratra.photofast.utility.FileUtil
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Restores a .vcf written by ContactBackup (the system's vCard 2.1 or 3.0 export) into the device
 * contacts. Each card becomes one local raw contact with its name, phones and e-mails. Runs on the
 * calling thread and returns when every card is handled.
 */
class ContactOperations(val context: Context) {
    /**
     * Receives the same LoadingData after counting, after each card and once at the end.
     */
    private var onUpdate: ((LoadingData) -> Unit)? = null

    fun setOnUpdate(callback: (LoadingData) -> Unit) {
        onUpdate = callback
    }

    /**
     * A null file skips parsing but still reports finished, with a total of 0.
     */
    fun startRestore(file: PFFile?) {
        val data = LoadingData()
        try {
            if (file != null) {
                // The whole file is held in memory as UTF-8 text; quoted-printable values get
                // their own charset later in parseLine.
                val text = FileUtil(context).getInputStream(file).use { String(it.readBytes(), Charsets.UTF_8) }
                // The lazy group with DOT_MATCHES_ALL makes each BEGIN to the next END one card
                // across lines, and text outside cards is ignored.
                val cards = Regex("BEGIN:VCARD(.*?)END:VCARD", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                    .findAll(text).map { it.groupValues[1] }.toList()
                data.totalCount = cards.size
                onUpdate?.invoke(data)
                for (card in cards) {
                    try {
                        // Lines that parseLine rejects are dropped before the insert.
                        insertContact(unfold(card).mapNotNull { parseLine(it) })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Failed cards are counted too, so the position still reaches the total.
                    data.currentPosition++
                    onUpdate?.invoke(data)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This is set even after an exception, so the listener always sees an end.
        data.finished = true
        onUpdate?.invoke(data)
    }

    /**
     * name is the property name without its group prefix; types holds the upper-cased parameter
     * values.
     */
    private class Property(val name: String, val types: List<String>, val value: String)

    /**
     * Joins continuation lines: a leading space or tab continues the previous line, and a
     * quoted-printable line ending in "=" runs on into the next one.
     */
    private fun unfold(card: String): List<String> {
        val lines = ArrayList<String>()
        for (line in card.split(Regex("\r\n|\r|\n"))) {
            val last = lines.lastOrNull()
            // Folding: "NOTE:ab" followed by " cd" gives "NOTE:abcd", and only the one leading
            // blank is removed.
            if (last != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                lines[lines.size - 1] = last + line.substring(1)
            } else if (last != null && last.endsWith("=") && last.substringBefore(':').contains("QUOTED-PRINTABLE", true)) {
                lines[lines.size - 1] = last.dropLast(1) + line
            } else if (line.isNotBlank()) {
                lines.add(line)
            }
        }
        return lines
    }

    /**
     * "item1.TEL;TYPE=CELL,VOICE:123" (3.0) and "TEL;CELL;ENCODING=QUOTED-PRINTABLE:=31" (2.1) give
     * the name, the upper-case types and the decoded value.
     */
    private fun parseLine(line: String): Property? {
        val colon = line.indexOf(':')
        // A line with no colon, or nothing before it, is not a property.
        if (colon <= 0) return null
        val params = line.substring(0, colon).split(';')
        val types = ArrayList<String>()
        var charset = "UTF-8"
        var quotedPrintable = false
        for (param in params.drop(1)) {
            val key = param.substringBefore('=').uppercase()
            // A parameter without "=" is its own value, so the 2.1 form "CELL" adds CELL to types
            // just as the 3.0 form "TYPE=CELL" does.
            val value = param.substringAfter('=', param).uppercase()
            when (key) {
                "CHARSET" -> charset = value
                "ENCODING" -> quotedPrintable = value == "QUOTED-PRINTABLE"
                "QUOTED-PRINTABLE" -> quotedPrintable = true
                else -> types.addAll(value.split(','))
            }
        }
        var value = line.substring(colon + 1)
        if (quotedPrintable) value = decodeQuotedPrintable(value, charset)
        // "item1.TEL" gives "TEL", because the group prefix is dropped.
        return Property(params[0].substringAfterLast('.').uppercase(), types, value)
    }

    private fun decodeQuotedPrintable(value: String, charset: String): String {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            // Two characters must follow "=": in "A=3" the "=" is kept as it is, and a non-hex
            // pair is also copied literally.
            val hex = if (value[i] == '=' && i + 2 < value.length) value.substring(i + 1, i + 3).toIntOrNull(16) else null
            if (hex != null) {
                // Decoded bytes are collected first and decoded together, so "=C3=A9" becomes one
                // character under UTF-8.
                out.write(hex)
                i += 3
            } else {
                // A literal character is added as its UTF-8 bytes.
                out.write(value[i].toString().toByteArray(Charsets.UTF_8))
                i++
            }
        }
        // Falls back to UTF-8 when the named charset is not supported.
        return String(out.toByteArray(), if (Charset.isSupported(charset)) Charset.forName(charset) else Charsets.UTF_8)
    }

    /**
     * Splits a structured value on ";" not escaped with "\", then unescapes each part.
     */
    private fun splitValue(value: String): List<String> =
        value.split(Regex("(?<!\\\\);")).map { unescape(it) }

    /**
     * Runs on the parts that are already split, so "Doe\, Jr" gives "Doe, Jr".
     */
    private fun unescape(value: String): String =
        value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\")

    /**
     * Index 0 of ops is the raw contact insert, and every data row refers back to its id with
     * withValueBackReference(..., 0), so that insert must stay first.
     */
    private fun insertContact(properties: List<Property>) {
        val ops = ArrayList<ContentProviderOperation>()
        // A null account type and name make a local contact that is not tied to any sync account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, null)
            .withValue(RawContacts.ACCOUNT_NAME, null)
            .build())
        // N is "family;given;middle;prefix;suffix"; FN is the display name.
        val name = properties.firstOrNull { it.name == "N" }?.let { splitValue(it.value) } ?: listOf()
        // FN is unescaped but not split; a card with neither FN nor a non-blank N part gets no
        // name row.
        val displayName = properties.firstOrNull { it.name == "FN" }?.let { unescape(it.value) }
        // Empty parts are written as null, so N "Doe;John;;Mr.;" fills family Doe, given John and
        // prefix Mr.
        if (!displayName.isNullOrBlank() || name.any { it.isNotBlank() }) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, displayName)
                .withValue(StructuredName.FAMILY_NAME, name.getOrNull(0)?.takeIf { it.isNotEmpty() })
                .withValue(StructuredName.GIVEN_NAME, name.getOrNull(1)?.takeIf { it.isNotEmpty() })
                .withValue(StructuredName.MIDDLE_NAME, name.getOrNull(2)?.takeIf { it.isNotEmpty() })
                .withValue(StructuredName.PREFIX, name.getOrNull(3)?.takeIf { it.isNotEmpty() })
                .withValue(StructuredName.SUFFIX, name.getOrNull(4)?.takeIf { it.isNotEmpty() })
                .build())
        }
        // Every TEL and EMAIL becomes its own row, duplicates included.
        for (property in properties) {
            when (property.name) {
                "TEL" -> ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, unescape(property.value))
                    .withValue(Phone.TYPE, phoneType(property.types))
                    .build())
                "EMAIL" -> ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, unescape(property.value))
                    .withValue(Email.TYPE, when {
                        "HOME" in property.types -> Email.TYPE_HOME
                        "WORK" in property.types -> Email.TYPE_WORK
                        "CELL" in property.types -> Email.TYPE_MOBILE
                        else -> Email.TYPE_OTHER
                    })
                    .build())
            }
        }
        // One batch per card, so a failing card leaves the cards before it in place.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
    }

    /**
     * The first match wins: "WORK,FAX" gives TYPE_FAX_WORK, "CELL,HOME" gives TYPE_MOBILE, and a
     * FAX without WORK becomes a home fax.
     */
    private fun phoneType(types: List<String>): Int = when {
        "FAX" in types && "WORK" in types -> Phone.TYPE_FAX_WORK
        "FAX" in types -> Phone.TYPE_FAX_HOME
        "CELL" in types -> Phone.TYPE_MOBILE
        "PAGER" in types -> Phone.TYPE_PAGER
        "HOME" in types -> Phone.TYPE_HOME
        "WORK" in types -> Phone.TYPE_WORK
        "MAIN" in types -> Phone.TYPE_MAIN
        else -> Phone.TYPE_OTHER
    }
}
