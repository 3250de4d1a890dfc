// Stands in for Android's media provider (authority "media"): MediaStore.Files rows are computed at
// each query from the files under the phone's external storage folder, and the query's own
// projection, selection and order run on them in SQLite.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.Files.FileColumns
import android.webkit.MimeTypeMap

/**
 * Each query fills a fresh in-memory table, one row per visible file, and returns a copy of the
 * selected rows, so _id is renumbered on every query.
 */
class MediaProvider : ContentProvider() {
    private val types = mapOf(FileColumns.MEDIA_TYPE_IMAGE to "jpg jpeg png gif bmp webp heic",
        FileColumns.MEDIA_TYPE_AUDIO to "mp3 m4a aac wav flac ogg", FileColumns.MEDIA_TYPE_VIDEO to "mp4 3gp mkv mov avi webm")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT," +
            " media_type INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER)")
        val root = Environment.getExternalStorageDirectory()
        root.walk().onEnter { it == root || !it.name.startsWith(".") }.filter { it.isFile && !it.name.startsWith(".") }.forEach {
            val ext = it.extension.lowercase()
            db.insert("files", null, ContentValues().apply {
                put(FileColumns.DATA, it.absolutePath)
                put(FileColumns.DISPLAY_NAME, it.name)
                put(FileColumns.TITLE, it.nameWithoutExtension)
                put(FileColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext))
                put(FileColumns.MEDIA_TYPE, types.entries.firstOrNull { ext in it.value.split(" ") }?.key ?: FileColumns.MEDIA_TYPE_NONE)
                put(FileColumns.SIZE, it.length())
                put(FileColumns.DATE_ADDED, it.lastModified() / 1000)
                put(FileColumns.DATE_MODIFIED, it.lastModified() / 1000)
                put(FileColumns.DATE_TAKEN, it.lastModified())
            })
        }
        return db.query("files", projection, selection, args, null, null, sortOrder).use { c ->
            MatrixCursor(c.columnNames).apply {
                while (c.moveToNext()) addRow(Array(c.columnCount) { if (c.getType(it) == Cursor.FIELD_TYPE_INTEGER) c.getLong(it) else c.getString(it) })
            }
        }.also { db.close() }
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Writes do nothing here, returning null or 0, unlike Android's provider, which changes its
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
