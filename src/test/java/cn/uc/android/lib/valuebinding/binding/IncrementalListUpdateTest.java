/*
 * Pushes a sequence of list changes through one view model key and, after each, reads back the
 * texts in the RecyclerView rows. The binding is built once, with one header, one footer and a
 * single row layout whose text view is bound under the name "text", and every vm.set goes to that
 * binding through the data list key. shown() forces a fresh measure and layout before each read,
 * so the rows for every adapter position exist, and it skips the header and footer positions.
 */
package cn.uc.android.lib.valuebinding.binding;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.TestBackend;
import com.draratro.android.base.ListPageViewModel;
import com.melbelio.easylib.base.vm.BaseViewModel;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.MoveSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A view model's list key bound to a RecyclerView with a header and a footer, as the list screens do. */
@RunWith(RobolectricTestRunner.class)
public class IncrementalListUpdateTest {

    /**
     * Gives the test a way to set a value under the same data list key the binding is attached to
     * below.
     */
    static class ListViewModel extends BaseViewModel {
        ListViewModel() {
            super(RuntimeEnvironment.getApplication());
        }

        void set(Object value) {
            setBindingValue(ListPageViewModel.DATA_LIST, value);
        }
    }

    private RecyclerView recyclerView;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.get();
    }

    @Test
    public void eachUpdateShowsTheItemsInOrder() {
        recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        // The header and footer each take one adapter position, so list index 0 is adapter
        // position 1.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .addHeaderView(new View(RuntimeEnvironment.getApplication()), true)
                .footerView(new View(RuntimeEnvironment.getApplication()), true)
                .addItemBinding(android.R.layout.simple_list_item_1,
                        (rv, item) -> item.bind("text", android.R.id.text1),
                        (RecyclerViewBinding.ItemDataBinder<String>) (rv, item, data, position) -> item.setData("text", data))
                .build();
        ListViewModel vm = new ListViewModel();
        // Bound with an empty list first, so the first set below replaces it with a, b.
        vm.bind(ListPageViewModel.DATA_LIST, Collections.emptyList(), binding);

        vm.set(List.of("a", "b"));
        assertEquals(List.of("a", "b"), shown());
        vm.set(AppendList.create(List.of("c", "d")));
        assertEquals(List.of("a", "b", "c", "d"), shown());
        vm.set(PrependList.create(List.of("x", "y")));
        vm.set(PrependSingle.create("w"));
        // x, y go in front of a, b, c, d, and then w goes in front of x.
        assertEquals(List.of("w", "x", "y", "a", "b", "c", "d"), shown());
        // Index 2 counts list items only, not the header: i lands after w, x.
        vm.set(InsertSingle.create(2, "i"));
        assertEquals(List.of("w", "x", "i", "y", "a", "b", "c", "d"), shown());
        // Index 4 of w, x, i, y, a, ... is a, which becomes A.
        vm.set(UpdateSingle.createValueAt(4, "A"));
        assertEquals(List.of("w", "x", "i", "y", "A", "b", "c", "d"), shown());
        // deleteAt removes by position, here w; deleteItem removes by value, here b.
        vm.set(DeleteSingle.deleteAt(0));
        vm.set(DeleteSingle.deleteItem("b"));
        assertEquals(List.of("x", "i", "y", "A", "c", "d"), shown());
        // From x, i, y, A, c, d, taking x out of index 0 leaves i, y, A, c, d, and putting it at
        // index 4 gives i, y, A, c, x, d.
        vm.set(MoveSingle.create(0, 4));
        assertEquals(List.of("i", "y", "A", "c", "x", "d"), shown());
        // a named updater pushes a value into the row's view without replacing the item
        vm.set(UpdateSingle.createUpdater(1, "text", (UpdateSingle.SingleValueUpdater<String>) s -> s + "!"));
        // Index 1 is y, and the updater turns it into y!.
        assertEquals(List.of("i", "y!", "A", "c", "x", "d"), shown());
    }

    /** Lays the list out and reads the rows between header and footer, by adapter position. */
    private List<String> shown() {
        // A 4000 px tall exact size lays out every row; findViewByPosition returns null for a row
        // that was not laid out.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        // Starts at 1 and stops before the last position, skipping the header and the footer.
        for (int i = 1; i < recyclerView.getAdapter().getItemCount() - 1; i++) {
            View row = recyclerView.getLayoutManager().findViewByPosition(i);
            texts.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }
}
