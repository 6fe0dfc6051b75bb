/*
 * Shows search results for a query inside one rubric. The constructor keeps the query. Once the
 * rubric loads, the first INPUT option is found, a search URI mapping that option's id to the
 * query is built, and a SearchResultListFragment is added as a child. The child is saved in
 * onSaveInstanceState and restored in onViewCreated, so it is not created twice, and setListener
 * forwards the listener to it whenever it exists.
 */
package ru.cn.tw.rubric;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.view.View;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.RubricOption;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.search.SearchResultListFragment;

/**
 * The query is held only in a field, not in arguments, so an instance recreated through the
 * no-argument constructor has a null query.
 */
@SuppressLint("ValidFragment")
public class SearchResultRubricFragment extends RubricFragment {

    /**
     * Hides the base class listener field; this is the type handed to the search list.
     */
    private SearchResultListFragment.SearchResultListFragmentListener listener;
    private String query;

    protected SearchResultListFragment list;

    public SearchResultRubricFragment() {
    }

    public SearchResultRubricFragment(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public SearchResultRubricFragment setRubricId(long rubricId) {
        return (SearchResultRubricFragment) super.setRubricId(rubricId);
    }

    @Override
    protected int layout() {
        return 2131493030;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(null != list) {
            // Saved under "list" and read back under the same key in onViewCreated.
            getChildFragmentManager().putFragment(outState, "list", list);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(null != savedInstanceState) {
            // Restoring the existing child makes rubricInfoLoaded skip creating a second one.
            list = (SearchResultListFragment) getChildFragmentManager().getFragment(savedInstanceState, "list");
        }
    }

    @Override
    protected void rubricInfoLoaded(Rubric rubric) {
        super.rubricInfoLoaded(rubric);

        RubricOption queryRubricOption = null;
        // Only the first INPUT option is used; with none, nothing is shown.
        if(currentRubric.options.size() > 0) {
            for(RubricOption option : currentRubric.options) {
                if(option.type == RubricOption.RubricOptionType.INPUT) {
                    queryRubricOption = option;
                    break;
                }
            }
        }

        if(null != queryRubricOption) {
            LongSparseArray<String> search = new LongSparseArray<String>();
            // String.valueOf turns a null query into "null". Example: option id 5 and query "abc"
            // give the map {5: "abc"}.
            search.put(queryRubricOption.id, String.valueOf(query));
            Uri searchUri = TvContentProviderContract.rubricSearchItemsUri(currentRubric.id, search);

            // The list is added once; later loads keep the existing list and its original URI.
            if(null == list) {
                list = SearchResultListFragment.newInstance(searchUri);
                list.setListener(listener);
                getChildFragmentManager().beginTransaction().replace(2131296377, list).commit();
            }
        }
    }

    public SearchResultRubricFragment setListener(SearchResultListFragment.SearchResultListFragmentListener listener) {
        this.listener = listener;
        if(null != list) {
            list.setListener(this.listener);
        }
        return this;
    }
}
