// Plain stand-in for the Samsung multiscreen SDK (not served): a search that finds no TV, as there is no
// network discovery here, so its listener is never called.
package com.samsung.multiscreen;

public final class Search {
    public interface OnServiceFoundListener {
        void onFound(Service service);
    }

    Search() {
    }

    public void setOnServiceFoundListener(OnServiceFoundListener listener) {
    }

    public void addProvider(SearchProvider provider) {
    }

    public void start() {
    }
}
