package com.draratro.android.slidelist;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ListData;
import com.draratro.android.pojo.ContentItem;

import io.reactivex.Observable;

import com.au.pritera.collection.ObservableList;
import com.au.beldelix.scheduling.Asserts;

import java.util.ArrayList;

/**
 * 单一数据的模型
 */
public class SingleItemPageModel<T extends ContentItem> extends ListPageModel<T> {

    /**
     * A list model that holds at most one item and is never paged.
     */
    public SingleItemPageModel() {
        super(new ObservableList(new ArrayList<>()));
    }

    public SingleItemPageModel(T item) {
        this();
        // A null item leaves the list empty.
        if (item != null) {
            getItems().add(item);
        }
    }

    @Override
    protected Observable<ListData<T>> loadPage(int pageNo, int pageSize) {
        // The check's condition is always false, so this model is only meant for content supplied
        // through the constructor.
        Asserts.check(false, "不应该调用到这里");
        return null;
    }
}
