/*
 * Reply message listing several users, trimmed in place by limitUserCount to a screen-width cap.
 */
package com.weltezo.android.polo;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.util.ScreenUtils;

import java.util.List;

/*
    多人回复对应的bean
 */
public class MultipleUserResponse extends UserResponse {

    // 窄屏最多展示 5 个用户，否则 6 个
    private static final int MAX_COUNT = ScreenUtils.getScreenWidth() < 1000 ? 5 : 6;

    public int totalLikeUserNum;
    public List<User> replierUserInfoList;

    public void limitUserCount() {
        if (CollectionUtil.isEmpty(replierUserInfoList)) return;
        if (replierUserInfoList.size() > MAX_COUNT) {
            // Clearing the subList view removes the tail from the list itself: 8 users with a cap
            // of 6 keep indexes 0 to 5.
            replierUserInfoList.subList(MAX_COUNT, replierUserInfoList.size()).clear();
        }
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !CollectionUtil.isEmpty(replierUserInfoList) && totalLikeUserNum > 0;
    }

    public int getUserCount() {
        return replierUserInfoList != null ? replierUserInfoList.size() : 0;
    }
}
