package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * A change to a bound list that is applied to the list in place instead of replacing it.
 */
public interface IncrementalUpdate {
}
