package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A list of menu items that the activity (a MenuHost) adds for the given menu id; a tap on an item
 * goes to the activity as a MenuItemListener.
 */
public class MenuDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * ids and titles are parallel lists: the item at index which maps to ids.get(which).
     */
    private final ArrayList<Integer> ids = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public static MenuDialog newInstance(int menuId) {
        MenuDialog dialog = new MenuDialog();
        Bundle args = new Bundle();
        args.putInt("menuId", menuId);
        dialog.setArguments(args);
        return dialog;
    }

    public void addItem(int id, int titleRes) {
        ids.add(id);
        // getString needs the fragment attached, as it is while populateMenu runs from
        // onCreateDialog.
        titles.add(getString(titleRes));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ((MenuHost) requireActivity()).populateMenu(this, requireArguments().getInt("menuId"));
        // The activity must implement MenuHost and MenuItemListener, or the casts throw
        // ClassCastException.
        return new AlertDialog.Builder(requireActivity())
                .setItems(titles.toArray(new String[0]), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MenuItemListener) requireActivity()).onMenuItemSelected(ids.get(which));
    }
}
