/*
 * A drawing surface that paints a list of bitmap items, marks one selected item with an outline
 * and a handle overlay, and turns touch gestures into drag trackers. A touch-down first tests the
 * handle, which starts a ControlDragger; otherwise it selects the topmost item under the finger
 * and starts a MoveTracker. Later moves are forwarded to that tracker, and up or cancel ends it.
 * When the view is resized, the listener (a LayoutEditor) saves the layout for the old size and
 * loads one for the new size. snapToGrid clamps coordinates and rounds them down to gridSize.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.CanvasItem;
import unnamed.CanvasItemMenuInfo;
import unnamed.ItemChangeListener;
import unnamed.MoveTracker;
import unnamed.ScanListener;
import unnamed.SizeChangeListener;

public final class CanvasView extends View {

	/**
	 * Items are drawn in list order, so later entries paint over earlier ones; hit testing walks
	 * the list backwards so the topmost item wins.
	 */
	public final ArrayList<CanvasItem> items = new ArrayList<>();
	public final Paint paint = new Paint();
	public final Bitmap resizeBitmap;
	/**
	 * Tracker for the gesture in progress; it is reset to null on up or cancel so that stray moves
	 * are ignored.
	 */
	public ScanListener dragTracker;
	public ItemChangeListener itemChangeListener;
	public CanvasItem currentItem;
	public SizeChangeListener sizeChangeListener;
	/**
	 * Rebuilt on every selection change in setCurrentItem, and null exactly when currentItem is
	 * null.
	 */
	public ControlOverlay selectionHandle;
	/**
	 * Used as the divisor in snapToGrid, so a size of zero would throw ArithmeticException there.
	 */
	public int gridSize = 16;

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		paint.setColor(Color.GREEN);
		resizeBitmap = BitmapFactory
				.decodeResource(context.getResources(), R.drawable.resize);
	}

	public void setOnSizeChangeListener(SizeChangeListener listener) {
		sizeChangeListener = listener;
	}

	public void setOnItemChangeListener(ItemChangeListener listener) {
		itemChangeListener = listener;
	}

	/**
	 * The old item is invalidated while it is still currentItem, so invalidateItem also repaints
	 * its handle area before the selection moves on.
	 */
	public void setCurrentItem(CanvasItem item) {
		if (currentItem != item) {
			if (currentItem != null) {
				invalidateItem(currentItem);
			}
			currentItem = item;
			if (item == null) {
				selectionHandle = null;
			} else {
				selectionHandle = new ControlOverlay(this, resizeBitmap, item);
				invalidateItem(item);
			}
		}
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		CanvasItemMenuInfo info = new CanvasItemMenuInfo();
		info.item = currentItem;
		return info;
	}

	public CanvasItem getCurrentItem() {
		return currentItem;
	}

	public List<CanvasItem> getAllItems() {
		return items;
	}

	public void setGridSize(int size) {
		gridSize = size;
	}

	/**
	 * Clamps coord to [0, max], rounds it down to a grid multiple, and snaps to max when within
	 * one step of it. With grid 16 and max 100: 37 gives 32, 95 gives 80, 100 gives 96, which
	 * exceeds 84, so the result is 100.
	 */
	public final int snapToGrid(int coord, int max) {
		if (coord < 0) {
			coord = 0;
		}
		if (coord > max) {
			coord = max;
		}
		coord -= coord % gridSize;
		return (coord > max - gridSize) ? max : coord;
	}

	public final void onItemChanged(CanvasItem item) {
		if (itemChangeListener != null) {
			itemChangeListener.onItemChanged(item);
		}
	}

	public final void invalidateItem(CanvasItem item) {
		// The selected item also repaints its handle region, because the handle is drawn alongside
		// the item.
		invalidate(item.bounds);
		if (item == currentItem) {
			invalidate(selectionHandle.getBounds());
		}
	}

	@Override
	public final void onSizeChanged(int width, int height, int oldw, int oldh) {
		if (sizeChangeListener != null) {
			// A non-null size listener must be a LayoutEditor, which owns the layout save and
			// load.
			LayoutEditor editor = (LayoutEditor) sizeChangeListener;
			// The first layout pass reports an old size of 0, so nothing is saved then, but a
			// layout is still loaded for the new size.
			if (oldw != 0 && oldh != 0) {
				editor.saveLayout(oldw, oldh);
			}
			editor.loadLayout(editor.profileStore.getLayout(width, height,
					editor.hasHardwareKeys));
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		int i, n;
		for (i = 0, n = items.size(); i < n; ++i) {
			CanvasItem item = items.get(i);
			canvas.drawBitmap(item.bitmap, null, item.bounds, paint);
		}
		if (currentItem != null) {
			final Rect bounds = currentItem.bounds;
			// The outline is inset by one pixel so the stroke stays inside the item's bounds.
			canvas.drawRect(bounds.left + 1, bounds.top + 1, bounds.right - 1,
					bounds.bottom - 1, paint);
			selectionHandle.draw(canvas);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				CanvasItem item = null;
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				// The handle is tested before any item, so it takes precedence over items lying
				// under it.
				if (selectionHandle != null
						&& selectionHandle.getBounds().contains(x, y)) {
					dragTracker = new ControlDragger(this, selectionHandle);
				} else {
					for (int i = items.size() - 1; i >= 0; --i) {
						final CanvasItem tmp = items.get(i);
						if (tmp.bounds.contains(x, y)) {
							item = tmp;
							break;
						}
					}
					// A touch on empty space passes null here, which clears the selection.
					setCurrentItem(item);
					if (currentItem != null) {
						dragTracker = new MoveTracker(this, currentItem);
					}
				}
				if (dragTracker != null) {
					dragTracker.beginDrag(x, y);
				}
				// Handle drags, and touches that start no tracker, consume the event here; for a
				// MoveTracker the event falls through so the base View handling also sees the
				// down.
				if (!(dragTracker instanceof MoveTracker)) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (dragTracker != null) {
					dragTracker.endDrag();
					dragTracker = null;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (dragTracker != null) {
					dragTracker.drag((int) event.getX(), (int) event.getY());
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
