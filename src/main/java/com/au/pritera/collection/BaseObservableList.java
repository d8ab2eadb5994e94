/*
 * A List that forwards every call to a backing list and, after each structural change, reports a
 * ListChange to its observers through EventDispatcher's onEvent. The mutating methods first change
 * mList and then build the event with a forX helper, so listeners see the list already in its new
 * state. An operation that throws or changes nothing sends no event. Read-only methods and the
 * views from iterator, listIterator and subList go straight to mList, so edits made through them,
 * or through another reference to the backing list, notify no one.
 */
package com.au.pritera.collection;

import com.au.pritera.EventDispatcher;
import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.scheduling.Asserts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class BaseObservableList<O, Item>
        extends EventDispatcher<O, Item>
        implements List<Item> {
    /**
     * Backing storage; attach may swap it, and the swap sends no event.
     */
    protected List<Item> mList;

    public BaseObservableList(List<Item> backList) {
        if (backList == null) {
            throw new NullPointerException("BaseObservableList only accept not null list.");
        }

        if (backList instanceof BaseObservableList) {
            throw new IllegalArgumentException("BaseObservableList only accept Non-BaseObservableList list.");
        }
        this.mList = backList;
    }

    /**
     * A null list is ignored. Otherwise observers get no event, even though the contents may now
     * be completely different.
     */
    public void attach(List<Item> list) {
        if (list != null) {
            this.mList = list;
        }
    }

    protected ListChange<Item> forAdd(int index, Item item) {
        List<Item> list = new ArrayList<>(1);
        list.add(item);

        return new ListChange<>
                (ListChange.ADD, index, 1, list);
    }

    /**
     * Copies arr, so the event keeps the inserted items even if the caller changes arr later.
     */
    protected ListChange<Item> forAdd(int index, Collection<? extends Item> arr) {
        ArrayList<Item> items = new ArrayList<>(arr);

        return new ListChange<>
                (ListChange.ADD, index, arr.size(), items);
    }


    protected ListChange<Item> forRemove(int index, int length) {
        return new ListChange<>
                (ListChange.REMOVE, index, length, null);
    }

    /**
     * index is where the first removed item stood; the removed items need not have been next to
     * each other.
     */
    protected ListChange<Item> forRemove(int index, Collection<? extends Item> arr) {

        List<Item> removed = new ArrayList<>(arr);
        return new ListChange<>
                (ListChange.REMOVE, index, removed.size(), removed);
    }

    protected ListChange<Item> forUpdate(int index, Item item) {
        List<Item> list = new ArrayList<>();
        list.add(item);
        return new ListChange
                (ListChange.UPDATE, index, 1, list);
    }

    /**
     * A RESET always starts at 0 and carries a copy of the full new contents.
     */
    protected ListChange<Item> forReplace(Collection<? extends Item> newItems) {

        ArrayList<Item> list = new ArrayList<>(newItems);

        return new ListChange<>
                (ListChange.RESET, 0,
                        newItems.size(), list);
    }

    protected ListChange<Item> forMove(int fromPosition, int toPosition) {
        return new ListChange<>(fromPosition, toPosition);
    }

    /**
     * Dispatches a change built elsewhere, passing excludeListener on to the three-argument
     * onEvent.
     */
    public void notifyListeners(ListChange<Item> change, O excludeListener){
        Asserts.check(change != null);
        onEvent(this, change, excludeListener);
    }

    /**
     * add
     *
     * @param index 插入的位置
     * @param item  要插入的item
     */
    @Override
    public void add(int index, Item item) {

        // The event follows only a successful insert; if mList.add throws, for example for a bad
        // index, no event is sent.
        mList.add(index, item);

        onEvent(this, forAdd(index, item));

    }

    @Override
    public boolean add(Item item) {

        // The old size is the index where the appended item lands; for example, size 3 gives ADD
        // at 3 with length 1.
        int size = mList.size();
        mList.add(item);

        onEvent(this, forAdd(size, item));

        return true;
    }

    /**
     * @param index     开始插入的位置
     * @param arr insert 的数据
     * @return 是否插入成功
     * @throws UnsupportedOperationException if the <tt>add</tt> operation
     *                                       is not supported by this list
     * @throws ClassCastException            if the class of an element in the
     *                                       specified collection prevents it from
     *                                       being added to this list
     * @throws NullPointerException          if the specified collection contains one
     *                                       or more null elements and this list does not permit null
     *                                       elements, or if the specified collection is null
     * @throws IllegalArgumentException      if some property of an element of the
     *                                       specified collection prevents it from being added to this
     *                                       list
     * @throws IndexOutOfBoundsException     if the index is out of range
     *                                       (<tt>index &lt; 0 || index &gt; size()</tt>)
     */
    @Override
    public boolean addAll(int index, Collection<? extends Item> arr) {

        // An empty collection changes nothing, so the method returns false without touching mList
        // or notifying anyone.
        if(CollectionUtil.isEmpty(arr)){
            return false;
        }

        //self insert
        if (this == arr || mList == arr) {
            // Adding the list to itself, whether this wrapper or its backing list, is rejected
            // with false instead of being attempted.
            return false;
        }

        boolean added = mList.addAll(index, arr);

        if (added) {
            onEvent(this, forAdd(index, arr));
        }

        return added;
    }

    @Override
    public boolean addAll(Collection<? extends Item> arr) {

        if(CollectionUtil.isEmpty(arr)){
            return false;
        }

        //self insert
        if (this == arr || mList == arr) {
            return false;
        }

        // Captured before addAll so that the event's index is the first new position; for example,
        // size 3 plus two items gives ADD at 3 with length 2.
        int size = mList.size();

        boolean added = mList.addAll(arr);

        if (added) {
            onEvent(this, forAdd(size, arr));
        }

        return added;
    }

    @Override
    public void clear() {

        if (mList.isEmpty()) {
            return;
        }

        int size = mList.size();
        mList.clear();
        // Reported as a REMOVE of the whole old size starting at 0, with no item list, because the
        // items are gone after clear.
        onEvent(this, forRemove(0, size));
    }

    public void replace(Collection<? extends Item> arr) {

        if(arr == this){
            return;
        }

        // When both sides are empty there is no visible change, so nothing is sent. Replacing a
        // non-empty list with an empty one still sends a RESET with length 0.
        if (CollectionUtil.isEmpty((Collection)mList)
                        && CollectionUtil.isEmpty(arr)) {
            return;
        }


        if (!CollectionUtil.isEmpty((Collection) mList)) {
            mList.clear();
        }

        if (!CollectionUtil.isEmpty(arr)) {
            mList.addAll(arr);
        }

        // Built from mList after the refill, so the event holds a copy of the actual new contents.
        onEvent(this, forReplace(mList));
    }


    @Override
    public Item remove(int index) {

        Item item = mList.remove(index);

        onEvent(this, forRemove(index, 1));

        return item;
    }

    @Override
    public boolean remove(Object obj) {

        Iterator<Item> iter = mList.iterator();
        int index = 0;
        boolean remove = false;

        while (iter.hasNext()) {
            Item next = iter.next();
            // Matches by reference (==), not by equals, and removes only the first match, so an
            // equal but distinct object stays in place.
            if (next == obj) {
                iter.remove();
                remove = true;
                break;
            }
            index++;
        }

        if (remove) {
            onEvent(this, forRemove(index, 1));
        }
        return remove;
    }


    private interface Condition {
        /**
         * 检查过滤结果
         * @param arr 外部集合
         * @param item 内部元素
         * @return 如果返回 true 表明应该被移除
         */
        boolean test(Collection<?> arr, Object item);
    }



    private boolean removeBy(Collection<?> arr, Condition condition) {
        Iterator<Item> iter = mList.iterator();
        Integer start = null;
        boolean removed = false;
        List<Item> removedList = null;

        // index advances once for every element visited, removed or not, so positions refer to the
        // list as it was before this call.
        for (int index = 0; iter.hasNext(); index++) {
            Item next = iter.next();

            //should removed
            if (condition.test(arr, next)) {
                iter.remove();
                if (start == null) {
                    // Only the first removed position is kept. For example, removing b and d from
                    // [a, b, c, d] reports one REMOVE at 1 with items [b, d] and length 2.
                    start = index;
                }

                if (removedList == null) {
                    removedList = new ArrayList<>();
                }
                removedList.add(next);
                removed = true;
            }
        }


        if (removed) {
            onEvent(this, forRemove(start, removedList));
        }


        return removed;
    }


    @Override
    public boolean removeAll(Collection<?> arr) {

        if(CollectionUtil.isEmpty(arr)){
            return false;
        }

        // arr.contains decides each element, so matching follows arr's own equality rather than
        // the reference check that remove(Object) uses.
        return removeBy(arr, new Condition() {
            @Override
            public boolean test(Collection<?> arr, Object item) {
                return arr.contains(item);
            }
        });


    }

    @Override
    public boolean retainAll(Collection<?> arr) {

        if(CollectionUtil.isEmpty(arr)){
            return false;
        }

        // Uses the same pass as removeAll with the test inverted, so elements absent from arr are
        // removed and reported in a single event.
        return removeBy(arr, new Condition() {
            @Override
            public boolean test(Collection<?> arr, Object item) {
                return !arr.contains(item);
            }
        });
    }

    @Override
    public Item set(int index, Item item) { //1）更新指定列表item 2）单Item更新事件
        Item oldItem = mList.set(index, item);

        // Compared by reference: putting the same instance back sends no event, while an equal but
        // different object sends an UPDATE.
        if (oldItem != item) {
            onEvent(this, forUpdate(index, item));
        }
        return oldItem;
    }


    //===========================================
    //============ 下面函数不需要监听 ==============
    //===========================================


    @Override
    public boolean contains(Object o) {
        return mList.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return mList.containsAll(c);
    }


    @Override
    public Item get(int index) {
        return mList.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return mList.indexOf(o);
    }


    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }


    /**
     * Removals made through this iterator change mList directly and send no ListChange.
     */
    @Override
    public Iterator<Item> iterator() {
        return mList.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return mList.lastIndexOf(o);
    }

    @Override
    public ListIterator<Item> listIterator() {
        return mList.listIterator();
    }

    @Override
    public ListIterator<Item> listIterator(int index) {
        return mList.listIterator(index);
    }

    @Override
    public int size() {
        return mList.size();
    }

    /**
     * The returned view writes through to mList, so changes made on it skip notification.
     */
    @Override
    public List<Item> subList(int fromIndex, int toIndex) {
        return mList.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return mList.toArray();
    }


    @Override
    public <T> T[] toArray(T[] a) {
        return mList.toArray(a);
    }


}
