/*
 * Shows several rubrics as tabs over a ViewPager, one TelecastsListFragment per rubric. The
 * rubrics come from setRubrics rather than from the loaded rubric. An anonymous controller reads
 * the rubrics field, and PagerAdapter delegates to it. rubricInfoLoaded only reassigns the adapter
 * and relinks the tabs so the pages are rebuilt. Tabs show only when there is more than one
 * rubric, and visibility is updated whether setRubrics runs before or after the view exists.
 */
package ru.cn.tw.rubric;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.view.View;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.telecasts.TelecastsListFragment;

public class TabRubricFragment extends RubricFragment {

    private TabLayout tabs;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * Looked up with page positions through LongSparseArray.get, which works by key, so keys must
     * be the positions 0 to n-1; for example, keys 0, 1 and 2 give three tabs.
     */
    private LongSparseArray<Rubric> rubrics = null;

    private int getTabPosition() {
        return pager.getCurrentItem();
    }

    /**
     * The current page position serves as the key into rubrics.
     */
    public long getCurrentTabRubricId() {
        return rubrics.get(getTabPosition()).id;
    }

    @Override
    protected int layout() {
        return 2131493032;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RubricFragmentController controller = new RubricFragmentController() {
            @Override
            public int rubricCount() {
                return rubrics != null ? rubrics.size() : 0;
            }

            @Override
            public Fragment createRubricFragment(int index) {
                TelecastsListFragment list = null;
                // Each page lists the items of the rubric at that key with no filter (null query).
                if(null != rubrics && rubrics.size() > 0) {
                    Uri rubricUri = TvContentProviderContract.rubricItemsUri(rubrics.get(index).id, null);
                    list = TelecastsListFragment.newInstance(rubricUri);
                    list.setListener(listener);
                }
                return list;
            }

            @Override
            public String getTitle(int index) {
                // Returns no title for an index at or past the rubric count.
                return rubrics != null && index < rubrics.size() ? rubrics.get(index).title : null;
            }
        };

        pager = (ViewPager) view.findViewById(2131296585);
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), controller);
        pager.setAdapter(pagerAdapter);

        tabs = (TabLayout) view.findViewById(2131296686);
        tabs.setupWithViewPager(pager);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        // A single rubric hides the tabs; two or more show them.
        tabs.setVisibility(rubrics != null && rubrics.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void rubricInfoLoaded(Rubric rubric) {
        super.rubricInfoLoaded(rubric);

        // Reassigning the adapter rebuilds the pages from the current rubrics.
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);
    }

    /**
     * Updates only tab visibility; the pages change the next time the adapter is reassigned.
     * Before the view exists, onViewCreated sets visibility instead.
     */
    public void setRubrics(LongSparseArray<Rubric> rubrics) {
        this.rubrics = rubrics;
        if(null != tabs) {
            tabs.setVisibility(this.rubrics != null && this.rubrics.size() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    private interface RubricFragmentController {
        int rubricCount();
        Fragment createRubricFragment(int index);
        String getTitle(int index);
    }

    /**
     * Static so it keeps no fragment reference; it only delegates to the controller.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {
        private RubricFragmentController controller;

        public PagerAdapter(FragmentManager fragmentManager, RubricFragmentController controller) {
            super(fragmentManager);
            this.controller = controller;
        }

        @Override
        public int getCount() {
            return null != controller ? controller.rubricCount() : 0;
        }

        @Override
        public Fragment getItem(int index) {
            return null != controller ? controller.createRubricFragment(index) : null;
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return null != controller ? controller.getTitle(index) : null;
        }
    }
}
