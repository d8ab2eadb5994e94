package com.melbelio.easylib.base.vm;

/**
 * Receives the values bound to a view model property; see BaseViewModel.bind(String, StateObserver).
 *
 * @param <T> value type of the property
 */
public abstract class StateObserver<T>
{
    /**
     * Called by the binding with its target, which is always null here, and the new value.
     */
    public void onChanged(Object target, T value)
    {
        onChanged(value);
    }

    protected abstract void onChanged(T value);
}
