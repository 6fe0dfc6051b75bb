/*
 * Hosts the main phone and tablet screen: a navigation drawer swaps root fragments into one
 * container, while a floating player fragment sits beside them and can be minimized, maximized or
 * put in full screen. Every screen change goes through replaceCurrentFragment, which either resets
 * the back stack to a new root or pushes a sub-screen with its title kept as a breadcrumb. A
 * back-stack listener then restores the title, the drawer indicator and currentFragment after each
 * pop. Clicks from lists, search, push extras and the schedule listener set tracking session
 * parameters and then call one of the play methods. Billing pages are shown as a back-stack
 * fragment that closes itself through a handled URL, a purchase result or back navigation.
 */
package ru.cn.tw;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import ru.cn.WebviewFragment;
import ru.cn.ad.AdsManager;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.googlepush.ApplicationRegistrar;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.billing.BillingFragment;
import ru.cn.billing.PurchaseManager;
import ru.cn.billing.stores.PurchaseStore;
import ru.cn.player.FloatingPlayerFragment;
import ru.cn.player.SimplePlayerFragmentEx;
import ru.cn.statistics.AnalyticsManager;
import ru.cn.statistics.TrackingApi;
import ru.cn.tw.rating.Rating;
import ru.cn.tw.rubric.LiveNowFragment;
import ru.cn.tw.rubric.NewsFragment;
import ru.cn.tw.rubric.SearchResultRubricFragment;
import ru.cn.tw.rubric.SwitchRubricFragment;
import ru.cn.tw.rubric.TabRubricFragment;
import ru.cn.tw.schedule.CalendarScheduleFragment;
import ru.cn.tw.schedule.ScheduleFragment;
import ru.cn.tw.search.SearchResultListFragment;
import ru.cn.tw.settings.PreferenceActivity;
import ru.cn.tw.stories.StoriesFragment;
import ru.cn.tw.telecasts.TelecastsListFragment;
import ru.cn.utils.Logger;
import ru.cn.utils.SafeCastContext;
import ru.cn.utils.Utils;

public class NewActivity extends BaseDrawerActivity implements FloatingPlayerFragment.Listener, SimplePlayerFragmentEx.SubscribeListener {
    /**
     * Looked up by id in onCreate, so every method that touches it assumes onCreate has already
     * run.
     */
    private FloatingPlayerFragment player;

    /**
     * Id of the rubric that searches run in; -1 means none is known yet, and the search menu item
     * stays unrevealed until onSearchRubricAvailable supplies one.
     */
    long searchRubricId = -1;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Fragment currently in the container; set on each replace and re-read by tag after every
     * back-stack change, so the instanceof checks in back handling see the visible screen.
     */
    private Fragment currentFragment;
    /**
     * Title of the current root screen, restored by the back-stack listener once the stack becomes
     * empty again.
     */
    private String defaultTitle;
    private OrientationEventListener orientationEventListener;

    /**
     * Only acts while billing is on screen: it stops the page loading, then opens the channel
     * schedule as a new root, which pops the billing entry off the back stack.
     */
    private void hideBilling() {
        if (currentFragment instanceof BillingFragment) {
            ((BillingFragment) currentFragment).stopLoading();
            openChannels(0, false);
        }
    }

    /**
     * Reads the system auto-rotate setting; a missing value counts as off.
     */
    private boolean isAutoRotateOn() {
        return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    private boolean isHorizontal() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isPlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {
            Log.i("NewActivity", "Google Play service is not available");
            return false;
        } else {
            return true;
        }
    }

