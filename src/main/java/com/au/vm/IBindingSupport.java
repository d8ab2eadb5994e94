package com.au.vm;

/**
 * Something watchers can be bound to: a Property or a VMList.
 *
 * @param <W> watcher type
 */
public interface IBindingSupport<W> {
    void bind(W watcher);

    void unbind(W watcher);

    void unbindAll();
}
