/*
 * Defines the shared base for feed content items, each wrapping a typed payload returned by
 * getData, and ties the numeric contentType to a concrete subclass. Gson builds items through
 * JsonAdapterFactory, which picks the subclass from the JSON contentType field and falls back to
 * UnknownItem. Local code builds items through the static createContentItem overloads, which set
 * contentType to the same numbers the factory registers and attach the signed-in user from
 * UserManager. The itemType field marks placeholder and error rows, while contentType and
 * publishInfo together decide equality.
 */
package com.draratro.android.pojo;

import android.os.Parcel;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.qa.CardGradient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 定义了内容中的公共部分
 */
@JsonAdapter(ContentItem.JsonAdapterFactory.class)
public abstract class ContentItem<T> implements IItemType, RequestIdSupport {

    /**
     * {@link #contentType()}
     */
    public int contentType;

    /**
     * Each createContentItem overload fills this with the current UserManager user, which may be
     * null when nobody is signed in.
     */
    @SerializedName("userInfo")
    public User userInfo;

    public int shareCount;

    public int commentCount;

    public int likeCount;

    public List<HashTagInfo> tagList;

    /**
     * 正常数据为 0；<br/>
     * 数据为 分页占位符时，为 1<br/>
     * 数据为 网络错误占位符时，为 2
     */
    public int itemType = 0;

    /**
     * Only createContentItem(ArticlePublishInfo) sets this; together with contentType it is the
     * whole key for equals and hashCode.
     */
    public ArticlePublishInfo publishInfo;

    /**
     * Per-item tag from RequestIdSupport; it takes no part in equals, hashCode, toString or the
     * Parcel constructor.
     */
    private String requestId;

    public ContentItem() {
    }

    /**
     * Reads fields in a fixed order (contentType, userInfo, the three counts, tagList), so
     * whatever writes the parcel must use the same order; itemType, publishInfo and requestId are
     * not read and keep their defaults.
     */
    protected ContentItem(Parcel in) {
        contentType = in.readInt();
        userInfo = in.readParcelable(User.class.getClassLoader());
        shareCount = in.readInt();
        commentCount = in.readInt();
        likeCount = in.readInt();
        // readList appends into an existing list, so an empty list is created first.
        tagList = new ArrayList<>();
        in.readList(tagList, HashTagInfo.class.getClassLoader());
    }

    // 获取数据
    public abstract T getData();

    // 标题
    public abstract String title();

    // 内容id(帖子id)
    public abstract long postId();

    // 发表时间
    public abstract long createTime();

    /**
     * 13 and 14 are the labels JsonAdapterFactory registers for AudioArticleContentItem and
     * CourseContentItem.
     */
    public boolean isAudio() {
        return contentType == 14 || contentType == 13;
    }


    /**
     * Compares only the runtime class, contentType and publishInfo, so two ArticleContentItems
     * with contentType 7 and null publishInfo are equal even with different users or counts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContentItem<?> that = (ContentItem<?>) o;
        return contentType == that.contentType &&
                Objects.equals(publishInfo, that.publishInfo);
    }

    /**
     * Hashes the same two fields equals compares, keeping hash-based collections consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(contentType, publishInfo);
    }

    /**
     * Leaves out requestId.
     */
    @Override
    public String toString() {
        return "ContentItem{" +
                "contentType=" + contentType +
                ", userInfo=" + userInfo +
                ", shareCount=" + shareCount +
                ", commentCount=" + commentCount +
                ", likeCount=" + likeCount +
                ", tagList=" + tagList +
                ", itemType=" + itemType +
                ", publishInfo=" + publishInfo +
                '}';
    }

    @Override
    public int itemType() {
        return itemType;
    }

    public int contentType() {
        return contentType;
    }

    @Override
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    /**
     * Default for subclasses without images; Collections.emptyList is immutable, so callers must
     * not add to the result.
     */
    public List<String> getImageUrls() {
        return Collections.emptyList();
    }

    /**
     * Maps each contentType value, as its decimal string, to the subclass Gson should build: 7
     * article, 9 question, 10 answer, 11 vote, 13 audio article, 14 course, 15 ad.
     */
    public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<ContentItem> {
        public JsonAdapterFactory() {
            // Names contentType as the JSON field that selects the subtype; the factory methods
            // below set the same numbers so locally built items match parsed ones.
            super(ContentItem.class, "contentType", true);
            registerUnknownType(UnknownItem.class); // 任何未知类型都用这个类型解析
            registerSubtype(ArticleContentItem.class, String.valueOf(7));
            registerSubtype(QuestionContentItem.class, String.valueOf(9));
            registerSubtype(VoteContentItem.class, String.valueOf(11));
            registerSubtype(AdContentItem.class, String.valueOf(15));
            registerSubtype(AudioArticleContentItem.class, String.valueOf(13));
            registerSubtype(CourseContentItem.class, String.valueOf(14));

            // answer
            registerSubtype(AnswerContentItem.class, String.valueOf(10));
        }
    }

    /**
     * Built for any unregistered contentType; it returns null data and title and 0 for id and
     * time.
     */
    public static class UnknownItem extends ContentItem {

        @Override
        public Object getData() {
            return null;
        }

        @Override
        public String title() {
            return null;
        }

        @Override
        public long postId() {
            return 0;
        }

