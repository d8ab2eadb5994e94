/*
 * Plain holder for native header, status bar and web view heights.
 */
package com.draratro.android.pojo;

public class NativeUIInfo {
    /** 原生导航高度 */
    public int headerHeight;
    /** 状态栏高度 */
    public int statusBarHeight;
    /** webView显示高度 */
    public int webViewDisplayHeight;
}
