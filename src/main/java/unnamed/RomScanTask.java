/*
 * Walks a user-picked document tree breadth-first, collecting each non-directory document with its
 * type, name, size and modification time, then imports each one by file extension. Names ending in
 * .sav go to the save importer, .ips and .ups to the patch importer, and all others to the ROM
 * importer, the only kind that is counted. A percentage is posted after each file, and at the end
 * the number of imported ROMs is posted, or -1 when a SecurityException occurs on API 30 and
 * above.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.zalvevik.gba.RomListActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public final class RomScanTask implements Runnable {

    public final RomListActivity activity;
    public final CallbackHolder doneCallback;
    public final ContentResolver resolver;
    public final CallbackHolder progressCallback;
    public final Uri treeUri;

    public RomScanTask(RomListActivity activity, ContentResolver resolver, Uri treeUri, CallbackHolder doneCallback, CallbackHolder progressCallback) {
        this.activity = activity;
        this.resolver = resolver;
        this.treeUri = treeUri;
        this.doneCallback = doneCallback;
        this.progressCallback = progressCallback;
    }

    @Override
    public final void run() {
        // These column indexes follow the order of the projection array below.
        int TREE_DOCUMENT_COL_ID = 0;
        int TREE_DOCUMENT_COL_MIME_TYPE = 1;
        int TREE_DOCUMENT_COL_DISPLAY_NAME = 2;
        int TREE_DOCUMENT_COL_SIZE = 3;
        int TREE_DOCUMENT_COL_LAST_MOD = 4;
        String[] TREE_DOCUMENT_PROJECTION = new String[]{"document_id", "mime_type", "_display_name", "_size", "last_modified"};

        final String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);
        final Uri rootUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocId);
        final ArrayList<RomFile> loadedRoms = new ArrayList<>();
        // Directories are added at the back and taken from the front, so the tree is scanned level
        // by level.
        final LinkedList<Uri> scanList = new LinkedList<>();
        scanList.addLast(rootUri);

        int importCount = 0;
        while (!scanList.isEmpty()) {
            Uri dirUri = scanList.removeFirst();
            try (Cursor cursor = resolver.query(dirUri, TREE_DOCUMENT_PROJECTION, null, null, null)) {
                while (cursor.moveToNext()) {
                    String docId = cursor.getString(TREE_DOCUMENT_COL_ID);
                    String mimeType = cursor.getString(TREE_DOCUMENT_COL_MIME_TYPE);
                    String displayName = cursor.getString(TREE_DOCUMENT_COL_DISPLAY_NAME);
                    long fileSize = cursor.getLong(TREE_DOCUMENT_COL_SIZE);
                    long lastModified = cursor.getLong(TREE_DOCUMENT_COL_LAST_MOD);

                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                        // Subdirectories are queued as child-listing URIs, not as document URIs,
                        // so that the next pass can query their contents.
                        Uri subTreeUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
                        scanList.addLast(subTreeUri);
                        continue;
                    }

                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                    RomFile file = new RomFile(documentUri);
                    file.mimeType = mimeType;
                    file.displayName = displayName;
                    file.size = fileSize;
                    file.lastModified = lastModified;
                    loadedRoms.add(file);
                }
            }
        }

        int itemCount = loadedRoms.size();
        int progress = 0;
        // With no files the loop is skipped, so a zero itemCount is never used as a divisor and 0
        // is posted as the result.
        for (RomFile file : loadedRoms) {
            String nameLc;
            try {
                nameLc = file.displayName.toLowerCase();
                if (nameLc.endsWith(".sav")) {
                    RomListActivity.importSave(resolver, file);
                } else if (nameLc.endsWith(".ips") || nameLc.endsWith(".ups")) {
                    activity.importPatch(file);
                } else {
                    activity.importRom(resolver, file);
                    // importCount grows only when importRom returns without throwing.
                    importCount++;
                }
            } catch (SecurityException e) {
                // On API 30+ a lost permission aborts the whole scan
                if (Build.VERSION.SDK_INT >= 30) {
                    doneCallback.post(-1);
                    return;
                }
            } catch (IOException ignored) {}
            // Progress also advances for files whose import threw IOException, or
            // SecurityException below API 30; with 4 files the posted values are 25, 50, 75 and
            // 100.
            progress += 100;
            progressCallback.post(progress / itemCount);
        }

        doneCallback.post(importCount);
    }
}
