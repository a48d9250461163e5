/*
 * Runs a two-way sync between the local save directory and a Drive folder named "MyBoy", for the
 * account stored in the "syncAccount" preference. onPerformSync builds or reuses a Drive client
 * and calls performSync, which resolves the folder, pulls remote state into the local "files"
 * table (a full listing when no change token is stored, otherwise the change feed), saves the new
 * token, and then calls reconcileFiles to push queued deletions, upload newer or unknown local
 * files and download remote-only ones. Each "files" row holds a remote id, name, local baseline
 * timestamp and head revision, and that baseline decides which side changed. The volatile
 * cancelled flag, set by onSyncCanceled, is polled between items and cleared after every sync.
 * Progress and outcome codes go to registered Messengers through notifyClients.
 */
package unnamed;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.zalvevik.gba.R;
import com.zalvevik.gba.StoragePaths;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GoogleDriveSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Only the drive.file scope is requested, which limits the client to files this app created or
     * opened.
     */
    public final static String[] scopes = {"https://www.googleapis.com/auth/drive.file"};

    /**
     * Process-wide adapter handed out by getInstance; the constructor itself does not set it.
     */
    public static GoogleDriveSyncAdapter instance;

    /**
     * Client Messengers that receive progress messages; they are read and changed only inside the
     * synchronized notifyClients and registerClient.
     */
    public final ArrayList<Messenger> messengers = new ArrayList<>();

    /**
     * Opens the database holding the "files" rows (id, name, last_modified, revision) and the
     * "deletions" queue of ids.
     */
    public final SyncDatabaseHelper dbHelper;

    /**
     * Volatile because the framework's cancel callback runs on another thread; the sync loops poll
     * it and return early, and onPerformSync clears it once the run ends.
     */
    public volatile boolean cancelled;

    /**
     * Account the current drive client was built for; when the stored account differs, the client
     * is rebuilt.
     */
    public String accountName;
    public Drive drive;

    public GoogleDriveSyncAdapter(Context context) {
        super(context, true);
        dbHelper = new SyncDatabaseHelper(this, getContext());
    }

    /**
     * Synchronized so concurrent callers share one adapter; only the first caller's context is
     * used, and later contexts are ignored.
     */
    public static synchronized GoogleDriveSyncAdapter getInstance(Context context) {
        GoogleDriveSyncAdapter result;
        if ((result = instance) == null) {
            instance = result = new GoogleDriveSyncAdapter(context);
        }
        return result;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The account is the one the settings store, not the Account argument. With no stored
        // name, nothing is synced.
        String accountName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("syncAccount", null);

        if (accountName == null) {
            return;
        }

        Log.d("myboy-sync", "Performing sync for account: " + accountName);
        
        // The client is built only when none exists yet or the stored account has changed since
        // the last build; otherwise the credential and transport are reused.
        if (drive == null || !accountName.equals(this.accountName)) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getContext(), Arrays.asList(scopes));
            credential.setBackOff(new ExponentialBackOff());
            credential.setSelectedAccount(new Account(accountName, "com.google"));
            Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential).setApplicationName("myboy");
            // The "driveUrl" setting points the client at another Drive service; unset, it is Google's.
            String rootUrl = getContext().getSharedPreferences("sync", Context.MODE_PRIVATE).getString("driveUrl", null);
            if (rootUrl != null) {
                builder.setRootUrl(rootUrl);
            }
            drive = builder.build();
            this.accountName = accountName;
        }

        // Clients get SYNC_THREAD_STARTED with arg1 0 and, later, SYNC_THREAD_FINISHED with the
        // result code in arg1.
        notifyClients(SYNC_THREAD_STARTED, 0, null);

        // Stays 3 when an I/O error ends the sync
        int result = 3;
        try {
            performSync(syncResult, extras);
            // A sync that sees the cancel flag returns normally instead of throwing, so the flag
            // alone separates a cancelled run from a finished one.
            result = cancelled ? SYNC_THREAD_CANCELLED : SYNC_THREAD_FINISHED;
        } catch (UserRecoverableAuthIOException e) {
            // These two catches must stay ahead of the IOException catch because both exception
            // types are IOException subtypes; performSync has already posted the auth
            // notification.
            result = SYNC_THREAD_REQUIRE_USER_ACTION;
        } catch (HttpResponseException e) {
            result = SYNC_THREAD_HTTP_ERROR;
        } catch (IOException e) {
            // Already counted and logged by performSync
        } catch (Throwable e) {
            e.printStackTrace();
            result = SYNC_THREAD_UNHANDLED_ERROR;
        }

        Log.d("myboy-sync", "Sync finished: " + result);
        notifyClients(SYNC_THREAD_FINISHED, result, null);

        // Cleared after reporting, so a cancel aimed at this run does not stop the next one.
        cancelled = false;
    }

    @Override
    public void onSyncCanceled() {
        cancelled = true;
    }

    /**
     * Resolves the folder first because a stored change token only fits the folder it was recorded
     * with; it then pulls remote changes, saves the token, and pushes local changes. The
     * upload-only flag skips the pull and the download-only flag skips the push. Each IOException
     * is counted in syncResult and rethrown.
     */
    public void performSync(SyncResult syncResult, Bundle extras) throws IOException {
        SharedPreferences preferences = getContext().getSharedPreferences("sync", Context.MODE_PRIVATE);

        try {
            File localDirectory;

            String folderId = getOrCreateFolderId();
            String changesPageToken = preferences.getString("changesPageToken", null);

            // A folder id that differs from the stored one (first run, or a recreated folder)
            // drops the token, so a full listing rebuilds the table.
            if (!folderId.equals(preferences.getString("folderId", null))) {
                preferences.edit().remove("changesPageToken").putString("folderId", folderId).apply();
                changesPageToken = null;
            }

            if (cancelled) {
                return;
            }

            localDirectory = StoragePaths.getDirectory("save");

            if (!extras.getBoolean(SYNC_FLAG_UPLOAD_ONLY, false)) {
                if (changesPageToken == null) {
                    // With no token the table's contents can't be trusted, so both tables are
                    // emptied before the full listing refills them.
                    SQLiteDatabase database = dbHelper.getWritableDatabase();

                    database.delete("files", null, null);
                    database.delete("deletions", null, null);

                    // The start token is taken before the listing runs, so changes made while
                    // listing are replayed on the next sync instead of being missed.
                    changesPageToken = drive.changes().getStartPageToken().execute().getStartPageToken();

                    fullSyncInTransaction(folderId, localDirectory, syncResult);
                } else {
                    changesPageToken = syncChanges(folderId, localDirectory, changesPageToken, syncResult);
                }

                // Returning here leaves the old token in place, so the same changes are fetched
                // again; syncChanges also returns null on cancel, and that null must never be
                // stored.
                if (cancelled) {
                    return;
                }

                preferences.edit().putString("changesPageToken", changesPageToken).apply();
            }

            if (extras.getBoolean(SYNC_FLAG_DOWNLOAD_ONLY, false)) {
                return;
            }

            reconcileFiles(localDirectory, folderId);
        } catch (UserRecoverableAuthIOException e) {
            // The recovery intent (user consent) is wrapped in a notification, and the exception
            // is rethrown so onPerformSync reports SYNC_THREAD_REQUIRE_USER_ACTION.
            e.printStackTrace();
            syncResult.stats.numAuthExceptions++;

            Context context = getContext();
            // NEW_TASK is required because the activity is launched from a non-activity context.
            Intent intent = e.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Notification channels exist only from Android O onward; creating a channel that
            // already exists has no extra effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = context.getString(R.string.notification_channel_sync_error);
                NotificationChannel channel = new NotificationChannel("sync-error", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync-error");
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(context.getString(R.string.sync_failed_message_auth, accountName));
            builder.setContentTitle(context.getString(R.string.sync_failed_title));
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            builder.setCategory(NotificationCompat.CATEGORY_ERROR);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes a repeated auth failure replace the earlier notification
            // instead of stacking a second one.
            notificationManager.notify(1, builder.build());

            throw e;
        } catch (IOException e) {
            // Counted here for the framework's SyncResult; onPerformSync then swallows it and
            // keeps result 3.
            e.printStackTrace();
            syncResult.stats.numIoExceptions++;
            throw e;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public String syncChanges(String folderId, File localDirectory, String changesPageToken, SyncResult syncResult) throws IOException {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        String[] proj = {"name", "last_modified", "revision"};
        String[] args = new String[1];
        ContentValues values = new ContentValues();

        // The input token is kept until a page carries newStartPageToken, which normally comes
        // only on the last page; earlier pages give nextPageToken instead.
        String newStartPageToken = changesPageToken;

        do {
            ChangeList changeList = drive.changes().list(changesPageToken)
                    .setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file(id, name, parents, trashed, modifiedTime, headRevisionId, md5Checksum))")
                    .execute();
            
            for (Change change : changeList.getChanges()) {
                if (cancelled) {
                    return null;
                }

                String fileId = change.getFileId();
                com.google.api.services.drive.model.File file = change.getFile();

                // A change counts as a deletion when the file was removed, was trashed, or no
                // longer lists the sync folder among its parents (moved out of it).
                boolean delete = change.getRemoved() || file.getTrashed();

                if (!delete) {
                    delete = true;
                    for (String parent : file.getParents()) {
                        if (folderId.equals(parent)) {
                            delete = false;
                            break;
                        }
                    }
                }

                // Unsafe names are skipped only for files that are kept; deletions go ahead
                // because they act on the name already stored.
                if (!delete && !isPlainFileName(file.getName())) {
                    Log.w("myboy-sync", "Invalid file name: " + file.getName());
                    continue;
                }

                Cursor cursor;
                args[0] = fileId;

                // An unknown id needs no work when it is a deletion. Otherwise the file is new
                // remotely and gets a row, and resolveLocalTimestamp downloads it unless a
                // matching local copy exists.
                if (!(cursor = database.query("files", proj, "id = ?", args, null, null, null)).moveToNext()) {
                    cursor.close();

                    if (delete) {
                        continue;
                    }

                    File localFile = new File(localDirectory, file.getName());

                    values.clear();
                    values.put("id", fileId);
                    values.put("name", file.getName());
                    values.put("last_modified", resolveLocalTimestamp(file, localFile, 0));
                    values.put("revision", file.getHeadRevisionId());

                    try {
                        database.insertOrThrow("files", null, values);
                        syncResult.stats.numInserts++;
                    } catch (SQLiteConstraintException e) {
                        Log.w("myboy-sync", "Duplicated file: " + file.getName());
                    }

                    continue;
                }

                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified"));
                String revision = cursor.getString(cursor.getColumnIndexOrThrow("revision"));

                cursor.close();

                File localFile = new File(localDirectory, name);

                // The row is always removed. The local file is moved into the external cache, not
                // deleted, and only when it hasn't been edited since the recorded baseline. The
                // cache name carries its timestamp, e.g. "a.sav.1234", so repeated deletions of
                // one name don't overwrite each other.
                if (delete) {
                    args[0] = fileId;
                    database.delete("files", "id = ?", args);

                    if (isPlainFileName(name) && localFile.lastModified() <= lastModified) {
                        String cacheFileName = localFile.getName() + '.' + localFile.lastModified();
                        localFile.renameTo(new File(getContext().getExternalCacheDir(), cacheFileName));

                        syncResult.stats.numDeletes++;
                        Log.i("myboy-sync", "Delete local file: " + localFile.getName());
                    }
                    
                    continue;
                }

                boolean sameName = true;

                // A remote rename is mirrored locally before content is compared, so the revision
                // check and any download apply to the file under its new name.
                if (!name.equals(file.getName())) {
                    File newLocalFile = new File(localDirectory, file.getName());
                    localFile.renameTo(newLocalFile);
                    Log.i("myboy-sync", "Rename local file: " + localFile.getName());
                    localFile = newLocalFile;
                    sameName = false;
                }

                // The same name and the same head revision mean nothing changed remotely; a rename
                // alone still falls through so the row gets the new name.
                if (sameName && revision.equals(file.getHeadRevisionId())) {
                    continue;
                }

                values.clear();
                values.put("name", file.getName());
                // Passing the stored baseline makes resolveLocalTimestamp download only when the
                // local file is not newer than that baseline.
                values.put("last_modified", resolveLocalTimestamp(file, localFile, lastModified));
                values.put("revision", file.getHeadRevisionId());

                args[0] = fileId;
                database.update("files", values, "id = ?", args);

                syncResult.stats.numUpdates++;
            }

            if (changeList.getNewStartPageToken() != null) {
                newStartPageToken = changeList.getNewStartPageToken();
            }

            changesPageToken = changeList.getNextPageToken();
        } while (changesPageToken != null);

        return newStartPageToken;
    }

    /**
     * Fills the "files" table with every non-trashed, non-folder child of the folder, page by
     * page, resolving each one against the local directory, which may download it.
     */
    public void insertRemoteFiles(SQLiteDatabase database, String folderId, File localDirectory, SyncResult syncResult) throws IOException {
        String query = "'" + folderId + "' in parents and mimeType!='application/vnd.google-apps.folder' and trashed=false";
        String nextPageToken = null;
        FileList result;

        // Values are bound by position in the order id, name, local timestamp, revision.
        SQLiteStatement statement = database.compileStatement("INSERT INTO files VALUES(?, ?, ?, ?)");

        do {
            result = drive.files().list().setQ(query)
                    .setFields("nextPageToken, files(id, name, modifiedTime, headRevisionId, md5Checksum)")
                    .setPageToken(nextPageToken)
                    .execute();

            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                // Returning early skips setTransactionSuccessful in the caller's check, so this
                // partial listing is rolled back.
                if (cancelled) {
                    return;
                }

                if (!isPlainFileName(file.getName())) {
                    Log.w("myboy-sync", "Invalid file name: " + file.getName());
                    continue;
                }

                File localFile = new File(localDirectory, file.getName());

                statement.clearBindings();
                statement.bindString(1, file.getId());
                statement.bindString(2, file.getName());
                statement.bindLong(3, resolveLocalTimestamp(file, localFile, 0));
                statement.bindString(4, file.getHeadRevisionId());

                try {
                    statement.executeInsert();
                    syncResult.stats.numInserts++;
                } catch (SQLiteConstraintException e) {
                    Log.w("myboy-sync", "Duplicated file: " + file.getName());
                }
            }

            nextPageToken = result.getNextPageToken();

        } while (nextPageToken != null);
    }

    /**
     * Runs the full listing in one transaction, so a cancelled or failed listing rolls back and
     * leaves the tables as performSync emptied them. The token isn't saved in that case either, so
     * the next sync starts a full listing again.
     */
    public void fullSyncInTransaction(String folderId, File localDirectory, SyncResult syncResult) throws IOException {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        database.beginTransaction();

        try {
            insertRemoteFiles(database, folderId, localDirectory, syncResult);

            if (!cancelled) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Looks for a "MyBoy" folder directly under the Drive root and takes the first match if
     * several exist; when none is visible, it creates one and returns the new id.
     */
    public String getOrCreateFolderId() throws IOException {
        FileList result = drive.files().list()
                .setQ("'root' in parents and name='MyBoy' and mimeType='application/vnd.google-apps.folder' and trashed=false")
                .setFields("files(id)")
                .execute();

        List<com.google.api.services.drive.model.File> files = result.getFiles();

        if (!files.isEmpty()) {
            return files.get(0).getId();
        }

        com.google.api.services.drive.model.File file =
                new com.google.api.services.drive.model.File();

        file.setName("MyBoy");
        file.setMimeType("application/vnd.google-apps.folder");
        return drive.files().create(file).setFields("id").execute().getId();
    }

    /**
     * Downloads into a ".crdownload" file in the external cache and then renames it onto the
     * target, so a failed transfer doesn't leave a partial save in the directory. Afterwards it
     * sets the local mtime to the remote modifiedTime, fetching that time when none is given.
     */
    public void downloadFile(String fileId, File localFile, DateTime modificationTime) throws IOException {
        notifyClients(DOWNLOAD_THREAD_STARTED, 0, localFile.getName());

        File tempFile = new File(getContext().getExternalCacheDir(), localFile.getName() + ".crdownload");

        try (FileOutputStream stream = new FileOutputStream(tempFile)) {
            drive.files().get(fileId).executeMediaAndDownloadTo(stream);
        } catch (HttpResponseException e) {
            if (e.getStatusCode() != 416) {
                throw e;
            }
        }

        // File.renameTo can fail, for example across filesystems; that failure is raised as an
        // IOException.
        if (!tempFile.renameTo(localFile)) {
            throw new IOException("Error creating file: " + localFile.getName());
        }

        if (modificationTime == null) {
            modificationTime = drive.files().get(fileId).setFields("modifiedTime").execute().getModifiedTime();
        }

        // Matching the mtime to Drive's modifiedTime lets the later timestamp comparisons treat
        // the freshly downloaded file as unchanged.
        localFile.setLastModified(modificationTime.getValue());
        Log.i("myboy-sync", "Download file: " + localFile.getName());
    }

    /**
     * Chooses the baseline timestamp to record for a remote file. If the local copy is newer than
     * lastModified and its MD5 equals Drive's, the local time is kept. If it is newer but differs,
     * and is also newer than the remote modifiedTime, the remote time is returned, so
     * reconcileFiles later sees the local file as newer and uploads it. Otherwise the remote copy
     * wins and is downloaded. Example: a missing local file gives lastModified() 0, and 0 > 0 is
     * false, so the file is downloaded.
     */
    public long resolveLocalTimestamp(com.google.api.services.drive.model.File file, File localFile, long lastModified) throws IOException {
        long localFileLastModified = localFile.lastModified();

        if (localFileLastModified > lastModified) {

            if (file.getMd5Checksum() != null) {
                String localFileMd5 = null;
                FileInputStream stream = null;

                try {
                    stream = new FileInputStream(localFile);
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) > 0) {
                        digest.update(buffer, 0, read);
                    }
                    byte[] hashBytes = digest.digest();
                    StringBuilder sb = new StringBuilder(2 * hashBytes.length);
                    // Each byte becomes two lowercase hex digits, high nibble first, e.g. byte
                    // 0x3c gives "3c"; the comparison below ignores case anyway.
                    for (byte b : hashBytes) {
                        sb.append(hexDigits[(b >> 4) & 0xf]).append(hexDigits[b & 0xf]);
                    }
                    localFileMd5 = sb.toString();
                } catch (IOException | NoSuchAlgorithmException e) {
                    // The local checksum stays unknown
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A null local hash (the read failed) never matches, so the code falls through to
                // the time comparison.
                if (file.getMd5Checksum().equalsIgnoreCase(localFileMd5)) {
                    return localFileLastModified;
                }
            }

            // A local file newer than the baseline but not newer than the remote copy falls
            // through and is overwritten by the download.
            if (localFileLastModified > file.getModifiedTime().getValue()) {
                return file.getModifiedTime().getValue();
            }
        }

        downloadFile(file.getId(), localFile, file.getModifiedTime());
        return localFile.lastModified();
    }

    /**
     * Pushes local state in three steps: it trashes remote copies of queued local deletions,
     * merges the sorted local names with the table rows to find uploads and downloads, and then
     * performs those transfers.
     */
    public void reconcileFiles(File localDirectory, String folderId) throws IOException {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // The LEFT JOIN gives a null name for queued ids that no longer have a "files" row; those
        // entries are only removed from the queue.
        Cursor cursor = database.rawQuery("SELECT files.id, name FROM deletions " +
                "LEFT JOIN files ON files.id = deletions.id", null);
        
        try {
            while (cursor.moveToNext()) {
                String fileId = cursor.getString(0);
                String fileName = cursor.getString(1);
                String[] args = {fileId};
                
                // The remote file is trashed only if it is still missing locally; a file that was
                // recreated stays, and its queue entry is just dropped.
                if (fileName != null && !new File(localDirectory, fileName).exists()) {
                    com.google.api.services.drive.model.File remoteFile =
                            new com.google.api.services.drive.model.File();

                    remoteFile.setTrashed(Boolean.TRUE);
                    // A partial update with only the trashed flag set moves the remote file to the
                    // trash instead of deleting it.
                    drive.files().update(fileId, remoteFile).execute();
                    
                    database.delete("files", "id = ?", args);
                    Log.i("myboy-sync", "Delete remote file: " + fileName);
                }

                database.delete("deletions", "id = ?", args);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ArrayList<SyncFile> upload = new ArrayList<>();
        ArrayList<SyncFile> download = new ArrayList<>();
        // list() returns null when the directory can't be read; in that case both lists stay empty
        // and nothing is transferred.
        String[] localNames = localDirectory.list();
        
        if (localNames != null) {
            // The merge walks both lists in step, comparing names case-insensitively. Equal names
            // are one file; a smaller local name has no row and is uploaded as new; a smaller
            // remote name has no local file and is downloaded. Example: local [a, c] and rows [b,
            // c] give upload a, download b, then c is compared by time.
            Arrays.sort(localNames, String.CASE_INSENSITIVE_ORDER);
            SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
            Cursor result = readableDatabase.query("files", new String[]{"id", "name", "last_modified"},
                    null, null, null, null, "name ASC");

            int i = 0;
            result.moveToNext();

            while (i < localNames.length && !result.isAfterLast()) {
                String remoteName = result.getString(result.getColumnIndexOrThrow("name"));
                int comparison = remoteName.compareToIgnoreCase(localNames[i]);
                if (comparison == 0) {
                    long lastModified = result.getLong(result.getColumnIndexOrThrow("last_modified"));
                    File localFile = new File(localDirectory, localNames[i]);
                    // Uploaded only when edited after the recorded baseline, and under the known
                    // id, so the existing remote file is updated.
                    if (localFile.lastModified() > lastModified) {
                        String fileId = result.getString(result.getColumnIndexOrThrow("id"));
                        upload.add(new SyncFile(fileId, remoteName));
                    }
                    i++;
                    result.moveToNext();
                } else if (comparison > 0) {
                    upload.add(new SyncFile(null, localNames[i]));
                    i++;
                } else {
                    String fileId = result.getString(result.getColumnIndexOrThrow("id"));
                    download.add(new SyncFile(fileId, remoteName));
                    result.moveToNext();
                }
            }

            // Rows left over after the local names run out have no local file and are downloaded.
            while (!result.isAfterLast()) {
                String fileId = result.getString(result.getColumnIndexOrThrow("id"));
                String remoteName = result.getString(result.getColumnIndexOrThrow("name"));
                download.add(new SyncFile(fileId, remoteName));
                result.moveToNext();
            }

            result.close();

            // Local names left over have no row and are uploaded as new files.
            for (; i < localNames.length; i++) {
                upload.add(new SyncFile(null, localNames[i]));
            }
        }

        // New files are created in the folder and inserted into the table, and known ids are
        // updated in place. Either way the row gets the local mtime as its baseline and the new
        // head revision, so the next change feed sees a matching revision and skips
        // re-downloading.
        for (SyncFile file : upload) {
            if (cancelled) {
                return;
            }

            notifyClients(UPLOAD_THREAD_STARTED, 0, file.name);
            File localFile = new File(localDirectory, file.name);
            FileContent fileContent = new FileContent(null, localFile);

            com.google.api.services.drive.model.File remoteFile =
                    new com.google.api.services.drive.model.File();

            remoteFile.setName(localFile.getName());
            // The remote modifiedTime is set to the local mtime so both sides carry the same
            // timestamp.
            remoteFile.setModifiedTime(new DateTime(localFile.lastModified()));

            if (file.id == null) {
                remoteFile.setParents(Collections.singletonList(folderId));
                remoteFile = drive.files().create(remoteFile, fileContent).setFields("id, headRevisionId").execute();
                ContentValues values = new ContentValues();
                values.put("id", remoteFile.getId());
                values.put("name", localFile.getName());
                values.put("last_modified", localFile.lastModified());
                values.put("revision", remoteFile.getHeadRevisionId());
                database.insert("files", null, values);
            } else {
                remoteFile = drive.files().update(file.id, remoteFile, fileContent).setFields("headRevisionId").execute();
                ContentValues values = new ContentValues();
                values.put("last_modified", localFile.lastModified());
                values.put("revision", remoteFile.getHeadRevisionId());
                database.update("files", values, "id = ?", new String[]{file.id});
            }

            Log.i("myboy-sync", "Upload file: " + localFile.getName());
        }

        for (SyncFile file : download) {
            if (cancelled)
                return;

            // Checked again because the name is used to build a path inside the local directory.
            if (!isPlainFileName(file.name)) {
                Log.w("myboy-sync", "Invalid file name: " + file.name);
                continue;
            }

            File localFile = new File(localDirectory, file.name);
            // A null time makes downloadFile fetch the remote modifiedTime; the resulting local
            // mtime becomes the new baseline.
            downloadFile(file.id, localFile, null);

            ContentValues values = new ContentValues();
            values.put("last_modified", localFile.lastModified());
            database.update("files", values, "id = ?", new String[]{file.id});
        }
    }

    /**
     * Walks backwards so a messenger whose process has died can be removed by index without
     * skipping the next entry; each client gets its own freshly obtained Message.
     */
    public synchronized void notifyClients(int what, int arg1, String file) {
        int i =  messengers.size();
        while (--i >= 0) {
            Message message = Message.obtain(null, what, arg1, 0);
            if (file != null) {
                Bundle data = new Bundle();
                data.putString("file", file);
                message.setData(data);
            }

            try {
                messengers.get(i).send(message);
            } catch (RemoteException e) {
                messengers.remove(i);
            }
        }
    }

    public synchronized void registerClient(Messenger messenger) {
        messengers.add(messenger);
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing "/", the platform separator or a
     * NUL, so a name from Drive cannot point outside the save directory.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    public final static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Keys read from the sync extras: upload-only skips pulling remote changes, and download-only
     * skips reconcileFiles.
     */
    public static final String SYNC_FLAG_UPLOAD_ONLY = "upload";
    public static final String SYNC_FLAG_DOWNLOAD_ONLY = "downloadOnly";

    /**
     * Values sent in Message.what to clients.
     */
    public static final int SYNC_THREAD_STARTED = 1;
    public static final int SYNC_THREAD_FINISHED = 0;
    public static final int DOWNLOAD_THREAD_STARTED = 2;
    public static final int UPLOAD_THREAD_STARTED = 3;

    /**
     * Result codes sent in arg1 with SYNC_THREAD_FINISHED; 0 means finished and 3 means an I/O
     * error with no named constant. The numbers overlap the message types, so arg1 has to be read
     * together with what.
     */
    public static final int SYNC_THREAD_UNHANDLED_ERROR = 2;
    public static final int SYNC_THREAD_CANCELLED = 1;
    public static final int SYNC_THREAD_REQUIRE_USER_ACTION = 4;
    public static final int SYNC_THREAD_HTTP_ERROR = 5;
}
