/*
 * Draws a bitmap handle next to a layout item and keeps it on the side of the item that faces the
 * view's centre. updateAnchor works out from the item's centre which half of the view it lies in,
 * stores that in anchorFlags and then calls reposition to place the handle. ControlDragger reads
 * anchorFlags and calls reposition while the item is resized.
 */
package com.zalvevik.gba.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import unnamed.CanvasItem;

public class ControlOverlay {

	private final Bitmap bitmap;
	final CanvasView layoutView;

	CanvasItem item;
	// bit 1: item lies in the left half, bit 2: item lies in the top half
	int anchorFlags;

	private final Rect bounds;

	public ControlOverlay(CanvasView layoutView, Bitmap bitmap, CanvasItem item) {
		this.layoutView = layoutView;
		this.bitmap = bitmap;
		this.item = item;
		// Only the size comes from the bitmap; reposition later moves the rectangle with offsetTo.
		this.bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		updateAnchor();
	}

	public Rect getBounds() {
		return bounds;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
		canvas.drawRect(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1, layoutView.paint);
	}

	public void updateAnchor() {
		Rect r = item.getBounds();
		anchorFlags = 0;
		// Integer halves: with a width of 801 the split is at 400, and a centre exactly on it
		// counts as the left half.
		if (r.centerX() <= (layoutView.getWidth() / 2))
			anchorFlags |= 1;
		if (r.centerY() <= (layoutView.getHeight() / 2))
			anchorFlags |= 2;
		reposition();
	}

	public void reposition() {
		Rect r = item.getBounds();
		int width = bounds.width();
		int height = bounds.height();

		int x, y;
		// When the item is in the right half, the handle goes to its left, or overlaps its left
		// edge if that would leave the view; e.g. handle width 40 and item left 20 gives x = -20,
		// so x becomes 20.
		if ((anchorFlags & 1) == 0) {
			x = r.left - width;
			if (x < 0)
				x = r.left;
		} else {
			// When the item is in the left half, the handle goes to its right, pulled inside when
			// needed; e.g. view 800, handle 40, item right 780 gives x = 740.
			x = r.right;
			if (x > (layoutView.getWidth() - width))
				x = r.right - width;
		}
		if ((anchorFlags & 2) == 0) {
			y = r.top - height;
			if (y < 0)
				y = r.top;
		} else {
			y = r.bottom;
			if (y > (layoutView.getHeight() - height))
				y = r.bottom - height;
		}
		bounds.offsetTo(x, y);
	}

}
