/*
 * Groups fixed integer identifiers for layouts, widget views and one styleable attribute array so
 * library code can use them as constants; BaseActivity and both base fragments take their default
 * root layout from LayoutIds.layout_root.
 */
package com.melbelio.easylib;

public final class ResourceIds {
    /**
     * Layout resource ids, passed to setContentView or an inflater.
     */
    public static final class LayoutIds {
        public static final int layout_root = 0x7f0d00e9;
        public static final int layout_header = 0x7f0d00d4;
        public static final int empty_view = 0x7f0d0059;
        public static final int error_view = 0x7f0d005a;
        public static final int loading_view = 0x7f0d00f9;
        public static final int view_header = 0x7f0d014f;
    }

    /**
     * View ids looked up inside the inflated layouts.
     */
    public static final class WidgetIds {
        public static final int btn_empty = 0x7f0a006d;
        public static final int btn_error = 0x7f0a006e;
        public static final int content = 0x7f0a00b3;
        public static final int empty = 0x7f0a00e1;
        public static final int error = 0x7f0a00e8;
        public static final int iv_back = 0x7f0a0156;
        public static final int iv_end1 = 0x7f0a0167;
        public static final int ll_root_container = 0x7f0a01ea;
        public static final int loading = 0x7f0a01ee;
        public static final int progress_bar = 0x7f0a023f;
        public static final int tv_empty = 0x7f0a032a;
        public static final int tv_error = 0x7f0a032d;
        public static final int tv_title = 0x7f0a037b;
        public static final int view_multi_state = 0x7f0a03a5;
        public static final int header_view = 0x7f0a012d;
        public static final int header_view_stub = 0x7f0a012e;
        public static final int stub_end_layout = 0x7f0a02c7;
    }

    public static final class StyleableIds {
        /**
         * Attribute ids in a fixed order; the index constants below address this array by
         * position, so reordering it breaks them.
         */
        public static final int[] MultiStateView = {
                0x7f04025e,
                0x7f04025f,
                0x7f040260,
                0x7f040261,
                0x7f040262,
                0x7f040263
        };

        /**
         * Each index is its attribute's position in MultiStateView, from 0 to 5.
         */
        public static final int MultiStateView_msv_animateViewChanges = 0;
        public static final int MultiStateView_msv_contentView = 1;
        public static final int MultiStateView_msv_emptyView = 2;
        public static final int MultiStateView_msv_errorView = 3;
        public static final int MultiStateView_msv_loadingView = 4;
        public static final int MultiStateView_msv_viewState = 5;
    }
}
