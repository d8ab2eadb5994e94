// Stand-in for the SmartRefreshLayout 1.x library (not served by any registry): a pull-up footer.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {

    /** Tells the footer whether all data has been loaded; returns true when the footer shows that itself. */
    boolean setNoMoreData(boolean noMoreData);
}
