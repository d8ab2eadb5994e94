/*
 * Startup configuration values. Fields with initializers start at those values; list fields
 * without one start null, which is why ActivityHashTagInfo.findActivityHashTag checks
 * activityHashTagList for null.
 */
package com.weltezo.android.polo;

import java.util.Collections;
import java.util.List;

public class InitConfigData {
    public int httpPerfFreq = 3; // frequency of http performance

    public int articleTagPageSize = 100;

    public int shuoshuoRecordMaxDuration; // 录音时长

    public List<RecordBgMusicInfo> recordBgMusicList; // 语音录制背景音乐

    public List<RecordHashTagInfo> recordHashTagList; // 录音页推荐tag

    public List<String>  audioArticleBgList; // 录音页的背景图

    public List<Long> avatarIdentityList;

    public List<MaskVoiceInfo> maskVoiceList; // 变声包

    public List<Long> customerServiceUserIdList = Collections.emptyList();

    public String questionTips = "";

    public List<ActivityHashTagInfo> activityHashTagList;

    public List<String> famousSayingList = Collections.emptyList();
}
