/*
 * Loads one page of users for a given user id and mode, as the model behind UserListViewModel.
 * setUserId and setMode must be called before the first loadPage.
 */
package com.draratro.android.follow.userlist;

import com.weltezo.android.polo.User;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserListModel extends ListPageModel<User> {

  /**
   * Source-retained int constants; NONE matches the -1 the activity uses for a missing extra.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Mode {
    int NONE = -1;
    int FANS = 0;
    int FOLLOWERS = 1;
  }

  private int userId;
  private int mode;

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  @Override
  protected Observable<ListData<User>> loadPage(int page, int pageSize) {
    // FANS fetches the fans list, and every other mode, NONE included, fetches the follow list.
    // The request runs on the io scheduler, extractData unwraps the response, and results arrive
    // on the main thread.
    return (mode == Mode.FANS ? ApiClient.getInstance().getApiService().getFansList(page, pageSize,
        userId) : ApiClient.getInstance().getApiService().getFollowList(page, pageSize, userId))
        .subscribeOn(io.reactivex.schedulers.Schedulers.io()) //
        .compose(ResponseTransformers.extractData()) //
        .observeOn(AndroidSchedulers.mainThread());
  }
}
