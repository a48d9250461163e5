package com.zalvevik.gba;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileBrowserActivity extends ListActivity
                                 implements View.OnClickListener, View.OnKeyListener, FileFilter {
  // Orders the file names shown in the list.
  final Comparator nameComparator = new FileNameComparator(this);

  private String[] filters;
  private File currentDir;
  private ArrayAdapter adapter;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.file_browser);
    // Shows the empty view whenever the directory has no entries that pass the filters.
    getListView().setEmptyView(findViewById(R.id.empty));

    pathField = findViewById(R.id.path);
    pathField.setOnKeyListener(this);
    findViewById(R.id.parent_dir).setOnClickListener(this);

    // Override the title with the title passed to this activity instead of the activity title
    String newTitle = getIntent().getStringExtra("title");
    if (newTitle != null) {
      setTitle(newTitle);
    }

    // Filters must be loaded before setCurrentDir, which passes them to listFiles.
    filters = loadFilters();

    String path = null;
    if (state == null) {
      path = loadInitialPath();
    } else {
      path = state.getString("currentDir");
    }

    File dir = null;
    if (path != null) {
      // A path naming a file falls back to its parent directory.
      dir = resolveDirectory(path);
    }
    if (dir == null) {
      // Used when there is no usable path or it does not resolve to a directory.
      dir = Environment.getExternalStorageDirectory();
    }
    setCurrentDir(dir);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.file_browser, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case R.id.menu_refresh:
      // Reload the current directory
      setCurrentDir(currentDir);
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Store our current dir so we can restore it on resume
    if (currentDir != null) {
      // Saved as an absolute path so onCreate can resolve it after the activity is recreated.
      state.putString("currentDir", currentDir.getAbsolutePath());
    }
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // Directory entries carry a trailing separator; new File ignores it, so isDirectory still
    // works.
    String fileName = list.getItemAtPosition(position).toString();
    File file = new File(currentDir, fileName);
    if (file.isDirectory()) {
      setCurrentDir(file);
    } else {
      onFileChosen(file);
    }
  }

  /** Returns the list of filters used for filtering files.  Subclasses can override this. */
  protected String[] loadFilters() {
    return getIntent().getStringArrayExtra("filters");
  }

  /** Returns the initial path shown when we are first activated. */
  protected String loadInitialPath() {
    Uri uri = getIntent().getData();
    return uri == null ? null : uri.getPath();
  }

  /** Called when an item in the file list is chosen. */
  protected void onFileChosen(File file) {
    Uri uri = Uri.fromFile(file);
    setResult(RESULT_OK, new Intent().setData(uri));
    finish();
  }

  /** Returns the file at the given position in our file list. */
  protected File getFileAt(int position) {
    // The adapter holds display names, so directories come back with their trailing separator.
    return new File(currentDir, (String)adapter.getItem(position));
  }

  /** Removes a file from the file list. */
  protected void removeFromList(File file) {
    // Matches the plain file name, so a directory entry with a trailing separator is not removed.
    adapter.remove(file.getName());
  }

  /** Inserts a file into the file list keeping it sorted like the adapter. */
  protected void insertSorted(File file) {
    String name = file.getName();
    int low = 0;
    int high = adapter.getCount() - 1;
    // Binary search over the sorted adapter; low ends at the insertion index. With names a, c and
    // "b", low becomes 1.
    while (low <= high) {
      int mid = (low + high) / 2;
      // Uses the same comparator as setCurrentDir's sort, or the search would miss the right
      // position.
      int order = nameComparator.compare(name, adapter.getItem(mid));
      if (order < 0) {
        high = mid - 1;
      } else {
        if (order <= 0) {
          // Item already exists at index mid. No need to insert it
          return;
        }
        low = mid + 1;
      }
    }
    adapter.insert(name, low);
  }

  /**
   * Returns the path if it is a directory, else its parent if that is one, else null.
   */
  private File resolveDirectory(String path) {
    File dir = new File(path);
    if (dir.isDirectory()) {
      return dir;
    }
    dir = dir.getParentFile();
    if (dir != null) {
      if (dir.isDirectory()) {
        return dir;
      } else {
        return null;
      }
    }
    return null;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_ENTER:
        String dirPath = pathField.getText().toString().trim();
        if (dirPath.length() > 0) {
          File dir = new File(dirPath);
          if (dir.isDirectory()) {
            setCurrentDir(dir);
          }
          // Consumes Enter for any non-empty text, even when the path is not a directory.
          return true;
        }
    }
    return false;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.parent_dir:
        // At the filesystem root getParentFile returns null and the button does nothing.
        File parent = currentDir.getParentFile();
        if (parent != null) {
          setCurrentDir(parent);
        }
        break;
    }
  }

  /** Returns true if we want to keep the File "file" for our list, false otherwise. */
  @Override
  public boolean accept(File file) {
    String name = file.getName();
    // Hidden files and folders are skipped, including ones that would match a filter.
    if (name.startsWith(".")) {
      return false;
    }
    // Always show folders
    if (file.isDirectory()) {
      return true;
    }
    // Kick out files that don't match the given filters
    name = name.toLowerCase(Locale.US);
    for (String filter : filters) {
      if (name.endsWith(filter)) {
        return true;
      }
    }
    return false;
  }

  // Sets the current directory for the activity and fills it with the contents of the directory.
  private void setCurrentDir(File dir) {
    currentDir = dir;
    pathField.setText(dir.getAbsolutePath());

    // A null filter lists every entry, so hidden files appear only when no filters were given.
    File[] files = dir.listFiles(filters == null ? null : this);
    // listFiles returns null for unreadable or missing directories; this shows an empty list
    // instead.
    if (files == null) {
      files = new File[0];
    }
    List fileNames = new ArrayList(files.length);
    for (File file : files) {
      String filename = file.getName();
      if (file.isDirectory()) {
        // Trailing separator marks directories in the list.
        filename += File.separatorChar;
      }
      fileNames.add(filename);
    }
    // A new adapter is built on every directory change, so earlier insertSorted calls are
    // discarded.
    adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, fileNames);
    adapter.sort(nameComparator);
    setListAdapter(adapter);
  }

  private EditText pathField;
}
