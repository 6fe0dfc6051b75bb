/*
 * Steps through a vertical stack of panels, showing the current panel with the next one faded in
 * below it and animating the title, slides and fades as the index moves. setPanels must be called
 * before reset, up or down, because all three index into the panels array. reset returns to the
 * first panel. down wraps from the last panel to the first, while up stops at the first and
 * returns false.
 */
package ru.cn.player.controller;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class PanelAnimator {
    private TextView panelTitleView;

    /**
     * Every one of these animations keeps its end state after finishing, because setFillAfter is
     * set on each.
     */
    private Animation animationTranslateDown;
    private Animation animationTranslateUp;
    private Animation animationTranslateUpLastPanel;
    private Animation animationAlphaDisappear;
    private Animation animationAlphaAppearance;

    private PanelInfo panels[];
    private int panelIndex;

    public PanelAnimator(Context context, TextView panelTitleView) {
        this.panelTitleView = panelTitleView;

        animationTranslateDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        animationTranslateDown.setFillAfter(true);

        animationTranslateUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        animationTranslateUp.setFillAfter(true);

        animationTranslateUpLastPanel = AnimationUtils.loadAnimation(context, R.anim.slide_up_last_panel);
        animationTranslateUpLastPanel.setFillAfter(true);

        animationAlphaDisappear = AnimationUtils.loadAnimation(context, R.anim.alpha_disappear);
        animationAlphaDisappear.setFillAfter(true);

        animationAlphaAppearance = AnimationUtils.loadAnimation(context, R.anim.alpha_appearance);
        animationAlphaAppearance.setFillAfter(true);
    }

    /**
     * Clears running animations on the title and on every panel so that a new transition starts
     * from a clean state; before setPanels there is nothing to clear.
     */
    private void cancelAnimations() {
        if (panels != null) {
            panelTitleView.clearAnimation();

            for (PanelInfo panel : panels) {
                panel.panel.clearAnimation();
            }
        }
    }

    /**
     * Shows the title of the panel at panelIndex, hiding the title view when the title is null. It
     * slides that panel in with the given animation, fades in the following panel if there is one,
     * and gives the current panel focus.
     */
    private void showNextPanelAnimated(Animation slideAnimation) {
        PanelInfo panelInfo = panels[panelIndex];

        String title = panelInfo.title;
        panelTitleView.setText(title);
        panelTitleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        panelTitleView.startAnimation(title != null ? animationAlphaAppearance : animationAlphaDisappear);

        panelInfo.panel.setVisibility(View.VISIBLE);
        panelInfo.panel.startAnimation(slideAnimation);

        if (panelIndex + 1 < panels.length) {
            PanelInfo nextPanelInfo = panels[panelIndex + 1];
            nextPanelInfo.panel.setVisibility(View.VISIBLE);
            nextPanelInfo.panel.startAnimation(animationAlphaAppearance);
        }

        panelInfo.panel.requestFocus();
    }

    public boolean down() {
        cancelAnimations();

        PanelInfo panelInfo = panels[panelIndex];
        panelInfo.panel.startAnimation(animationAlphaDisappear);
        panelInfo.panel.setVisibility(View.GONE);
        panelIndex++;

        // Wraps past the last panel: with 3 panels, index 2 becomes 3 and resets to 0.
        if (panelIndex >= panels.length) {
            panelIndex = 0;
        }

        // The last panel uses its own slide: with 3 panels, moving to index 2 gives 2 + 1 == 3, so
        // slide_up_last_panel runs.
        showNextPanelAnimated(panelIndex + 1 == panels.length ? animationTranslateUpLastPanel : animationTranslateUp);
        return true;
    }

    public void reset() {
        panelIndex = 0;
        cancelAnimations();

        panelTitleView.setVisibility(View.GONE);

        // Only the first two panels stay visible: the first as the current panel and the second
        // below it.
        for (int i = 0; i < panels.length; i++) {
            PanelInfo panelInfo = panels[i];

            if (i == panelIndex || i == panelIndex + 1) {
                panelInfo.panel.setVisibility(View.VISIBLE);
            } else {
                panelInfo.panel.setVisibility(View.GONE);
            }
        }

        panels[panelIndex].panel.requestFocus();
    }

    public void setPanels(PanelInfo... panels) {
        cancelAnimations();

        // Panels of the old set are hidden before the new array is taken; the new panels'
        // visibility is left unchanged until reset.
        if (this.panels != null) {
            for (PanelInfo panelInfo : this.panels) {
                panelInfo.panel.setVisibility(View.GONE);
            }
        }

        this.panels = panels;
    }

    public boolean up() {
        // Already at the first panel, so nothing changes, and false tells the caller the move was
        // not made.
        if (panelIndex == 0) {
            return false;
        }

        cancelAnimations();

        PanelInfo panelInfo = panels[panelIndex];
        panelInfo.panel.startAnimation(animationAlphaDisappear);
        panelInfo.panel.setVisibility(View.GONE);
        panelIndex--;

        // The panel two below the new index was the visible follower, so it is hidden: with 4
        // panels, going from index 2 to 1 hides panel 3.
        if (panelIndex + 2 < panels.length) {
            PanelInfo followerPanelInfo = panels[panelIndex + 2];
            followerPanelInfo.panel.startAnimation(animationAlphaDisappear);
            followerPanelInfo.panel.setVisibility(View.GONE);
        }

        showNextPanelAnimated(animationTranslateDown);

        return true;
    }

    /**
     * Pairs a panel view with the title shown above it; a null title hides the title view.
     */
    public static final class PanelInfo {
        final View panel;
        final String title;

        public PanelInfo(View panel, String title) {
            this.panel = panel;
            this.title = title;
        }
    }
}
