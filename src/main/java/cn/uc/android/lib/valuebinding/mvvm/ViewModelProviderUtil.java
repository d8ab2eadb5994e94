/*
 * Builds a ViewModelProvider for an activity or a fragment, each backed by an anonymous factory
 * that builds a requested ViewModel by reflection. Subclasses of BaseAndroidViewModel are created
 * through a public constructor that takes the Application, which is looked up from the hosting
 * activity only when a model is actually created. Every other class is created through its public
 * no-argument constructor. The fragment path first resolves the fragment's host activity, so both
 * paths share the same application lookup and its failure when nothing is attached yet.
 */
package cn.uc.android.lib.valuebinding.mvvm;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

/**
 * {@link ViewModelProvider}的创建工具类
 */
public class ViewModelProviderUtil {

    /**
     * 为Activity创建{@link ViewModelProvider}对象
     */
    @MainThread
    @NonNull
    public static ViewModelProvider getViewModelProvider(@NonNull final FragmentActivity activity) {
        // A new factory is made on every call. Through ViewModelProviders.of the provider uses the
        // activity's store, so a model already stored for a class is returned without reaching
        // create.
        return ViewModelProviders.of(activity, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <U extends ViewModel> U create(@NonNull Class<U> modelClass) {
                // isAssignableFrom is true for BaseAndroidViewModel itself as well as for any
                // subclass, so none of these classes fall through to the no-argument path.
                if (BaseAndroidViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        // 如果{@link BaseAndroidViewModel}子类的构造函数接受一个{@link Application}作为参数
                        Application application = getApplication(activity);
                        // getConstructor only finds a public constructor whose single parameter is
                        // exactly Application; a constructor taking a subtype or extra parameters
                        // is not found.
                        @SuppressWarnings("unchecked")
                        U viewModel = modelClass.getConstructor(Application.class).newInstance(application);
                        return viewModel;
                    } catch (Exception e) {
                        // getApplication runs inside this try, so its IllegalStateException for a
                        // missing application is also rewrapped here with the constructor message.
                        // The original exception is kept as the cause.
                        throw new IllegalArgumentException(modelClass.getSimpleName() + " must have a constructor that takes android.app.Application as parameter", e);
                    }
                }
                // Class.newInstance needs an accessible no-argument constructor; anything it
                // throws, including an exception from the constructor itself, is wrapped in
                // IllegalArgumentException.
                try {
                    // 非{@link BaseAndroidViewModel}子类，使用无参构造函数
                    @SuppressWarnings("unchecked")
                    U viewModel = modelClass.newInstance();
                    return viewModel;
                }catch (Exception e){
                    throw new IllegalArgumentException(e);
                }
            }
        });
    }

    /**
     * 为Fragment创建{@link ViewModelProvider}对象
     */
    @MainThread
    @NonNull
    public static ViewModelProvider getViewModelProvider(@NonNull final Fragment fragment) {
        // Same construction rules as the activity variant, but the provider uses the fragment's
        // own store, while the Application still comes from the fragment's host activity.
        return ViewModelProviders.of(fragment, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <U extends ViewModel> U create(@NonNull Class<U> modelClass) {
                if (BaseAndroidViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        // 如果{@link BaseAndroidViewModel}子类的构造函数接受一个{@link Application}作为参数
                        Application application = getApplication(getFragmentActivity(fragment));
                        // getFragmentActivity also runs inside the try, so a detached fragment is
                        // reported here as IllegalArgumentException with the constructor message,
                        // with the detached-state exception as its cause.
                        @SuppressWarnings("unchecked")
                        U viewModel = modelClass.getConstructor(Application.class).newInstance(application);
                        return viewModel;
                    } catch (Exception e) {
                        throw new IllegalArgumentException(modelClass.getSimpleName() + " must have a constructor that takes android.app.Application as parameter", e);
                    }
                }
                try {
                    // 非{@link BaseAndroidViewModel}子类，使用无参构造函数
                    @SuppressWarnings("unchecked")
                    U viewModel = modelClass.newInstance();
                    return viewModel;
                }catch (Exception e){
                    throw new IllegalArgumentException(e);
                }

            }
        });
    }

    /**
     * Shared by both factories; a null application means the activity has not been attached yet.
     */
    private static Application getApplication(Activity activity) {
        Application application = activity.getApplication();
        if (application == null) {
            throw new IllegalStateException("Your activity/fragment is not yet attached to "
                    + "Application. You can't request ViewModel before onCreate call.");
        }
        return application;
    }

    /**
     * Fragment.getActivity is null while the fragment is not attached, and that case is turned
     * into an IllegalStateException.
     */
    private static Activity getFragmentActivity(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        }
        return activity;
    }
}
