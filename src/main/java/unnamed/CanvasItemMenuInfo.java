package unnamed;

import android.view.ContextMenu;

/**
 * Context menu info of the layout canvas: the item the menu is for.
 */
public class CanvasItemMenuInfo implements ContextMenu.ContextMenuInfo {
    public CanvasItem item;
}
