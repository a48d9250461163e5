package unnamed;

import android.content.DialogInterface;

import com.zalvevik.gba.settings.LayoutEditor;

/**
 * "Yes" of the layout editor's questions: kind 1 removes every control but the video, kind 2
 * puts back the default layout for the canvas.
 */
public final class ControlDialogListener implements DialogInterface.OnClickListener {
    private final LayoutEditor editor;
    private final int kind;

    public ControlDialogListener(LayoutEditor editor, int kind) {
        this.editor = editor;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 2) {
            editor.loadLayout(editor.profileStore.computeLayout(editor.canvas.getWidth(),
                    editor.canvas.getHeight(), editor.hasHardwareKeys));
        } else {
            editor.canvas.setCurrentItem(null);
            for (int i = editor.canvas.items.size() - 1; i >= 0; i--) {
                if (!"video".equals(editor.canvas.items.get(i).type)) {
                    editor.canvas.items.remove(i);
                }
            }
            editor.canvas.invalidate();
        }
        editor.dirty = true;
    }
}
