/*
 * Response pairing one topic's details with a ListData of its posts.
 */
package com.weltezo.android.polo;

import com.draratro.android.http.ListData;

public class HashTagListResponse {
    public HashTagInfo hashTagInfo;
    public ListData<DiscoverShuoShuoInfo> publishListInfo;
}
