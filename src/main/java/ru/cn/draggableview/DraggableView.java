/*
 * Hosts up to three full-size child containers that a Transformer positions from two offsets. The
 * vertical offset is 0 when maximized and 1 when minimized; a horizontal offset above 1 means
 * closed. Touches on the first container go through a GestureDetector, which drags the transformer
 * directly. Releases and flings start Scroller animations that computeScroll turns into offsets
 * each frame. Every offset change passes through dispatchOffsetChanged, which informs the
 * listener. The transformer and containers exist only after onFinishInflate, and fragments need
 * setFragmentManager first.
 */
package ru.cn.draggableview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class DraggableView extends FrameLayout {
	
	/**
	 * UNSPEC means no drag direction has been chosen for the current gesture. It is reset on each
	 * touch down and whenever a rest state is reached.
	 */
	public static enum DragOrientation {
		ORIENTATION_VERTICAL, ORIENTATION_HORIZONTAL, ORIENTATION_UNSPEC
	}
	
	public interface DraggableViewListener {
		
		void offsetChanged(float horizontalOffset, float verticalOffset);
		boolean dragViewClicked();
		boolean dragViewDoubleClicked();
		void maximized();
		void minimized();
		void closed();
	}
	
	private FragmentManager fm;
	private Transformer transformer;
	/**
	 * Fragment transactions find their containers by these ids, so the three values must stay
	 * distinct.
	 */
	private int firstViewId = 0x00000001;
	private int secondViewId = 0x00000002;
	private int thirdViewId = 0x00000003;
	private View firstView;
	private View secondView;
	private View thirdView;
	private int marginRight;
	private int marginBottom;
	private int firstViewMinWidth;
	private int firstViewMinHeight;
	private int firstViewMaxWidth;
	private int firstViewMaxHeight;
	/**
	 * When true and the view is maximized, scroll gestures are ignored entirely.
	 */
	private boolean isLockInMax = false;
	private boolean inflated = false;
	/**
	 * Starting at -1 makes the first dispatch report any real offsets.
	 */
	private float lastOffsetX = -1f;
	private float lastOffsetY = -1f; 

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private DraggableViewListener listener;

	private DragOrientation dragOrientation = DragOrientation.ORIENTATION_UNSPEC;
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		// Pointer whose movement feeds the transformer. When the primary pointer changes
		// mid-gesture, the drag vector is re-based on the new pointer.
		private int currentPointerId;
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (listener != null) {
				return listener.dragViewDoubleClicked();
			} else {
				return false;
			}
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Stops any running snap animation so the new touch continues from the view's current
			// position. Returning true is what lets GestureDetector deliver the later scroll and
			// fling callbacks.
			dragOrientation = DragOrientation.ORIENTATION_UNSPEC;
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handled = false;
			// Flings need at least 1300 px/s along the chosen orientation. While minimized, a fast
			// left swipe (e.g. velocityX -1500) closes and a fast right swipe returns to
			// minimized. Otherwise a fast upward fling maximizes and a downward one minimizes.
			if (isMinimized()) {
				if (dragOrientation == DragOrientation.ORIENTATION_HORIZONTAL && velocityX <= -1300f) {
					close(true);
					handled = true;
				} else if (dragOrientation == DragOrientation.ORIENTATION_HORIZONTAL && velocityX >= 1300f) {
					minimize(true);
					handled = true;
				}
			} else {
				if (dragOrientation == DragOrientation.ORIENTATION_VERTICAL && velocityY <= -1300f) {
					maximize(true);
					handled = true;
				} else if (dragOrientation == DragOrientation.ORIENTATION_VERTICAL && velocityY >= 1300f) {
					minimize(true);
					handled = true;
				}
			}
			return handled;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean handled = false;
			if (!isMaximized() || !isLockInMax) {
				// Direction is chosen once per gesture. It is always vertical unless minimized.
				// When minimized, the drag is vertical only if it moves up by more than a quarter
				// of the sideways travel: up 30 and sideways 100 gives 30 > 25, so vertical;
				// sideways 140 gives 35, so horizontal.
				if (dragOrientation == DragOrientation.ORIENTATION_UNSPEC) {
					currentPointerId = e2.getPointerId(0);
					if (!isMinimized()) {
						dragOrientation = DragOrientation.ORIENTATION_VERTICAL;
					} else {
						if (e2.getY() < e1.getY() && Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX()) / 4.0f) {
							dragOrientation = DragOrientation.ORIENTATION_VERTICAL;
						} else {
							dragOrientation = DragOrientation.ORIENTATION_HORIZONTAL;
						}
					}
					transformer.setDragOrientation(dragOrientation);
					transformer.initDragVector(e1);
				}
				// Vertical steps under 15 px are ignored, which damps small jitter.
				if (dragOrientation == DragOrientation.ORIENTATION_VERTICAL && Math.abs(distanceY) < 15f) {
					return false;
				}
				if (currentPointerId != e2.getPointerId(0)) {
					currentPointerId = e2.getPointerId(0);
					transformer.initDragVector(e2);
				}
				// Order matters: drag updates the offsets, updateViews places the children from
				// them, and the dispatch then reports the new values.
				transformer.drag(e2);
				transformer.updateViews();
				dispatchOffsetChanged();
				handled = true;
			}
			return handled;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (listener != null) {
				return listener.dragViewClicked();
			} else {
				return false;
			}
		}
	};

	/**
	 * Set on ACTION_DOWN when the touch lands inside the first container. Only such gestures reach
	 * the detector.
	 */
	private boolean firstViewIsCaptured = false; 

	public DraggableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Dimensions arrive in pixels, truncated to int, and default to 0 when unset.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.draggable_view);
		
		marginRight = (int) a.getDimension(R.styleable.draggable_view_first_view_margin_right, 0);
		marginBottom = (int) a.getDimension(R.styleable.draggable_view_first_view_margin_bottom, 0);
		firstViewMinWidth = (int) a.getDimension(R.styleable.draggable_view_first_view_min_width, 0);
		firstViewMinHeight = (int) a.getDimension(R.styleable.draggable_view_first_view_min_height, 0);
		firstViewMaxWidth = (int) a.getDimension(R.styleable.draggable_view_first_view_max_width, 0);
		firstViewMaxHeight = (int) a.getDimension(R.styleable.draggable_view_first_view_max_height, 0);
		
		a.recycle();
		
		gestureDetector = new GestureDetector(context, gestureListener);
		// With long press disabled, a finger held still before dragging still produces scroll
		// events.
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
	}
	
	private void addFragment(int containerId, Fragment fragment) {
		// Replaces whatever sits in the container. The commit runs asynchronously, and fm must
		// have been set beforehand.
		fm.beginTransaction().replace(containerId, fragment).commit();
	}

	private int computeDuration(int distance) {
		// Every animation lasts 250 ms, whatever distance is passed.
		return 250;
	}
	
	private View createAndAddView(int id) {
		View v = new FrameLayout(getContext());
		v.setId(id);
		// Each container fills the parent; their real placement comes from the transformer during
		// layout.
		v.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(v);
		return v;
	}
	
	private void dispatchOffsetChanged() {
		float offsetX = transformer.getHorizontalDragOffset();
		float offsetY = transformer.getVerticalDragOffset();
		// Reports only actual changes. Exact values pick the state callback: offsetY 0 means
		// maximized, offsetY 1 with offsetX 0 means minimized, and offsetY 1 with offsetX above 1
		// means closed. Each of these clears the orientation so the next gesture chooses afresh.
		if (lastOffsetX != offsetX || lastOffsetY != offsetY) {
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
			if (listener != null) {
				listener.offsetChanged(offsetX, offsetY);
				if (offsetY == 0f) {
					listener.maximized();
					dragOrientation = DragOrientation.ORIENTATION_UNSPEC;
				} else if (offsetY == 1f && offsetX == 0f) {
					listener.minimized();
					dragOrientation = DragOrientation.ORIENTATION_UNSPEC;
				} else if (offsetY == 1f && offsetX > 1f) {
					listener.closed();
					dragOrientation = DragOrientation.ORIENTATION_UNSPEC;
				}
			}
		}
	}

	private boolean isAboveTheMiddle() {
		return transformer.getVerticalDragOffset() < 0.5f;
	}
	
	/**
	 * Uses the view's translated position plus its measured size, with inclusive edges.
	 */
	private static boolean isViewUnder(View view, float x, float y) {
		float viewX1 = view.getX();
		float viewX2 = viewX1 + view.getMeasuredWidth();
		float viewY1 = view.getY();
		float viewY2 = viewY1 + view.getMeasuredHeight();
		return x >= viewX1 && x <= viewX2 && y >= viewY1 && y <= viewY2;
	}
	
	/**
	 * True hands the second and third containers to the transformer in swapped roles. The
	 * containers and their fragments themselves stay where they are.
	 */
	public void Swap(boolean second) {
		
		if (second){
			transformer.setSecondView(thirdView);
			transformer.setThirdView(secondView);			
		}else{
			transformer.setSecondView(secondView);			
			transformer.setThirdView(thirdView);
		}				
	}

	public void addFirstFragment(Fragment fragment, int color) {
		firstView.setBackgroundColor(color);
		addFragment(firstViewId, fragment);
	}
	
	public void addSecondFragment(Fragment fragment) {
		addFragment(secondViewId, fragment);
	}
	
	public void close(boolean smooth) {
		if (smooth) {
			// The Scroller animates the first view's position toward the closed spot, and
			// computeScroll maps each frame back to offsets. The instant path sets horizontal 2,
			// which makes isClosed true.
			int startX = (int) firstView.getX();
			int startY = (int) firstView.getY();
			int distanceX = transformer.getXDistanceToClose();
			int distanceY = transformer.getYDistanceToClose();
			int duration = computeDuration((int) Math.sqrt(distanceX * distanceX + distanceY * distanceY));
			scroller.startScroll(startX, startY, distanceX, distanceY, duration);
			invalidate();
		} else {
			transformer.setHorizontalDragOffset(2f);
			transformer.setVerticalDragOffset(1f);
			transformer.updateViews();
			dispatchOffsetChanged();
		}
	}

	@Override
	public void computeScroll() {
		// The transformer is never built in edit mode, hence the early return.
		if (isInEditMode()) return;
		if (scroller.computeScrollOffset()) {
			float y = scroller.getCurrY();
			float x = scroller.getCurrX();
			transformer.computeOffsets(x, y);
			transformer.updateViews();
			dispatchOffsetChanged();
			// Schedules the next frame. The loop ends once computeScrollOffset reports the
			// animation finished.
			postInvalidate();
		}
	}
	
	public int getFirstViewMinHeight() {
		return transformer.getMinHeight();
	}
	
	public int getFirstViewMinWidth() {
		return transformer.getMinWidth();
	}
	
	public boolean isClosed() {
		// Any horizontal offset above 1 counts as closed, e.g. the 2 set by close(false).
		return transformer.getHorizontalDragOffset() > 1f;
	}
	
	public boolean isLeftTheMiddle() {
		return transformer.getHorizontalDragOffset() > 0.5;
	}
	
	public boolean isMaximized() {
		// These exact comparisons hold only when the transformer lands precisely on 0 or 1, as the
		// instant setters and finished animations do.
		return transformer.getVerticalDragOffset() == 0f;
	}
	
	public boolean isMinimized() {
		return transformer.getVerticalDragOffset() == 1f;
	}
	
	public void lockInMax(boolean isLock){
		isLockInMax = isLock;
	}
	
	public void maximize(boolean smooth) {
		if (smooth) {
			// The transformer needs the orientation before it computes the distances.
			transformer.setDragOrientation(DragOrientation.ORIENTATION_VERTICAL);
			int startX = (int) firstView.getX();
			int startY = (int) firstView.getY();
			int distanceX = transformer.getXDistanceToMaximize();
			int distanceY = transformer.getYDistanceToMaximize();
			int duration = computeDuration((int) Math.sqrt(distanceX * distanceX + distanceY * distanceY));
			scroller.startScroll(startX, startY, distanceX, distanceY, duration);
			invalidate();
		} else {
			transformer.setHorizontalDragOffset(0f);
			transformer.setVerticalDragOffset(0f);
			transformer.updateViews();
			dispatchOffsetChanged();
		}
	}
	
	public void minimize(boolean smooth) {
		if (smooth) {
			// Already on the minimized line (vertical 1), the view slides back sideways; otherwise
			// it moves down vertically.
			if (transformer.getVerticalDragOffset() == 1f) {
				transformer.setDragOrientation(DragOrientation.ORIENTATION_HORIZONTAL);
			} else {
				transformer.setDragOrientation(DragOrientation.ORIENTATION_VERTICAL);
			}
			int startX = (int) firstView.getX();
			int startY = (int) firstView.getY();
			int distanceX = transformer.getXDistanceToMinimize();
			int distanceY = transformer.getYDistanceToMinimize();
			int duration = computeDuration((int) Math.sqrt(distanceX * distanceX + distanceY * distanceY));
			scroller.startScroll(startX, startY, distanceX, distanceY, duration);
			invalidate();
		} else {
			transformer.setHorizontalDragOffset(0f);
			transformer.setVerticalDragOffset(1f);
			transformer.updateViews();
			dispatchOffsetChanged();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Snaps without animation to the rest state nearest the current drag. With no drag in
		// progress, nothing changes.
		if (dragOrientation == DragOrientation.ORIENTATION_VERTICAL) {
			if (isAboveTheMiddle()) {
				maximize(false);
			} else {
				minimize(false);
			}
		} else if (dragOrientation == DragOrientation.ORIENTATION_HORIZONTAL) {
			if (isLeftTheMiddle()) {
				close(false);
			} else {
				minimize(false);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode()) return;
		// Guards against adding a second set of containers if inflation finishes again.
		if (!inflated) {
			inflated = true;
			firstView = createAndAddView(firstViewId);
			secondView = createAndAddView(secondViewId);
			thirdView = createAndAddView(thirdViewId);
			transformer = new Transformer(this, firstView, secondView, thirdView);
			transformer.setMinWidth(firstViewMinWidth);
			transformer.setMinHeight(firstViewMinHeight);
			transformer.setMaxHeight(firstViewMaxHeight);
			transformer.setMaxWidth(firstViewMaxWidth);
			transformer.setMarginRight(marginRight);
			transformer.setMarginBottom(marginBottom);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean captured = super.onInterceptTouchEvent(event);
		// A minimized view always intercepts. Otherwise children keep touches until the detector
		// reports a move as handled, meaning a scroll has begun on the first container.
		captured |= isMinimized();
		float x = event.getX(0);
		float y = event.getY(0);
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (firstViewIsCaptured) {
				captured |= gestureDetector.onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_DOWN:
			firstViewIsCaptured = isViewUnder(firstView, x, y);
			if (firstViewIsCaptured) {
				// Feeding the down event starts the detector's gesture, so later moves can be
				// recognised as scrolls.
				gestureDetector.onTouchEvent(event);
			}
			break;
		}
		return captured;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (isInEditMode()) {
			super.onLayout(changed, left, top, right, bottom);
		} else {
			// Outside edit mode the transformer lays out the children instead of FrameLayout.
			transformer.updateViews();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// A closed view ignores all touches.
		if (isClosed()) return handled;
		if (firstViewIsCaptured) {
			handled = gestureDetector.onTouchEvent(event);
		}
		// When the detector does not consume the event, for example on release after a slow drag,
		// the view snaps to the nearest rest state. Minimized, it closes if the horizontal offset
		// exceeds 0.5 and otherwise returns. Otherwise a release at vertical 0.3 maximizes, while
		// 0.7 minimizes.
		if (!handled) {
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_UP:
				if (isMinimized()) {
					if (isLeftTheMiddle()) {
						close(true);
					} else {
						minimize(true);
					}
				} else {
					if (isAboveTheMiddle()) {
						maximize(true);
					} else {
						minimize(true);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture snaps instantly, and only if a drag direction had been
				// chosen.
				if (dragOrientation == DragOrientation.ORIENTATION_VERTICAL) {
					if (isAboveTheMiddle()) {
						maximize(false);
					} else {
						minimize(false);
					}
				} else if (dragOrientation == DragOrientation.ORIENTATION_HORIZONTAL) {
					if (isLeftTheMiddle()) {
						close(false);
					} else {
						minimize(false);
					}
				}
				break;
			default:
			}
		}
		return handled;
	}
	
	public void setFirstViewMinHeight(int minHeight) {
		// Valid only after onFinishInflate has created the transformer.
		transformer.setMinHeight(minHeight);
	}
	
	public void setFirstViewMinWidth(int minWidth) {
		transformer.setMinWidth(minWidth);
	}
	
	public void setFragmentManager(FragmentManager fm) {
		this.fm = fm;
	}
	
	public void setListener(DraggableViewListener listener) {
		this.listener = listener;
	}
	
	public void setSecondViewVisible(boolean visible) {
		// Visibility is delegated; the transformer applies it when it places the views.
		transformer.setSecondViewVisible(visible);
	}

	public void setThirdViewVisible(boolean visible) {
		transformer.setThirdViewVisible(visible);
	}
}
