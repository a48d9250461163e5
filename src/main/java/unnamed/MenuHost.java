package unnamed;

/**
 * Activity that fills a MenuDialog when it is created.
 */
public interface MenuHost {
    void populateMenu(MenuDialog menuDialog, int menuId);
}
