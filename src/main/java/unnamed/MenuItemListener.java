package unnamed;

/**
 * Activity told which MenuDialog item was chosen.
 */
public interface MenuItemListener {
    /**
     * id is the one given to addItem for the tapped item.
     */
    void onMenuItemSelected(int id);
}
