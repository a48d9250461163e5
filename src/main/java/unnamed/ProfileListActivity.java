/*
 * Abstract activity that shows profile names as a single-choice list, loaded from an XML file, and
 * lets the user add, edit and delete them. onCreate reads the file into an ArrayAdapter. Every add
 * or delete then rewrites the file from the adapter's rows. Subclasses supply the hooks that react
 * to removal, selection and editing, and that report the current profile. Deletion through either
 * menu is enabled only for rows after the first.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.zalvevik.gba.R;
import com.zalvevik.gba.settings.ProfileNameDialogListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public abstract class ProfileListActivity extends AppCompatActivity {
    /**
     * XML file that onCreate reads and saveProfiles rewrites in full on each change.
     */
    public final File profileFile;
    public ListView listView;
    /**
     * Holds the names in list order and is what saveProfiles writes; this field and listView stay
     * null until onCreate runs.
     */
    public ArrayAdapter<String> adapter;

    public ProfileListActivity(File profileFile) {
        this.profileFile = profileFile;
    }

    /**
     * Called while the name is still in the adapter, before it is removed and the file is saved.
     */
    public abstract void onProfileRemoved(String profileName);
    public abstract void selectProfile(String profileName);
    public abstract void onProfileEdit(String profileName);
    /**
     * Read once in onCreate to choose which row starts checked.
     */
    public abstract String getCurrentProfile();

    /**
     * Re-checks a row so the checked item stays the same profile when possible. For example, with
     * [Default, A, B, C] checked on C (3), deleting A (1) moves the check to 2, still C. Deleting
     * the checked row itself falls back to row 0.
     */
    public final void deleteProfile(int position) {
        String profileName = adapter.getItem(position);

        onProfileRemoved(profileName);

        // Read before removal, because removing shifts the positions of all later rows.
        int selected = listView.getCheckedItemPosition();
        adapter.remove(profileName);
        saveProfiles();

        if (selected == position) {
            selected = 0;
        } else if (selected > position) {
            selected--;
        }
        listView.setItemChecked(selected, true);
        // selectProfile fires even when the checked profile did not change.
        selectProfile(adapter.getItem(selected));
    }

    /**
     * Writes a profiles root with one profile element per adapter row, holding the name attribute,
     * in list order. Any failure is only printed, so callers never learn of it.
     */
    public final void saveProfiles() {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(profileFile))) {
            XmlSerializer xml = Xml.newSerializer();
            try {
                // Indentation is cosmetic; if the serializer throws IllegalStateException, the
                // file is written unindented.
                xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException ignored) {}
            xml.setOutput(out, "UTF-8");
            xml.startDocument(null, null);
            xml.startTag(null, "profiles");

            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                xml.startTag(null, "profile");
                xml.attribute(null, "name", adapter.getItem(i));
                xml.endTag(null, "profile");
            }

            xml.endTag(null, "profiles");
            xml.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is the long-pressed row, which need not be the checked row.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_edit_profile:
                onProfileEdit(adapter.getItem(contextMenuInfo.position));
                return true;
            case R.id.menu_delete_profile:
                deleteProfile(contextMenuInfo.position);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profiles);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content), new Dispatcher(6));

        ArrayList<String> profileNames = new ArrayList<>();

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document xml = builder.parse(profileFile);
            Element root = xml.getDocumentElement();

            // Matches profile elements at any depth below the root, in document order.
            NodeList nodes = root.getElementsByTagName("profile");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                profileNames.add(node.getAttribute("name"));
            }
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Guarantees at least one row, so row 0 can always be checked below.
        if (profileNames.isEmpty()) {
            profileNames.add("Default");
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, profileNames);

        listView = findViewById(R.id.profile_list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((parent, view, position, id) -> selectProfile(adapter.getItem(position)));

        // Exact, case-sensitive match; if no row equals the returned name, selected stays -1.
        String currentProfile = getCurrentProfile();
        int selected = -1;
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            String profileName = adapter.getItem(i);
            if (profileName.equals(currentProfile)) {
                selected = i;
                break;
            }
        }
        // If the current profile is not listed, row 0 is checked and its profile is selected.
        if (selected < 0) {
            selected = 0;
            selectProfile(adapter.getItem(selected));
        }
        listView.setItemChecked(selected, true);

        findViewById(R.id.new_profile).setOnClickListener(new ViewClickCallback(this, 7));
    }

    /**
     * Trims the name, so "  Race " becomes "Race", then rejects empty or already-listed names with
     * a toast. Otherwise it appends the name, saves, checks and selects the new last row, and
     * opens it for editing. Returns whether a profile was added.
     */
    public boolean addProfile(String name) {
        name = name.trim();

        final boolean result;
        if (name.length() == 0) {
            Toast.makeText(this, R.string.profile_name_invalid, Toast.LENGTH_LONG).show();
            result = false;
        } else if (adapter.getPosition(name) >= 0) {
            Toast.makeText(this, R.string.profile_name_duplicated, Toast.LENGTH_LONG).show();
            result = false;
        } else {
            adapter.add(name);
            saveProfiles();

            // select the new profile
            int index = adapter.getCount() - 1;
            listView.setItemChecked(index, true);
            selectProfile(name);

            // start editing the new profile
            onProfileEdit(name);

            result = true;
        }
        return result;
    }

    /**
     * The OK button is handled by ProfileNameDialogListener; Cancel has no listener and only
     * dismisses the dialog.
     */
    public Dialog createNewProfileDialog() {
        return new AlertDialog.Builder(this).setTitle(R.string.new_profile)
                .setView(getLayoutInflater().inflate(R.layout.rename_dialog, null))
                .setPositiveButton(android.R.string.ok, new ProfileNameDialogListener(this))
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        getMenuInflater().inflate(R.menu.profiles_context, menu);
        // Row 0 can never be deleted from the context menu.
        menu.findItem(R.id.menu_delete_profile).setEnabled(contextMenuInfo.position > 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.profiles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is -1 when no row is checked, and both actions then do nothing.
        int selected = listView.getCheckedItemPosition();
        switch (item.getItemId()) {
            case R.id.menu_edit_profile:
                if (selected != -1) {
                    onProfileEdit(adapter.getItem(selected));
                }
                return true;
            case R.id.menu_delete_profile:
                if (selected != -1) {
                    deleteProfile(selected);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs before the menu is shown, so the delete item follows the current checked row and
        // stays disabled for row 0 or when nothing is checked.
        menu.findItem(R.id.menu_delete_profile).setEnabled(listView.getCheckedItemPosition() > 0);
        return true;
    }
}
