/*
 * Feeds the save-slot list view from two parallel lists: slots holds each row's state File,
 * possibly null, and slotIds the matching slot number, negative for the new-game row. Rows show a
 * label, the file's modification date and time, and its screenshot. Removing a slot deletes the
 * state file and, outside save mode, drops the row from both lists.
 */
package com.zalvevik.gba;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter used in the slot browser view.
 */
class SaveSlotAdapter extends BaseAdapter {
    final SaveSlotsActivity activity;
    private final LayoutInflater inflater;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;
    /**
     * Parallel to slotIds: index i in both describes the same row, so both must change together.
     */
    private final List slots;
    private final List slotIds;

    public SaveSlotAdapter(SaveSlotsActivity activity, List slots, List slotIds) {
        this.activity = activity;
        this.slots = slots;
        this.slotIds = slotIds;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    public void removeSlot(int index) {
        // In save mode the emptied slot stays in the list.
        File slot = (File) slots.get(index);
        // A failed delete leaves the lists and view untouched; a kept row then renders as empty
        // because its file no longer exists.
        if (SaveSlotsActivity.deleteStateFile(slot)) {
            if (!activity.saveMode) {
                slots.remove(index);
                slotIds.remove(index);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return slots.size();
    }

    @Override
    public Object getItem(int index) {
        return slots.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the slot number, which EmulatorActivity reads back as "saveSlot".
        return ((Integer) slotIds.get(position)).intValue();
    }

    @Override
    public View getView(int index, View cachedView, ViewGroup parent) {

        // Recycled rows are reused as they are, so every branch below sets the name, both date
        // labels and the icon.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.save_slot_item, null);
        }

        TextView nameLabel = cachedView.findViewById(R.id.name);
        ImageView screenshotIcon = cachedView.findViewById(R.id.screenshot);
        TextView dateLabel = cachedView.findViewById(R.id.date);
        TextView timeLabel = cachedView.findViewById(R.id.time);

        int slotNumber = ((Integer) slotIds.get(index)).intValue();
        // Negative slot numbers mark the new-game row, labelled from resources instead of
        // slotLabel.
        if (slotNumber >= 0) {
            String name = activity.slotLabel(slotNumber);
            nameLabel.setText(name);
        } else {
            nameLabel.setText(R.string.new_game);
        }

        File slot = (File) slots.get(index);
        // A null file shows the video drawable with no date; an existing file shows its
        // modification time and screenshot; a missing one reads as empty.
        if (slot == null) {
            dateLabel.setText(null);
            timeLabel.setText(null);
            screenshotIcon.setImageResource(R.drawable.video);
        } else if (slot.exists()) {
            Date date = new Date(slot.lastModified());
            dateLabel.setText(dateFormat.format(date));
            timeLabel.setText(timeFormat.format(date));
            File screenshot = SaveSlotsActivity.screenshotFile(slot);
            // decodeFile returns null when the screenshot cannot be read, leaving the icon blank.
            Bitmap image = BitmapFactory.decodeFile(screenshot.getAbsolutePath());
            screenshotIcon.setImageBitmap(image);
        } else {
            dateLabel.setText(activity.getString(R.string.slot_empty));
            timeLabel.setText(null);
            screenshotIcon.setImageBitmap(null);
        }

        return cachedView;
    }
}
