/*
 * Binds the editable option rows of the vote editor. Each row forwards delete-icon clicks, text
 * changes and focus changes to the VoteEditViewModel as named events. The text field limits input
 * with a content filter and a 15-character cap. Data binding only pushes the option's content into
 * the field, and the type teller accepts just VoteOption items of type OPTION_INPUT.
 */
package com.draratro.android.module.vote.binding;

import android.text.InputFilter;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.valuebinding.EditTextFocusEventWrapper;
import com.weltezo.android.widget.ContentInputFilter;
import com.draratro.android.R;
import com.draratro.android.module.vote.pojo.VoteOption;
import com.draratro.android.module.vote.vm.VoteEditViewModel;

public class VoteOptionBinding extends RecyclerItemBinder<VoteOption> {
    /**
     * Receives every row's delete, text and focus events; the event names used here must match
     * what it handles.
     */
    private VoteEditViewModel viewModel;

    public VoteOptionBinding(VoteEditViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        binding.bindViewEvent(R.id.iv_vote_option, "view_event_delete_option",
                ViewEventWrappers.debouncedClick, viewModel);
        binding.bindViewEvent(R.id.et_vote_option, "view_event_option_content_changed",
                ViewEventWrappers.textChange, viewModel);
        binding.bindViewEvent(R.id.et_vote_option, "view_event_option_focus_changed",
                new EditTextFocusEventWrapper(), viewModel);

        EditText editText = binding.getView(R.id.et_vote_option);
        // Replaces any filters already set on the field; the length filter drops typed or pasted
        // characters beyond the fifteenth.
        editText.setFilters(new InputFilter[]{
                new ContentInputFilter(),
                new InputFilter.LengthFilter(
                        15)
        });
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, VoteOption item, int position) {
        // Writes the stored content into the field; user edits travel back through the text-change
        // event, not through this call.
        binding.setData(R.id.et_vote_option, item.content);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return new RecyclerViewBinding.ItemDataTypeTeller() {
            @Override
            public boolean isDataForCurrentItem(Object data) {
                // Only input options use this row. Other VoteOption types must be claimed by
                // another binder.
                return (data instanceof VoteOption) && (((VoteOption)data).type == VoteOption.Type.OPTION_INPUT);
            }
        };
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_edit_vode_option;
    }
}
