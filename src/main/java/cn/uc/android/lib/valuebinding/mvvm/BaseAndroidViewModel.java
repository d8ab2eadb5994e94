/*
 * Adds an Application reference to BaseViewModel, handed back through getApplication.
 */
package cn.uc.android.lib.valuebinding.mvvm;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;

public class BaseAndroidViewModel extends BaseViewModel {

    private
    @SuppressLint("StaticFieldLeak")
    Application mApplication;

    public BaseAndroidViewModel(@NonNull Application application) {
        this.mApplication = application;
    }

    /**
     * The cast is unchecked, so asking for the wrong Application subtype fails with
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends Application> T getApplication() {
        return (T) mApplication;
    }
}
