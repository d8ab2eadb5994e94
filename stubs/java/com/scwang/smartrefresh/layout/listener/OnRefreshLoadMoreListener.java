// Stand-in for the SmartRefreshLayout 1.x library (not served by any registry).
package com.scwang.smartrefresh.layout.listener;

public interface OnRefreshLoadMoreListener extends OnRefreshListener, OnLoadMoreListener {
}
