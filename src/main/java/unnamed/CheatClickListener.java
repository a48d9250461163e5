package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.zalvevik.gba.CheatsActivity;

/** A tap on a cheat row: the cheat follows the row's checkbox on every console it is applied to. */
public final class CheatClickListener implements AdapterView.OnItemClickListener {
    private final CheatsActivity activity;

    public CheatClickListener(CheatsActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.cheatStore.setCheatEnabled(position, activity.cheatList.isItemChecked(position));
        activity.cheatsChanged = true;
    }
}
