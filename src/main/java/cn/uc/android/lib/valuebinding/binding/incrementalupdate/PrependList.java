package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * Adds the items, in their order, at the head of the list.
 */
public class PrependList implements IncrementalUpdate {
    public final List<?> dataList;

    public static PrependList create(List<?> dataList) {
        return new PrependList(dataList);
    }

    private PrependList(List<?> dataList) {
        this.dataList = dataList;
    }
}
