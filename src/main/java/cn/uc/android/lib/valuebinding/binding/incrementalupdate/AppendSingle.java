package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Adds one item at the end of the list.
 */
public class AppendSingle implements IncrementalUpdate {
    public final Object data;

    public static AppendSingle create(Object data) {
        return new AppendSingle(data);
    }

    private AppendSingle(Object data) {
        this.data = data;
    }
}
