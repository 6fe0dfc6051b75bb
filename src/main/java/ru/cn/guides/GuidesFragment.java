/*
 * Hosts the guide pages in a ViewPager, one page for each item of every pending group in
 * GuidManager's shared list, plus close and next buttons. Items are copied in group order when the
 * view is created, and the adapter builds an item fragment for each page on demand. The next
 * button moves one page forward and is hidden on the last page. Close goes through
 * GuidManager.closeGuide, so dismissal saves and clears the groups.
 */
package ru.cn.guides;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class GuidesFragment extends Fragment {

    List<GuidManager.GuidItem> items = new ArrayList<>();
    private ViewPager pager;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guides_fragment, null);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Flattens the groups into one page list before the adapter is set, since getCount and
        // getItem read items.
        for (GuidManager.GuidGroup group : GuidManager.groups) {
            items.addAll(group.items);
        }

        pager = (ViewPager) view.findViewById(R.id.pager);

        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        ((Button) view.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuidManager.closeGuide();
            }
        });

        nextButton = (Button) view.findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // With 4 items the last index is 3, so selecting page 3 hides the next button and
                // selecting pages 0 to 2 shows it.
                int visibility = position == pager.getAdapter().getCount() - 1? View.GONE : View.VISIBLE;
                nextButton.setVisibility(visibility);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count tracks items, so an empty group list gives a pager with no pages.
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map straight onto items: position 0 is the first item of the first group.
            GuidManager.GuidItem item = items.get(position);
            return GuidesFragmentItem.newInstance(item.title, item.description, item.image);
        }
    }
}