    /**
     * View mode 0 gives the schedule, 1 the online list and 4 the favorites, each with its own
     * title; any other value builds the fragment but never shows it.
     */
    private void openChannels(final int viewMode, boolean addToBackStack) {
        final ChannelsScheduleFragment fragment = new ChannelsScheduleFragment();

        fragment.setViewMode(viewMode);
        // The fragment reports when it flips between its channel list and a channel's schedule, so
        // the title and drawer indicator follow that inner navigation without a back-stack entry.
        fragment.setListener(new ChannelsScheduleFragment.ChannelsScheduleFragmentListener() {
            @Override
            public void onListOpened() {
                switch (fragment.getViewMode()) {
                    case 0:
                        setDefaultTitle(R.string.title_channels_schedule);
                        break;
                    case 1:
                        setDefaultTitle(R.string.title_channels_online);
                        break;
                    case 4:
                        setDefaultTitle(R.string.title_channels_favorites);
                        break;
                }

                // Back on the list the hamburger icon returns; inside a schedule it is replaced by
                // the up arrow.
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }

            @Override
            public void onScheduleOpened(String title) {
                setDefaultTitle(title);

                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }
        });
        fragment.setScheduleListener(scheduleListener);

        switch (viewMode) {
            case 0:
                replaceCurrentFragment(fragment, R.string.title_channels_schedule, addToBackStack);
                break;

            case 1:
                replaceCurrentFragment(fragment, R.string.title_channels_online, addToBackStack);
                break;

            case 4:
                replaceCurrentFragment(fragment, R.string.title_channels_favorites, addToBackStack);
                break;
        }

    }

    /**
     * Live-now is a root screen; a click records the telecast in the session parameters before the
     * channel starts.
     */
    private void openLiveNow() {
        LiveNowFragment liveNowFragment = new LiveNowFragment();
        liveNowFragment.setLiveTelecastListener(new LiveNowFragment.LiveTelecastListener() {
            @Override
            public void onClick(long telecastId, long channelId) {
                TrackingApi.Helper.setSessionParams(1, 0, telecastId);
                playChannel(channelId);
            }
        });
        replaceCurrentFragment(liveNowFragment, R.string.title_live_now, false);
    }

    /**
     * Pushed onto the back stack with the channel title as its breadcrumb, so back returns to the
     * screen that opened it.
     */
    private void openSchedule(long channelId, String channelTitle) {
        CalendarScheduleFragment calendarScheduleFragment = new CalendarScheduleFragment();
        calendarScheduleFragment.setChannelId(channelId);
        calendarScheduleFragment.setListener(scheduleListener);

        replaceCurrentFragment(calendarScheduleFragment, channelTitle, true);
    }

    /**
     * A maximized player would cover the results, so it is minimized first.
     */
    private void openSearchResult(long rubricId, String query) {
        if (player.isMaximized()) {
            player.minimize(false);
        }

        SearchResultRubricFragment fragment = new SearchResultRubricFragment(query);
        fragment.setRubricId(rubricId);
        fragment.setListener(new SearchResultListFragment.SearchResultListFragmentListener() {
            @Override
            public void onChannelSelected(long catalogId, String title) {
                openSchedule(catalogId, title);
            }

            @Override
            public void onRecordSelected(long telecastId) {
                TrackingApi.Helper.setSessionParams(7, 0);
                playTelecast(telecastId);
            }
        });

        // The query itself becomes the breadcrumb title of the pushed entry.
        replaceCurrentFragment(fragment, query, true);
    }

    /**
     * Pushed onto the back stack; the rubric id goes both into the session parameters and to the
     * player so the story plays within its rubric.
     */
    private void openStories(long rubricId, String title) {
        StoriesFragment fragment = new StoriesFragment();
        fragment.setRubricId(rubricId);
        fragment.setListener(new TelecastsListFragment.TelecastsListFragmentListener() {
            @Override
            public void onRecordSelected(long telecastId) {
                TrackingApi.Helper.setSessionParams(1, 0, rubricId);
                playStory(telecastId, rubricId);
            }

            @Override
            public void onRecordsLoaded() {
            }
        });
        replaceCurrentFragment(fragment, title, true);
    }

    /**
     * A root screen listing sub-rubrics; choosing one pushes openStories on top of it.
     */
    private void openStoriesList(long rubricId, String title) {
        NewsFragment storiesFragment = NewsFragment.newInstance(rubricId);
        storiesFragment.setListener(new NewsFragment.NewsFragmentListener() {
            @Override
            public void rubricClicked(long rubricId, Rubric.UiHintType uiHintType, String title) {
                openStories(rubricId, title);
            }
        });
        replaceCurrentFragment(storiesFragment, title, false);
    }

