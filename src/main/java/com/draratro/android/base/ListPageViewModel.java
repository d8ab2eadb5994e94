/*
 * Drives a paged list screen by subscribing to the ListPageModel returned by model() and
 * publishing the results as binding values: DATA_LIST for the items, LOADING_STATE for the State
 * and LOADING_ERROR_REASON for an error code. refresh and loadMore both set a loading state first,
 * and isLoading then uses it to reject overlapping calls. loadMore is also skipped once the model
 * reports no more data. The consumers run after the model's own doOnNext update, so a page counts
 * as the first one when isFirstPageLoaded is true. In that case the data replaces the list;
 * otherwise it is appended through AppendList.
 */
package com.draratro.android.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.ListData;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public abstract class ListPageViewModel<T> extends BaseViewModel {
  public static final String LOADING_STATE = "dataLoadingState";
  public static final String LOADING_ERROR_REASON = "dataLoadingError";

  public static final String DATA_LIST = "dataList";

  @Retention(RetentionPolicy.SOURCE)
  public @interface ErrorType {

  }

  public static final int ERROR_NETWORK = 1; //网络错误
  public static final int ERROR_SERVER = 2;  //数据错误

  public enum State {
    STATE_INIT_REFRESHING,
    STATE_DOWN_REFRESHING,
    STATE_LOADING_MORE,
    STATE_SUCCESS,
    STATE_ERROR,
    STATE_NO_MORE_DATA,

    STATE_NO_DATA,

    STATE_REFRESH_ERROR,    //刷新异常

    STATE_LOAD_MORE_ERROR   //加载更多异常
  }

  /**
   * Starts in a state that is not a loading state, so the first refresh is allowed to run.
   */
  private State mLoadingState = State.STATE_NO_DATA;
  private String mErrMsg;

  public ListPageViewModel(Application application) {
    super(application);
  }

  protected Consumer<ListData<T>> createDataConsumer() {
    return new Consumer<ListData<T>>() {
      @Override
      public void accept(ListData<T> data) throws Exception {
        onDataListLoaded(data.list);
        // The model has already advanced currentPage, so this is true only for the first page. A
        // later page that is empty leaves DATA_LIST untouched.
        if (model().isFirstPageLoaded()) {
          onRefreshList(data.list);
        }
        else if (data.list != null && !data.list.isEmpty()) {
          onLoadMoreList(data.list);
        }

        // An empty first page gives STATE_NO_DATA. Otherwise the model's hasMore flag, taken from
        // the response header, chooses between SUCCESS and NO_MORE_DATA.
        if (model().isFirstPageLoaded() && isListEmpty()) {
          setLoadingState(State.STATE_NO_DATA);
        } else {
          if (model().hasMoreData()) {
            setLoadingState(State.STATE_SUCCESS);
          }
          else {
            setLoadingState(State.STATE_NO_MORE_DATA);
          }
        }
      }
    };
  }

  protected Consumer<Throwable> createThrowableConsumer() {
    return new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        if (throwable instanceof HttpException) {
          // Only an HttpException updates mErrMsg; any other error keeps the previous message.
          mErrMsg = ((HttpException) throwable).errorMsg;
        }
        onThrowableOccur(throwable);
        setBindingValue(LOADING_ERROR_REASON, getErrorType(throwable));
        // On error currentPage is not advanced, so it still equals firstPage after a failed
        // refresh or before any page has loaded. With nothing shown the result is a full
        // STATE_ERROR; with items kept it is REFRESH_ERROR; a failed later page gives
        // LOAD_MORE_ERROR.
        if (model().getCurrentPage() == model().getFirstPage()
            && isListEmpty()) {
          setLoadingState(State.STATE_ERROR);
        }
        else if (model().getCurrentPage() == model().getFirstPage()) {
          setLoadingState(State.STATE_REFRESH_ERROR);
        }
        else {
          setLoadingState(State.STATE_LOAD_MORE_ERROR);
        }

        AppLogger.d(Log.getStackTraceString(throwable));

      }
    };
  }

  protected void setLoadingState(State loadingState) {
    mLoadingState = loadingState;
    // The field and the binding value are kept in step, so getLoadingState and observers of
    // LOADING_STATE agree.
    setBindingValue(LOADING_STATE, mLoadingState);
  }

  public State getLoadingState() {
    return mLoadingState;
  }

  protected int getTotal() {
    return model().getTotal();
  }

  public String getErrorMsg() {
    return mErrMsg;
  }

  protected boolean isLoading() {
    switch (mLoadingState) {
      case STATE_INIT_REFRESHING:
      case STATE_DOWN_REFRESHING:
      case STATE_LOADING_MORE:
        return true;
      default:
        return false;
    }
  }

  protected boolean isFirstTimeToRefresh() {
    return model().isInitial();
  }

  @SuppressLint("CheckResult")
  public void refresh() {
    if (isLoading()) {
      return;
    }
    if (isFirstTimeToRefresh()) {
      setLoadingState(State.STATE_INIT_REFRESHING);
    }
    else {
      setLoadingState(State.STATE_DOWN_REFRESHING);
    }
    Observable<ListData<T>> observable;
    // A request that was built on the model and has not finished yet is subscribed to instead of
    // building a new one. The model does not record whether it was a refresh or a load-more
    // request.
    if (model().hasPendingRequest()) {
      observable = model().getPendingRequest();
    }
    else {
      observable = createRefreshObservable();
    }

    observable.subscribe(
            createDataConsumer(),
            createThrowableConsumer());
  }

  @SuppressLint("CheckResult")
  public void loadMore() {
    // Subsequent page requests are skipped while any load is running or after the last page.
    if (isLoading()
        || !model().hasMoreData()) {
      return;
    }
    setLoadingState(State.STATE_LOADING_MORE);
    Observable<ListData<T>> observable;
    observable = createLoadMoreObservable();
    observable.subscribe(
            createDataConsumer(),
            createThrowableConsumer());
  }

  protected abstract ListPageModel<T> model();

  protected Observable<ListData<T>> createRefreshObservable() {
    return model().createRefreshRequest();
  }

  protected Observable<ListData<T>> createLoadMoreObservable() {
    return model().createLoadMoreRequest();
  }

  protected void onRefreshList(List<T> list) {
    setBindingValue(DATA_LIST, list);
  }

  protected void onLoadMoreList(List<T> list) {

    setBindingValue(DATA_LIST, AppendList.create(list));
  }

  protected void onDataListLoaded(List<T> dataList) {
  }

  protected void onThrowableOccur(Throwable throwable) {

  }

  protected boolean isListEmpty() {
    // Emptiness is read from the DATA_LIST binding value, not from the model's items.
    return CollectionUtil.isEmpty((List<? extends Object>) getBindingValue(DATA_LIST));
  }

  protected List<T> getDataList() {
    return (List<T>) getBindingValue(DATA_LIST);
  }

  /**
   * 返回元素索引
   *
   * @param data
   * @return
   */
  protected int indexOf(T data) {
    List<T> list = getDataList();
    if (CollectionUtil.isEmpty(list)) {
      return -1;
    }
    return list.indexOf(data);
  }

  protected T getData(int index) {
    List<T> list = getDataList();
    if (CollectionUtil.isEmpty(list)) {
      return null;
    }
    // Any index outside 0 to size - 1 gives null instead of an exception.
    if (index < 0 || index > list.size() - 1) {
      return null;
    }
    return list.get(index);
  }

  public boolean hasMore() {
    // A missing model is treated as having more data.
    return model() == null || model().hasMoreData();
  }

  protected int getErrorType(Throwable throwable) {
    // By default every error is reported as ERROR_NETWORK; subclasses override this to tell server
    // errors apart.
    return ERROR_NETWORK;
  }
}
