/*
 * Two-pane screen with a channel list as the first fragment and a calendar schedule as the second.
 * The panes sit side by side on extra-large screens and on large ones in landscape, and show one
 * at a time otherwise. On non-tablets, picking a channel may first show an interstitial ad. The
 * schedule then opens when the ad is dismissed, through a ScheduleOpenEvent posted on the default
 * EventBus and handled by this fragment's own subscriber, or at once when no ad is shown. The
 * listener hears which page opened, and back presses return from the schedule to the list.
 */
package ru.cn.tw;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.cn.ad.AdsManager;
import ru.cn.ad.interstitial.InterstitialBanner;
import ru.cn.events.ScheduleOpenEvent;
import ru.cn.statistics.TrackingApi;
import ru.cn.tw.channels.ChannelsFragment;
import ru.cn.tw.schedule.CalendarScheduleFragment;
import ru.cn.tw.schedule.ScheduleFragment;
import ru.cn.utils.Utils;
import ru.cn.view.OneTwoFragmentLayout;

public class ChannelsScheduleFragment extends Fragment {

    public interface ChannelsScheduleFragmentListener {
        void onListOpened();

        void onScheduleOpened(String channelTitle);
    }

    private OneTwoFragmentLayout layout12;
    private ChannelsFragment channelsFragment;
    private CalendarScheduleFragment scheduleFragment;
    private ChannelsScheduleFragmentListener listener;
    private ScheduleFragment.ScheduleItemClickListener scheduleListener;
    /**
     * Kept so that a mode set before the view exists still reaches the channels fragment in
     * onViewCreated.
     */
    private int viewMode;

    private boolean isHorizontal(){
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void openChannels() {
        layout12.setCurrentPage(0);
        layout12.showSecondFragment(false);
        channelsFragment.checkCurrentChannel(false);

        if (listener != null) {
            listener.onListOpened();
        }
    }

    /**
     * On tablets bannerId stays null, so the whole ad path is skipped.
     */
    private void openSchedule(final long cnId) {
        String bannerId;
        if (Utils.isTablet(getContext())) {
            bannerId = null;
        } else {
            bannerId = "QDhB8u";
        }

        // The opportunity is tracked and consumed before readiness is known, so a banner that is
        // not ready still uses it up, and the schedule then opens directly.
        if (bannerId != null && AdsManager.hasOpportunity(bannerId)) {
            TrackingApi.Helper.advEvent(getContext(), "9", bannerId, null, null);
            AdsManager.consumeOpportunity(bannerId);

            InterstitialBanner ib = new InterstitialBanner(getContext(), bannerId);

            if(ib.isReady()) {
                // Opening waits for the ad to be dismissed; the return below skips the direct
                // call.
                ib.setListener(new InterstitialBanner.Listener() {
                    @Override
                    public void onAdDismissed() {
                        EventBus.getDefault().post(new ScheduleOpenEvent(cnId));
                    }

                    @Override
                    public void onAdShown() {
                    }
                });

                ib.show();
                return;
            }
        }

        openScheduleImpl(cnId);
    }

    /**
     * Highlights the channel, points the schedule at it and switches to page 1, then reports the
     * channel title.
     */
    private void openScheduleImpl(long cnId) {
        channelsFragment.setCurrentChannel(cnId);
        channelsFragment.checkCurrentChannel(true);
        scheduleFragment.setChannelId(cnId);
        layout12.setCurrentPage(1);
        layout12.showSecondFragment(true);

        if (listener != null) {
            String title = channelsFragment.getChannelTitle(cnId);
            listener.onScheduleOpened(title);
        }
    }

    /**
     * A separate subscriber object, registered in onAttach and unregistered in onDetach, so events
     * posted while the fragment is detached do not reach it.
     */
    private Object scheduleOpenEventListener = new Object() {
        @Subscribe
        public void onScheduleOpen(ScheduleOpenEvent event) {
            openScheduleImpl(event.getChannelId());
        }
    };

    /**
     * True for any page but 0, while backPressed handles only page 1.
     */
    public boolean canGoBack() {
        return layout12.getCurrentPage() != 0;
    }

    public boolean backPressed() {
        if (layout12.getCurrentPage() == 1) {
            openChannels();
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.channels, null);
    }

    public void setListener(ChannelsScheduleFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Read only in onViewCreated, so it must be set before the view is created to reach the
     * schedule fragment.
     */
    public void setScheduleListener(ScheduleFragment.ScheduleItemClickListener listener) {
        this.scheduleListener = listener;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;

        if (channelsFragment != null) {
            channelsFragment.setViewMode(viewMode);
        }
    }

    public int getViewMode() {
        return viewMode;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layout12 = (OneTwoFragmentLayout) view.findViewById(R.id.layout12);
        layout12.setFragmentManager(getChildFragmentManager());

        // New child fragments are created on each view creation and handed to layout12, which
        // works through the child fragment manager.
        channelsFragment = new ChannelsFragment();
        channelsFragment.setViewMode(viewMode);
        channelsFragment.setListener(new ChannelsFragment.ChannelsFragmentListener() {
            @Override
            public void onChannelSelected(long cnId, boolean isChecked, int position) {
                openSchedule(cnId);
            }
        });
        layout12.addFirstFragment(channelsFragment);

        scheduleFragment = new CalendarScheduleFragment();
        scheduleFragment.setListener(scheduleListener);

        layout12.addSecondFragment(scheduleFragment);

        updateViewOrientation();
    }

    public void updateViewOrientation() {
        FragmentActivity activity = getActivity();
        // Skipped while detached, since the screen size checks need the activity.
        if(activity != null) {
            // Example: a large screen in portrait gets MODE_1 and switches to MODE_2 after
            // rotating to landscape, through onConfigurationChanged.
            if (Utils.isXLarge(activity) || (Utils.isLarge(activity) && isHorizontal())) {
                layout12.setMode(OneTwoFragmentLayout.Mode.MODE_2);
            } else {
                layout12.setMode(OneTwoFragmentLayout.Mode.MODE_1);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(scheduleOpenEventListener);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(scheduleOpenEventListener);
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateViewOrientation();
    }
}
