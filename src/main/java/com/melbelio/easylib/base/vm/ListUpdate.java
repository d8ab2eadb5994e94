package com.melbelio.easylib.base.vm;

import java.util.Collections;
import java.util.List;

/**
 * One change to a bound list, as BaseViewModel.doUpdateList reads it. Type codes: 0 insert,
 * 1 delete one item, 2 update one item.
 */
class ListUpdate<Item>
{
    static final int TYPE_INSERT = 0;
    static final int TYPE_DELETE = 1;
    static final int TYPE_UPDATE = 2;

    private final int type;
    private final int index;
    private final List<Item> data;

    private ListUpdate(int type, int index, List<Item> data)
    {
        this.type = type;
        this.index = index;
        this.data = data;
    }

    static <Item> ListUpdate<Item> insert(int index, List<Item> items)
    {
        return new ListUpdate<>(TYPE_INSERT, index, items);
    }

    static <Item> ListUpdate<Item> delete(int index)
    {
        return new ListUpdate<>(TYPE_DELETE, index, Collections.<Item>emptyList());
    }

    static <Item> ListUpdate<Item> update(int index, Item item)
    {
        return new ListUpdate<>(TYPE_UPDATE, index, Collections.singletonList(item));
    }

    int getType()
    {
        return type;
    }

    int getIndex()
    {
        return index;
    }

    int getCount()
    {
        return data.size();
    }

    List<Item> getData()
    {
        return data;
    }

    // No move update is created, so both indexes stay 0.
    int getFromIndex()
    {
        return 0;
    }

    int getToIndex()
    {
        return 0;
    }
}
