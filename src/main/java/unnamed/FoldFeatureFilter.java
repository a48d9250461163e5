/*
 * Predicate on sidecar display features, callable as a one-argument function, true for only two
 * feature types.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

// Accepts fold (type 1) and hinge (type 2) display features.
public final class FoldFeatureFilter extends LambdaBase implements SingleArgFunction {
    /**
     * Shared stateless instance; the base receives arity 1.
     */
    public static final FoldFeatureFilter INSTANCE = new FoldFeatureFilter(1);

    public FoldFeatureFilter(int arity) {
        super(arity);
    }

    public final Boolean isFoldOrHinge(SidecarDisplayFeature feature) {
        // getClass() acts as a null check, throwing NullPointerException before getType is read.
        feature.getClass();
        return feature.getType() == 1 || feature.getType() == 2;
    }

    @Override
    public Object invoke(Object obj) {
        return isFoldOrHinge((SidecarDisplayFeature) obj);
    }
}
