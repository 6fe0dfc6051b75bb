/*
 * Lays out three child views of a parent: as the vertical drag offset goes from 0 to 1, the first
 * view shrinks from its maximum to its minimum size and moves from the top-left to the
 * bottom-right corner, less the margins, while the second view follows below it and the third sits
 * to its right. Touch events are measured against a drag vector built by initDragVector, and the
 * progress along it, clamped to 0..1, becomes the vertical or the horizontal offset depending on
 * the current orientation. updateViews then measures and lays out all three views and fades them
 * and the parent background from both offsets. Sizes and margins must be set before layout, and
 * initDragVector must run before drag so the vector is in place.
 */
package ru.cn.draggableview;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

class Transformer {

    private final View parent;
    private final View firstView;
    private View secondView;
    private View thirdView;
    /**
     * Vertical offset 0 means the first view at full size at the top-left, 1 means minimized in
     * the corner; the horizontal offset only moves the view while the vertical offset is exactly
     * 1.
     */
    private float verticalDragOffset = 0;
    private float horizontalDrugOffset = 0;
    /**
     * When false, getMaxHeight or getMaxWidth returns the whole parent height or width instead of
     * the stored maximum.
     */
    private boolean isSecondViewVisible = true;
    private boolean isThirdViewVisible = true;
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    private float marginBottom;
    private float marginRight;
    /**
     * Chooses which offset computeOffsets and drag update; with ORIENTATION_UNSPEC neither changes
     * any offset.
     */
    DraggableView.DragOrientation lastDragOrientation = DraggableView.DragOrientation.ORIENTATION_UNSPEC;
    /**
     * Start and end of the drag vector in parent coordinates; drag maps the start to progress 0
     * and the end to 1.
     */
    float dragVectorStartX;
    float dragVectorStartY;
    float dragVectorEndX;
    float dragVectorEndY;

    public Transformer(View parent, View firstView, View secondView, View thirdView) {
        this.parent = parent;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
    }

    /**
     * Goes from max at factor 0 to min at factor 1; for example min 100, max 500, factor 0.25
     * gives 100 + 400 * 0.75 = 400.
     */
    private static float calculateSize(float min, float max, float factor) {
        return min + (max - min) * (1 - factor);
    }

    /**
     * Turns a position of the first view back into offsets. Vertically, y over the vertical
     * travel: parent height 1000, margin 20 and minimum height 180 give travel 800, so y 400
     * yields 0.5 and the horizontal offset resets to 0. Horizontally, x over the horizontal travel
     * is the fraction from the left edge, so its complement is the slide offset and the vertical
     * offset is held at 1.
     */
    void computeOffsets(float x, float y) {

        if (lastDragOrientation == DraggableView.DragOrientation.ORIENTATION_VERTICAL) {
            // The travel is cast to int before a float division, so a zero travel yields infinity
            // or NaN rather than an exception.
            float verticalDrag = y / (int) ((parent.getMeasuredHeight() - marginBottom - getMinHeight()) - 0);
            setHorizontalDragOffset(0);
            setVerticalDragOffset(verticalDrag);
        } else if (lastDragOrientation == DraggableView.DragOrientation.ORIENTATION_HORIZONTAL) {
            float horizontalDrag = x / (int) ((parent.getMeasuredWidth() - marginRight - getMinWidth()) - 0);
            setHorizontalDragOffset(1 - horizontalDrag);
            setVerticalDragOffset(1);
        }
    }

    /**
     * Takes the touch point relative to the vector start, gets its projection on the drag vector,
     * and divides by the vector's abs to get relative progress along the gesture.
     */
    void drag(MotionEvent event) {

        Vector2f clickVector = new Vector2f(event.getX() - dragVectorStartX, event.getY() - dragVectorStartY);
        Vector2f dragVector = new Vector2f(dragVectorEndX - dragVectorStartX, dragVectorEndY - dragVectorStartY);

        float projection = clickVector.projection(dragVector);
        float relativeProjection = projection / dragVector.abs();

        // Past either end the progress is clamped and the vector is rebuilt from this event, so
        // the gesture re-anchors at the current finger position.
        if (relativeProjection < 0) {
            relativeProjection = 0;
            initDragVector(event);
        } else if (relativeProjection > 1) {
            relativeProjection = 1;
            initDragVector(event);
        }

        // Vertical progress 0 is maximized and 1 minimized; horizontal progress 1 is the view slid
        // fully to the left edge.
        if (lastDragOrientation == DraggableView.DragOrientation.ORIENTATION_VERTICAL) {
            setVerticalDragOffset(relativeProjection);
        } else if (lastDragOrientation == DraggableView.DragOrientation.ORIENTATION_HORIZONTAL) {
            setHorizontalDragOffset(relativeProjection);
        }
    }

