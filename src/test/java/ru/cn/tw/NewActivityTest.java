/*
 * Runs the phone screens of NewActivity against the replacement server. Each test builds the
 * activity after pointing the API base at the server, then acts as a user would: drawer items,
 * toolbar menus, list rows, touch drags, dialogs and push intents. It waits for results with
 * waitFor() while loads finish on background threads. Rows are found by their title text among the
 * shown lists of the fragment tagged current_fragment, and the player's source is read from the
 * SimplePlayer anywhere in the window.
 */
package ru.cn.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cn.billing.BillingFragment;
import ru.cn.billing.PurchaseManager;
import ru.cn.player.SimplePlayer;
import ru.cn.start.Launcher;
import ru.cn.tw.rubric.SwitchRubricFragment;
import ru.cn.tw.settings.PreferenceActivity;
import ru.cn.tw.settings.UDPProxySettings;
import ru.cn.tw.stories.StoriesFragment;

/**
 * The phone screens, run through NewActivity against the replacement server in stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.SignedPackages.class, Launcher.WrappingResolver.class})
public class NewActivityTest {
    // Static, so the @BeforeClass method can fill it once for the class.
    private static String serverUrl;
    private NewActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Backend.url() gives the same server to every test class in the sandbox.
        serverUrl = Backend.url();
    }

    @Before
    public void setUp() {
        // The API base has to be set before the activity is built, since building it begins the
        // first loads.
        ru.cn.utils.customization.Config.API_URL = serverUrl;
        activity = Robolectric.buildActivity(NewActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    // Each round advances the main looper by 100 ms of its clock, checks the condition, then
    // sleeps 40 ms of real time for background work. After 500 rounds, about 50 s of looper time,
    // the test fails naming what it waited for. A condition that throws ends the wait with that
    // exception.
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(40);
        }
        fail("timed out waiting for " + what);
    }

    private Fragment current() {
        // The fragment shown in the main area is found by this tag.
        return activity.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    /** The row of the visible list whose title reads so, or null. */
    private View row(String title) {
        Fragment fragment = current();
        View root = fragment == null ? null : fragment.getView();
        if (root == null) {
            return null;
        }
        List<View> lists = new ArrayList<>();
        collectLists(root, lists);
        for (View view : lists) {
            ListView list = (ListView) view;
            // Only rows the list has made as children are searched, so a row scrolled out of view
            // counts as absent.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.title);
                if (text != null && title.contentEquals(text.getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    // A shown ListView is collected without looking inside it, and hidden lists are skipped. Other
    // view groups are searched depth first.
    private static void collectLists(View view, List<View> lists) {
        if (view instanceof ListView && view.isShown()) {
            lists.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectLists(group.getChildAt(i), lists);
            }
        }
    }

    /** What the player plays, or null. */
    private String source() {
        // The first SimplePlayer found depth first in the whole window is used.
        SimplePlayer player = find(activity.getWindow().getDecorView(), SimplePlayer.class);
        return player == null || player.getSource() == null ? null : player.getSource().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(View row) {
        // The row's parent must be the ListView. The click carries the row's position and adapter
        // id, as a tap would.
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private void drawer(int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Runs the drawer item's action directly, without opening the drawer.
        navigation.getMenu().performIdentifierAction(itemId, 0);
    }

    private String title() {
        // String.valueOf turns a null title into the text "null", so a missing title fails a
        // comparison rather than throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Opens the channel's schedule from the channel list. */
    private TabLayout openSchedule(String channel) throws Exception {
        waitFor(channel + " in the channel list", () -> row(channel) != null);
        click(row(channel));
        // The schedule counts as open once its tabs are shown with a tab selected.
        waitFor("the schedule", () -> {
            TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
            return tabs != null && tabs.isShown() && tabs.getSelectedTabPosition() >= 0;
        });
        return activity.findViewById(R.id.sliding_tabs);
    }

    private void goToAir() throws Exception {
        waitFor("the go-to-air button", () -> activity.findViewById(R.id.go_to_air).isShown());
        activity.findViewById(R.id.go_to_air).performClick();
    }

    @Test
    public void channelListShowsTheServersChannelsWithTheirCurrentTelecasts() throws Exception {
        waitFor("City One with its current telecast", () -> {
            View row = row("City One");
            // The row must show the same current telecast title that the provider gives for
            // channel 101 right now, so the test doesn't depend on the server's schedule.
            return row != null && Backend.onAir(activity, 101).contentEquals(((TextView) row.findViewById(R.id.current_telecast)).getText());
        });
        assertTrue(row("Sport Arena HD") != null);
    }

    @Test
    public void starringAChannelPutsItInTheFavourites() throws Exception {
        waitFor("the channel list", () -> row("Kids Planet") != null);
        row("Kids Planet").findViewById(R.id.favourite_indicator).performClick();
        // The wait lasts until the star's checked state reflects the click.
        waitFor("the star to take", () -> ((FavouriteStar) row("Kids Planet").findViewById(R.id.favourite_indicator)).isChecked());

        // Kids Planet must then be listed, and City One must not.
        drawer(R.id.channels_online);
        waitFor("Kids Planet among the favourites", () -> row("Kids Planet") != null);
        assertNull(row("City One"));
    }

    @Test
    public void aChannelsScheduleOpensOnToday() throws Exception {
        TabLayout tabs = openSchedule("City One");
        // Today's tab is the one selected when the schedule opens, and the action bar shows the
        // channel's name.
        assertEquals(activity.getString(R.string.today), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals("City One", title());
    }

    @Test
    public void storiesAndTopOpenFromTheDrawer() throws Exception {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Both items may be hidden at first, so the test waits until both are visible.
        waitFor("the catalogue items", () -> navigation.getMenu().findItem(R.id.nav_view_top).isVisible()
                && navigation.getMenu().findItem(R.id.nav_view_storis).isVisible());

        drawer(R.id.nav_view_top);
        waitFor("Top", () -> current() instanceof SwitchRubricFragment && current().getView() != null);
        // Top opens a rubric switcher titled Films.
        assertEquals("Films", title());

        drawer(R.id.nav_view_storis);
        waitFor("the stories' rubrics", () -> row("Journeys") != null);
        assertEquals("Stories", title());
        click(row("Journeys"));
        waitFor("Journeys", () -> current() instanceof StoriesFragment && current().getView() != null);
        assertEquals("Journeys", title());
    }

    @Test
    public void theTelecastTabsListAsksForItsNextPageWhenADragStopsAtItsEnd() throws Exception {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        waitFor("the telecast tabs item", () -> navigation.getMenu().findItem(R.id.nav_view_filmy).isVisible());
        drawer(R.id.nav_view_filmy);
        // At least 35 rows means the first page has arrived.
        waitFor("the first page", () -> shownList() != null && shownList().getCount() >= 35);
        ListView list = shownList();
        int firstPage = list.getCount();

        // At most 20 drags, stopping once the last row is visible.
        for (int drags = 0; drags < 20 && list.getLastVisiblePosition() < list.getCount() - 1; drags++) {
            drag(list);
        }
        // The list grows past the first page only after a drag stops at its end.
        waitFor("the next page", () -> shownList().getCount() > firstPage);
    }

    // The first shown list found depth first in the current fragment, or null.
    private ListView shownList() {
        List<View> lists = new ArrayList<>();
        if (current() != null && current().getView() != null) {
            collectLists(current().getView(), lists);
        }
        return lists.isEmpty() ? null : (ListView) lists.get(0);
    }

    /** A finger drags the list up slowly and lets go, so the scroll stops where it lets go. */
    private static void drag(ListView list) {
        // Ten moves, 100 ms apart, carry the finger from 90% to 10% of the height: for a 1000 px
        // list, 900 to 100 in 80 px steps. The last move is at 1000 ms and the release at 1100 ms
        // at the same point, so the release has no speed and nothing flings. The second of idle
        // lets the list reach its idle scroll state.
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, from = list.getHeight() * 0.9f, to = list.getHeight() * 0.1f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void searchFindsATelecastByItsTitle() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor("the search item", () -> toolbar.getMenu().findItem(R.id.action_search) != null
                && toolbar.getMenu().findItem(R.id.action_search).isVisible());
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The second argument submits the query, as the keyboard's search key would.
        search.setQuery("Morning Workout", true);

        waitFor("the telecast among the results", () -> row("Morning Workout") != null);
    }

    @Test
    public void tappingAChannelPlaysItsStream() throws Exception {
        openSchedule("Sport Arena HD");
        goToAir();

        // The player must play the stream URL the server gives for channel 102.
        waitFor("the stream", () -> (serverUrl + "stream/102.m3u8").equals(source()));
    }

    @Test
    public void aDeniedChannelsSubscribeButtonOpensBillingAndAPurchaseEndsUnpaid() throws Exception {
        openSchedule("Music Box");
        goToAir();
        // Music Box is denied, so the player offers a subscribe button.
        waitFor("the subscribe button", () -> activity.findViewById(R.id.subscribe_btn).isShown());
        activity.findViewById(R.id.subscribe_btn).performClick();

        // The billing fragment counts as ready once its WebView has loaded a page.
        waitFor("the private office", () -> current() instanceof BillingFragment && current().getView() != null
                && shadowOf((WebView) current().getView().findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        WebView page = current().getView().findViewById(R.id.web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // The office page on the server must name the denied channel, 104.
        assertTrue(url, url.startsWith(serverUrl + "2/office/") && url.contains("channel=104"));

        ((BillingFragment) shadowOf(page).getJavascriptInterface("billing")).purchase("plus");
        // After the page's billing interface is called with "plus", billing closes and ads stay
        // on, so the purchase ends unpaid.
        waitFor("billing to close", () -> !(current() instanceof BillingFragment));
        assertFalse(PurchaseManager.isAdDisabled());
    }

    @Test
    public void theOptionsMenusPlaylistsItemOpensTheUserPlaylists() throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The item with id 0 may be added after the activity starts, so it is waited for.
        waitFor("the options menu", () -> menu.findItem(0) != null);
        assertEquals(activity.getString(R.string.playlist_add), menu.findItem(0).getTitle().toString());

        menu.performIdentifierAction(0, 0);
        // Item 0 starts the user playlists activity, read from the shadow's record of started
        // activities.
        assertEquals(ru.cn.tw.playlists.UserPlaylistsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUdpProxyDialogRefusesAnEmptyAddressAndPort70000() throws Exception {
        drawer(R.id.settings);
        // The settings item starts PreferenceActivity, which is built with that same intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, settings).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        screen.findPreference("udp_proxy").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog fragment is found by the preference key as its tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("udp_proxy")).getDialog();
        ((CheckBox) dialog.findViewById(R.id.enabled)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.port)).setText("4022");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the address left empty, OK shows the empty-address error.
        assertEquals(activity.getString(R.string.settings_udp_proxy_address_empty), errorShown());

        ((EditText) dialog.findViewById(R.id.address)).setText("192.0.2.1");
        ((EditText) dialog.findViewById(R.id.port)).setText("70000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 70000 is above 65535, the largest port number, so the port error is shown.
        assertEquals(activity.getString(R.string.settings_udp_proxy_port_incorrect), errorShown());
        // The dialog stays open and the stored port stays 0, so neither bad entry was saved.
        assertTrue(dialog.isShowing());
        assertEquals(0, new UDPProxySettings(activity).getPort());
    }

    @Test
    public void aPushsAddressActionOpensTheAddress() {
        // A push of type 6 carries an address in its url extra.
        Intent push = new Intent(activity, NewActivity.class)
                .putExtra("pdid", "5").putExtra("type", "6").putExtra("url", "http://example.org/news");
        NewActivity opened = Robolectric.buildActivity(NewActivity.class, push).setup().get();

        // The activity hands the address to whatever app views it.
        Intent view = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/news", view.getDataString());
    }

    @Test
    public void aPushsAddressThatNoAppOpensLeavesTheActivityUp() {
        // With checkActivities on, Robolectric throws when a started intent resolves to no
        // activity, as nothing handles the address here; the activity must survive that and not
        // finish.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent push = new Intent(activity, NewActivity.class)
                .putExtra("pdid", "5").putExtra("type", "6").putExtra("url", "http://example.org/news");

        assertFalse(Robolectric.buildActivity(NewActivity.class, push).setup().get().isFinishing());
    }

    @Test
    public void aPushsChannelActionPlaysTheChannel() throws Exception {
        // A push of type 1 names a channel to play in its catalogItem extra.
        Intent push = new Intent(activity, NewActivity.class)
                .putExtra("pdid", "5").putExtra("type", "1").putExtra("catalogItem", "102");
        activity = Launcher.firstFrame(Robolectric.buildActivity(NewActivity.class, push)).get();

        waitFor("the stream", () -> (serverUrl + "stream/102.m3u8").equals(source()));
    }

    // Idles so the error dialog is shown, then reads the message of the newest dialog.
    private static String errorShown() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) error.findViewById(android.R.id.message)).getText().toString();
    }
}
