package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevik.gba.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the controls that can still be added: indices into CONTROL_NAMES whose name no layout item
 * already has.
 */
final class AddControlAdapter extends BaseAdapter {

	final LayoutEditor editor;
	private final Resources resources;
	private final LayoutInflater inflater;
	/**
	 * Indices into LayoutEditor.CONTROL_NAMES and CONTROL_LABELS, in array order.
	 */
	private final ArrayList availableIndices;

	public AddControlAdapter(LayoutEditor editor) {
		this.availableIndices = new ArrayList();
		this.editor = editor;
		this.resources = editor.getResources();
		this.inflater = (LayoutInflater) editor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Set names = new HashSet();

		for (LayoutItem item : (List<LayoutItem>) editor.layoutView.getAllItems())
			names.add(item.getName().toString());

		// offer only the controls not yet placed in the layout
		for (int i = 0; i < LayoutEditor.CONTROL_NAMES.length; i++)
			if (!names.contains(LayoutEditor.CONTROL_NAMES[i]))
				availableIndices.add(Integer.valueOf(i));
	}

	@Override
	public int getCount() {
		return availableIndices.size();
	}

	@Override
	public Object getItem(int index) {
		return LayoutEditor.CONTROL_NAMES[((Integer) availableIndices.get(index)).intValue()];
	}

	@Override
	public long getItemId(int index) {
		// The id is the index into the control arrays, not the list position.
		return ((Integer) availableIndices.get(index)).intValue();
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		TextView textView = (TextView) view;
		if (textView == null)
			textView = (TextView) inflater.inflate(R.layout.add_control_item, null);
		int elementIndex = ((Integer) availableIndices.get(index)).intValue();
		// The icon is looked up in editor.bitmaps by the control name.
		Bitmap b = (Bitmap) editor.bitmaps.get(LayoutEditor.CONTROL_NAMES[elementIndex]);
		textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, b), null, null, null);
		textView.setText(LayoutEditor.CONTROL_LABELS[elementIndex]);
		return textView;
	}

}
