package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/** Bluetooth client: connects an RFCOMM socket to the link service of the chosen device. */
public final class ConnectRunnable extends LinkEndpoint {
    public final BluetoothSocket socket;

    public ConnectRunnable(LinkProtocol protocol, String address) throws IOException {
        super(protocol);
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(LinkProtocol.SERVICE_UUID);
    }

    @Override
    public int connect() throws IOException {
        // A running discovery slows the connection down.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        socket.connect();
        return protocol.startSession(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    public void closeSockets() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
