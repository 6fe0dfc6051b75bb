/*
 * Hosts a player fragment in the first pane of a DraggableView and a second fragment (telecast
 * info or a rubric's record list) in the second pane. It ties them together: drag callbacks set
 * the player's visibility, volume and control visibility, and player callbacks pass telecast,
 * schedule and contractor changes to the second fragment. Public methods delegate to the player or
 * to draggableView. draggableView is assigned in onViewCreated, so these methods work only after
 * the view exists. updateDraggableViewOrientation picks which panes are shown from the
 * orientation, tablet mode and the player's full-screen state.
 */
package ru.cn.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cn.FullScreenActivity;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.draggableview.DraggableView;
import ru.cn.statistics.TrackingApi;
import ru.cn.tw.rubric.SimpleRubricFragment;
import ru.cn.tw.telecasts.TelecastsListFragment;
import ru.cn.utils.Utils;

public class FloatingPlayerFragment extends Fragment {
    /**
     * One player instance is created with the fragment and reused for every channel, telecast or
     * story.
     */
    private SimplePlayerFragmentEx player = new SimplePlayerFragmentEx();
    /**
     * Either a TelecastInfoFragment or a SimpleRubricFragment; callers check its type before
     * forwarding anything to it.
     */
    private Fragment secondFragment;

    DraggableView draggableView;
    private Listener listener;
    /**
     * Last value reported by the player's playing() callback; it gates double-click full screen.
     */
    private boolean isPlaying;

    /**
     * Application context, kept for Utils.isTablet checks in callbacks.
     */
    private Context context;

    public void close(boolean animate) {
        if (!draggableView.isClosed()) {
            draggableView.close(animate);
        }
    }

    /**
     * While full screen the draggable view is locked maximized, and pane visibility is recomputed
     * because tablets show different panes in full screen.
     */
    public void fullScreen(boolean full) {
        player.fullScreen(full);
        draggableView.lockInMax(full);
        updateDraggableViewOrientation();
    }

    public void hideLockWrapper() {
        player.hideLockWrapper();
    }

    public boolean isClosed() {
        return draggableView.isClosed();
    }

    public boolean isMaximized() {
        return draggableView.isMaximized();
    }

    public boolean isMinimized() {
        return draggableView.isMinimized();
    }

    public void maximize(boolean animate) {
        // The player view is made visible first because offsetChanged hides it whenever the
        // horizontal offset is not zero.
        player.getView().setVisibility(View.VISIBLE);
        draggableView.maximize(animate);
    }

