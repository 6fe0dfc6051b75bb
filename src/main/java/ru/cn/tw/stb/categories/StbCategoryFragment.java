/*
 * Shows the set-top box category menu as a list that is either folded into a narrow column of
 * icons or expanded into a wider titled list grouped under headers. Each rebuild creates a fresh
 * MatrixCursor and hands it to CategoryAdapter. Its rows depend on the folded or expanded state,
 * the current category, kids mode and the availability flags of MenuLoader. MenuLoader calls
 * onMenuChange after each query, and expand and fold also resize the container before rebuilding.
 * Clicks and selections are turned back into Type values read from the row's type column and
 * passed to the CategoryFragmentListener.
 */
package ru.cn.tw.stb.categories;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import ru.cn.player.exoplayer.ExoPlayerUtils;
import ru.cn.tw.settings.Preferences;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;

public final class StbCategoryFragment extends ListFragment implements MenuLoader.Listener {

    private CategoryFragmentListener listener;

    private MenuLoader menuLoader;

    private CategoryAdapter adapter = null;
    private MatrixCursor cursor = null;

    private ListView listView;
    private FrameLayout container;

    /**
     * Category the folded menu is built around; buildAdapter fills it from the selected row when
     * it is null.
     */
    private Type currentType = Type.all;
    /**
     * Starts folded, matching the width and gravity applied in onViewCreated.
     */
    private boolean isFolded = true;

    private int foldedWidth;
    private int expandedWidth;

    private boolean isKidsMode;

    /**
     * Only records the category. The rows change at the next buildAdapter call, such as from fold
     * or a loader result.
     */
    public void categoryReload(Type currentType) {
        this.currentType = currentType;
    }

    /**
     * Expanded rows sit at the top of a wide container. The guard skips the resize and rebuild
     * when the menu is already expanded.
     */
    public void expand() {
        if(isFolded) {
            isFolded = false;
            updateConfiguration(expandedWidth, Gravity.TOP);
            buildAdapter();
        }
    }

    public void fold() {
        if(!isFolded) {
            isFolded = true;
            updateConfiguration(foldedWidth, Gravity.CENTER_VERTICAL);
            buildAdapter();
        }
    }

    public long getContractorId() {
        return menuLoader.getContractorId();
    }

    public String getContractorUri() {
        return menuLoader.getContractorUri();
    }

    /**
     * Scans the adapter's rows in order and returns the first row whose type column names the
     * given Type, or -1 for null or no match. In the expanded menu the header rows are separator
     * rows, so looking up separator finds the first header.
     */
    public int getPositionByType(Type type) {
        int position = -1;

        if(type == null)
            return position;

        for(int i = 0; i < adapter.getCount(); i++) {
            Cursor cur = getItem(i);
            Type groupType = Type.valueOf(cur.getString(cur.getColumnIndex("type")));

            if(type == groupType) {
                position = i;
                break;
            }
        }

        return position;
    }

