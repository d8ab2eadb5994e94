/*
 * Describes removing one list element, either by position with null data or by the item itself
 * with index -1; BaseViewModel works out the missing half before it removes.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

public class DeleteSingle implements IncrementalUpdate {
    public final int index;
    public final Object data;

    public static DeleteSingle deleteAt(int index) {
        return new DeleteSingle(index, null);
    }

    public static DeleteSingle deleteItem(Object data) {
        // -1 tells BaseViewModel to find the position with indexOf, so the item must equal an
        // element of the list.
        return new DeleteSingle(-1, data);
    }

    private DeleteSingle(int index, Object data) {
        this.index = index;
        this.data = data;
    }
}
