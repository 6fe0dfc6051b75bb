/*
 * Hosts two fragment containers and places them itself in onLayout instead of using RelativeLayout
 * rules. In MODE_1, or while the second fragment is hidden, both containers are full width and the
 * current page shifts them sideways so one fills the view. In MODE_2 with the second fragment
 * shown, they split the width. The containers exist only after onFinishInflate, so inflation must
 * finish and the fragment manager must be set before fragments are added. Every setter stores its
 * value, updates the first container's shadow and requests a new layout.
 */
package ru.cn.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Выводит один или два фрагмента в зависимости от {@link Mode}.
 */
public class OneTwoFragmentLayout extends RelativeLayout {

    /**
     * Режим вывода.
     */
    public enum Mode {
        /**
         * Фрагменты находятся на разных
         * страницах. Переключение по соответствующим методам.
         */
        MODE_1,

        /**
         * Первый фрагмент отображается в левой части экрана, а второй в
         * правой.
         */
        MODE_2
    }

    /**
     * Containers for the two fragments; null until onFinishInflate and never created in the layout
     * editor.
     */
    private FrameLayout firstView;
    private FrameLayout secondView;

    /**
     * View ids given to the containers and used as fragment transaction targets, so the two must
     * differ.
     */
    private int firstViewId = 1;
    private int secondViewId = 2;

    private FragmentManager fm;

    private Drawable shadowDrawable;

    private boolean showSecondFragment = false;

    private Mode mode = Mode.MODE_1;

    private int currentPage = 0;

    public OneTwoFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            firstView = createAndAddView(firstViewId);
            secondView = createAndAddView(secondViewId);
            shadowDrawable = getResources().getDrawable(2131231445);

            // Обеспечит отображение тени текущей страницы на другой
            firstView.setForegroundGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
            // Applies the shadow for any mode or flag set before inflation, since fixShadow
            // skipped it while firstView was null.
            fixShadow();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isInEditMode()) {
            super.onLayout(changed, l, t, r, b);
        } else {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // Split only in MODE_2 with the second fragment shown; e.g. width 1081 gives middle
            // 540, so the first container is 540 wide and the second 541.
            if (mode != Mode.MODE_1 && showSecondFragment) {
                int middle = width / 2;

                firstView.measure(middle - 0 | MeasureSpec.EXACTLY, height - 0 | MeasureSpec.EXACTLY);
                firstView.layout(0, 0, middle, height);

                secondView.measure(width - middle | MeasureSpec.EXACTLY, height - 0 | MeasureSpec.EXACTLY);
                secondView.layout(middle, 0, width, height);
            } else {
                // Page 0 puts the first container at 0..width and gives the second zero width;
                // page 1 with width 1080 gives xPos -1080, so the first sits off screen at
                // -1080..0 and the second is measured 1080 wide at 0..1080.
                int xPos = 0 - currentPage * width;

                firstView.measure((xPos + width) - xPos | MeasureSpec.EXACTLY, height - 0 | MeasureSpec.EXACTLY);
                firstView.layout(xPos, 0, xPos + width, height);

                secondView.measure(width - (xPos + width) | MeasureSpec.EXACTLY, height - 0 | MeasureSpec.EXACTLY);
                secondView.layout(xPos + width, 0, width, height);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fm = fm;
    }

    /**
     * Покажет или скроет второй фрагмент рядом с первым (в режиме {@link Mode#MODE_2}).
     *
     * @param showSecond true отображает второй фрагмент в правой части.
     */
    public void showSecondFragment(boolean showSecond) {
        this.showSecondFragment = showSecond;
        fixShadow();
        requestLayout();
    }

    /**
     * @param first первый фрагмент.
     * @param backgroundColor цвет фона первого фрагмента.
     */
    public void addFirstFragment(Fragment first, int backgroundColor) {
        // firstView is used directly, so onFinishInflate must already have run.
        firstView.setBackgroundColor(backgroundColor);
        addFragment(firstViewId, first);
    }

    /**
     * Вызов {@link #addFirstFragment(Fragment, int)} с прозрачным фоном (по умолчанию).
     */
    public void addFirstFragment(Fragment first) {
        addFirstFragment(first, Color.TRANSPARENT);
    }

    /**
     * @param second второй фрагмент.
     */
    public void addSecondFragment(Fragment second) {
        addFragment(secondViewId, second);
    }

    /**
     * Adds a full-size FrameLayout child; fragments are later placed into it by its id.
     */
    private FrameLayout createAndAddView(int id) {
        FrameLayout view = new FrameLayout(getContext());
        view.setId(id);
        view.setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(view);
        return view;
    }

    /**
     * Replaces any fragment already in the container; fm must have been set through
     * setFragmentManager first, and the committed transaction runs later, not immediately.
     */
    private void addFragment(int id, Fragment fragment) {
        fm.beginTransaction().replace(id, fragment).commit();
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Изменит режим расположения фрагментов.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        fixShadow();
        requestLayout();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        fixShadow();
        requestLayout();
    }

    /**
     * Sets the shadow on the first container only in the split layout, where it falls on the right
     * edge beside the second container; otherwise clears it.
     */
    private void fixShadow() {
        if (firstView != null) {
            if (mode == Mode.MODE_2 && showSecondFragment) {
                firstView.setForeground(shadowDrawable);
            } else {
                firstView.setForeground(null);
            }
        }
    }
}
