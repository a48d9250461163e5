/*
 * Resizes a layout control while the user drags the handle overlay beside it, as a ScanListener
 * called through beginDrag, drag and endDrag in that order. beginDrag records the touch point and
 * the item's bounds. Each drag moves only the edges nearest the overlay, snapped through the
 * CanvasView, and keeps the overlay beside the item. endDrag recomputes which side of the item the
 * overlay sits on.
 */
package com.zalvevik.gba.settings;

import android.graphics.Rect;

import unnamed.CanvasItem;
import unnamed.ScanListener;

class ControlDragger implements ScanListener {

	final CanvasView layoutView;
	private final Rect tempBounds;
	private Rect startBounds;
	private int startX, startY;
	private final ControlOverlay overlay;
	private final CanvasItem item;
	/**
	 * Copied from the overlay when the dragger is built, so the choice of edges to move stays
	 * fixed for the whole drag.
	 */
	private final int anchorFlags;

	public ControlDragger(CanvasView layoutView, ControlOverlay overlay) {
		this.layoutView = layoutView;
		this.tempBounds = new Rect();
		this.overlay = overlay;
		this.anchorFlags = overlay.anchorFlags;
		this.item = overlay.item;
	}

	@Override
	public void beginDrag(int x, int y) {
		// A copy is kept so every drag offsets from the bounds at drag start, not from the last
		// snapped result; e.g. start left 100 and total dx 37 always gives snapToGrid(137),
		// however many moves came before.
		startBounds = new Rect(item.getBounds());
		startX = x;
		startY = y;
	}

	@Override
	public void drag(int x, int y) {
		int dx = x - startX;
		int dy = y - startY;

		tempBounds.set(startBounds);

		// move the edge facing the overlay
		if ((anchorFlags & 1) == 0)
			tempBounds.left = layoutView.snapToGrid(dx + tempBounds.left, layoutView.getWidth());
		else
			tempBounds.right = layoutView.snapToGrid(dx + tempBounds.right, layoutView.getWidth());

		if ((anchorFlags & 2) == 0)
			tempBounds.top = layoutView.snapToGrid(dy + tempBounds.top, layoutView.getHeight());
		else
			tempBounds.bottom = layoutView.snapToGrid(dy + tempBounds.bottom, layoutView.getHeight());

		// Unchanged results are skipped, so a move that snaps back to the same bounds causes no
		// redraw and no change callback.
		if (!tempBounds.equals(item.getBounds())) {
			// invalidateItem is called once with the old bounds and again after the update with
			// the new ones.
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
		overlay.updateAnchor();
		layoutView.invalidateItem(item);
	}

}
