package unnamed;

/**
 * Activity that fills a MenuDialog when it is created.
 */
public interface MenuHost {
    /**
     * Called from MenuDialog.onCreateDialog; items are added with menuDialog.addItem.
     */
    void populateMenu(MenuDialog menuDialog, int menuId);

    /**
     * Loads the game, once the sync-on-start download has finished (the game screen).
     */
    default void loadGame() {
    }
}
