package com.cyvato.school.tcpa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The song list of SortMusicView. Pressing a row's move handle (R.id.move_item) and dragging moves
 * that row: each time the finger passes onto another row, the dragged item is taken out of the
 * adapter and inserted at that row's position, so the list shows the new order at once. Presses
 * elsewhere behave as in a plain ListView.
 */
public class DragListView extends ListView {
	/** Row of the dragged item, or INVALID_POSITION when nothing is being dragged. */
	private int dragPosition = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.move_item);
				if (handle != null && x >= handle.getLeft() && x < handle.getRight()) {
					dragPosition = position;
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int target = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (target != INVALID_POSITION && target != dragPosition) {
				SortMusicView.EditListAdapter adapter = (SortMusicView.EditListAdapter) getAdapter();
				String[] item = adapter.getItem(dragPosition);
				adapter.remove(item);
				adapter.insert(item, target);
				dragPosition = target;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragPosition = INVALID_POSITION;
			break;
		}
		return true;
	}
}
