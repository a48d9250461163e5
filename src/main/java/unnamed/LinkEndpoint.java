package unnamed;

import java.io.IOException;

/**
 * The connect thread of a link session: connect() opens the connection and runs the session;
 * when it ends the sockets are closed and, unless the user stopped the link, what 2 reports it.
 */
public abstract class LinkEndpoint extends Thread {
    public final LinkProtocol protocol;

    protected LinkEndpoint(LinkProtocol protocol) {
        this.protocol = protocol;
    }

    /** Blocks until the session ends; returns the code of what 2. */
    public abstract int connect() throws IOException;

    /** Closes what is open, so that a blocked accept, connect or read returns. */
    public abstract void closeSockets();

    public final void close() {
        closeSockets();
    }

    @Override
    public final void run() {
        int code;
        try {
            code = connect();
        } catch (IOException e) {
            // An I/O failure gives code 1, the plain I/O end.
            code = 1;
        }
        // The sockets close whether connect returned or threw.
        closeSockets();
        // A link the user stopped ends quietly, with no what 2 message.
        if (!protocol.stopped) {
            protocol.handler.obtainMessage(2, code, 0).sendToTarget();
        }
    }
}
