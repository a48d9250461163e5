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
import java.util.Set;

import unnamed.CanvasItem;

/**
 * Lists the controls that can still be added: indices into keyNames whose name no layout item
 * already has.
 */
final class AddControlAdapter extends BaseAdapter {

	final LayoutEditor editor;
	private final Resources resources;
	private final LayoutInflater inflater;
	/**
	 * Indices into LayoutEditor.keyNames and keyLabelIds, in array order.
	 */
	private final ArrayList<Integer> availableIndices;

	public AddControlAdapter(LayoutEditor editor) {
		this.availableIndices = new ArrayList<>();
		this.editor = editor;
		this.resources = editor.getResources();
		this.inflater = (LayoutInflater) editor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Set<String> names = new HashSet<>();

		for (CanvasItem item : editor.canvas.getAllItems())
			names.add(item.type.toString());

		// offer only the controls not yet placed in the layout
		for (int i = 0; i < LayoutEditor.keyNames.length; i++)
			if (!names.contains(LayoutEditor.keyNames[i]))
				availableIndices.add(i);
	}

	@Override
	public int getCount() {
		return availableIndices.size();
	}

	@Override
	public Object getItem(int index) {
		return LayoutEditor.keyNames[availableIndices.get(index)];
	}

	@Override
	public long getItemId(int index) {
		// The id is the index into the control arrays, not the list position.
		return availableIndices.get(index);
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		TextView textView = (TextView) view;
		if (textView == null)
			textView = (TextView) inflater.inflate(R.layout.add_control_item, null);
		int elementIndex = availableIndices.get(index);
		// The icon is looked up in LayoutEditor.bitmapCache by the control name.
		Bitmap b = LayoutEditor.bitmapCache.get(LayoutEditor.keyNames[elementIndex]);
		textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, b), null, null, null);
		textView.setText(LayoutEditor.keyLabelIds[elementIndex]);
		return textView;
	}

}
