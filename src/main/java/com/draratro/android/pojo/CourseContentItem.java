/*
 * Audio item stored in its own courseInfo field, through the overridden getData and setData.
 */
package com.draratro.android.pojo;

public class CourseContentItem extends AudioArticleContentItem {

    private AudioArticleInfo courseInfo;

    @Override
    public AudioArticleInfo getData() {
        return courseInfo;
    }

    @Override
    public void setData(AudioArticleInfo courseArticleInfo) {
        this.courseInfo = courseArticleInfo;
    }
}
