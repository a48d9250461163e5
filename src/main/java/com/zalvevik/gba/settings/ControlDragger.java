package com.zalvevik.gba.settings;

import android.graphics.Rect;

/**
 * Drags one edge of a layout item, the edge that faces its overlay, so the item is resized rather
 * than moved.
 */
class ControlDragger implements ControlDragListener {

	final LayoutView layoutView;
	private final Rect tempBounds;
	private Rect startBounds;
	private int startX, startY;
	private final ControlOverlay overlay;
	private final LayoutItem item;
	/**
	 * Copied once at construction, so the edge being dragged stays fixed even though the overlay
	 * recomputes its flags in endDrag.
	 */
	private final int anchorFlags;

	public ControlDragger(LayoutView layoutView, ControlOverlay overlay) {
		this.layoutView = layoutView;
		this.tempBounds = new Rect();
		this.overlay = overlay;
		this.anchorFlags = overlay.anchorFlags;
		this.item = overlay.item;
	}

	@Override
	public void beginDrag(int x, int y) {
		// A copy, because item.setBounds later changes the item's rectangle while the drag still
		// needs the starting one.
		startBounds = new Rect(item.getBounds());
		startX = x;
		startY = y;
	}

	@Override
	public void drag(int x, int y) {
		int dx = x - startX;
		int dy = y - startY;

		// Each move starts again from the starting bounds, so the deltas are measured from
		// beginDrag and do not add up.
		tempBounds.set(startBounds);

		// move the edge facing the overlay
		if ((anchorFlags & 1) == 0)
			tempBounds.left = layoutView.clamp(dx + tempBounds.left, 0, layoutView.getWidth());
		else
			tempBounds.right = layoutView.clamp(dx + tempBounds.right, 0, layoutView.getWidth());

		if ((anchorFlags & 2) == 0)
			tempBounds.top = layoutView.clamp(dy + tempBounds.top, 0, layoutView.getHeight());
		else
			tempBounds.bottom = layoutView.clamp(dy + tempBounds.bottom, 0, layoutView.getHeight());

		// The old area is invalidated before the change and the new area after it, so both get
		// redrawn.
		if (!tempBounds.equals(item.getBounds())) {
			layoutView.invalidateItem(item);
			item.setBounds(tempBounds, anchorFlags);
			overlay.reposition();
			layoutView.invalidateItem(item);
			layoutView.onItemChanged(item);
		}
	}

	@Override
	public void endDrag() {
		layoutView.invalidateItem(item);
		// After the drag the item may have crossed the midline, so the overlay can switch sides
		// here.
		overlay.updateAnchor();
		layoutView.invalidateItem(item);
	}

}
