/*
 * Exposes the default ViewModelProvider factory and CreationExtras a host offers for creating
 * ViewModels.
 */
package unnamed;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

public interface ViewModelStoreHost {
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory(
    );

    public CreationExtras getDefaultViewModelCreationExtras(
    );
}
