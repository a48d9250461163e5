package unnamed;

/**
 * Adds no members of its own to BaseListener.
 */
public interface Renderer extends BaseListener {}
