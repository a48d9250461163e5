/*
 * Link endpoint that opens one stream connection for a LinkProtocol session over Bluetooth or TCP.
 * Each constructor picks a mode and prepares endpoint: a listening Bluetooth RFCOMM server socket,
 * a remote TCP address with an unconnected Socket, or a given ServerSocket. connect blocks until
 * one peer is connected, closes any listening socket, and hands the connection's streams to the
 * handler, returning its result. closeSockets closes whatever is still open; closing a listening
 * socket makes a blocked accept throw.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public final class SocketConnector extends LinkEndpoint {
    // 0: Bluetooth server, 1: TCP client, 2: TCP server
    public final int mode;
    public final LinkProtocol handler;
    /**
     * Holds what connect waits on by mode: a BluetoothServerSocket, an InetSocketAddress or a
     * ServerSocket; set to null once that step is done.
     */
    public Object endpoint;
    /**
     * The connected socket; created up front in mode 1, null in modes 0 and 2 until accept
     * returns.
     */
    public Closeable socket;

    public SocketConnector(LinkProtocol linkProtocol) throws IOException {
        super(linkProtocol);
        this.mode = 0;
        this.handler = linkProtocol;
        // The server socket listens from construction, before connect is called; on a device
        // without Bluetooth getDefaultAdapter returns null and this line throws
        // NullPointerException.
        this.endpoint = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("MyBoy", LinkProtocol.SERVICE_UUID);
    }

    public SocketConnector(LinkProtocol linkProtocol, InetAddress address, int port) {
        super(linkProtocol);
        this.mode = 1;
        this.handler = linkProtocol;
        this.endpoint = new InetSocketAddress(address, port);
        this.socket = new Socket();
    }

    public SocketConnector(LinkProtocol linkProtocol, ServerSocket serverSocket) {
        super(linkProtocol);
        this.mode = 2;
        this.handler = linkProtocol;
        this.endpoint = serverSocket;
    }

    @Override
    public final int connect() throws IOException {
        switch (this.mode) {
            case 0:
                // Blocks until one Bluetooth peer connects; the server socket is then closed, so
                // only that one client is served.
                this.socket = ((BluetoothServerSocket) this.endpoint).accept();
                ((BluetoothServerSocket) this.endpoint).close();
                this.endpoint = null;
                return handler.startSession(((BluetoothSocket) this.socket).getInputStream(), ((BluetoothSocket) this.socket).getOutputStream());
            case 1: {
                Socket client = (Socket) this.socket;
                // Blocks with no explicit timeout; a refused or failed connection throws
                // IOException before any session starts.
                client.connect((InetSocketAddress) this.endpoint);
                this.endpoint = null;
                try {
                    // A 500 ms read timeout makes blocked reads on the session streams throw
                    // SocketTimeoutException instead of waiting forever, and no-delay sends small
                    // writes without batching.
                    client.setSoTimeout(500);
                    client.setTcpNoDelay(true);
                } catch (SocketException e) {
                    // socket options are optional
                }
                return handler.startSession(client.getInputStream(), client.getOutputStream());
            }
            default: {
                // Only the first incoming connection is taken; the server socket is closed after
                // the options are set, turning away later clients.
                Socket accepted = ((ServerSocket) this.endpoint).accept();
                this.socket = accepted;
                try {
                    accepted.setSoTimeout(500);
                    accepted.setTcpNoDelay(true);
                } catch (SocketException e) {
                    // socket options are optional
                }
                ((ServerSocket) this.endpoint).close();
                this.endpoint = null;
                return handler.startSession(accepted.getInputStream(), accepted.getOutputStream());
            }
        }
    }

    @Override
    public final void closeSockets() {
        switch (this.mode) {
            case 0:
                // Each close sits in its own try, so failing to close one socket still lets the
                // other close; errors are dropped.
                try {
                    BluetoothServerSocket server = (BluetoothServerSocket) this.endpoint;
                    if (server != null) {
                        server.close();
                    }
                } catch (IOException iOException) {
                }
                try {
                    BluetoothSocket bluetoothSocket = (BluetoothSocket) this.socket;
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                } catch (IOException iOException) {
                }
                return;
            case 1:
                // The mode 1 constructor always creates the socket, so it is closed without a null
                // check.
                try {
                    ((Socket) this.socket).close();
                } catch (IOException iOException) {
                }
                return;
            default:
                try {
                    // endpoint is null after a successful connect, so only a server still
                    // listening is closed here.
                    ServerSocket server = (ServerSocket) this.endpoint;
                    if (server != null) {
                        server.close();
                    }
                } catch (IOException iOException) {
                }
                try {
                    Socket socket = (Socket) this.socket;
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException iOException) {
                }
                return;
        }
    }
}
