/*
 * Shows a rubric's items in a single TelecastsListFragment child, created after the rubric loads
 * from rubricItemsUri with no filter. checkTelecast remembers the selected telecast and forwards
 * it to the list, and the selection is applied again whenever rubricInfoLoaded runs. The child is
 * saved and restored across state changes so only one is ever added.
 */
package ru.cn.tw.rubric;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.telecasts.TelecastsListFragment;

public class SimpleRubricFragment extends RubricFragment {
    /**
     * -1 means no telecast should be checked.
     */
    private long currentTelecastId;
    protected TelecastsListFragment list;

    public void checkTelecast(long telecastId) {
        // Repeating the same id does nothing.
        if(this.currentTelecastId != telecastId) {
            currentTelecastId = telecastId;
            // Without a list yet, the id is only stored; rubricInfoLoaded applies it later.
            if(currentTelecastId != -1 && null != list) {
                list.checkItem(telecastId);
            }
        }
    }

    @Override
    protected int layout() {
        return 2131493030;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(null != list) {
            getChildFragmentManager().putFragment(outState, "list", list);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(null != savedInstanceState) {
            list = (TelecastsListFragment) getChildFragmentManager().getFragment(savedInstanceState, "list");
        }
    }

    @Override
    protected void rubricInfoLoaded(Rubric rubric) {
        super.rubricInfoLoaded(rubric);

        Uri rubricUri = TvContentProviderContract.rubricItemsUri(currentRubric.id, null);

        if(null == list) {
            list = TelecastsListFragment.newInstance(rubricUri);
            getChildFragmentManager().beginTransaction().replace(2131296377, list).commit();
        }
        // Set on every load so a list restored from saved state gets the listener too.
        list.setListener(listener);

        // Reapplies the remembered selection to a new or restored list.
        if(currentTelecastId != -1) {
            list.checkItem(currentTelecastId);
        }
    }

    @Override
    public SimpleRubricFragment setListener(TelecastsListFragment.TelecastsListFragmentListener listener) {
        // Stored in the base field so lists created later receive it as well.
        super.setListener(listener);
        if(null != list) {
            list.setListener(this.listener);
        }
        return this;
    }
}