    public void minimize(boolean animate) {
        // A player that cannot minimize is closed instead; otherwise its controls are hidden
        // before the view shrinks.
        if (!player.canMinimize()) {
            close(false);
        } else {
            player.mustHideControls(true);
            draggableView.minimize(animate);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateDraggableViewOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() must be non-null here, so the fragment has to be attached when it is
        // created.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_floating_player, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        draggableView = (DraggableView) view.findViewById(R.id.draggable_view);

        draggableView.setListener(new DraggableView.DraggableViewListener() {
            // Remembers the last horizontal offset so the volume is updated only when that offset
            // changes.
            float lastOffsetX = 0;

            @Override
            public boolean dragViewClicked() {
                // A click maximizes only from the minimized state and is always reported as
                // handled.
                if (isMinimized()) {
                    maximize(true);
                }

                return true;
            }

            @Override
            public boolean dragViewDoubleClicked() {
                // Full screen toggles only when maximized and playing; the host activity must be a
                // FullScreenActivity.
                if (draggableView.isMaximized() && isPlaying) {
                    ((FullScreenActivity) getActivity()).toggleFullScreen();
                }
                return true;
            }

            @Override
            public void minimized() {
                player.onMinimize();

                if (FloatingPlayerFragment.this.listener != null) {
                    FloatingPlayerFragment.this.listener.onMinimize();
                }
            }

            @Override
            public void maximized() {
                player.onMaximize();

                // On phones in landscape, maximizing also enters full screen.
                if (!Utils.isTablet(context) && isHorizontal()) {
                    FullScreenActivity activity = (FullScreenActivity) getActivity();

                    if (!activity.isFullScreen()) {
                        activity.fullScreen(true);
                    }
                }

                if (FloatingPlayerFragment.this.listener != null) {
                    FloatingPlayerFragment.this.listener.onMaximize();
                }
            }

            @Override
            public void closed() {
                // Stops playback only if the player fragment is attached, and collapses the
                // telecast description when the info fragment is shown.
                if (player.isAdded()) {
                    player.stop();
                    player.onMinimize();

                    if (secondFragment instanceof TelecastInfoFragment) {
                        ((TelecastInfoFragment) secondFragment).hideDescription(0);
                    }
                }
            }

            @Override
            public void offsetChanged(float offsetX, float offsetY) {
                if (player.getView() == null) return;

                // The player view is visible only at horizontal offset 0; the volume follows the
                // offset, so an offset of 0.25 gives volume 0.75.
                int visibility = offsetX == 0 ? View.VISIBLE : View.GONE;

                if (visibility != player.getView().getVisibility()) {
                    player.getView().setVisibility(visibility);
                }

                if (lastOffsetX != offsetX) {
                    lastOffsetX = offsetX;
                    player.setVolume(1 - offsetX);
                }

                // Controls stay hidden while the view is dragged down by any amount.
                player.mustHideControls(offsetY > 0);
            }
        });

        // Player events; ad, telecast-info, channel-info and channel-change callbacks are ignored
        // here.
        player.setListener(new SimplePlayerFragment.SimplePlayerFragmentListener() {
            @Override
            public void adStarted() {

            }

            @Override
            public void adStopped() {

            }

            @Override
            public void onTelecastInfoLoaded(String title, String description) {

            }

            @Override
            public void onChannelInfoLoaded(long channelId, String title, boolean hasArchive, int timeshiftHours, boolean hasSchedule) {

            }

            @Override
            public void telecastChanged(long telecastId) {
                // The new telecast id goes to whichever second fragment is shown: the info
                // fragment loads it, and the rubric list marks it.
                if (secondFragment != null) {
                    if (secondFragment instanceof TelecastInfoFragment) {
                        ((TelecastInfoFragment) secondFragment).setTelecast(telecastId);
                    } else if (secondFragment instanceof SimpleRubricFragment) {
                        ((SimpleRubricFragment) secondFragment).checkTelecast(telecastId);
                    }
                }
            }

            @Override
            public void channelChanged(long channelId) {

            }

            @Override
            public void hasSchedule(boolean has) {
                // Only the info fragment shows or hides the no-schedule text.
                if (secondFragment instanceof TelecastInfoFragment) {
                    if (!has) {
                        ((TelecastInfoFragment) secondFragment).showNoScheduleText();
                    } else {
                        ((TelecastInfoFragment) secondFragment).hideNoScheduleText();
                    }
                }
            }

            @Override
            public void contractorChanged(long contractorId) {
                if (secondFragment != null && secondFragment instanceof TelecastInfoFragment) {
                    ((TelecastInfoFragment) secondFragment).setContractor(contractorId);
                }
            }

            @Override
            public void playing(boolean isPlaying) {
                FloatingPlayerFragment.this.isPlaying = isPlaying;
            }

            @Override
            public void videoSizeChanged(int width, int height) {
                // Keeps the minimized pane at the video's aspect ratio: minimum width 320 with a
                // 1280x720 video gives 320 / 1280 * 720 = 180. Zero sizes are skipped to avoid
                // dividing by zero.
                if (width != 0 && height != 0) {
                    int firstViewMinHeight = (int) ((float) (draggableView.getFirstViewMinWidth()) / width * height);
                    draggableView.setFirstViewMinHeight(firstViewMinHeight);
                }
            }

            @Override
            public void minimize() {
                // A minimize request from the player is honoured only when the view is maximized.
                if (isMaximized()) {
                    FloatingPlayerFragment.this.minimize(true);
                }
            }
        });

        // The child fragment manager must be set before fragments are added; the view then starts
        // closed without animation until something is played.
        draggableView.setFragmentManager(getChildFragmentManager());
        draggableView.addFirstFragment(player, Color.BLACK);
        draggableView.close(false);

        updateDraggableViewOrientation();
    }

    public void playChannel(long channelId) {
        // The info fragment is prepared before playback so player callbacks find it.
        instantiateTelecastInfoFragment();

        player.playChannel(channelId);
    }

    public void playStory(final long telecastId, final long rubricId) {
        // Puts a rubric record list in the second pane; selecting a record there sets the session
        // parameters with this rubric and plays that record.
        setSecondFragment(new SimpleRubricFragment()
                .setRubricId(rubricId)
                .setListener(new TelecastsListFragment.TelecastsListFragmentListener() {
                    @Override
                    public void onRecordSelected(long telecastId) {
                        TrackingApi.Helper.setSessionParams(1, 0, rubricId);
                        player.playTelecast(telecastId, false, true);
                    }

                    @Override
                    public void onRecordsLoaded() {
                    }
                }));

        player.playTelecast(telecastId, false, true);
    }

    public void playTelecast(long telecastId) {
        instantiateTelecastInfoFragment();

        player.playTelecast(telecastId);
    }

    public void restartCurrentLocation() {
        player.restartCurrentLocation();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSubscribeListener(SimplePlayerFragmentEx.SubscribeListener subscribeListener) {
        player.setSubscribeListener(subscribeListener);
    }

    public void stop() {
        player.stop();
    }

    public void updateDraggableViewOrientation() {
        // Landscape shows the third pane and swaps; tablets not in full screen stop there, and
        // otherwise both side panes are hidden so only the player remains. Portrait shows the
        // second pane unswapped.
        if (isHorizontal()) {
            draggableView.setSecondViewVisible(false);
            draggableView.setThirdViewVisible(true);
            draggableView.Swap(true);

            if (Utils.isTablet(context) && !player.isFullScreen()) return;

            draggableView.setSecondViewVisible(false);
            draggableView.setThirdViewVisible(false);
        } else {
            draggableView.setSecondViewVisible(true);
            draggableView.setThirdViewVisible(false);
            draggableView.Swap(false);
        }
    }

    /**
     * Selecting a related record acts only while the info fragment is shown and has a related
     * rubric; playTelecast then reuses that same info fragment.
     */
    private TelecastsListFragment.TelecastsListFragmentListener telecastInfoFragmentListener = new TelecastsListFragment.TelecastsListFragmentListener() {
        @Override
        public void onRecordSelected(long telecastId) {
            if (!(secondFragment instanceof TelecastInfoFragment)) return;

            Rubric rubric = ((TelecastInfoFragment) secondFragment).getRelatedRubric();
            if (rubric == null) return;

            TrackingApi.Helper.setSessionParams(1, 0, rubric.id);
            playTelecast(telecastId);
        }

        @Override
        public void onRecordsLoaded() {
            if (secondFragment instanceof TelecastInfoFragment) {
                ((TelecastInfoFragment) secondFragment).onRelatedItemsLoaded();
            }
        }
    };

    private void instantiateTelecastInfoFragment() {
        // An existing info fragment is reused, with only its no-schedule text cleared; otherwise a
        // new one is created with the shared listener.
        if (secondFragment != null && secondFragment instanceof TelecastInfoFragment) {
            ((TelecastInfoFragment) secondFragment).hideNoScheduleText();
        } else {
            TelecastInfoFragment telecastInfoFragment = new TelecastInfoFragment();
            telecastInfoFragment.setListener(telecastInfoFragmentListener);
            setSecondFragment(telecastInfoFragment);
        }
    }

    private boolean isHorizontal() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void setSecondFragment(Fragment fragment) {
        // The field and the second pane are updated together, so forwarding always targets the
        // fragment that is displayed.
        secondFragment = fragment;
        draggableView.addSecondFragment(secondFragment);
    }

    /**
     * Notified after the draggable view finishes minimizing or maximizing.
     */
    public interface Listener {

        void onMaximize();

        void onMinimize();
    }
}
