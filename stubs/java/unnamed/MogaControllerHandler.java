// Plain stand-in of the MOGA controller SDK handler (the device and its SDK are not available):
// an input handler that reports no controller keys.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvevik.gba.input.ChangeListener;
import com.zalvevik.gba.input.InputHandler;

public final class MogaControllerHandler implements InputHandler {

    public MogaControllerHandler(Context context) {
    }

    @Override
    public int getPressedKeys() {
        return 0;
    }

    @Override
    public void setListener(ChangeListener listener) {
    }

    @Override
    public void loadSettings(SharedPreferences preferences) {
    }

    @Override
    public void release() {
    }
}