    public boolean isFolded() {
        return isFolded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuLoader = new MenuLoader(getActivity());
        menuLoader.load(getLoaderManager());
        menuLoader.setListener(this);

        isKidsMode = KidsObject.isKidsMode(getActivity());

        // Kids mode uses a different dimension for the folded width. Both widths are converted
        // once with Utils.dpToPx and reused by fold and expand.
        int foldedWidthPx = isKidsMode ? 2131165398 : 2131165399;

        expandedWidth = Utils.dpToPx(2131165397, getResources());
        foldedWidth = Utils.dpToPx(foldedWidthPx, getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131492963, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(listener != null) {
            // The clicked row's own type is reported, in folded and expanded modes alike.
            Type type = getItemType(position);

            listener.itemClicked(type);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onMenuChange() {
        buildAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);
        container = (FrameLayout) view.findViewById(2131296341);

        // Pointing up and down focus at the list itself keeps D-pad movement inside the list at
        // its first and last rows.
        listView.setNextFocusUpId(android.R.id.list);
        listView.setNextFocusDownId(android.R.id.list);

        int layout = Utils.resolveResourse(getActivity(), 2130968691);

        // The cursor field is still null here, so the adapter starts empty until buildAdapter
        // swaps in real rows below.
        adapter = new CategoryAdapter(getActivity(), cursor, layout, 2131492965, 2131492964);
        listView.setAdapter(adapter);

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // While folded, selection reports currentType rather than the row under focus,
                    // so moving over folded icons does not change the reported category.
                    Type type = currentType;

                    if (!isFolded) {
                        // The first row is a group header, jump to "all" instead
                        if (position == 0) {
                            int pos = getPositionByType(Type.all);
                            setSelection(pos);
                            type = Type.all;
                        } else {
                            type = getItemType(position);
                        }
                    }

                    listener.itemSelected(type);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Applies the folded layout that isFolded starts with, then fills the list from whatever
        // MenuLoader has loaded so far.
        updateConfiguration(foldedWidth, Gravity.CENTER_VERTICAL);
        buildAdapter();
    }

    public void setListener(CategoryFragmentListener listener) {
        this.listener = listener;
    }

    public void setSelection(Type type) {
        setSelection(getPositionByType(type));
    }

    private void buildAdapter() {
        // All rows share _id 0. The type column holds Type values, which getItemType reads back by
        // name through valueOf.
        cursor = new MatrixCursor(new String[]{"_id", "item_type", "type", "title", "image_resource"});

        if(!isFolded) {
            buildStbExpandedCursor();
        } else {
            // Picks a category from the selected row when none is set. For example, with four rows
            // and selected position 6 the position drops to 3, and a position of -1 (nothing
            // selected) yields Type.all through getItemType.
            if(currentType == null) {
                int position = getSelectedItemPosition();
                position = position > 0 && position >= adapter.getCount() ? adapter.getCount() - 1 : position;

                currentType = getItemType(position);
            }

            buildStbFoldedCursor();
            }

        // changeCursor also closes the cursor it replaces, so each rebuild leaves only the new
        // cursor open.
        adapter.changeCursor(cursor);
    }

    /**
     * Header rows have item_type 0 and image 0, so they are disabled and shown without an image.
     * Position 0 is always such a header, which the selection listener relies on.
     */
    private void buildStbExpandedCursor() {
        int favIcon = 2131231398;
        int allIcon = 2131231400;
        int hdIcon = 2131231284;

        // Kids mode swaps the three icons and stops after the first group.
        if (isKidsMode) {
            favIcon = 2131231278;
            allIcon = 2131231279;
            hdIcon = 2131231192;
        }

        cursor.addRow(new Object[]{0, 0, Type.separator, getString(2131624045), 0});
        cursor.addRow(new Object[]{0, 1, Type.fav, getString(2131624050), favIcon});
        cursor.addRow(new Object[]{0, 1, Type.all, getString(2131624044), allIcon});
        if(menuLoader.hasHDChannels()) {
            cursor.addRow(new Object[]{0, 1, Type.hd, getString(2131624051), hdIcon});
        }

        if (!isKidsMode) {
            // The porno row needs both loaded porno channels and the porno_disabled preference
            // turned off.
            boolean showPorno = !Preferences.getBoolean(getContext(), "porno_disabled");
            if (menuLoader.hasPorno() && showPorno) {
                cursor.addRow(new Object[]{0, 1, Type.porno, getString(2131624043), 2131231399});
            }

            cursor.addRow(new Object[]{0, 0, Type.separator, getString(2131624048), 0});
            if (menuLoader.hasCameras()) {
                cursor.addRow(new Object[]{0, 1, Type.intersections, getString(2131624049), 2131231393});
            }
            cursor.addRow(new Object[]{0, 1, Type.collection, getString(2131624047), 2131231281});

            cursor.addRow(new Object[]{0, 0, Type.separator, getString(2131624053), 0});
            if (menuLoader.getContractorUri() != null) {
                cursor.addRow(new Object[]{0, 1, Type.billing, getString(2131624042), 2131231171});
            }
            // The setting row appears if any one of these three checks passes.
            if (menuLoader.hasPorno() || Config.restrictions().allows("playlists") || ExoPlayerUtils.isAvailable(getActivity())) {
                cursor.addRow(new Object[]{0, 1, Type.setting, getString(2131624054), 2131231401});
            }
        }
    }

    /**
     * Folded rows have item_type 2 and no title, so only icons show, and a separator row closes
     * the list. The row matching currentType uses a different icon resource from the one that type
     * gets otherwise.
     */
    private void buildStbFoldedCursor() {
        // In kids mode only fav, all and hd get rows; any other currentType leaves just the
        // separator.
        if (isKidsMode) {
            switch (currentType) {
                case fav:
                    cursor.addRow(new Object[]{0, 2, Type.fav, null, 2131231197});
                    cursor.addRow(new Object[]{0, 2, Type.all, null, 2131231198});
                    if (menuLoader.hasHDChannels()) {
                        cursor.addRow(new Object[]{0, 2, Type.hd, null, 2131231194});
                    }
                    break;

                case all:
                    cursor.addRow(new Object[]{0, 2, Type.fav, null, 2131231196});
                    cursor.addRow(new Object[]{0, 2, Type.all, null, 2131231199});
                    if (menuLoader.hasHDChannels()) {
                        cursor.addRow(new Object[]{0, 2, Type.hd, null, 2131231194});
                    }
                    break;

                case hd:
                    cursor.addRow(new Object[]{0, 2, Type.fav, null, 2131231196});
                    cursor.addRow(new Object[]{0, 2, Type.all, null, 2131231198});
                    cursor.addRow(new Object[]{0, 2, Type.hd, null, 2131231195});
                    break;

                default:
                    break;
            }
            cursor.addRow(new Object[]{0, 2, Type.separator, null, 2131231193});
        } else {
            // Outside kids mode each branch adds exactly three rows before the separator, so the
            // folded list always has four rows. For example, currentType collection gives all,
            // collection, billing and then separator.
            if (currentType == Type.all || currentType == Type.fav || currentType == Type.hd || currentType == Type.porno) {
                switch (currentType) {
                    case fav:
                        cursor.addRow(new Object[]{0, 2, Type.fav, null, 2131231302});
                        break;
                    case all:
                        cursor.addRow(new Object[]{0, 2, Type.all, null, 2131231309});
                        break;
                    case hd:
                        cursor.addRow(new Object[]{0, 2, Type.hd, null, 2131231293});
                        break;
                    case porno:
                        cursor.addRow(new Object[]{0, 2, Type.porno, null, 2131231305});
                        break;

                    default:
                        break;
                }
                cursor.addRow(new Object[]{0, 2, Type.collection, null, 2131231291});
                cursor.addRow(new Object[]{0, 2, Type.billing, null, 2131231288});
            } else {
                if (currentType == Type.intersections || currentType == Type.collection) {
                    cursor.addRow(new Object[]{0, 2, Type.all, null, 2131231310});
                    switch (currentType) {
                        case intersections:
                            cursor.addRow(new Object[]{0, 2, Type.intersections, null, 2131231296});
                            break;
                        case collection:
                            cursor.addRow(new Object[]{0, 2, Type.collection, null, 2131231290});
                            break;
                        default:
                            break;
                    }
                    cursor.addRow(new Object[]{0, 2, Type.billing, null, 2131231288});
                } else if (currentType == Type.billing || currentType == Type.setting) {
                    cursor.addRow(new Object[]{0, 2, Type.all, null, 2131231310});
                    cursor.addRow(new Object[]{0, 2, Type.collection, null, 2131231291});
                    switch (currentType) {
                        case billing:
                            cursor.addRow(new Object[]{0, 2, Type.billing, null, 2131231287});
                            break;
                        case setting:
                            cursor.addRow(new Object[]{0, 2, Type.setting, null, 2131231299});
                            break;
                        default:
                            break;
                    }
                } else {
                    // Types not named above, such as separator, fall back to the all, collection
                    // and billing rows.
                    cursor.addRow(new Object[]{0, 2, Type.all, null, 2131231309});
                    cursor.addRow(new Object[]{0, 2, Type.collection, null, 2131231291});
                    cursor.addRow(new Object[]{0, 2, Type.billing, null, 2131231288});
                }
            }
            cursor.addRow(new Object[]{0, 2, Type.separator, null, 2131231308});
        }
    }

    private Cursor getItem(int position) {
        return (Cursor) adapter.getItem(position);
    }

    /**
     * A negative position, as when nothing is selected, maps to Type.all.
     */
    private Type getItemType(int position) {
        Type type;
        if(position >= 0) {
            Cursor cur = getItem(position);
            type = Type.valueOf(cur.getString(cur.getColumnIndex("type")));
        } else {
            type = Type.all;
        }

        return type;
    }

    /**
     * Changes the container's width and gravity inside its FrameLayout parent. The container is
     * set in onViewCreated, so this needs that call to have run.
     */
    private void updateConfiguration(int width, int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.gravity = gravity;
        params.width = width;
        container.setLayoutParams(params);
    }

    /**
     * Receives item clicks and selection changes as Type values.
     */
    public interface CategoryFragmentListener {
        void itemClicked(Type type);
        void itemSelected(Type type);
    }

    /**
     * Values are written to the type column and parsed back by name in getItemType and
     * getPositionByType.
     */
    public enum Type {
        fav, collection, all, billing, porno, setting, hd, intersections, separator
    }
}
