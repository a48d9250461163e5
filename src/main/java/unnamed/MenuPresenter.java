package unnamed;

import android.content.Context;
import android.os.Parcelable;

/**
 * Presenter contract over a MenuBuilder; saved state leaves and returns as a Parcelable, and
 * action views expand or collapse per item.
 */
public interface MenuPresenter {
    int getId(
    );

    void initForMenu(
        final Context context, final MenuBuilder menuBuilder);

    void updateMenuView(
        final boolean cleared);

    void setCallback(
        final MenuCallback callback);

    boolean onSubMenuSelected(
        final SubMenuBuilder subMenu);

    void onCloseMenu(
        final MenuBuilder menu, final boolean cleared);

    Parcelable onSaveInstanceState(
    );

    void onRestoreInstanceState(
        final Parcelable state);

    boolean flagActionItems(
    );

    boolean expandItemActionView(
        final MenuBuilder menuBuilder, final MenuItemImpl menuItemImpl);

    boolean collapseItemActionView(
        final MenuBuilder menuBuilder, final MenuItemImpl menuItemImpl);
}
