/*
 * Lists the cheats of the active console's CheatFile in a multiple-choice ListView and keeps the
 * list, the consoles in the store and the saved file in step. Editing starts EditCheatActivity
 * with request code 2, and results come back to onActivityResult, where code 2 updates an entry in
 * place and any other code appends one. Deleting is done from the row context menu. Each change
 * notifies the adapter and sets cheatsChanged, which onStop reads to rewrite the file as XML.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import unnamed.ActionClickListener;
import unnamed.CheatClickListener;
import unnamed.Dispatcher;

/**
 * Shows the cheats of the shared console's CheatFile, with one checkbox per entry that mirrors
 * its enabled flag. Changes are written to the store's file in onStop.
 */
public class CheatsActivity extends AppCompatActivity {
	/**
	 * Default used when an edit result carries no cheatIndex extra, which makes the edit land on
	 * the first entry.
	 */
	public static final int NO_INDEX = 0;
	
	/**
	 * Bound once at construction, so the activity keeps the store of whichever console was active
	 * at that moment.
	 */
	public final CheatFile cheatStore;
	public ListView cheatList;
	public ArrayAdapter cheatAdapter;
	/**
	 * Set by every add, edit or delete; onStop writes the file only while it is true and then
	 * clears it.
	 */
	public boolean cheatsChanged;

