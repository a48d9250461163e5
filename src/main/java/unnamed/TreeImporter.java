/*
 * Walks the chosen tree depth-first through the documents provider, starting at the tree root with
 * an empty relative path. Each folder's path is passed to StoragePaths.getDirectory, and each file
 * is streamed into the directory returned for its parent path through an 8 KB buffer. Both
 * LiveData fields must be set before run starts, since run posts to them without a check.
 * cancelled, set from another thread, stops the walk between entries, and a cancelled run still
 * posts the count reached so far.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.lifecycle.MutableLiveData;

import com.zalvevik.gba.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a chosen document tree (the app folder of an older version) into the app's storage folder, keeping the
 * relative paths. Each file's path is posted to progressCallback before it is copied; at the end
 * doneCallback gets the number of files copied, or the IOException that stopped the copy.
 */
public final class TreeImporter implements Runnable {
    public final Uri treeUri;
    public final ContentResolver resolver;
    public MutableLiveData<String> progressCallback;
    public MutableLiveData<Object> doneCallback;
    public volatile boolean cancelled;
    private int copied;

    public TreeImporter(Context context, Uri treeUri) {
        this.treeUri = treeUri;
        this.resolver = context.getContentResolver();
    }

    @Override
    public void run() {
        try {
            copyChildren(DocumentsContract.getTreeDocumentId(treeUri), "");
            doneCallback.postValue(copied);
        } catch (IOException e) {
            doneCallback.postValue(e);
        }
    }

    private void copyChildren(String parentId, String path) throws IOException {
        String[] projection = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri, parentId), projection, null, null, null)) {
            // A null cursor copies nothing. cancelled is checked before each child, so a file
            // already being copied finishes first.
            while (cursor != null && cursor.moveToNext() && !cancelled) {
                String name = cursor.getString(1);
                // Paths are relative to the tree root. For example, b.sav inside folder a gives
                // a/b.sav, and a file at the root gives just b.sav.
                String childPath = path.isEmpty() ? name : path + "/" + name;
                if (Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    StoragePaths.getDirectory(childPath);
                    copyChildren(cursor.getString(0), childPath);
                    continue;
                }
                // postValue keeps only the latest value until the main thread runs, so an observer
                // may skip some paths.
                progressCallback.postValue(childPath);
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0));
                try (InputStream in = resolver.openInputStream(uri);
                     OutputStream out = new FileOutputStream(
                             new File(StoragePaths.getDirectory(path), name))) {
                    byte[] buffer = new byte[8192];
                    // Writes only the n bytes each read returns, and stops once read returns -1 or
                    // 0.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // The file is counted only after both streams have closed without error. A failing
                // file is never counted and its IOException ends the whole walk.
                copied++;
            }
        }
    }
}
