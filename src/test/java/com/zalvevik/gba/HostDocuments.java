package com.zalvevik.gba;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * The system's documents provider as a picker hands out its documents: the files under a folder,
 * with their paths below it as document ids, listed and opened as a documents app does
 * (Robolectric's resolver cannot query a DocumentsProvider in the pre-O form the app uses).
 */
public class HostDocuments extends ContentProvider {
  /**
   * Static because the resolver creates the provider itself; tests set the folder before any query
   * or open.
   */
  static File parent;

  static File file(Uri uri) {
    // A document id is a path below parent, so the ids written by query map back to the same file.
    return new File(parent, DocumentsContract.getDocumentId(uri));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    // Columns added by name are dropped when they are not in the caller's projection.
    MatrixCursor cursor = new MatrixCursor(projection);
    File file = file(uri);
    // A uri ending in "children" lists the folder's entries. Any other uri describes the single
    // document it names.
    File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[] {file};
    for (File f : files) {
      // The id is made relative to parent so that file() can resolve it again.
      cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parent.toPath().relativize(f.toPath()).toString())
          .add(Document.COLUMN_DISPLAY_NAME, f.getName())
          .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // parseMode turns the mode string, such as "r", into open flags.
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * Only query and openFile are served; type, insert, delete and update do nothing.
   */
  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
