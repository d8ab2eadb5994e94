/*
 * Builds ShareInfo objects for the different kinds of content a user can share, before they are
 * passed to ShareActivity. Each builder sets the business type and share URL, a title and
 * description with fallback text where the source may be empty, and an ExtraShareInfo carrying the
 * item id. All of them except createWithImage use a shared icon file that saveShareIcon writes to
 * app storage on first use and reuses afterwards.
 */
package com.weltezo.android.module.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.social.BitmapUtils;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.pojo.QuestionInfo;
import com.draratro.android.pojo.TagDetail;
import com.draratro.android.question.QuestionTextUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class ShareInfoFactory {


    /**
     * 保存分享时候的图标
     */
    private static String saveShareIcon() {
        // Runs on the caller's thread, so the first call of any builder decodes a drawable and
        // writes a file synchronously.
        Context context = AppGlobals.getAppContext();
        File dir = FileUtils.getFilesSubDir(context, "share");
        File shareIconFile = new File(dir, "share_image.png");
        AppLogger.info("localImagePath = %s,size = %s", shareIconFile.getPath(),
                Formatter.formatFileSize(context, shareIconFile.length()));

        // Once the file exists it is returned as is and never rewritten, so a changed
        // ic_share_icon drawable is not picked up until the file is removed.
        if (shareIconFile.exists()) {
            AppLogger.info("shareIconFile exist");
            return shareIconFile.getPath();
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_icon);
        String local_path = shareIconFile.getPath();
        // The path is returned even though the write result isn't checked here.
        BitmapUtils.saveToFile(bitmap, local_path);

        AppLogger.info("localImagePath = %s,size = %s", local_path,
                Formatter.formatFileSize(context, shareIconFile.length()));

        return local_path;
    }

    /**
     * Uses the fixed business type 7 and the article's abstract as the description.
     */
    public static ShareInfo fromArticle(@NonNull BaseArticleInfo articleInfo) {
        ShareInfo shareInfo = new ShareInfo(7, articleInfo.shareUrl);
        shareInfo.title = articleInfo.title;
        shareInfo.description = articleInfo.abstractContent;
        shareInfo.shareImage = saveShareIcon();
        ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
        extraShareInfo.bizId = articleInfo.id;
        shareInfo.extraShareInfo = extraShareInfo;
        return shareInfo;
    }

    public static ShareInfo fromAudio(@NonNull AudioDetail detail) {
        // Unlike the other builders, the business type comes from the audio detail itself.
        ShareInfo shareInfo = new ShareInfo(detail.bizType, detail.shareUrl);
        shareInfo.title = detail.title;
        // An empty or null summary falls back to a fixed invitation line.
        if (TextUtils.isEmpty(detail.summary)) {
            shareInfo.description = "快来听一下吧~";
        } else {
            shareInfo.description = detail.summary;
        }
        shareInfo.shareImage = saveShareIcon();
        ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
        extraShareInfo.bizId = detail.id;
        shareInfo.extraShareInfo = extraShareInfo;
        return shareInfo;
    }

    public static ShareInfo fromVote(@NonNull VoteInfo voteDetail) {
        ShareInfo shareInfo = new ShareInfo(11, voteDetail.shareUrl);
        shareInfo.title = voteDetail.title;
        // Builds the description from the count, so a voteCount of 12 gives "12投票".
        shareInfo.description = voteDetail.voteCount + "投票";
        shareInfo.shareImage = saveShareIcon();
        ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
        extraShareInfo.bizId = voteDetail.id;
        shareInfo.extraShareInfo = extraShareInfo;
        return shareInfo;
    }

    public static ShareInfo fromQuestion(@NonNull QuestionInfo questionDetail, String summary) {
        ShareInfo shareInfo = new ShareInfo(9, questionDetail.shareUrl);
        shareInfo.title = questionDetail.title;
        shareInfo.shareImage = saveShareIcon();

        // A non-empty summary from the caller wins; otherwise the question's participant text is
        // used.
        if (TextUtils.isEmpty(summary)) {
            shareInfo.description = QuestionTextUtils.participantText(questionDetail).toString();
        } else {
            shareInfo.description = summary;
        }

        ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
        extraShareInfo.bizId = questionDetail.id;
        shareInfo.extraShareInfo = extraShareInfo;
        return shareInfo;
    }

    public static ShareInfo fromTag(@NonNull TagDetail detail) {
        ShareInfo shareInfo = new ShareInfo(20, detail.shareUrl);
        // With no shareTitle and a tag named "猫", the title becomes "分享个好玩的话题给你 #猫".
        if (TextUtils.isEmpty(detail.shareTitle)) {
            shareInfo.title = String.format(Locale.CHINA, "分享个好玩的话题给你 #%s", detail.name);
        } else {
            shareInfo.title = detail.shareTitle;
        }

        if (TextUtils.isEmpty(detail.shareSummary)) {
            // With no shareSummary and an authorCount of 5, this gives "5个小可爱正在热烈讨论".
            shareInfo.description = String.format(Locale.CHINA, "%d个小可爱正在热烈讨论", detail.authorCount);
        } else {
            shareInfo.description = detail.shareSummary;
        }

        shareInfo.shareImage = saveShareIcon();
        ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
        extraShareInfo.bizId = detail.tagId;
        shareInfo.extraShareInfo = extraShareInfo;
        return shareInfo;
    }

    /**
     * 创建一个通用的分享信息
     */
    public static ShareInfo create(int bizType, String shareUrl, String title,
                                   String desc, long bizId, Map<String, String> args) {
        // The generic form: the caller gives every field, and only the image is filled from the
        // cached icon.
        ShareInfo shareInfo = new ShareInfo(bizType, shareUrl);
        shareInfo.title = title;
        shareInfo.description = desc;
        shareInfo.shareImage = saveShareIcon();
        ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
        extraShareInfo.bizId = bizId;
        extraShareInfo.args = args;
        shareInfo.extraShareInfo = extraShareInfo;
        return shareInfo;
    }

    /**
     * Has no URL, title or description; the image is the caller's local file rather than the
     * cached icon.
     */
    public static ShareInfo createWithImage(int bizType, String localImagePath, long bizId, Map<String, String> args) {
        // Uses the two-int constructor with 2 as its second argument instead of a share URL.
        ShareInfo shareInfo = new ShareInfo(bizType, 2);
        shareInfo.shareImage = localImagePath;
        ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
        extraShareInfo.bizId = bizId;
        extraShareInfo.args = args;
        shareInfo.extraShareInfo = extraShareInfo;
        return shareInfo;
    }
}
