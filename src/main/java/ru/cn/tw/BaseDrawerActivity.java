/*
 * Base for screens that host a navigation drawer beside a toolbar and fill the drawer menu from
 * two cursor loaders. onCreate requires a subclass layout with a drawer_layout view, wires the
 * drawer toggle and starts both loaders. onLoadFinished then fills rubricMap and rubrics, shows
 * the matching menu items and reports the search rubric to the subclass. The action bar title
 * follows the drawer: the app name while it is open, the stored title while it is closed. A
 * connectivity receiver, registered only between onResume and onPause, forwards changes to
 * onNetworkChange.
 */
package ru.cn.tw;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ru.cn.FullScreenActivity;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.Rubricator;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.billing.PurchaseManager;
import ru.cn.network.NetworkChangeReceiver;
import ru.cn.tw.playlists.UserPlaylistsActivity;
import ru.cn.utils.Feedback;
import ru.cn.utils.Utils;

public abstract class BaseDrawerActivity extends FullScreenActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected ActionBarDrawerToggle mDrawerToggle;
    private String mTitle;
    private NetworkChangeReceiver receiver;
    /**
     * Starts true because the drawer begins closed; drawerOpened and drawerClosed keep it in step,
     * and the title and back logic read it.
     */
    private boolean isDrawerClosed = true;
    protected Toolbar toolbar;
    /**
     * Maps drawer menu item ids to the rubric each item opens; loader 1 fills it.
     */
    private Map<Integer, Rubric> rubricMap = new HashMap<Integer, Rubric>();
    /**
     * Rubrics without a UI hint, keyed by their position 0, 1, 2 ... among such rubrics in the
     * rubricator.
     */
    private LongSparseArray<Rubric> rubrics =new LongSparseArray<>();

    /**
     * Subclasses return the content layout resource; 0 makes onCreate throw.
     */
    protected abstract int layout();

    /**
     * Called from onLoadFinished with the search rubric id, only when the rubricator has one.
     */
    protected abstract void onSearchRubricAvailable(long rubricId);

    protected void onNetworkChange() {
    }

    /**
     * Returns true when the press was consumed: leaving full screen comes first, then closing an
     * open drawer. False lets the caller run the default back action.
     */
    protected boolean backPressed() {
        if (isFullScreen()) {
            toggleFullScreen();
            return true;
        }

        if (!isDrawerClosed) {
            drawerLayout.closeDrawers();
            return true;
        }

        return false;
    }

    /**
     * While the drawer is open only the stored title changes and the app name stays shown;
     * drawerClosed shows the new title later.
     */
    protected void setDefaultTitle(String title) {
        this.mTitle = title;
        if(isDrawerClosed) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title());
            }
        } else if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    protected void setDefaultTitle(int resourceId) {
        setDefaultTitle(getResources().getString(resourceId));
    }

    protected String title() {
        return mTitle;
    }

    /**
     * Called by the drawer toggle listener when the drawer finishes closing.
     */
    protected void drawerClosed() {
        isDrawerClosed = true;
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title());
        }
    }

    protected void drawerOpened() {
        isDrawerClosed = false;
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
        }

        // Refreshed on every opening so the item matches the current purchase state: an offer to
        // turn off ads, or thanks once ads are disabled.
        MenuItem turnOffAd = navigationView.getMenu().findItem(R.id.nav_turn_off_ads);
        if (! PurchaseManager.isAdDisabled()) {
            turnOffAd.setTitle(R.string.turn_off_ads);
        } else {
            turnOffAd.setTitle(R.string.thank_you);
        }
    }

    @Override
    public void fullScreen(boolean flag) {
        super.fullScreen(flag);
        // The drawer is locked closed while in full screen, so it cannot be swiped open until full
        // screen ends.
        if (flag) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public Rubric getRubricFromMap(int navigationId) {
        return rubricMap.get(navigationId);
    }

    /**
     * Returns the field itself, so callers see entries added by later loads.
     */
    public LongSparseArray<Rubric> getRubricsWithoutHint(){
        return rubrics;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle icon in step with the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast, because the rest of onCreate assumes both a layout and a DrawerLayout.
        int layout = layout();
        if (layout == 0) {
            throw new RuntimeException("Layout not set");
        }

        setContentView(layout);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            throw new RuntimeException("No DrawerLayout");
        }

        // Default title until a subclass calls setDefaultTitle.
        mTitle = getResources().getString(R.string.app_name);
        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // this way we can control the drawer indicator if we need
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Besides tracking drawer state, the toggle treats the home button as Back whenever the
        // drawer indicator is disabled.
        mDrawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                toolbar, /* toolbar in place of the ActionBar */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                drawerClosed();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpened();
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (mDrawerToggle.isDrawerIndicatorEnabled()) {
                    return super.onOptionsItemSelected(item);
                } else {
                    onBackPressed();
                    return true;
                }
            }
        };

        drawerLayout.addDrawerListener(mDrawerToggle);
        // The navigation icon follows the same rule: Back when the indicator is off, otherwise
        // open the drawer from the start edge.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
                    onBackPressed();
                }  else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_view_base);

        // Created once here but registered only while resumed; see onResume and onPause.
        receiver = new NetworkChangeReceiver();
        receiver.setListener(new NetworkChangeReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChange() {
                BaseDrawerActivity.this.onNetworkChange();
            }
        });

        // 1 - rubricator, 2 - channels with intersections
        getSupportLoaderManager().restartLoader(1, null, this);
        // restartLoader drops any earlier loader with the same id, so each onCreate queries both
        // sources again.
        getSupportLoaderManager().restartLoader(2, null, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the drawer indicator matches whether the drawer was left
        // open.
        mDrawerToggle.syncState();
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case 0:
                if (Utils.isTablet(this)) {
                    startActivity(new Intent(this, UserPlaylistsActivity.class));
                } else {
                    startActivity(new Intent(this, UserPlaylistsActivity.class));
                }

                // Items 0 and 1 break out of the switch and still reach the superclass handler.
                break;
            case 1:
                // If no app can take the feedback chooser, or any other failure occurs, the user
                // gets a short toast instead.
                try {
                    startActivity(Intent.createChooser(Feedback.generateIntent(this), getString(R.string.feedback_message)));
                } catch (Exception e) {
                    Toast.makeText(this, getText(R.string.need_mail_app), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Other items, including home, go to the drawer toggle first.
                if (mDrawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Paired with the unregister in onPause; registering anywhere else would leave the pair
        // unbalanced, and unregistering a receiver that is not registered throws.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        // The scope string is passed as the selection argument of the query.
        String scope = null;

        switch (id) {
            case 1:
                uri = TvContentProviderContract.rubricatorUri();
                break;
            case 2:
                uri = TvContentProviderContract.channels();
                scope = "intersections";
                break;
        }

        return new CursorLoader(this, uri, null, scope, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Menu navigationItems = navigationView.getMenu();

        switch (loader.getId()) {
            case 1: {
                Rubric rubricTop = null;
                Rubric rubricStories = null;
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    // The rubricator arrives as a JSON string in the "data" column of the first
                    // row.
                    String rubric = data.getString(data.getColumnIndex("data"));
                    Rubricator rubricator = Rubricator.fromJson(rubric);
                    int index = 0;
                    // Example: hints null, TOP, null, STORIES give rubrics {0: first, 1: third},
                    // nav_view_filmy to the first, nav_view_top to the second and nav_view_storis
                    // to the fourth. A later rubric with the same hint replaces the earlier
                    // mapping.
                    for (Rubric r : rubricator.rubrics) {
                        if (r.uiHint == null) {
                            if (index < 1){
                                rubricMap.put(R.id.nav_view_filmy, r);
                            }
                            rubrics.put(index, r);
                            ++index;
                        } else if (r.uiHint == Rubric.UiHintType.TOP) {
                            rubricTop = r;
                            rubricMap.put(R.id.nav_view_top, rubricTop);
                        } else if (r.uiHint == Rubric.UiHintType.STORIES) {
                            rubricStories = r;
                            rubricMap.put(R.id.nav_view_storis, rubricStories);
                        }
                    }
                    final Rubric searchRubric = rubricator.getSearchRubric();

                    if (searchRubric != null) {
                        onSearchRubricAvailable(searchRubric.id);
                    }
                }

                // Items are only made visible here; an item whose rubric is absent keeps the
                // visibility it already had.
                for (int i = 0; i < navigationItems.size(); i++) {
                    MenuItem menuItem = navigationItems.getItem(i);
                    if (menuItem.getItemId() == R.id.nav_view_top) {
                        if (rubricTop != null) {
                            menuItem.setTitle(rubricTop.title);
                            menuItem.setVisible(true);
                        }
                    } else if (menuItem.getItemId() == R.id.nav_view_filmy) {
                        if (rubrics.size() > 0) {
                            menuItem.setVisible(true);
                        }
                    } else if (menuItem.getItemId() == R.id.nav_view_storis) {
                        if (rubricStories != null) {
                            menuItem.setTitle(rubricStories.title);
                            menuItem.setVisible(true);
                        }
                    }

                }
            }

            break;
            case 2:
                MenuItem programMenuItem = navigationItems.findItem(R.id.nav_view_program);
                // The program item is shown only when the intersections query returns at least one
                // channel.
                if (data != null && data.getCount() > 0) {
                    programMenuItem.setVisible(true);
                } else {
                    programMenuItem.setVisible(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
