package unnamed;

/**
 * Abstract and adds nothing to BaseHelper; serves as a distinct subtype.
 */
public abstract class BaseLoader extends BaseHelper {
}
