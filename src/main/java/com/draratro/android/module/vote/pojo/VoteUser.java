package com.draratro.android.module.vote.pojo;

import com.weltezo.android.polo.User;

//已经投票用户
public class VoteUser extends User {
    //投票的id options 对应的 optionId
    public long votedOptionId;

}
