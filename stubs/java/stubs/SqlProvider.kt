/*
 * Stand-in base for the system content providers that Robolectric lacks (contacts, calendar): one
 * in-memory SQLite database whose tables and views are named by the first segment of a URI's path.
 * Queries, inserts, updates and deletes run on them as asked; values go in as parameters.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.robolectric.Robolectric

abstract class SqlProvider(private vararg val schema: String) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach { db.execSQL(it) }
        return true
    }

    /** Where rows of this URI are written. */
    protected open fun table(uri: Uri): String = uri.pathSegments[0]

    /** Where rows of this URI are read (a view may join more). */
    protected open fun view(uri: Uri): String = table(uri)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(view(uri), projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), "_id", values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(table(uri), values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db.delete(table(uri), selection, args)

    override fun getType(uri: Uri): String? = null

    companion object {
        /** Registers a provider under its authority for the running test, as the system would. */
        fun <T : ContentProvider> install(type: Class<T>, authority: String): T =
            Robolectric.buildContentProvider(type).create(ProviderInfo().also {
                it.authority = authority
                it.name = type.name
                it.exported = true
            }).get()
    }
}
