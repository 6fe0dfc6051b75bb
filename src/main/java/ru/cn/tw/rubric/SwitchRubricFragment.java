/*
 * Shows a rubric as swipeable pages with tabs, one page per value of its first SWITCH option. An
 * anonymous controller reads currentRubric and currentRubricOption to answer the page count,
 * titles and page fragments, and PagerAdapter only delegates to it. rubricInfoLoaded picks the
 * option, adding a one-value SWITCH option when the rubric has no options at all, then reassigns
 * the adapter so the pages are rebuilt. Tabs stay hidden until a page is built for an option with
 * more than one value.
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

import java.util.ArrayList;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.RubricOption;
import ru.cn.api.catalogue.replies.RubricOptionValue;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.telecasts.TelecastsListFragment;

public class SwitchRubricFragment extends RubricFragment {

    private TabLayout tabs;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * Null until rubricInfoLoaded finds a SWITCH option; the pager has zero pages while it is
     * null.
     */
    private RubricOption currentRubricOption = null;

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
                return currentRubricOption != null ? currentRubricOption.values.size() : 0;
            }

            @Override
            public Fragment createRubricFragment(int index) {
                TelecastsListFragment list = null;

                // A missing rubric or option, or an index past the values, yields a null page.
                if(null != currentRubric && null != currentRubricOption && index < currentRubricOption.values.size()) {
                    // Visibility is decided as pages are built. For example, 3 values show the
                    // tabs, while 1 value hides them.
                    if(currentRubricOption.values.size() > 1) {
                        tabs.setVisibility(View.VISIBLE);
                    } else {
                        tabs.setVisibility(View.GONE);
                    }
                    RubricOptionValue value = currentRubricOption.values.get(index);
                    LongSparseArray<String> query = new LongSparseArray<String>();
                    // Each page lists the rubric's items filtered by option id → value; option id
                    // 7 with value "a" gives {7: "a"}.
                    query.put(currentRubricOption.id, value.value);
                    Uri rubricUri = TvContentProviderContract.rubricItemsUri(currentRubric.id, query);
                    list = TelecastsListFragment.newInstance(rubricUri);
                    list.setListener(listener);
                }
                return list;
            }

            @Override
            public String getTitle(int index) {
                return currentRubricOption != null && index < currentRubricOption.values.size() ? currentRubricOption.values.get(index).title : null;
            }
        };

        pager = (ViewPager) view.findViewById(2131296585);
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), controller);
        pager.setAdapter(pagerAdapter);

        tabs = (TabLayout) view.findViewById(2131296686);
        // Hidden until createRubricFragment knows how many values there are.
        tabs.setVisibility(View.GONE);
        // Tabs take their labels from the adapter's getPageTitle.
        tabs.setupWithViewPager(pager);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    protected void rubricInfoLoaded(Rubric rubric) {
        super.rubricInfoLoaded(rubric);

        // Cleared first so a rubric without any SWITCH option ends up with zero pages.
        currentRubricOption = null;

        // With no options list, one SWITCH option holding one default-constructed value is added,
        // so exactly one unfiltered-by-choice page appears.
        if(null == currentRubric.options) {
            RubricOption mockOption = new RubricOption();
            mockOption.type = RubricOption.RubricOptionType.SWITCH;
            mockOption.values = new ArrayList<>();
            mockOption.values.add(new RubricOptionValue());
            currentRubric.options = new ArrayList<>();
            currentRubric.options.add(mockOption);
        }

        // Only the first SWITCH option is used.
        if (currentRubric.options.size() > 0) {
            for (RubricOption option : currentRubric.options) {
                if (option.type == RubricOption.RubricOptionType.SWITCH) {
                    currentRubricOption = option;
                    break;
                }
            }
        }

        // Reassigning the adapter makes the pager reread the count and rebuild its pages, and
        // relinking the tabs refreshes their titles.
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);
    }

    /**
     * Lets the static adapter reach this fragment's data without holding the fragment.
     */
    private interface RubricFragmentController {
        int rubricCount();
        Fragment createRubricFragment(int index);
        String getTitle(int index);
    }

    /**
     * Static so it keeps no fragment reference; all data comes through the controller.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {
        private RubricFragmentController controller;

        public PagerAdapter(FragmentManager fragmentManager, RubricFragmentController controller) {
            super(fragmentManager);
            this.controller = controller;
        }

        @Override
        public int getCount() {
            // A null controller gives an empty pager.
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
