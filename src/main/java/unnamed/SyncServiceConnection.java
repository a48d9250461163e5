package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Shell only, with the members the Misc page calls: the sync issue writes this connection.
 */
public final class SyncServiceConnection implements ServiceConnection {
    public final Context context;

    public SyncServiceConnection(Context context) {
        this.context = context;
    }

    public void requestSync(String account) {
    }

    public void stop() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
