package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Moves one item. toIndex is taken after the item has been removed from fromIndex.
 */
public class MoveSingle implements IncrementalUpdate {
    public final int fromIndex;
    public final int toIndex;

    public static MoveSingle create(int fromIndex, int toIndex) {
        return new MoveSingle(fromIndex, toIndex);
    }

    private MoveSingle(int fromIndex, int toIndex) {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }
}
