package com.weltezo.android.module.test;

import android.app.Application;

import androidx.annotation.NonNull;

import com.melbelio.easylib.base.vm.BaseViewModel;

/**
 * ViewModel of the debug screen; TestActivity binds nothing to it.
 */
public class TestViewModel extends BaseViewModel {

    public TestViewModel(@NonNull Application application) {
        super(application);
    }
}
