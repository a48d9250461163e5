/*
 * Ties vibration to an emulator session: the constructor registers this object as the session's
 * attachment and turns rumble on in the session's console, and destroy undoes both. A 32-entry
 * buffer is allocated up front.
 */
package unnamed;

import android.os.Vibrator;

import com.zalvevik.gba.Console;

public final class RumbleController implements SessionAttachment {
    public final Console console;
    public final long[] rumbleBuffer;
    public final EmulatorSession emulatorSession;
    public final Vibrator vibrator;

    public RumbleController(Vibrator vibrator, EmulatorSession session) {
        this.rumbleBuffer = new long[32];
        this.vibrator = vibrator;
        this.emulatorSession = session;
        session.attachment = this;
        this.console = session.core.console;
        console.enableRumble(true);
    }

    @Override
    public final void destroy() {
        this.emulatorSession.attachment = null;
        this.console.enableRumble(false);
    }
}
