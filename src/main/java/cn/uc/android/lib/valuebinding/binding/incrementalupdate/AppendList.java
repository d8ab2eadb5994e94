package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * Adds the items, in their order, at the end of the list.
 */
public class AppendList implements IncrementalUpdate {
    public final List<?> dataList;

    public static AppendList create(List<?> dataList) {
        return new AppendList(dataList);
    }

    private AppendList(List<?> dataList) {
        this.dataList = dataList;
    }
}
