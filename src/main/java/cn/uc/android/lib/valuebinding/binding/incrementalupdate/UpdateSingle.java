/*
 * Describes a change to one list element by position, by item or through a SingleValueUpdater, for
 * BaseViewModel to apply to a cached list. The factories check their arguments and store one of
 * data or updater, leaving the other null; index -1 means the position is looked up from the data.
 * In BaseViewModel a non-null name selects calling updater on the stored item, and otherwise the
 * list slot is overwritten with data, or with the item already at index when data is null.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;


public class UpdateSingle<T> implements IncrementalUpdate {

    public final String name;
    public final Object data;
    public final SingleValueUpdater<T> updater;
    public final int index;

    public interface SingleValueUpdater<T> {
        Object onUpdate(T field);
    }

    /**
     * Needs index 0 or more, a non-null name and a non-null updater; BaseViewModel calls the
     * updater on the item stored at index and leaves the list slot as it is.
     */
    public static <T> UpdateSingle createUpdater(int index, String name, SingleValueUpdater<T>
            updater) {
        if (index < 0) {
            throw new IllegalArgumentException("Invalid index: " + index);
        }
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        if (updater == null) {
            throw new IllegalArgumentException("updater cannot be null");
        }

        return new UpdateSingle<T>(index, name, null, updater);
    }

    public static <T> UpdateSingle createUpdaterAt(int index, SingleValueUpdater<T> updater) {
        return new UpdateSingle<>(index, null, null, updater);
    }


    /**
     * A SingleValueUpdater passed as data is stored as the updater with data null, and is accepted
     * before the null check; any other value must be non-null.
     */
    public static UpdateSingle createValue(int index, String name, Object data) {
        if (data instanceof SingleValueUpdater) {
            return new UpdateSingle<>(index, name, null, (SingleValueUpdater) data);
        }

        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        return new UpdateSingle<>(index, name, data, null);
    }

    /**
     * With index -1, BaseViewModel looks the item up with indexOf and writes it back at the
     * position it finds.
     */
    public static <T> UpdateSingle createWithoutIndex(Object data) {
        return new UpdateSingle<>(-1, null, data, null);
    }

    /**
     * A SingleValueUpdater is routed as in createValue; any other value goes through createValue
     * with a null name, so null data still throws.
     */
    public static <T> UpdateSingle createValueAt(int index, Object data) {
        if (data instanceof SingleValueUpdater) {
            return new UpdateSingle<>(index, null, null, (SingleValueUpdater) data);
        }
        return createValue(index, null, data);
    }

    private UpdateSingle(int index, String name, Object data, SingleValueUpdater<T> updater) {
        this.index = index;
        this.name = name;
        this.data = data;
        this.updater = updater;
    }
}
