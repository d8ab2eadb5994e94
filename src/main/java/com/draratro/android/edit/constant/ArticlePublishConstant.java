/*
 * Groups the integer failure codes that publish callbacks report, each a distinct negative value
 * from -1 to -7, inside a source-retained annotation type so they act as plain int constants.
 */
package com.draratro.android.edit.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 帖子发布常量配置
 */
public class ArticlePublishConstant {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
        int DEFAULT_CODE = -1;
        int EDIT_ARTICLE_INFO_NULL = -2;
        int IN_PUBLISHING = -3;
        int DRAFT_INFO_ILLEGITIMATE = -4;
        int PROCESS_FILES_ERROR = -5;
        int UPLOAD_FILES_ERROR = -6;
        int PUBLISH_ERROR = -7;
    }
}
