// Stand-in for the SmartRefreshLayout 1.x library (not served by any registry): a pull-down header.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends RefreshInternal {
}
