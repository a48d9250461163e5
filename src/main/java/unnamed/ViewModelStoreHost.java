package unnamed;

/**
 * Supplies the default factory and creation extras used to build view models.
 */
public interface ViewModelStoreHost {
    public ViewModelProviderFactory getDefaultViewModelProviderFactory(
    );

    public ViewModelCreationExtras getDefaultViewModelCreationExtras(
    );
}
