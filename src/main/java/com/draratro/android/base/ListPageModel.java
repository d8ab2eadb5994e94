/*
 * Keeps the paging state of a list that loads one page at a time, and builds the RxJava request
 * for each page. createRefreshRequest resets currentPage to firstPage. createLoadMoreRequest
 * reuses currentPage as it is. Both go through requestPage, which wraps the subclass's loadPage
 * and stores the chain as pendingRequest. When a page arrives on the main thread, onDataLoaded
 * advances currentPage, copies total and hasMore from the header and clears pendingRequest; an
 * error only clears pendingRequest. The optional ObservableList changes only through the insert,
 * append and set helpers, which do nothing when no list was given.
 */
package com.draratro.android.base;

import android.annotation.SuppressLint;

import com.au.pritera.collection.ObservableList;
import com.draratro.android.http.ListData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public abstract class ListPageModel<T> {
  @Retention(RetentionPolicy.SOURCE)
  public @interface ErrorType{

  }
  protected  int firstPage = 1;
  /**
   * currentPage is the next page to request, not the last one received: it starts at firstPage and
   * goes up by one after each successful page.
   */
  protected int currentPage = firstPage;
  protected int pageSize = 10;
  protected boolean hasMore = true;

  /**
   * Turns false at the first successful page and never goes back to true.
   */
  private boolean initial = true; //初次获取第一页
  private ObservableList<T> items;
  private int total;
  private Observable<ListData<T>> pendingRequest;

  public ListPageModel() {
  }

  public ListPageModel(ObservableList<T> items) {
    this.items = items;
  }

  public void insertItems(int index, List<T> items) {
    if (this.items == null) {
      return;
    }
    this.items.addAll(index, items);
  }

  public void appendItems(List<T> items) {
    if (this.items == null) {
      return;
    }
    this.items.addAll(items);
  }

  public void setList(List<T> items) {
    if (this.items == null) {
      return;
    }
    this.items.replace(items);
  }

  public ObservableList<T> getItems() {
    return items;
  }

  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  public T getItem(int position) {
    if (this.items == null
            || position < 0
            || position >= this.items.size()) {
      return null;
    }
    return this.items.get(position);
  }

  protected int getFirstPage() {
    return firstPage;
  }

  public boolean isFirstPageLoaded() {
    // Because currentPage is advanced after every load, it is firstPage + 1 right after the first
    // page arrives; with firstPage 1, currentPage 2 gives true.
    return currentPage - 1 == firstPage;
  }

  public int getCurrentPage() {
    return currentPage;
  }

  /**
   *
   * @param data
   * @return true:需要使用方如加载更多
   */
  private boolean appendMoreItem(ListData<T> data) {
    // A missing header counts as no more data, so paging stops.
    return data.header != null && data.header.hasMore;
  }

  public boolean hasMoreData() {
    return hasMore;
  }

  public int getTotal() {
    return total;
  }

  /**
   * An item added outside paging (e.g. a newly published comment) counts toward the total.
   */
  public void onItemAdded() {
    total++;
  }

  public Observable<ListData<T>> createRefreshRequest() {
    currentPage = firstPage;
    return requestPage(currentPage);
  }

  public Observable<ListData<T>> createLoadMoreRequest() {
    return requestPage(currentPage);
  }

  public boolean hasPendingRequest() {
    return pendingRequest != null;
  }

  public Observable<ListData<T>> getPendingRequest() {
    return pendingRequest;
  }

  @SuppressLint("CheckResult")
  protected Observable<ListData<T>> requestPage(int page) {
    final ListPageModel<T> self = this;
    // This only builds the chain; loading starts when a caller subscribes, and the doOnNext and
    // doOnError steps run for each subscription.
    pendingRequest = loadPage(page, pageSize)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(listData -> {
              self.onDataLoaded(listData);
            })
            .doOnError((Consumer<Throwable>) throwable -> {
              self.emptyListOnError(throwable);
            })
            .doAfterNext((Consumer<ListData<T>>) listData -> ListPageModel.onLoaded(listData));
    return pendingRequest;
  }

  private void onDataLoaded(ListData data) throws Exception {
    initial = false;
    // onPageData runs before the increment, so it still sees currentPage as the page that was just
    // loaded.
    onPageData(data);
    ++currentPage;
    if (data.header != null) {
      // When the header is absent the previous total is kept.
      total = data.header.total;
    }
    hasMore = appendMoreItem(data);
    pendingRequest = null;
  }

  private void emptyListOnError(Throwable throwable) throws Exception {
    // currentPage is left unchanged on error, so the next request asks for the same page again.
    pendingRequest = null;
    throwable.printStackTrace();
  }

  public boolean isInitial() {
    return initial;
  }

  private static  void onLoaded(ListData listData) throws Exception {

  }

  protected abstract Observable<ListData<T>> loadPage(int page, int pageSize);

  protected void onPageData(ListData<T> data) {

  }
}
