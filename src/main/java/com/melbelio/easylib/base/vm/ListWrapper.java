package com.melbelio.easylib.base.vm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The list that BaseViewModel.getValue returns for a bound List. Reads go to the stored list;
 * add, set and remove are sent as incremental updates of the property, which change the stored
 * list in place (later, when sent from a background thread).
 */
class ListWrapper<Item> extends AbstractList<Item>
{
    private final BaseViewModel viewModel;
    private final String propertyName;
    final List<Item> items;

    ListWrapper(BaseViewModel viewModel, String propertyName, List<Item> items)
    {
        this.viewModel = viewModel;
        this.propertyName = propertyName;
        this.items = items;
    }

    @Override
    public Item get(int index)
    {
        return items.get(index);
    }

    @Override
    public int size()
    {
        return items.size();
    }

    @Override
    public Item set(int index, Item item)
    {
        Item old = items.get(index);
        viewModel.doUpdateList(propertyName, this, ListUpdate.update(index, item));
        return old;
    }

    @Override
    public void add(int index, Item item)
    {
        viewModel.doUpdateList(propertyName, this, ListUpdate.insert(index, Collections.singletonList(item)));
    }

    @Override
    public boolean addAll(int index, Collection<? extends Item> c)
    {
        viewModel.doUpdateList(propertyName, this, ListUpdate.insert(index, new ArrayList<Item>(c)));
        return !c.isEmpty();
    }

    @Override
    public boolean addAll(Collection<? extends Item> c)
    {
        return addAll(size(), c);
    }

    @Override
    public Item remove(int index)
    {
        Item old = items.get(index);
        viewModel.doUpdateList(propertyName, this, ListUpdate.delete(index));
        return old;
    }
}
