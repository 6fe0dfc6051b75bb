/*
 * Builds a vertical stack of horizontal telecast rows from a rubric catalogue read through the
 * content provider. A loader with id 0 fetches the rubric list as JSON. The rubrics kept get
 * loader ids from 1 upward, and their item loaders run one at a time, each finished load starting
 * the next id. Each non-empty first page becomes a StbCollectionView keyed by its loader id, and a
 * rubric whose first page is empty is dropped. Scrolling a row near its end restarts that row's
 * loader with a "more" flag to fetch a further page, and all rows share one set of paging fields.
 */
package ru.cn.tw.stb.collections;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.Rubricator;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.R;
import ru.cn.tw.telecasts.CollectionTelecastAdapter;
import ru.cn.view.CursorRecyclerViewAdapter;
import ru.cn.view.LinearLayoutManagerExt;

/**
 * The host must call setCollectionListener before any row is scrolled or clicked, because the
 * listener is called without a null check. updateIfNeeded is the only method here that starts the
 * rubric list load.
 */
public class CollectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Rubric item loaders use ids from 1 upward, so they never clash with this id.
     */
    private static final int LOADER_ID_RUBRICATOR = 0;
    /**
     * A TreeMap returns its values in ascending loader id order, and requestFocus relies on that
     * order to pick the first row.
     */
    private Map<Integer, StbCollectionView> collectionObjectMap = new TreeMap<>();
    /**
     * Maps loader id to the rubric to load. An entry is removed when its first page comes back
     * empty, so the size shrinks to the number of rows that will be shown.
     */
    private SparseArray<LoaderInfo> loaders = new SparseArray<>();
    private ScrollView scrollView;
    private LinearLayout scrollViewContainer;
    private TextView emtyRubricText;
    private CollectionListener collectionListener;
    /**
     * Paging state shared by every row. lastVisiblePos is updated on each rightward scroll, and
     * lastItemCount holds the last index at the moment a page is requested.
     */
    private int lastVisiblePos;
    private int lastItemCount;
    /**
     * Fragment-wide flag: while any row is fetching a page, no row can start another request.
     */
    private boolean isLoading = false;

    public interface CollectionListener {
        void onClick(long rubricId, long selectedTelecastId);

        void onScroll();
    }

    private static final class LoaderInfo {
        public final int loaderId;
        public final Rubric rubric;

        public LoaderInfo(int loaderId, Rubric rubric) {
            this.loaderId = loaderId;
            this.rubric = rubric;
        }

        public Rubric getRubric() {
            return rubric;
        }
    }

    /**
     * Starts the item loader for the rubric registered right after id and passes its rubric id. It
     * does nothing after the last one. initLoader reuses a loader that already exists under that
     * id instead of starting a new query.
     */
    private void loadNextRubric(int id) {
        if (loaders.get(id + 1) != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("rubricId", loaders.get(id + 1).getRubric().id);
            getLoaderManager().initLoader(loaders.get(id + 1).loaderId, bundle, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        String selection = null;

        // The selection carries the "more" flag to the provider. onLoadFinished reads a non-null
        // selection as a further page and a null selection as a row's first page.
        switch (id) {
            case LOADER_ID_RUBRICATOR:
                uri = TvContentProviderContract.rubricatorUri();
                break;
            default:
                // Without args the rubric id stays 0 and no "more" flag is set.
                long rubricId = 0;
                if (args != null) {
                    rubricId = args.getLong("rubricId");
                    if (args.getBoolean("more")) {
                        selection = "more";
                    }
                }
                uri = TvContentProviderContract.rubricItemsUri(rubricId, null);
                break;
        }

        return new CursorLoader(getActivity(), uri, null, selection, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stb_collection_fragment, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        scrollViewContainer = (LinearLayout) view.findViewById(R.id.scrollViewContainer);
        emtyRubricText = (TextView) view.findViewById(R.id.stb_collection_empty);

        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        final int id = loader.getId();
        switch (id) {
            case LOADER_ID_RUBRICATOR:
                // A null or empty rubric list leaves the current rows and loaders untouched.
                if (data != null && data.getCount() > 0) {
                    scrollViewContainer.removeAllViews();
                    collectionObjectMap.clear();
                    // Destroys the started rubric loaders, which hold consecutive ids from 1, before
                    // the ids are reassigned.
                    for (int i = 1; getLoaderManager().getLoader(i) != null; i++) {
                        getLoaderManager().destroyLoader(i);
                    }
                    loaders.clear();

                    int loaderId = 0;
                    data.moveToFirst();
                    // The whole rubric list is a JSON string in the "data" column of the first
                    // row.
                    String json = data.getString(data.getColumnIndex("data"));

                    // TOP rubrics and rubrics with no hint are registered at consecutive ids in
                    // list order. Only the loader for id 1 starts after the loop; the rest start
                    // through loadNextRubric. Rubrics with any other hint are skipped. Example:
                    // [TOP, none, none] gives ids 1, 2 and 3, and only 1 starts after the loop.
                    for (final Rubric rubric : Rubricator.fromJson(json).rubrics) {
                        if (rubric.uiHint == Rubric.UiHintType.TOP) {
                            // Java evaluates arguments left to right, so the key and the
                            // LoaderInfo both receive the already incremented id.
                            loaders.put(++loaderId, new LoaderInfo(loaderId, rubric));
                        }

                        if (rubric.uiHint == null) {
                            loaders.put(++loaderId, new LoaderInfo(loaderId, rubric));
                        }
                    }
                    if (loaders.size() == 0) {
                        scrollView.setVisibility(View.GONE);
                        emtyRubricText.setVisibility(View.VISIBLE);
                    } else {
                        scrollView.setVisibility(View.VISIBLE);
                        emtyRubricText.setVisibility(View.GONE);
                        // Starts only id 1. Each later rubric waits until the one before it
                        // finishes.
                        loadNextRubric(0);
                    }
                }
                break;
            default:

                if (data != null && data.getCount() > 0) {
                    // A null selection means this is the first page for the rubric, so a new row
                    // is built for it.
                    if (((CursorLoader) loader).getSelection() == null) {
                        final StbCollectionView collectionView = new StbCollectionView(getActivity(), null);
                        collectionObjectMap.put(id, collectionView);
                        final RecyclerView collectionRecycler = collectionView.getCollectionRecycler();
                        // Focus goes to the telecast items, and the recycler itself takes focus
                        // only when no item wants it.
                        collectionRecycler.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        final CollectionTelecastAdapter adapter =
                                new CollectionTelecastAdapter(getActivity(), R.layout.stb_telecast_shot);
                        collectionRecycler.setAdapter(adapter);
                        collectionRecycler.setLayoutManager(new LinearLayoutManagerExt(getActivity(),
                                LinearLayoutManager.HORIZONTAL, false));
                        collectionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);

                                // Called on every scroll, in either direction.
                                collectionListener.onScroll();

                                if (dx > 0) {
                                    // This is the last index, not the item count.
                                    int itemCount = adapter.getItemCount() - 1;
                                    LinearLayoutManager layoutManager = (LinearLayoutManager)
                                            recyclerView.getLayoutManager();
                                    lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                                    // Example: 40 items give a last index of 39, so a page is
                                    // requested only when the last visible position lands exactly
                                    // on 34. A row with 34 or fewer items never pages.
                                    if (lastVisiblePos == itemCount - 5 && itemCount > 33 && !isLoading) {
                                        collectionView.showProgress();
                                        Bundle args = new Bundle();
                                        args.putLong("rubricId", loaders.get(id).getRubric().id);
                                        args.putBoolean("more", true);
                                        // Restarting under the same id replaces this row's loader.
                                        // Its result comes back with the "more" selection and
                                        // takes the paging branch below.
                                        getLoaderManager().restartLoader(id, args, CollectionFragment.this);
                                        isLoading = true;
                                        lastItemCount = itemCount;
                                    }
                                }
                            }
                        });
                        collectionView.show();

                        // Example with 3 rubrics registered: rows 1 and 2 give map sizes 1 and 2,
                        // which differ from 3, so they get a divider. Row 3 makes the sizes equal,
                        // so it gets none.
                        if (collectionObjectMap.size() != loaders.size()) {
                            collectionView.showDivider();
                        }

                        // The rubric is captured here so the click listener can report its id.
                        final Rubric rubric = loaders.get(loader.getId()).getRubric();
                        collectionView.setTitle(rubric.title);

                        scrollViewContainer.addView(collectionView);

                        adapter.swapCursor(data);
                        adapter.setOnItemClickListener(new CursorRecyclerViewAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Cursor cursor = adapter.getItem(position);
                                long telecastId = cursor.getLong(cursor.getColumnIndex("telecastId"));
                                collectionListener.onClick(rubric.id, telecastId);
                            }
                        });

                        // The next rubric is started only after this row has been added, which
                        // keeps the rows in loader id order.
                        loadNextRubric(loader.getId());

                    } else {
                        // Paging result: the row already exists under this id, and its adapter
                        // receives the cursor that includes the new page.
                        final RecyclerView collectionRecycler = collectionObjectMap.get(id).getCollectionRecycler();
                        isLoading = false;
                        collectionObjectMap.get(id).hideProgress();

                        // Distance from the last index at request time to the latest visible
                        // position. It is 5 when the request came straight from the trigger and
                        // smaller if the user kept scrolling right.
                        final int countToEndOfPage = lastItemCount - lastVisiblePos;
                        // Read before swapCursor, so the index refers to the child that had focus
                        // before the new data is bound. It is an index among attached children,
                        // not an adapter position.
                        final int selectedPos = requestChild(collectionRecycler);
                        ((CollectionTelecastAdapter) collectionRecycler.getAdapter()).swapCursor(data);
                        // The child index is capped at 5.
                        final int finalSelectedPos = selectedPos < 6 ? selectedPos : 5;
                        // Posted to the current thread's looper, so scrolling and focus run after
                        // this callback returns, once the swapped cursor is in the adapter.
                        Handler h = new Handler();
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerView collectionRecycler = collectionObjectMap.get(id)
                                        .getCollectionRecycler();
                                // Example with lastItemCount 39: a lastVisiblePos of 37 gives 2,
                                // and the row scrolls to 42. A lastVisiblePos of 34 gives 5, and
                                // it scrolls to 38. A distance of 3 or 4 scrolls to 39.
                                if (countToEndOfPage < 3) {
                                    CollectionFragment.this.lastItemCount += 3;
                                }

                                if (countToEndOfPage == 5) {
                                    CollectionFragment.this.lastItemCount -= 1;
                                }

                                if (collectionRecycler.isShown()) {
                                    collectionRecycler.smoothScrollToPosition(CollectionFragment.this.lastItemCount);
                                }

                                // A selectedPos of 0 means either the first child or no child was
                                // focused. In both cases focus is left where it is.
                                if (selectedPos > 0) {
                                    collectionRecycler.getChildAt(finalSelectedPos).requestFocus();
                                }
                            }
                        });
                    }
                } else if (((CursorLoader) loader).getSelection() != null) {
                    // An empty next page keeps the row and ends the paging request.
                    isLoading = false;
                    collectionObjectMap.get(id).hideProgress();
                } else {
                    // The empty rubric is removed so the divider check counts only shown rows, and
                    // the chain moves on to the next id.
                    loaders.remove(loader.getId());
                    if (loaders.get(loader.getId() + 1) != null) {
                        loadNextRubric(loader.getId());
                    }
                }
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void setCollectionListener(CollectionListener collectionListener) {
        this.collectionListener = collectionListener;
    }

    /**
     * Returns the index of the focused child among the views currently attached, or 0 when none
     * has focus.
     */
    public int requestChild(RecyclerView rv) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).isFocused())
                return i;
        }
        return 0;
    }

    public void updateIfNeeded() {
        // Reloads only when nothing is loading and no row exists. The rubric list result then
        // rebuilds every row through the loader chain.
        if (!getLoaderManager().hasRunningLoaders() && collectionObjectMap.size() == 0) {
            getLoaderManager().restartLoader(LOADER_ID_RUBRICATOR, null, this);
        }
    }

    public boolean requestFocus() {
        if (!collectionObjectMap.isEmpty()) {
            // nextElement on the enumeration returns the row with the lowest loader id, which is
            // the first row added.
            return Collections.enumeration(collectionObjectMap.values()).nextElement()
                    .getCollectionRecycler().requestFocus();
        }
        return false;
    }

    public void scrollToStartPosition() {
        Collection<StbCollectionView> collectionViews = collectionObjectMap.values();
        for (StbCollectionView collectionView : collectionViews) {
            // Every row returns to its first item before the outer scroll view goes back to the
            // top.
            collectionView.getCollectionRecycler().scrollToPosition(0);
        }
        scrollView.scrollTo(0, 0);
    }
}
