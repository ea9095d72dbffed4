package app.books.util.uri;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Turns a folder picked in the system tree picker (ACTION_OPEN_DOCUMENT_TREE) into a file path.
 */
public final class UriPathResolver {

    /**
     * A tree document id is "volume:relative/path": "primary" is the shared storage, any other
     * volume is mounted under /storage. Returns null for anything else.
     */
    public static String resolve(Uri uri, Context context) {
        if (uri == null || !DocumentsContract.isTreeUri(uri)) {
            return null;
        }
        String[] parts = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
        if (parts.length < 2) {
            return null;
        }
        File volume = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory() : new File("/storage", parts[0]);
        return parts[1].isEmpty() ? volume.getPath() : new File(volume, parts[1]).getPath();
    }
}
