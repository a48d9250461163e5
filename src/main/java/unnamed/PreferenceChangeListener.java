/*
 * Callback interface that receives the Preference the user selected.
 */
package unnamed;

import androidx.preference.Preference;

public interface PreferenceChangeListener {
    void onPreferenceSelected(Preference p);
}
