package com.weltezo.android.hashtag;

import com.weltezo.android.polo.ShuoshuoInfo;
import com.draratro.android.base.ListPageModel;

/**
 * Kind of list model whose items all belong to one hashtag; the detail pages then leave out the
 * link back to that hashtag.
 */
public abstract class HashtagListModel extends ListPageModel<ShuoshuoInfo> {
}
