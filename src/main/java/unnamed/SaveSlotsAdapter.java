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

/**
 * Lists the save slots. files and slotNumbers are parallel lists read by the same position, so
 * slotNumbers must be at least as long as files, whose size is the row count.
 */
public final class SaveSlotsAdapter extends BaseAdapter {
  public final SaveSlotsActivity activity;
  public final ArrayList files;
  public final ArrayList slotNumbers;
  public final LayoutInflater inflater;
  public final DateFormat mediumDateFormat;
  public final DateFormat timeFormat;

  public SaveSlotsAdapter(SaveSlotsActivity saveSlotsActivity, ArrayList list, ArrayList list2) {
    activity = saveSlotsActivity;
    files = list;
    slotNumbers = list2;
    inflater = (LayoutInflater) saveSlotsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(saveSlotsActivity);
    timeFormat = android.text.format.DateFormat.getTimeFormat(saveSlotsActivity);
  }

  public final String getSlotName(int i) {
    int intValue = ((Integer) slotNumbers.get(i)).intValue();
    // Slot 0 is the quick slot and slot 10 the autosave. Every other number is shown as a numbered
    // slot.
    if (intValue == 0) {
      return activity.getString(R.string.slot_quick);
    }
    if (intValue != 10) {
      return activity.getString(R.string.slot_nth, new Object[]{Integer.valueOf(intValue)});
    }
    return activity.getString(R.string.slot_autosave);
  }

  @Override
  public final int getCount() {
    return files.size();
  }

  @Override // android.widget.Adapter
  public final Object getItem(int i) {
    return files.get(i);
  }

  @Override // android.widget.Adapter
  public final long getItemId(int i) {
    // The row id is the slot number, not the list position.
    return ((Integer) slotNumbers.get(i)).intValue();
  }

  @Override // android.widget.Adapter
  public final View getView(int i, View view, ViewGroup viewGroup) {
    if (view == null) {
      // Rows are inflated without a parent and reused when one is passed back in.
      view = inflater.inflate(R.layout.save_slot_item, (ViewGroup) null);
    }
    TextView textView = (TextView) view.findViewById(R.id.name);
    ImageView imageView = (ImageView) view.findViewById(R.id.screenshot);
    TextView textView2 = (TextView) view.findViewById(R.id.date);
    TextView textView3 = (TextView) view.findViewById(R.id.time);
    textView.setText(getSlotName(i));
    File file = (File) files.get(i);
    if (!file.exists()) {
      // A recycled row may still show an older slot, so the time and screenshot are cleared as
      // well.
      textView2.setText(activity.getString(R.string.slot_empty));
      textView3.setText((CharSequence) null);
      imageView.setImageBitmap(null);
    } else {
      Date date = new Date(file.lastModified());
      textView2.setText(mediumDateFormat.format(date));
      textView3.setText(timeFormat.format(date));
      // The screenshot sits beside the save file with ".png" appended. If it cannot be decoded, a
      // null bitmap blanks the image.
      imageView.setImageBitmap(BitmapFactory.decodeFile(new File(file.getAbsolutePath() + ".png").getAbsolutePath()));
    }
    return view;
  }
}
