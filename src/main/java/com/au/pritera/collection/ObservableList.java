/*
 * Concrete observable list whose observers are ListObserver instances. invokerCreator hands the
 * dispatcher a factory whose invokers cast the untyped observer and change, then call onUpdate
 * with this list and the ListChange.
 */
package com.au.pritera.collection;

import com.au.pritera.ObserverHolder;
import com.au.pritera.ObserverInvoker;

import java.util.List;

public class ObservableList<T> extends BaseObservableList<ListObserver<T>, T> {

    public ObservableList(List<T> backList) {
        super(backList);
    }

    @Override
    protected ObserverHolder.ObserverInvokerCreator invokerCreator() {
        return new InvokerCreator(this);
    }

    private class InvokerCreator implements ObserverHolder.ObserverInvokerCreator {

        ObservableList<T> list;

        InvokerCreator(ObservableList<T> list) {
            this.list = list;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public ObserverInvoker<ListObserver<T>, ListChange<T>> create() {
            // A raw ObserverInvoker, so call receives plain Objects; the casts assume that only
            // ListObserver observers and ListChange events reach it.
            return new ObserverInvoker() {
                @Override
                public void call(Object observer, Object change) {
                    dispatch((ListObserver) observer, (ListChange) change);
                }

                public void dispatch(ListObserver<T> observer, ListChange<T> change) {
                    observer.onUpdate(list, change);
                }
            };
        }
    }
}
