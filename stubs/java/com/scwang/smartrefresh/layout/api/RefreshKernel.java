// Stand-in for the SmartRefreshLayout 1.x library (not served by any registry): the handle a
// header or footer gets on the layout that holds it.
package com.scwang.smartrefresh.layout.api;

import androidx.annotation.NonNull;

public interface RefreshKernel {

    @NonNull
    RefreshLayout getRefreshLayout();
}