    public float getHorizontalDragOffset() {
        return horizontalDrugOffset;
    }

    public int getMaxHeight() {
        if (!isSecondViewVisible) {
            return parent.getMeasuredHeight();
        }
        return maxHeight;
    }

    public int getMaxWidth() {
        if (!isThirdViewVisible) {
            return parent.getMeasuredWidth();
        }
        return maxWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public float getVerticalDragOffset() {
        return verticalDragOffset;
    }


    /**
     * A fixed leftward distance of twice the parent width, not based on the view's current
     * position.
     */
    int getXDistanceToClose() {
        return -parent.getMeasuredWidth() * 2;
    }

    /**
     * Distance that brings the first view back to x 0, its maximized position.
     */
    int getXDistanceToMaximize() {
        return (int) -firstView.getX();
    }

    /**
     * Distance from the current x to the minimized x; with width 1080, margin 20 and minimum width
     * 360 the target is 700, so a view at 200 must move 500.
     */
    int getXDistanceToMinimize() {
        return (int) (parent.getMeasuredWidth() - marginRight - minWidth - firstView.getX());
    }

    /**
     * With free space 700: vertical 0.5 gives 350; vertical exactly 1 and horizontal 0.4 gives 700
     * - 280 = 420, and horizontal 1 gives 0.
     */
    public int getXPosition() {
        float freeSpaceX = parent.getMeasuredWidth() - getMinWidth() - marginRight;
        float slideOffset = verticalDragOffset == 1 ? freeSpaceX * horizontalDrugOffset : 0;
        return (int) ((freeSpaceX) * verticalDragOffset - slideOffset);
    }

    /**
     * Computes the same distance as getYDistanceToMinimize.
     */
    int getYDistanceToClose() {
        return (int) (parent.getMeasuredHeight() - marginBottom - minHeight - firstView.getY());
    }

    int getYDistanceToMaximize() {
        return (int) -firstView.getY();
    }

    int getYDistanceToMinimize() {
        return (int) (parent.getMeasuredHeight() - marginBottom - minHeight - firstView.getY());
    }

    /**
     * Depends only on the vertical offset; free space 800 at offset 0.25 gives 200.
     */
    public int getYPosition() {
        float freeSpaceY = (float) parent.getMeasuredHeight() - getMinHeight() - marginBottom;
        return (int) ((freeSpaceY * verticalDragOffset));
    }

    void initDragVector(MotionEvent event) {

        if (lastDragOrientation == DraggableView.DragOrientation.ORIENTATION_VERTICAL) {
            // Rescales the grab point from the view's current size to its maximum and minimum
            // sizes, so the same relative spot stays under the finger at both ends: grabbing 100
            // into a 400-wide view is a quarter, so 200 at width 800 and 50 at width 200.
            float factor = getVerticalDragOffset();
            float currentWidth = calculateSize(minWidth, getMaxWidth(), factor);
            float currentHeight = calculateSize(minHeight, getMaxHeight(), factor);
            float shiftX = ((event.getX() - firstView.getX()) / currentWidth) * getMaxWidth();
            float shiftY = ((event.getY() - firstView.getY()) / currentHeight) * getMaxHeight();

            float shiftXmin = ((event.getX() - firstView.getX()) / currentWidth) * getMinWidth();
            float shiftYmin = ((event.getY() - firstView.getY()) / currentHeight) * getMinHeight();
            dragVectorStartX = shiftX;
            dragVectorStartY = shiftY;
            dragVectorEndX = parent.getMeasuredWidth() - getMinWidth() - marginRight + shiftXmin;
            dragVectorEndY = parent.getMeasuredHeight() - getMinHeight() - marginBottom + shiftYmin;
        } else if (lastDragOrientation == DraggableView.DragOrientation.ORIENTATION_HORIZONTAL) {
            // The view is already at minimum size, so the grab offset is used unscaled; the vector
            // runs flat from the minimized position to the left edge at the same y.
            float shiftX = event.getX() - firstView.getX();
            float shiftY = event.getY() - firstView.getY();
            dragVectorStartX = parent.getMeasuredWidth() - getMinWidth() - marginRight + shiftX;
            dragVectorStartY = parent.getMeasuredHeight() - getMinHeight() - marginBottom + shiftY;
            dragVectorEndX = shiftX;
            dragVectorEndY = dragVectorStartY;
        }
    }

    void setDragOrientation(DraggableView.DragOrientation orientation) {
        lastDragOrientation = orientation;
    }

    public void setHorizontalDragOffset(float slideOffset) {
        this.horizontalDrugOffset = slideOffset;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setSecondView(View secondView) {
        this.secondView = secondView;
    }

    public void setSecondViewVisible(boolean secondViewVisible) {
        this.isSecondViewVisible = secondViewVisible;
    }

    public void setThirdView(View thirdView) {
        this.thirdView = thirdView;
    }

    public void setThirdViewVisible(boolean thirdViewVisible) {
        this.isThirdViewVisible = thirdViewVisible;
    }

    public void setVerticalDragOffset(float verticalDragOffset) {
        this.verticalDragOffset = verticalDragOffset;
    }

    /**
     * Must run after the sizes, margins and offsets are set, since every rectangle here is derived
     * from them.
     */
    public void updateViews() {

        float maxWidth = getMaxWidth();
        float maxHeight = getMaxHeight();
        float minWidth = getMinWidth();
        float minHeight = getMinHeight();

        int parentWidth = parent.getMeasuredWidth();
        int parentHeight = parent.getMeasuredHeight();
        // Size goes linearly from max at offset 0 to min at offset 1; max 1000, min 300 at offset
        // 0.5 gives 650.
        int currentWidth = (int) (maxWidth - (maxWidth - minWidth) * verticalDragOffset);
        int currentHeight = (int) (maxHeight - (maxHeight - minHeight) * verticalDragOffset);

        final int firstViewLeft = getXPosition();
        final int firstViewTop = getYPosition();
        final int firstViewRight = firstViewLeft + currentWidth;
        final int firstViewBottom = firstViewTop + currentHeight;

        // ORing MeasureSpec.EXACTLY with the size forms an exact spec, which holds only while the
        // size is non-negative and fits the spec's size bits.
        int firstViewWidthSpec = MeasureSpec.EXACTLY | firstViewRight - firstViewLeft;
        int firstViewHeightSpec = MeasureSpec.EXACTLY | firstViewBottom - firstViewTop;
        firstView.measure(firstViewWidthSpec, firstViewHeightSpec);
        firstView.layout(firstViewLeft, firstViewTop, firstViewRight, firstViewBottom);


        // The second view drifts down and right by up to 30% of the parent's height and width as
        // the first view minimizes; its height is what the maximum height leaves of the parent.
        int secondViewFactor = (int) (parentHeight * 0.3 * verticalDragOffset);
        int secondViewFactorX = (int) (parentWidth * 0.3 * verticalDragOffset);

        final int secondViewLeft = secondViewFactorX;
        final int secondViewTop = firstViewBottom + secondViewFactor;
        final int secondViewRight = firstViewRight + secondViewFactorX;
        final int secondViewBottom = secondViewTop + parentHeight - (int) maxHeight;

        int secondViewWidthSpec = MeasureSpec.EXACTLY | secondViewRight - secondViewLeft;
        int secondViewHeightSpec = MeasureSpec.EXACTLY | secondViewBottom - secondViewTop;
        secondView.measure(secondViewWidthSpec, secondViewHeightSpec);
        secondView.layout(secondViewLeft, secondViewTop, secondViewRight, secondViewBottom);

        //third view
        final int thirdViewLeft = verticalDragOffset == 1 ? parentWidth : secondViewRight;
        // The third view's left edge, set just above, is the parent's right edge, off-screen, when
        // the vertical offset is exactly 1, and otherwise the second view's right edge; it spans
        // the full parent height and is as wide as the parent width minus the maximum width.
        final int thirdViewTop = 0;
        final int thirdViewRight = thirdViewLeft + parentWidth - (int) maxWidth;
        final int thirdViewBottom = parentHeight;

        int thirdViewWidthSpec = MeasureSpec.EXACTLY | thirdViewRight - thirdViewLeft;
        int thirdViewHeightSpec = MeasureSpec.EXACTLY | thirdViewBottom - thirdViewTop;
        thirdView.measure(thirdViewWidthSpec, thirdViewHeightSpec);
        thirdView.layout(thirdViewLeft, thirdViewTop, thirdViewRight, thirdViewBottom);

        //alphas
        firstView.setAlpha(1 - horizontalDrugOffset * 0.8f);
        // The first view, set just above, fades to 20% opacity at full horizontal slide; the other
        // two views and the parent background fade out as the vertical offset reaches 1, the
        // background alpha on the 0..255 scale.
        secondView.setAlpha(1 - verticalDragOffset);
        thirdView.setAlpha(1 - verticalDragOffset);
        parent.getBackground().setAlpha((int) (255 * (1 - verticalDragOffset)));
    }

}