	/**
	 * Reads the shared Link, creating and publishing one if none exists yet, and takes the cheat
	 * store of its active console.
	 */
	public CheatsActivity() {
		Link link = Link.instance;
		if (link == null) {
			link = new Link();
			Link.instance = link;
		}
		cheatStore = link.activeConsole.cheatStore;
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK carries an entry, and data is read without a null check, so an OK result
		// must come with its extras.
		if (resultCode == RESULT_OK) {
			Cheat cheatEntry = new Cheat();
			cheatEntry.name = data.getStringExtra("cheatName");
			cheatEntry.type = data.getStringExtra("cheatType");
			cheatEntry.codes = data.getStringArrayExtra("cheatCode");

			// Request code 2 edits the entry at cheatIndex; any other request code appends a new
			// entry.
			if (requestCode == 2) {
				int cheatIdx = data.getIntExtra("cheatIndex", NO_INDEX);
				Cheat oldEntry = (Cheat)cheatStore.getCheats().get(cheatIdx);
				// The name is copied before the comparison. Consoles are reapplied only when the
				// edited entry still differs from the stored one.
				oldEntry.name = cheatEntry.name;
				if (!oldEntry.equals(cheatEntry)) {
					oldEntry.type = cheatEntry.type;
					oldEntry.codes = cheatEntry.codes;
					for (Object console : cheatStore.consoles) {
						cheatStore.applyCheats((Console)console);
					}
				}
			} else {
				cheatEntry.enabled = true;
				cheatStore.getCheats().add(cheatEntry);
				// Each console's addCheat result for each code is ORed together, and bit 0 set in
				// any of them raises the mismatch alert once; for example, results 0, 1 and 0 give
				// 1.
				int check = 0;					
				for (Object console : cheatStore.consoles) {					
					for (int i = 0; i < cheatEntry.codes.length; i++) {						
						check |= ((Console)console).addCheat(cheatEntry.codes[i], cheatEntry.type, cheatEntry.enabled);
					}					
				}
				if ((check & 1) != 0) {
					new AlertDialog.Builder(this)
						.setTitle(android.R.string.dialog_alert_title)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.cheats_rom_mismatch)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}		
			}
			
			cheatAdapter.notifyDataSetChanged();
			cheatsChanged = true;
			// A new entry is enabled and appended, so its row is the last one; with 3 rows,
			// position 2 is checked.
			if (requestCode == 1) {
				cheatList.setItemChecked(cheatAdapter.getCount() - 1, true);	
			}
		}
	}
	
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.edit_cheat:
			// The row position is also the list index sent to the editor as cheatIndex and read
			// back on return.
			Cheat cheatEntry = (Cheat)cheatAdapter.getItem(menuInfo.position);
			Intent editIntent = new Intent(this, EditCheatActivity.class);
			editIntent.putExtra("cheatIndex", menuInfo.position);
			editIntent.putExtra("cheatType", cheatEntry.type);
			editIntent.putExtra("cheatName", cheatEntry.name);
			editIntent.putExtra("cheatCode", cheatEntry.codes);
			startActivityForResult(editIntent, 2);
			return true;
		case R.id.delete_cheat:
			int cheatIdx = menuInfo.position;
			// After the removal, each console in the store has applyCheats called on it.
			cheatStore.getCheats().remove(cheatIdx);
			for (Object console : cheatStore.consoles) {
				cheatStore.applyCheats((Console)console);
			}
			cheatAdapter.notifyDataSetChanged();
			cheatsChanged = true;
			
			// ListView keeps checked state by position, and the rows after a removed one shift up.
			// Every row is re-synced from its enabled flag.
			int count = cheatAdapter.getCount();
			for (int i = 0; i < count; i++) {
				cheatEntry = (Cheat)cheatAdapter.getItem(i);
				cheatList.setItemChecked(i, cheatEntry.enabled);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheats);
		View content = findViewById(R.id.content);
		Dispatcher insetsListener = new Dispatcher(6);
		ViewCompat.setOnApplyWindowInsetsListener(content, insetsListener);
		cheatList = findViewById(R.id.cheat_list);
		cheatList.setOnCreateContextMenuListener(this);
		cheatList.setItemsCanFocus(false);
		cheatList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		cheatList.setOnItemClickListener(new CheatClickListener(this, 0));
		// The adapter wraps the list from getCheats(), so the add and remove calls elsewhere show
		// up after notifyDataSetChanged; each row shows the Cheat's toString().
		cheatAdapter = new ArrayAdapter<Cheat>(this, android.R.layout.simple_list_item_multiple_choice, cheatStore.getCheats());
		cheatList.setAdapter(cheatAdapter);
		
		// The ListView starts with no rows checked, so each row is set from its entry's enabled
		// flag.
		int count = cheatAdapter.getCount();
		for (int i = 0; i < count; i++) {
			Cheat cheatEntry = (Cheat)cheatAdapter.getItem(i);
			cheatList.setItemChecked(i, cheatEntry.enabled);
		}
		
		findViewById(R.id.new_cheat).setOnClickListener(new ActionClickListener(this, 1));

		// Prompts only on a fresh start, not after recreation, and only when the enableCheats
		// preference is false; it defaults to true.
		if (savedInstanceState == null && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableCheats", true)) {
			new EnableCheatsDialog().show(getSupportFragmentManager(), null);
		}
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.cheats_context, menu);
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (cheatsChanged) {
			File file = cheatStore.file;
			List entries = cheatStore.getCheats();
			// An empty list deletes the file rather than writing an empty cheats element.
			if (entries.size() == 0) {
				file.delete();
			} else {
				// Each entry becomes a cheat element with a type attribute, a name attribute only
				// when the name is non-empty, enabled="false" only for disabled entries, and one
				// code child per code string.
				try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
					XmlSerializer serializer = Xml.newSerializer();
					try {
						serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
					} catch (IllegalStateException e) {
						// Indented output is optional
					}
					serializer.setOutput(stream, "UTF-8");
					serializer.startDocument(null, null);
					serializer.startTag(null, "cheats");
					int size = entries.size();
					for (int i = 0; i < size; i++) {
						Cheat cheatEntry = (Cheat)entries.get(i);
						serializer.startTag(null, "cheat");
						serializer.attribute(null, "type", cheatEntry.type);
						String name = cheatEntry.name;
						if (name != null && name.length() > 0) {
							serializer.attribute(null, "name", cheatEntry.name);
						}
						if (!cheatEntry.enabled) {
							serializer.attribute(null, "enabled", "false");
						}
						for (String part : cheatEntry.codes) {
							serializer.startTag(null, "code").text(part).endTag(null, "code");
						}
						serializer.endTag(null, "cheat");
					}
					serializer.endTag(null, "cheats");
					serializer.endDocument();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cheatsChanged = false;
		}
	}

	/**
	 * Asks whether to turn cheats on; Yes stores enableCheats as true, and No leaves the
	 * preference as it is.
	 */
	public static class EnableCheatsDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
			preferences.edit().putBoolean("enableCheats", true).apply();
		}
		
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(requireContext())
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(R.string.cheats_disabled_warning)
				.setPositiveButton(android.R.string.yes, this)
				.setNegativeButton(android.R.string.no, null)
				.create();
		}
	}
}