    /**
     * A root screen; records chosen from it play as telecasts with the rubric id in the session.
     */
    private void openTop(long rubricId, String title) {
        SwitchRubricFragment fragment = new SwitchRubricFragment();
        fragment.setRubricId(rubricId);
        fragment.setListener(new TelecastsListFragment.TelecastsListFragmentListener() {
            @Override
            public void onRecordSelected(long telecastId) {
                TrackingApi.Helper.setSessionParams(1, 0, rubricId);
                playTelecast(telecastId);
            }

            @Override
            public void onRecordsLoaded() {
            }
        });
        replaceCurrentFragment(fragment, title, false);
    }

    /**
     * On a phone already held in landscape the player goes straight to full screen; tablets keep
     * the floating layout.
     */
    private void playChannel(long channelId) {
        player.maximize(true);

        if (!Utils.isTablet(this) && isHorizontal()) {
            fullScreen(true);
        }

        player.playChannel(channelId);
    }

    /**
     * Same maximize and full-screen steps as playChannel, then plays a story inside its rubric.
     */
    private void playStory(long telecastId, long rubricId) {
        player.maximize(true);

        if (!Utils.isTablet(this) && isHorizontal()) {
            fullScreen(true);
        }

        player.playStory(telecastId, rubricId);
    }

    /**
     * Same maximize and full-screen steps as playChannel, then plays a single telecast.
     */
    private void playTelecast(long telecastId) {
        player.maximize(true);

        if (!Utils.isTablet(this) && isHorizontal()) {
            fullScreen(true);
        }

        player.playTelecast(telecastId);
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private void replaceCurrentFragment(Fragment fragment, int titleResId, boolean addToBackStack) {
        replaceCurrentFragment(fragment, getResources().getString(titleResId), addToBackStack);
    }

    /**
     * Either pushes a sub-screen or installs a new root. Example: the channel schedule is root
     * with its title kept in defaultTitle; openSchedule pushes one entry titled with the channel
     * name; back pops it, the count drops to 0 and the listener restores defaultTitle.
     */
    private void replaceCurrentFragment(Fragment fragment, String title, boolean addToBackStack) {
        // A root screen replaces everything: all entries are popped synchronously before the new
        // transaction, so no old sub-screen can be reached with back.
        if (!addToBackStack) {
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }

        // Assigned after the pops because each pop fires the back-stack listener, which overwrites
        // currentFragment.
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fixed tag is what the back-stack listener uses to find the visible fragment again.
        transaction.replace(R.id.container, fragment, "current_fragment");

        if (addToBackStack) {
            // The breadcrumb holds the title so the back-stack listener can show it again whenever
            // this entry is on top.
            transaction.setBreadCrumbTitle(title);
            transaction.addToBackStack(null);

            mDrawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            // Kept so the listener can restore it once the stack is empty; setDefaultTitle then
            // shows it right away.
            defaultTitle = title;
            setDefaultTitle(title);

            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        transaction.commit();
    }

    /**
     * Shorthand for billing without a channel and with the flag off.
     */
    private void showBilling(long contractorId) {
        showBilling(contractorId, -1, false);
    }

    private void showBilling(long contractorId, long channelId) {
        showBilling(contractorId, channelId, false);
    }

    /**
     * channelId -1 means billing was not opened from a locked channel, so nothing is resumed when
     * it closes.
     */
    private void showBilling(long contractorId, final long channelId, boolean peersTVPlus) {
        // The player is closed so the billing page gets the screen.
        player.close(false);

        BillingFragment fragment = new BillingFragment();
        fragment.setAutoLoad(true);
        fragment.setContractorId(contractorId);
        fragment.setNeedReloadCacheOnStop(true);
        fragment.setPeersTVPlus(peersTVPlus);
        // Navigation to this URL is passed to handleUrl below, which treats it as the page asking
        // to close.
        fragment.addHandledUrl("http://close/");
        fragment.setListener(new WebviewFragment.WebviewFragmentListener() {
            @Override
            public void handleUrl(String url) {
                if (url.equals("http://close/")) {
                    hideBilling();
                }
            }

            @Override
            public void onError(int errorCode, String description) {
            }

            @Override
            public void onPageFinishLoading(WebView view) {
                // Only logs the web history size; the indicator is forced off again because a page
                // load may follow listener updates that turned it on.
                Log.d("NewActivity", "Billing history size:" + view.copyBackForwardList().getSize());
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }

            @Override
            public void onReceivedTitle(String title) {
                // The page title replaces the toolbar title while billing is shown.
                setDefaultTitle(title);
            }
        });
        fragment.setListener(new BillingFragment.BillingFragmentListener() {
            @Override
            public void onBillingFragmentStop() {
                // When billing stops, the channel rows for this contractor are updated through the
                // content provider, with null values and the contractor id as the selection
                // argument.
                Uri uri = TvContentProviderContract.channels();
                getContentResolver().update(uri, null, "contractor", new String[]{String.valueOf(contractorId)});

                // Opened from a locked channel, the player drops its lock overlay and restarts
                // what it was playing.
                if (channelId != -1) {
                    player.hideLockWrapper();
                    player.maximize(false);
                    player.restartCurrentLocation();
                }
            }

            @Override
            public void onManageSubscribe(int id) {
                String appPackageName = getPackageName(); // package name of the app
                try{
                    // Tries the store app's market URI first and falls back to the web page when
                    // no activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch(ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }

            @Override
            public void onPurchase(String productId) {
                PurchaseManager.makePurchase(NewActivity.this, new PurchaseStore.OnPurchaseFinishListener() {
                    @Override
                    public void onPurchaseCompleted(int response, String productId) {
                        AnalyticsManager.buy_subscribe(productId, response);

                        // Any response other than -1005 closes the billing screen; -1005 leaves it
                        // open.
                        if (response != -1005) {
                            hideBilling();
                        }
                    }
                }, productId);
            }
        });

        if (channelId != -1) {
            fragment.setChannelId(channelId);
        }

        // Pushed with an empty breadcrumb; the page's own title arrives later through
        // onReceivedTitle.
        replaceCurrentFragment(fragment, "", true);
    }

    private void showBilling(long contractorId, boolean peersTVPlus) {
        showBilling(contractorId, -1, peersTVPlus);
    }

    /**
     * A D-pad key makes Utils.registerDPadKey return true, which offers a switch to the TV
     * interface; the event is still dispatched below either way.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Utils.registerDPadKey(event)) {
            Log.i("NewActivity", "Detected D-Pad remote");
            new AlertDialog.Builder(this)
                    .setMessage(R.string.key_lost_mess)
                    .setPositiveButton(R.string.key_lost_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirmation the activity finishes, the interface mode changes,
                            // the change is tracked and a delete on the clear_cache URI empties
                            // the provider's cache.
                            finish();
                            Utils.changeToTVMode(NewActivity.this);

                            AnalyticsManager.trackInterfaceChange(NewActivity.this);

                            Uri.Builder builder = new Uri.Builder();
                            builder.scheme("content");
                            builder.authority("ru.cn.api.tw");
                            builder.appendPath("clear_cache");

                            getContentResolver().delete(builder.build(), null, null);
                        }
                    })
                    .setNegativeButton(R.string.key_lost_cancel, null)
                    .show();
        }

        // The volume helper handles the key first and the normal dispatch runs only if it returns
        // false.
        return SafeCastContext.onDispatchVolumeKeyEventBeforeJellyBean(this, event) || super.dispatchKeyEvent(event);
    }

    /**
     * Opening the drawer minimizes a maximized player so it does not cover the menu.
     */
    @Override
    protected void drawerOpened() {
        super.drawerOpened();

        if (player.isMaximized()) {
            player.minimize(true);
        }
    }

    /**
     * Entering full screen locks landscape: sensor landscape when auto-rotate is on so the device
     * may flip between both landscape sides, a fixed landscape when it is off. Leaving it releases
     * the lock and, on phones, minimizes the player.
     */
    @Override
    public void fullScreen(boolean enable) {
        super.fullScreen(enable);

        if (enable) {
            if (isAutoRotateOn()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (!Utils.isTablet(this) && player.isMaximized()) {
                player.minimize(false);
            }
        }

        player.fullScreen(enable);
    }

    @Override
    protected int layout() {
        return R.layout.activity_new;
    }

    /**
     * Purchase results are consumed by PurchaseManager first; anything it does not handle falls
     * through to the request-code switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (PurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        switch (requestCode)
        {
            // 5643 is the request code used when the drawer opens settings.
            case 5643:
                if (resultCode == RESULT_OK) {
                    // The billing screen is shown from a posted runnable, so its fragment
                    // transaction runs in a later main-thread message instead of inside the result
                    // callback; a missing contractor extra gives -1.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long purchasedContractorId = data.getLongExtra("contractor", -1);
                            showBilling(purchasedContractorId);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Back is handled in priority order: billing web history, then full screen, then the base
     * drawer class, then the player, then the channels fragment's own list or schedule switch, and
     * only then the default.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof BillingFragment) {
            BillingFragment fragment = (BillingFragment) currentFragment;
            // goBack reports whether the web view had a page to return to; if not, the billing
            // entry itself is popped.
            boolean webviewHasBack = fragment.goBack();

            if (!webviewHasBack) {
                super.onBackPressed();
            }
        } else if (isFullScreen()) {
            fullScreen(false);

            if (player.isMaximized()) {
                player.minimize(false);
            }
        } else if (!backPressed()) {
            if (player.isMaximized()) {
                player.minimize(true);
            } else {
                // The channels fragment may be showing a schedule without a back-stack entry, so
                // it gets a chance to go back to its list first.
                if (currentFragment instanceof ChannelsScheduleFragment) {
                    ChannelsScheduleFragment channelsFragment = (ChannelsScheduleFragment) currentFragment;
                    if (!channelsFragment.backPressed()) {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Only phones with an open player react: turning to landscape gives full screen when the
     * player is maximized, and portrait always leaves it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Utils.isTablet(this) || player.isClosed()) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (player.isMaximized()) {
                // The base class's fullScreen is called rather than this class's, so the requested
                // orientation is left as it is and the player is not minimized.
                super.fullScreen(true);
                player.fullScreen(true);
            }
        } else {
            super.fullScreen(false);
            player.fullScreen(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // App-wide setup runs with the application context, so it is not bound to this activity
        // instance.
        ApplicationRegistrar.registerIfNeeded(getApplicationContext());
        AdsManager.preload(getApplicationContext());

        // Keeps the title, drawer indicator and currentFragment in step with the back stack after
        // every push or pop, including the pops inside replaceCurrentFragment.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fragmentManager = getSupportFragmentManager();

                if (fragmentManager.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                    // The top entry's breadcrumb is the title its screen was pushed with.
                    String title = (String) entry.getBreadCrumbTitle();

                    setDefaultTitle(title);
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                } else {
                    setDefaultTitle(defaultTitle);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                }

                currentFragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
            }
        });

        // The player fragment comes from the layout, so it already exists here; the activity
        // registers as its subscribe and state listener.
        player = (FloatingPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player);
        player.setSubscribeListener(this);
        player.setListener(this);

        // The channel schedule is the first root screen.
        openChannels(0, false);

        // Watches the physical angle so a landscape lock set by fullScreen can be released once
        // the device is actually held sideways. Released to unspecified, the activity follows the
        // sensor again, and turning back to portrait then reaches onConfigurationChanged, which
        // leaves full screen.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                int currentOrientation = getRequestedOrientation();
                boolean reset = false;

                // Angles between 225 and 315 and between 45 and 135 are the two sideways
                // positions; exact boundary values and the upright range fall through with no
                // reset.
                if (orientation > 225 && orientation < 315) {
                    // reset a sensor landscape lock when the device is turned away from landscape
                    if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && !(Utils.isTablet(NewActivity.this) && isFullScreen())) {
                        reset = true;
                    }
                } else if (orientation > 135 && orientation < 225) {
                    // no action is needed in this case
                } else if (orientation > 45 && orientation < 135) {
                    // need of a similar reset for the opposite side
                    if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && !(Utils.isTablet(NewActivity.this) && isFullScreen())) {
                        reset = true;
                    }
                }

                if (reset) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        };

        // Each drawer item opens a root screen or starts another activity, and the drawer is
        // closed afterwards whichever item was chosen.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        int id = menuItem.getItemId();

                        switch (id) {
                            case R.id.channels_online:
                                openChannels(1, false);
                                break;
                            case R.id.nav_view_base:
                                openChannels(0, false);
                                break;
                            case R.id.nav_view_program:
                                openChannels(4, false);
                                break;
                            case R.id.live_now:
                                openLiveNow();
                                break;
                            case R.id.nav_view_filmy: {
                                mDrawerToggle.setDrawerIndicatorEnabled(true);

                                final TabRubricFragment fragment = new TabRubricFragment();
                                // The tab fragment receives every rubric that has no UI hint; the
                                // current tab's rubric id goes into the session when a record is
                                // picked.
                                fragment.setRubrics(getRubricsWithoutHint());
                                fragment.setListener(new TelecastsListFragment.TelecastsListFragmentListener() {
                                    @Override
                                    public void onRecordSelected(long telecastId) {
                                        TrackingApi.Helper.setSessionParams(1, 0, fragment.getCurrentTabRubricId());
                                        playTelecast(telecastId);
                                    }

                                    @Override
                                    public void onRecordsLoaded() {
                                    }
                                });

                                String title = getString(R.string.title_telecasts);

                                // With fewer than two such rubrics, the title comes from the entry
                                // fetched with key 0 instead of the generic telecasts title.
                                if (getRubricsWithoutHint().size() < 2) {
                                    title = getRubricsWithoutHint().get(0L).title;
                                }

                                replaceCurrentFragment(fragment, title, false);
                                break;
                            }
                            case R.id.nav_view_storis: {
                                // The rubric is looked up by the menu item id; one with
                                // sub-rubrics opens a list of them, otherwise its stories open
                                // directly.
                                Rubric rubric = getRubricFromMap(id);

                                if (rubric.haveSubrubrics()) {
                                    openStoriesList(rubric.id, rubric.title);
                                } else {
                                    openStories(rubric.id, rubric.title);
                                }

                                break;
                            }
                            case R.id.nav_view_top: {
                                Rubric rubric = getRubricFromMap(id);
                                openTop(rubric.id, rubric.title);
                                break;
                            }
                            case R.id.settings:
                                Intent intent = new Intent(NewActivity.this, PreferenceActivity.class);
                                // Launched for a result with 5643, which onActivityResult checks.
                                startActivityForResult(intent, 5643);
                                break;
                            case R.id.nav_turn_off_ads:
                                openNoAdsSubscription();
                                break;
                        }

                        DrawerLayout drawerLayout;
                        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }

                        // Returning true marks the item as handled.
                        return true;
                    }
                });

        // The rating check runs on each creation and decides for itself whether to prompt.
        Rating rating = new Rating(this);
        rating.runRatingRequestIfNeeded();
    }

    /**
     * Sets up the cast button and the search view; submitting a query opens results in
     * searchRubricId.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new, menu);

        SafeCastContext.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Opening search while results are shown fills in the previous query so it can be edited.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.use_search();

                if (currentFragment instanceof SearchResultRubricFragment) {
                    String query = ((SearchResultRubricFragment) currentFragment).getQuery();
                    searchView.setQuery(query, false);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The field is cleared and unfocused; losing focus collapses the action view
                // through the focus listener below.
                searchView.setQuery("", false);
                searchView.clearFocus();

                openSearchResult(searchRubricId, query);

                AnalyticsManager.start_search();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the search view's default handling.
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchMenuItem.collapseActionView();
                }
            }
        });

        // Covers the case where the rubric id arrived before the menu existed;
        // onSearchRubricAvailable covers the opposite order.
        if (searchRubricId != -1) {
            searchMenuItem.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A maximized player turns the drawer icon into the up arrow.
     */
    @Override
    public void onMaximize() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * The drawer icon returns only on a root screen with no back-stack entries, and for the
     * channels fragment only when it is not inside a schedule.
     */
    @Override
    public void onMinimize() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (currentFragment instanceof ChannelsScheduleFragment) {
                ChannelsScheduleFragment channelsFragment = (ChannelsScheduleFragment) currentFragment;
                if (!channelsFragment.canGoBack()) {
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The search item is consumed here because its action view handles the interaction.
            case R.id.action_search:
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The orientation listener runs only between onResume and onPause.
     */
    protected void onPause() {
        orientationEventListener.disable();

        super.onPause();
    }

    /**
     * Launch extras are read here, after onCreate has set up the player and the first screen. A
     * "pdid" extra marks a push notification open and is tracked, with "type" choosing the action;
     * otherwise "cnId" plays a channel.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle.containsKey("pdid")){
            // The push id arrives as a string and is parsed into a long.
            long pdId = Long.parseLong(bundle.getString("pdid"));
            TrackingApi.Helper.pushOpen(NewActivity.this, pdId);

            if(bundle.containsKey("type")){
                doPushEventAction(bundle);
            }
        } else if(bundle.containsKey("cnId")){
            // Unlike the push id, the channel id is read as a long extra.
            long channelId = bundle.getLong("cnId");

			TrackingApi.Helper.setSessionParams(0, 2);
			playChannel(channelId);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        orientationEventListener.enable();
    }

    /**
     * Called by the base class once the search rubric is known; the item is shown now if the menu
     * exists, otherwise when it is created.
     */
    @Override
    protected void onSearchRubricAvailable(long rubricId) {
        searchRubricId = rubricId;

        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);
        }
    }

    /**
     * The player is stopped and closed before billing opens; passing the channel id makes the
     * player resume it when billing stops.
     */
    @Override
    public void onSubscribeClicked(long contractorId, long channelId) {
        Log.d("NewActivity", "subscribe click");
        player.stop();
        player.close(false);

        showBilling(contractorId, channelId);
    }

    /**
     * The push type arrives as a string: 1 plays a channel; 2, 7 and 8 play a telecast; 3 opens
     * this app's store page; 6 opens a URL. Other types do nothing.
     */
    private void doPushEventAction(Bundle extras){
        int pushEventType = Integer.parseInt(extras.getString("type"));

        switch (pushEventType){
            case 1:
                if(extras.containsKey("catalogItem")){
                    long channelId = Long.parseLong(extras.getString("catalogItem"));
                    TrackingApi.Helper.setSessionParams(4, 0);
                    playChannel(channelId);
                }
                break;
            case 2:
            case 7:
            case 8:
                if(extras.containsKey("catalogItem")){
                    TrackingApi.Helper.setSessionParams(4, 0);
                    // A catalog item that is not a number is logged and nothing is played.
                    try {
                        long telecastId = Long.parseLong(extras.getString("catalogItem"));
                        playTelecast(telecastId);
                    } catch (NumberFormatException e) {
                        Logger.logException(e);
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                // show Play Market item, in browser when Play Services are missing
                if (isPlayServicesAvailable()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } else {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case 6:
                if (extras.containsKey("url")) {
                    String url = extras.getString("url");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // A URL that no activity can handle is logged rather than crashing the
                    // activity.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.logException(e);
                    }
                }
                break;
        }
    }

    /**
     * The analytics event depends on whether ads are already disabled, but both paths open the
     * same billing page, with contractor 2 and the boolean flag true.
     */
    public void openNoAdsSubscription() {
        if (!PurchaseManager.isAdDisabled()) {
            AnalyticsManager.subscribe_adv("menu");
        } else {
            AnalyticsManager.cancel_subscribe_adv();
        }
        showBilling(2, true);
    }

    /**
     * Built as a field initializer, so it exists before onCreate and is shared by the channels
     * fragment and the calendar schedule.
     */
    private final ScheduleFragment.ScheduleItemClickListener scheduleListener = new ScheduleFragment.ScheduleItemClickListener() {
        @Override
        public void onScheduleItemClicked(long telecastId) {
            TrackingApi.Helper.setSessionParams(0, 0);
            playTelecast(telecastId);
        }

        @Override
        public void onFutureClicked(long telecastId, Cursor telecastInfo) {
            TrackingApi.Helper.setSessionParams(0, 0);
            playTelecast(telecastId);

            AnalyticsManager.no_archive_telecast_clicked("no archive telecast clicked");
        }

        @Override
        public void onOnAirClicked(long channelId) {
            TrackingApi.Helper.setSessionParams(0, 0);
            playChannel(channelId);
        }
    };
}
