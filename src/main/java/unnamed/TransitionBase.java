package unnamed;

/**
 * Declares no members beyond those of TransitionRoot.
 */
public abstract class TransitionBase extends TransitionRoot {}
