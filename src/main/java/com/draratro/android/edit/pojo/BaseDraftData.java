/*
 * Fields every draft payload shares: title, anonymity flag and chosen hash tags.
 */
package com.draratro.android.edit.pojo;

import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

public class BaseDraftData {
    public String title;
    public int isAnonymous;
    public List<HashTagInfo> tags;
}
