package org.telvonia.f1readerapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * A WebView that takes part in nested scrolling, so that inside the CoordinatorLayout of
 * fragment_tabs its vertical drags first move the app bar and then the page.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

	private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	private int lastY;
	/**
	 * How far the view was moved by its parent after the page had its share of a drag, added back
	 * to the later events of the gesture so that the move does not scroll the page again.
	 */
	private int nestedOffsetY;

	public NestedWebView(Context context) {
		this(context, null);
	}

	public NestedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		MotionEvent event = MotionEvent.obtain(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			nestedOffsetY = 0;
		int y = (int) ev.getY();
		event.offsetLocation(0, nestedOffsetY);
		boolean result;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			result = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// The parent (the app bar) takes its share of the drag first and the page gets the rest;
			// a drag the page can't follow any further goes back to the parent.
			int deltaY = lastY - y;
			lastY = y;
			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
				deltaY -= scrollConsumed[1];
				event.offsetLocation(0, -scrollOffset[1]);
				lastY -= scrollOffset[1];
			}
			result = super.onTouchEvent(event);
			int unconsumedY = canScrollVertically(deltaY > 0 ? 1 : -1) ? 0 : deltaY;
			if (dispatchNestedScroll(0, deltaY - unconsumedY, 0, unconsumedY, scrollOffset)) {
				nestedOffsetY += scrollOffset[1];
				lastY -= scrollOffset[1];
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			result = super.onTouchEvent(event);
			stopNestedScroll();
			break;
		default:
			result = super.onTouchEvent(event);
		}
		event.recycle();
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
			int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
				offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}
}
