/*
 * Shows one telecast's details, its contractor and a list of items from a related rubric, all
 * fetched through three cursor loaders keyed by id. Loader 0 reads the telecast; when it finishes
 * it starts loader 2, which reads the related rubric and points the child list at that rubric's
 * items. Loader 1 reads the contractor on its own. The header view built in onCreateView is not
 * shown directly but is handed to a fresh child TelecastsListFragment as its list header on each
 * telecast load. setTelecast and setContractor store an id and reload only once the fragment is
 * added; otherwise onViewCreated performs the first load.
 */
package ru.cn.player;

import android.annotation.SuppressLint;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.tw.telecasts.TelecastsListFragment;
import ru.cn.utils.MaskTransformation;
import ru.cn.utils.Utils;

public class TelecastInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private TextView noSheduleText;

    private View progress;
    private View telecastInfoWrapper;
    private TextView telecastTitle;
    private TextView telecastTime;
    private TextView telecastDescription;
    private ImageView expandIndicator;
    private TextView relatedRubricTitle;
    private View headerView;
    private View contractorWrapper;
    private TextView contractorName;
    private ImageView contractorImage;

    private TelecastsListFragment list;
    private TelecastsListFragment.TelecastsListFragmentListener listener;

    /**
     * True while the description shows up to 50 lines and false while it is collapsed to 3; the
     * click listener uses it to pick which way to toggle.
     */
    private boolean expand;
    private Rubric relatedRubric;
    /**
     * Ids of the contractor and telecast to show; a value of zero or below means none, which hides
     * the matching section instead of loading it.
     */
    private long currentContractor;
    private long currentTelecast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and not returned: loadCurrentTelecast attaches it as the
        // header of the child list, so these fields refer to views inside that header.
        headerView = inflater.inflate(R.layout.telecast_info, null);
        contractorWrapper = headerView.findViewById(R.id.contractor);
        contractorImage = (ImageView) headerView.findViewById(R.id.contractor_image);
        contractorName = (TextView) headerView.findViewById(R.id.contractor_name);
        telecastInfoWrapper = headerView.findViewById(R.id.telecastInfo);
        telecastTitle = (TextView) headerView.findViewById(R.id.telecastTitle);
        telecastTime = (TextView) headerView.findViewById(R.id.telecastTime);
        telecastDescription = (TextView) headerView.findViewById(R.id.telecastDescription);
        expandIndicator = (ImageView) headerView.findViewById(R.id.img_expand);
        View.OnClickListener descriptionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expand) {
                    hideDescription(200);
                } else {
                    showDescription(200);
                }
            }
        };
        telecastDescription.setOnClickListener(descriptionClickListener);
        expandIndicator.setOnClickListener(descriptionClickListener);

        relatedRubricTitle = (TextView) headerView.findViewById(R.id.relatedRubric);
        noSheduleText = (TextView) headerView.findViewById(R.id.no_schedule);

        // The returned layout holds the R.id.list container for the child list and the progress
        // view looked up in onViewCreated.
        return inflater.inflate(R.layout.telecast_info_list, null);
    }

    @SuppressLint("NewApi")
    private void showDescription(int duration) {
        // Animating maxLines is only supported from API 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            duration = 0;
        }

        // A zero duration, which is also forced on older platforms, sets the line limit at once;
        // otherwise ObjectAnimator drives the maxLines property through setMaxLines.
        if (duration == 0) {
            telecastDescription.setMaxLines(50);
        } else {
            ObjectAnimator.ofInt(telecastDescription, "maxLines", 50).setDuration(duration).start();
        }

        expandIndicator.setImageResource(R.drawable.expand_less);
        expand = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideNoScheduleText();

        // progress must be found before loadCurrentTelecast runs, because that method changes its
        // visibility.
        progress = view.findViewById(R.id.progress);

        loadCurrentTelecast();
        loadCurrentContractor();
    }

    public Rubric getRelatedRubric() {
        return relatedRubric;
    }

    @SuppressLint("NewApi")
    public void hideDescription(int duration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            duration = 0;
        }

        if (duration == 0) {
            telecastDescription.setMaxLines(3);
        } else {
            ObjectAnimator.ofInt(telecastDescription, "maxLines", 3).setDuration(duration).start();
        }

        expandIndicator.setImageResource(R.drawable.expand);
        expand = false;
    }

    public void hideNoScheduleText() {
        noSheduleText.setVisibility(View.GONE);
    }

    protected void loadCurrentContractor() {
        // restartLoader drops any earlier result, so a changed id always queries again; with no id
        // the loader is destroyed so that no late result can show the section again.
        if (currentContractor > 0) {
            Bundle args = new Bundle();
            args.putLong("contractorId", currentContractor);

            getLoaderManager().restartLoader(1, args, this);
        } else {
            getLoaderManager().destroyLoader(1);
            contractorWrapper.setVisibility(View.GONE);
        }
    }

    protected void loadCurrentTelecast() {
        // Each call builds a new list that replaces the previous one in R.id.list; the listener
        // and header are set before the commit so that the new list gets them.
        list = new TelecastsListFragment();
        list.setListener(listener);
        list.setHeaderView(headerView);

        getChildFragmentManager().beginTransaction().replace(R.id.list, list).commit();
        // Destroying loader 2 keeps a related-rubric result from the previous telecast from
        // setting its items uri on the new list.
        getLoaderManager().destroyLoader(2);

        if (currentTelecast <= 0) {
            getLoaderManager().destroyLoader(0);
            progress.setVisibility(View.GONE);
            if (list != null) {
                list.setListAdapter(null);
            }

            relatedRubricTitle.setVisibility(View.GONE);
            telecastInfoWrapper.setVisibility(View.GONE);
        } else {
            // The list stays empty until loader 2 supplies the related rubric's items uri, and the
            // rubric heading stays hidden until onRelatedItemsLoaded.
            list.setUri(null);
            relatedRubricTitle.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            Bundle args = new Bundle();
            args.putLong("telecastId", currentTelecast);

            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        switch (id) {
            case 0:
                uri = TvContentProviderContract.telecastUri(args.getLong("telecastId"));
                break;
            case 1:
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
                uriBuilder.authority("ru.cn.api.tw");
                uriBuilder.appendPath("contractor");
                uriBuilder.appendPath(String.valueOf(args.getLong("contractorId")));
                uri = uriBuilder.build();
                break;
            case 2:
                uri = TvContentProviderContract.rubricRelatedUri(args.getLong("telecastId"));
                break;
        }

        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                // Only the first row is used, and its data column holds the telecast as JSON.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    Long telecastId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String json = cursor.getString(cursor.getColumnIndex("data"));
                    Telecast t = Telecast.fromJson(json);

                    String title = t.title;
                    String description = t.description;
                    long start = t.date.toSeconds();
                    Calendar calendar = Utils.getCalendar();
                    // The start arrives in seconds and Calendar wants milliseconds, so 3600
                    // becomes 3600000.
                    calendar.setTimeInMillis(start * 1000);

                    telecastInfoWrapper.setVisibility(View.VISIBLE);
                    telecastTitle.setText(title);
                    telecastDescription.setText(description);
                    // Each newly loaded telecast starts collapsed to 3 lines, with no animation.
                    hideDescription(0);
                    telecastTime.setText(Utils.format(calendar, "d MMMM, HH:mm"));

                    // The related rubric is looked up with the id from the returned row, so loader
                    // 2 starts only after the telecast has loaded.
                    Bundle args = new Bundle();
                    args.putLong("telecastId", telecastId);
                    getLoaderManager().restartLoader(2, args, this);
                } else {
                    telecastInfoWrapper.setVisibility(View.GONE);
                }
                // The spinner is hidden whether or not a row came back.
                progress.setVisibility(View.GONE);

                break;
            case 1:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    String cNameStr = cursor.getString(cursor.getColumnIndex("brand_name"));
                    String cImage = cursor.getString(cursor.getColumnIndex("image"));
                    contractorName.setText(cNameStr);

                    // A contractor without an image gets a fixed icon; otherwise Picasso loads the
                    // image fitted to the view and shaped by the theme's mask, with a grey icon
                    // until it arrives.
                    if (cImage != null) {
                        int maskId = Utils.resolveResourse(getActivity(), R.attr.maskPlaceholder);
                        Picasso.with(getActivity()).load(cImage).fit().transform(new MaskTransformation(getActivity(), maskId)).placeholder(R.drawable.ic_person_circle_gray).into(contractorImage);
                    } else {
                        contractorImage.setImageResource(R.drawable.ic_person_circle);
                    }
                    contractorWrapper.setVisibility(View.VISIBLE);
                } else {
                    contractorWrapper.setVisibility(View.GONE);
                }

                break;
            case 2:
                // The heading text is set here but stays hidden. The list receives the rubric's
                // items uri, built from the rubric id and its default filter, only when a row
                // exists; without one the list keeps the null uri set in loadCurrentTelecast.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    String data = cursor.getString(cursor.getColumnIndex("data"));
                    relatedRubric = Rubric.fromJson(data);
                    relatedRubricTitle.setText(relatedRubric.title);

                    LongSparseArray<String> params = relatedRubric.defaultFilter();
                    Uri uri = TvContentProviderContract.rubricItemsUri(relatedRubric.id, params);
                    list.setUri(uri);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * This is the only place the related rubric heading becomes visible, and each telecast load
     * hides it again.
     */
    public void onRelatedItemsLoaded() {
        relatedRubricTitle.setVisibility(View.VISIBLE);
    }

    public void setContractor(long id) {
        // An unchanged id does nothing; a changed id is stored and, if the fragment is not yet
        // added, is loaded later by onViewCreated.
        if (id != currentContractor) {
            currentContractor = id;

            if (isAdded()) {
                loadCurrentContractor();
            }
        }
    }

    public void setListener(TelecastsListFragment.TelecastsListFragmentListener listener) {
        // Kept for the lists created by later telecast loads, and forwarded to the current list if
        // one exists.
        this.listener = listener;

        if (list != null) {
            list.setListener(listener);
        }
    }

    public void setTelecast(long id) {
        // Same rule as setContractor: a repeated id is ignored, and before the fragment is added
        // the id waits for onViewCreated.
        if (id != currentTelecast) {
            currentTelecast = id;

            if (isAdded()) {
                loadCurrentTelecast();
            }
        }
    }

    public void showNoScheduleText() {
        noSheduleText.setVisibility(View.VISIBLE);
        noSheduleText.setText(R.string.no_schedule);
    }
}
