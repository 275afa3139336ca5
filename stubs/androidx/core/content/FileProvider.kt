/*
 * Stands in for androidx.core's FileProvider: a ContentProvider that shares files under the roots named
 * in its android.support.FILE_PROVIDER_PATHS meta-data XML (files-path, cache-path,
 * external-files-path, external-cache-path) as content://authority/root-name/path URIs.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    /**
     * Unlike the library's FileProvider, whose attachInfo throws when the provider is exported or
     * does not grant URI permissions, this stub checks neither.
     */
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileForUri(context!!, uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            // A requested column other than display name or size is kept with a null value,
            // whereas the library drops unknown columns from the cursor.
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileForUri(context!!, uri).extension) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileForUri(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        if (fileForUri(context!!, uri).delete()) 1 else 0

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.removePrefix(root.path).removePrefix("/"), "/"))
                .build()
        }

        private fun fileForUri(context: Context, uri: Uri): File {
            val root = roots(context, uri.authority!!)[uri.pathSegments.first()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
            if (!file.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond configured root")
            return file
        }

        /** Root name to canonical directory, read from the provider's paths XML. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = context.resources.getXml(info.metaData.getInt(META_DATA_FILE_PROVIDER_PATHS))
            val roots = HashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only these four tags make roots; the library also reads root-path, external-path
                // and external-media-path, which are skipped here.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return roots
        }
    }
}
