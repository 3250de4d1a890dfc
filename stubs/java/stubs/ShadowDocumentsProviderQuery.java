// Stands in for the part of Android's ContentResolver-to-DocumentsProvider path that Robolectric
// lacks: the 5- and 6-argument queries (DocumentFile's, a child listing's) reach DocumentsProvider's
// pre-O queries, which only throw; Android answers them through the Bundle query.
package stubs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProviderQuery {
    @RealObject private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal signal) {
        return provider.query(uri, projection, (Bundle) null, signal);
    }
}
