// Stands in for the phone's media store (MediaStore, authority "media"), which Robolectric lacks.
// A test registers it with Robolectric.setupContentProvider and puts rows per kind ("images",
// "video", "audio", as in content://media/external/<kind>/media); queries answer them with the
// asked columns, and an insert gets the next id.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class MediaStoreStub : ContentProvider() {
    val rows = HashMap<String, List<Map<String, Any?>>>()
    private var nextId = 100L

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { rows[uri.pathSegments[1]]?.forEach { r -> addRow(projection!!.map { r[it] }) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, nextId++)

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
