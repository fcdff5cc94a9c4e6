// Stands in for the WorkManager 1.0-alpha start-up ContentProvider (not served): declared in the
// manifest, it is created at process start before the Application and records the application
// context for WorkManager. It serves no data.
package androidx.work;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class WorkManagerInitializer extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Only the context is recorded, unlike WorkManager's initializer, which also builds its
        // configuration, database and schedulers here.
        WorkManager.applicationContext = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
