package unnamed;

/**
 * Declares no members.
 */
public abstract class TransitionBase {}
