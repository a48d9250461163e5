package unnamed;

/**
 * Marks an activity that only hosts the sync status dialog (SyncStatusDialogActivity).
 */
public interface SyncDialogHost {
}
