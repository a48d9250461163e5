/*
 * Guava Function over a fixed network, picked by kind: kind 0 returns the two incident nodes of
 * the given edge, while kind 1 and every other kind call two different ImmutableNetwork helpers
 * with the network and the argument.
 */
package unnamed;

import com.google.common.base.Function;
import com.google.common.graph.ImmutableNetwork;
import com.google.common.graph.Network;

public final class NetworkFunction implements Function {
    public final int kind;
    public final Network network;

    public NetworkFunction(Network network, int kind) {
        this.kind = kind;
        this.network = network;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return network.incidentNodes(obj);
            case 1:
                return ImmutableNetwork.i(network, obj);
            default:
                return ImmutableNetwork.j(network, obj);
        }
    }
}
