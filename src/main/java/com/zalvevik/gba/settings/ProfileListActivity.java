/*
 * Shows the profile names from an XML file in a single-choice list and lets the user add, edit and
 * delete them; what a profile means is left to subclasses through four abstract hooks. The
 * ArrayAdapter holds the names in memory: loadProfiles fills it at creation from a file of
 * profiles/profile name elements, and saveProfiles rewrites the whole file from the adapter after
 * every add and delete. Tapping, adding and deleting each report the resulting checked name
 * through onProfileSelected. Both menus disable deletion for the first row.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevik.gba.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public abstract class ProfileListActivity extends ListActivity {

	/**
	 * Profile names in list order; indexOfProfile, saveProfiles and the selection code all index
	 * into it, so list positions equal adapter positions.
	 */
	ArrayAdapter adapter;

	private final File profilesFile;

	public ProfileListActivity(File profilesFile) {
		this.profilesFile = profilesFile;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// An empty list comes back when the file is missing or cannot be parsed.
		ArrayList profiles = loadProfiles();

		// create a default profile if there are no other profiles
		if (profiles.isEmpty())
			profiles.add("Default");

		// The "Default" fallback exists only in memory until the next add or delete writes the
		// file.
		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, profiles);
		setListAdapter(adapter);
		ListView list = getListView();
		list.setOnCreateContextMenuListener(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new ProfileItemClickListener(this));

		// The current profile name is matched exactly and case-sensitively against the list.
		int index = indexOfProfile(getCurrentProfile());
		if (index < 0) {
			index = 0;
			// The current profile is missing from the list, so selection falls back to the first
			// entry, which is reported.
			onProfileSelected((String) adapter.getItem(index));
		}
		list.setItemChecked(index, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		// Id 1 is the only dialog built here; onCreateDialog builds it once, and onPrepareDialog
		// runs before each showing.
		case 1:
			dialog = createNewProfileDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
			TextView textView = (TextView) dialog.findViewById(R.id.name);
			// The name field is reset on every showing, so text typed the last time does not
			// reappear.
			textView.setText(R.string.profile_name_default);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.profiles, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Position 0 and no selection (-1) both give false, so this menu never deletes the first
		// profile.
		boolean enabled = getListView().getCheckedItemPosition() > 0;
		menu.findItem(R.id.menu_delete_profile).setEnabled(enabled);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int checkedIndex = getListView().getCheckedItemPosition();
		final boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_new_profile:
			showDialog(1);
			handled = true;
			break;
		case R.id.menu_edit_profile:
			// When no row is checked (-1), the item is still reported as handled but does nothing.
			if (checkedIndex != -1)
				onEditProfile((String) adapter.getItem(checkedIndex));
			handled = true;
			break;
		case R.id.menu_delete_profile:
			if (checkedIndex != -1)
				deleteProfile(checkedIndex);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		getMenuInflater().inflate(R.menu.profiles_context, menu);
		// Same rule as onPrepareOptionsMenu, but judged by the long-pressed row instead of the
		// checked one.
		menu.findItem(R.id.menu_delete_profile).setEnabled(adapterMenuInfo.position > 0);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is that of the long-pressed row, so edit and delete here can target a
		// profile other than the checked one.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_edit_profile:
			onEditProfile((String) adapter.getItem(menuInfo.position));
			handled = true;
			break;
		case R.id.menu_delete_profile:
			deleteProfile(menuInfo.position);
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	private ArrayList loadProfiles() {
		ArrayList profileNames = new ArrayList();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parsing comes before the loop, so any parse failure leaves the list empty; a missing
			// file is silent and other errors are printed.
			Document doc = builder.parse(profilesFile);
			Element rootNode = doc.getDocumentElement();
			// getElementsByTagName finds profile elements at any depth under the root, in document
			// order; a profile without a name attribute adds an empty string.
			NodeList children = rootNode.getElementsByTagName("profile");
			for (int i = 0; i < children.getLength(); i++)
				profileNames.add(((Element) children.item(i)).getAttribute("name"));
		} catch (FileNotFoundException e) {
			// no profiles file yet
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profileNames;
	}

	private void saveProfiles() {
		BufferedOutputStream dataOut = null;
		try {
			// Opening the stream truncates the file, and the whole list is then written again from
			// the adapter.
			dataOut = new BufferedOutputStream(new FileOutputStream(profilesFile));
			XmlSerializer serializer = Xml.newSerializer();
			try {
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			} catch (IllegalStateException e) {
				// indentation is optional
			}
			serializer.setOutput(dataOut, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null, "profiles");
			int itemCount = adapter.getCount();
			for (int i = 0; i < itemCount; i++) {
				serializer.startTag(null, "profile");
				serializer.attribute(null, "name", (String) adapter.getItem(i));
				serializer.endTag(null, "profile");
			}
			serializer.endTag(null, "profiles");
			serializer.endDocument();
		} catch (Exception e) {
			// Errors are only printed, so the caller cannot tell whether the file was written.
			e.printStackTrace();
		} finally {
			try {
				// dataOut stays null if the file could not be opened, hence the check.
				if (dataOut != null)
					dataOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear scan with an exact, case-sensitive match; returns -1 when the name is absent.
	 */
	private int indexOfProfile(String name) {
		int itemCount = adapter.getCount();
		for (int i = 0; i < itemCount; i++)
			if (((String) adapter.getItem(i)).equals(name))
				return i;
		return -1;
	}

	boolean addProfile(String name) {
		// Whitespace at both ends is dropped before the checks and before storing, so "  Pad " is
		// saved as "Pad" and clashes with an existing "Pad".
		name = name.trim();

		final boolean result;
		if (name.length() == 0) {
			Toast.makeText(this, R.string.profile_name_invalid, Toast.LENGTH_LONG).show();
			result = false;
		} else if (indexOfProfile(name) >= 0) {
			Toast.makeText(this, R.string.profile_name_duplicated, Toast.LENGTH_LONG).show();
			result = false;
		} else {
			adapter.add(name);
			saveProfiles();

			// select the new profile
			int index = adapter.getCount() - 1;
			getListView().setItemChecked(index, true);
			onProfileSelected(name);

			// start editing the new profile
			onEditProfile(name);

			result = true;
		}
		return result;
	}

	private void deleteProfile(int index) {
		String name = (String) adapter.getItem(index);
		// The hook runs while the name is still in the list and before the file is rewritten.
		onProfileDeleting(name);

		ListView list = getListView();
		int selectIndex = list.getCheckedItemPosition();
		adapter.remove(name);
		saveProfiles();

		// update selection
		if (selectIndex == index)
			selectIndex = 0;
		else if (selectIndex > index)
			selectIndex--;
		// Worked example: checked row 3 and deleting row 1 checks row 2; deleting the checked row
		// itself moves the check to row 0, which is then reported.
		list.setItemChecked(selectIndex, true);
		onProfileSelected((String) adapter.getItem(selectIndex));
	}

	private Dialog createNewProfileDialog() {
		// OK hands the dialog to ProfileNameDialogListener, which reads its name field; Cancel has
		// no listener and only dismisses.
		return new AlertDialog.Builder(this).setTitle(R.string.new_profile)
				.setView(getLayoutInflater().inflate(R.layout.rename_dialog, null))
				.setPositiveButton(android.R.string.ok, new ProfileNameDialogListener(this))
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	/**
	 * Name of the profile that should start checked; if it is not in the list, row 0 is checked
	 * and reported instead.
	 */
	protected abstract String getCurrentProfile();

	/**
	 * Receives the checked profile's name after a tap, an add or a delete, or when onCreate falls
	 * back to row 0.
	 */
	protected abstract void onProfileSelected(String name);

	/**
	 * Receives a profile's name just before it is removed from the list and from the file.
	 */
	protected abstract void onProfileDeleting(String name);

	/**
	 * Called from both menus' edit item and straight after a new profile is added.
	 */
	protected abstract void onEditProfile(String name);

}
