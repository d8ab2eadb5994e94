package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Inserts one item at index. An index equal to the list size appends.
 */
public class InsertSingle implements IncrementalUpdate {
    public final int index;
    public final Object data;

    public static InsertSingle create(int index, Object data) {
        return new InsertSingle(index, data);
    }

    private InsertSingle(int index, Object data) {
        this.index = index;
        this.data = data;
    }
}
