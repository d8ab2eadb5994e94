/*
 * Holds one page of a list returned by the API: the items, plus a header saying whether more pages
 * exist and the total count. It also sets a default page start of 1 and a page size of 20.
 */
package com.draratro.android.http;

import java.util.List;

/**
 * 网络请求返回数据 包含page信息的通用数据bean
 */

public class ListData<Item> {


    public static final int DEFAULT_PAGE_START = 1;
    public static final int DEFAULT_PAGE_SIZE = 20;


    public static class ListHeader {
        public boolean hasMore;
        public int total;
    }

    public List<Item> list;
    public ListHeader header;


    @Override
    public String toString() {
        return "ListData{" +
                "list=" + list +
                ", header=" + header +
                '}';
    }
}
