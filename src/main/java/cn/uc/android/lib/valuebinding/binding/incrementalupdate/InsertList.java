package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * Inserts the items, in their order, starting at index. An index equal to the list size appends.
 */
public class InsertList implements IncrementalUpdate {
    public final int index;
    public final List<?> dataList;

    public static InsertList create(int index, List<?> dataList) {
        return new InsertList(index, dataList);
    }

    private InsertList(int index, List<?> dataList) {
        this.index = index;
        this.dataList = dataList;
    }
}