        @Override
        public long createTime() {
            return 0;
        }
    }

    /**
     * Any Article becomes an ArticleContentItem with contentType 7; every other BaseArticleInfo
     * falls through to the audio branch. articleInfo must be non-null, since tagList is read from
     * it on both paths. publishInfo is left null here.
     */
    public static ContentItem createContentItem(BaseArticleInfo articleInfo) {
        if (articleInfo instanceof Article) {
            ArticleContentItem item = new ArticleContentItem();
            item.contentType = 7;
            item.articleInfo = createArticleInfo(articleInfo);
            item.tagList = articleInfo.tagList;
            item.userInfo = UserManager.getInstance().getUser();
            return item;
        }
        // Fallback branch, e.g. an AudioDetail yields contentType 13 with audio fields copied by
        // createAudioArticleInfo.
        AudioArticleContentItem item = new AudioArticleContentItem();
        item.contentType = 13;
        item.setData(createAudioArticleInfo(articleInfo));
        item.tagList = articleInfo.tagList;
        item.userInfo = UserManager.getInstance().getUser();
        return item;
    }

    /**
     * Builds the article info through ArticlePublishManager and returns null when that fails;
     * bizType 7 gives an article item, 13 an audio item, and any other value returns null. Unlike
     * the other overload it keeps publishInfo, which then takes part in equals.
     */
    public static ContentItem createContentItem(ArticlePublishInfo articlePublishInfo) {
        BaseArticleInfo articleInfo = ArticlePublishManager.getInstance().buildArticleInfo(articlePublishInfo);
        if (articleInfo == null) {
            return null;
        }
        ContentItem item = null;
        if (articlePublishInfo.bizType == 7) {
            ArticleContentItem articleItem = new ArticleContentItem();
            item = articleItem;
            articleItem.contentType = 7;
            articleItem.articleInfo = ContentItem.createArticleInfo(articleInfo);
            articleItem.publishInfo = articlePublishInfo;
        } else if (articlePublishInfo.bizType == 13) {
            AudioArticleContentItem audioArticleItem = new AudioArticleContentItem();
            item = audioArticleItem;
            audioArticleItem.contentType = 13;
            audioArticleItem.setData(ContentItem.createAudioArticleInfo(articleInfo));
            AppLogger.log("createContentItem " + audioArticleItem.getData());
            audioArticleItem.publishInfo = articlePublishInfo;
        }
        // User and tags are attached only after a branch has created an item.
        if (item != null) {
            item.userInfo = UserManager.getInstance().getUser();
            item.tagList = articleInfo.tagList;
        }
        return item;
    }

    /**
     * Copies the shared article fields into a new ArticleInfo; cover URLs are copied only from an
     * Article, otherwise they stay null.
     */
    private static ArticleContentItem.ArticleInfo createArticleInfo(BaseArticleInfo articleInfo) {
        if (articleInfo == null) {
            return null;
        }
        ArticleContentItem.ArticleInfo item = new ArticleContentItem.ArticleInfo();
        item.abstractContent = articleInfo.abstractContent;
        item.id = articleInfo.id;
        item.createTime = articleInfo.createTime;
        item.title = articleInfo.title;
        item.isAnonymous = articleInfo.isAnonymous;
        if (articleInfo instanceof Article) {
            item.coverURLList = ((Article) articleInfo).coverURLList;
        }
        return item;
    }

    /**
     * Copies id, time, title and anonymity; cover and audio data come only from an AudioDetail,
     * whose audioInfo must then be non-null.
     */
    private static AudioArticleInfo createAudioArticleInfo(BaseArticleInfo articleInfo) {
        if (articleInfo == null) {
            return null;
        }
        AudioArticleInfo item = new AudioArticleInfo();
        item.id = articleInfo.id;
        item.createTime = articleInfo.createTime;
        item.title = articleInfo.title;
        item.isAnonymous = articleInfo.isAnonymous;
        if (articleInfo instanceof AudioDetail) {
            AudioDetail detail = (AudioDetail) articleInfo;
            item.coverUrl = detail.coverUrl;
            // A fresh AudioInfo receives just duration and voiceUrl.
            AudioArticleInfo.AudioInfo audioInfo = new AudioArticleInfo.AudioInfo();
            audioInfo.duration = detail.audioInfo.duration;
            audioInfo.voiceUrl = detail.audioInfo.voiceUrl;

            item.audioInfo = audioInfo;
        }
        return item;
    }

    /**
     * Sets contentType 9 and chooses a card theme from the current user's gender, passing 2 when
     * no user is signed in.
     */
    public static QuestionContentItem createContentItem(QuestionInfo questionInfo) {
        final QuestionContentItem item = new QuestionContentItem();
        item.contentType = 9;
        item.questionInfo = questionInfo;
        final User user = UserManager.getInstance().getUser();
        item.mMainColorTheme = CardGradient.randomThemeIdForGender(user != null ? user.gender : 2);
        item.userInfo = user;
        return item;
    }

    /**
     * 创建投票信息
     */
    public static VoteContentItem createContentItem(VoteInfo voteInfo) {
        // Sets contentType 11, the label registered for VoteContentItem.
        VoteContentItem item = new VoteContentItem();
        item.contentType = 11;
        item.voteInfo = voteInfo;
        item.userInfo = UserManager.getInstance().getUser();
        return item;
    }
}
