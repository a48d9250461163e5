/*
 * Fills the save-slot list. files and slotNumbers are parallel lists read by the same position:
 * the file gives each row its date, time and screenshot, and the slot number gives its name and
 * item id. A row whose file is missing shows the empty label.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevik.gba.R;
import com.zalvevik.gba.SaveSlotsActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class SaveSlotsAdapter extends BaseAdapter {
  public final SaveSlotsActivity activity;
  /**
   * Must match slotNumbers in length, since getCount counts files while the other methods also
   * index slotNumbers by the same position.
   */
  public final ArrayList files;
  public final ArrayList slotNumbers;
  public final LayoutInflater inflater;
  public final DateFormat mediumDateFormat;
  public final DateFormat timeFormat;

  public SaveSlotsAdapter(SaveSlotsActivity saveSlotsActivity, ArrayList files, ArrayList slotNumbers) {
    activity = saveSlotsActivity;
    this.files = files;
    this.slotNumbers = slotNumbers;
    inflater = (LayoutInflater) saveSlotsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(saveSlotsActivity);
    timeFormat = android.text.format.DateFormat.getTimeFormat(saveSlotsActivity);
  }

  public final String getSlotName(int position) {
    int slot = ((Integer) slotNumbers.get(position)).intValue();
    // Slot 0 is the quick slot and 10 the autosave; any other number, such as 3, is formatted into
    // the nth-slot string.
    if (slot == 0) {
      return activity.getString(R.string.slot_quick);
    }
    if (slot != 10) {
      return activity.getString(R.string.slot_nth, new Object[]{Integer.valueOf(slot)});
    }
    return activity.getString(R.string.slot_autosave);
  }

  @Override
  public final int getCount() {
    return files.size();
  }

  @Override // android.widget.Adapter
  public final Object getItem(int position) {
    return files.get(position);
  }

  @Override // android.widget.Adapter
  public final long getItemId(int position) {
    // The slot number, not the position, serves as the row id.
    return ((Integer) slotNumbers.get(position)).intValue();
  }

  @Override // android.widget.Adapter
  public final View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      // Inflated with no parent, so the layout parameters on the row's root in the XML are not
      // applied.
      view = inflater.inflate(R.layout.save_slot_item, null);
    }
    TextView nameView = view.findViewById(R.id.name);
    ImageView screenshotView = view.findViewById(R.id.screenshot);
    TextView dateView = view.findViewById(R.id.date);
    TextView timeView = view.findViewById(R.id.time);
    nameView.setText(getSlotName(position));
    File file = (File) files.get(position);
    if (!file.exists()) {
      dateView.setText(activity.getString(R.string.slot_empty));
      // Cleared so that a reused row keeps no time or image from its previous slot.
      timeView.setText(null);
      screenshotView.setImageBitmap(null);
    } else {
      Date date = new Date(file.lastModified());
      dateView.setText(mediumDateFormat.format(date));
      timeView.setText(timeFormat.format(date));
      // The screenshot sits beside the save file with .png appended, so slot.sav gives
      // slot.sav.png; if that file is missing, decodeFile returns null and the image stays empty.
      screenshotView.setImageBitmap(BitmapFactory.decodeFile(new File(file.getAbsolutePath() + ".png").getAbsolutePath()));
    }
    return view;
  }
}
