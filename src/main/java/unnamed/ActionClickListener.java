package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalvevik.gba.EditCheatActivity;

/** A button's action; kind 1 is the cheat list's "new cheat" (request 1). */
public final class ActionClickListener implements View.OnClickListener {
    private final Object target;
    private final int kind;

    public ActionClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
        case 1:
            Activity activity = (Activity) target;
            activity.startActivityForResult(new Intent(activity, EditCheatActivity.class), 1);
            break;
        }
    }
}
