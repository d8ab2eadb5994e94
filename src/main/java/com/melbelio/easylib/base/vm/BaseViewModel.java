/*
 * Base for view models that push values to views through property-name bindings and tie Rx streams
 * to the owner's Android lifecycle. It has to be added as an observer of a lifecycle: onCreate
 * stores the owner that the bindUntil and bindToLifecycle transformers read, and onDestroy clears
 * the bindings. Values are set and read by property name, and list values come back wrapped. List
 * changes are sent as the binding library's incremental update values instead of the full list.
 */
package com.melbelio.easylib.base.vm;

import android.app.Application;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.MoveSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.mvvm.BaseAndroidViewModel;
import com.melbelio.easylib.network.LifecycleBinder;
import com.trello.rxlifecycle2.LifecycleTransformer;

import java.util.List;

/**
 * BaseViewModel的实现
 */
public class BaseViewModel extends BaseAndroidViewModel implements DefaultLifecycleObserver
{
    public static final String TAG = "BaseViewModel";

    /**
     * Null until onCreate runs; the lifecycle transformers below read it without checking.
     */
    protected LifecycleOwner mLifecycleOwner;

    public BaseViewModel(@NonNull Application application)
    {
        super(application);
    }


    @Override
    public void onCreate(@NonNull LifecycleOwner owner)
    {
        mLifecycleOwner = owner;
    }

    public final String getString(@StringRes int resId)
    {
        return getApplication().getString(resId);
    }

    public final String getString(@StringRes int resId, Object... formatArgs)
    {
        return getApplication().getString(resId, formatArgs);
    }

    protected void setValue(String propertyName, Object propertyValue)
    {
        setBindingValue(propertyName, propertyValue);
    }

    protected <T> void setValue(String propertyName,
            cn.uc.android.lib.valuebinding.mvvm.BaseViewModel.BindingValueConverter<T> converter)
    {
        setBindingValue(propertyName, converter);
    }

    /**
     * A List value comes back as a ListWrapper holding this view model and the property name, not
     * the raw list; other values are cast unchecked to T, so a wrong type fails where the caller
     * uses it.
     */
    protected <T> T getValue(String propertyName)
    {
        Object val = getBindingValue(propertyName);
        if (val instanceof List)
        {
            return (T) new ListWrapper<>(this, propertyName, (List) val);
        }
        return (T) val;
    }

    <Item> void doUpdateList(String propertyName, ListWrapper<Item> listWrapper, ListUpdate<Item> listUpdate)
    {
        // A missing argument or a blank property name makes the update do nothing.
        if (listWrapper == null || listUpdate == null || propertyName == null || propertyName.isEmpty())
        {
            return;
        }

        // Handled types are 0 insert, 1 delete one, 2 update one, 4 reset and 8 move; any other
        // type sends nothing.
        switch (listUpdate.getType())
        {
            // Index 0 prepends, an index strictly between 0 and size-1 inserts there, and anything
            // else appends; with 5 items, index 2 inserts at 2 and index 4 appends. A count of
            // zero or less sends nothing.
            case 0:
                // 插入
                if (listUpdate.getCount() == 1)
                {
                    // 单个项
                    if (listUpdate.getIndex() == 0)
                    {
                        // A single insert uses only the first data element.
                        setBindingValue(propertyName, PrependSingle.create(listUpdate.getData().get(0)));
                    }
                    else if (listUpdate.getIndex() > 0 && listUpdate.getIndex() < (listWrapper.size() - 1))
                    {
                        setBindingValue(propertyName, InsertSingle.create(listUpdate.getIndex(), listUpdate.getData().get(0)));
                    }
                    else
                    {
                        setBindingValue(propertyName, AppendSingle.create(listUpdate.getData().get(0)));
                    }
                }
                else if (listUpdate.getCount() > 1)
                {
                    // 集合
                    if (listUpdate.getIndex() == 0)
                    {
                        setBindingValue(propertyName, PrependList.create(listUpdate.getData()));
                    }
                    else if (listUpdate.getIndex() > 0 && listUpdate.getIndex() < (listWrapper.size() - 1))
                    {
                        setBindingValue(propertyName, InsertList.create(listUpdate.getIndex(), listUpdate.getData()));
                    }
                    else
                    {
                        setBindingValue(propertyName, AppendList.create(listUpdate.getData()));
                    }
                }
                break;
            // The item at the index is read from the wrapper, and deletion is by that item, not by
            // position.
            case 1:
                // 删除 - 仅一项
                setBindingValue(propertyName, DeleteSingle.deleteItem(listWrapper.get(listUpdate.getIndex())));
                break;
            // Only the first data element is used, as the new value at the index.
            case 2:
                //更新 - 一项的值
                setBindingValue(propertyName, UpdateSingle.createValueAt(listUpdate.getIndex(), listUpdate.getData().get(0)));
                break;
            // Uses only the from and to indexes; data and count are ignored.
            case 8:
                // 移动 - 将一项从原位置移到目标位置
                setBindingValue(propertyName, MoveSingle.create(listUpdate.getFromIndex(), listUpdate.getToIndex()));
                break;
            // Sends the wrapper's whole backing list as a plain value, replacing the bound list.
            case 4:
                // 重置 - 整个列表
                setBindingValue(propertyName, listWrapper.items);
                break;
        }
    }

    public <T> void bind(final String propertyName, StateObserver<T> observer)
    {
        // The binding has no target view; each change goes to the observer with the raw value cast
        // unchecked to T.
        this.bind(propertyName, new ValueBinding(null, (target, value) -> observer.onChanged(target, (T) value)));
    }

    public <T> void bind(final String propertyName, View view)
    {
        this.bind(propertyName, ViewBindings.bindView(view));
    }

    protected <T> LifecycleTransformer<T> bindUntilEvent(@NonNull Lifecycle.Event event)
    {
        // Reads mLifecycleOwner, so call it only after onCreate; the stream stops at the given
        // event of that owner.
        return LifecycleBinder.bindLifecycleUntil(mLifecycleOwner, event);
    }

    protected <T> LifecycleTransformer<T> bindUntilDestroy()
    {
        return LifecycleBinder.bindLifecycleUntil(mLifecycleOwner, Lifecycle.Event.ON_DESTROY);
    }

    protected <T> LifecycleTransformer<T> bindToLifecycle()
    {
        return LifecycleBinder.bindLifecycle(mLifecycleOwner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner)
    {
        // Bindings are cleared when the observed owner is destroyed, not when the view model
        // itself is cleared.
        clearBindings();
    }
}
