// Stand-in for the SmartRefreshLayout 1.x library (not served by any registry): how a header or
// footer moves while the content is pulled.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    /** The header/footer moves together with the content. */
    Translate,
    /** The header/footer stays in place behind the content, which slides to reveal it. */
    FixedBehind
}
