package cn.uc.android.lib.valuebinding.mvvm;

/**
 * Result of BaseViewModel.tryBinding: the exception that stopped the group binding, or null when
 * every bind succeeded.
 */
public class TryBinding {
    public final BaseViewModel.InvalidInitialValueException exception;

    TryBinding(BaseViewModel.InvalidInitialValueException exception) {
        this.exception = exception;
    }
}
