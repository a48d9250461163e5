package unnamed;

/**
 * Abstract and adds nothing; serves as a distinct type.
 */
public abstract class BaseLoader {
}
