package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Adds one item at the head of the list.
 */
public class PrependSingle implements IncrementalUpdate {
    public final Object data;

    public static PrependSingle create(Object data) {
        return new PrependSingle(data);
    }

    private PrependSingle(Object data) {
        this.data = data;
    }
}
