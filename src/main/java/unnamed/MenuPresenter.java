/*
 * Declares a presenter for a MenuBuilder that initForMenu binds to a context and menu, which
 * refreshes its view, reports submenu selection and menu closing, saves and restores state through
 * a Parcelable, and expands or collapses item action views. It does not extend appcompat's
 * MenuPresenter, yet setCallback takes that interface's Callback.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;

public interface MenuPresenter {
    int getId(
    );

    void initForMenu(
        final Context context, final MenuBuilder menuBuilder);

    void updateMenuView(
        final boolean cleared);

    void setCallback(
        final androidx.appcompat.view.menu.MenuPresenter.Callback callback);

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
