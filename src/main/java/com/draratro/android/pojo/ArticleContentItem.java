/*
 * Wraps an article as a content item and defines the parcelable pieces it carries: the article
 * body (ArticleInfo), a featured quote (HotSaying) and a featured comment (HotComment). The item's
 * title, id, time and images come from articleInfo, with an empty title or -1 when it is absent.
 * Equality of items combines the base check with ArticleInfo equality, which compares ids only.
 * Each nested type writes its fields to a Parcel and reads them back in the same order through its
 * CREATOR.
 */
package com.draratro.android.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ArticleContentItem extends ContentItem<ArticleContentItem.ArticleInfo> {

    public ArticleInfo articleInfo;

    @Override
    public String title() {
        // A present article with a null title gives null here, not an empty string.
        return articleInfo == null ? "" : articleInfo.title;
    }

    @Override
    public long postId() {
        return articleInfo == null ? -1 : articleInfo.id;
    }

    @Override
    public long createTime() {
        // Returns -1 with no article, matching postId.
        return articleInfo != null ? articleInfo.createTime : -1;
    }

    @Override
    public ArticleInfo getData() {
        return articleInfo;
    }

    @Override
    public List<String> getImageUrls() {
        // Only a missing article defers to the base list; a present article with no images yields
        // an empty list instead.
        if (articleInfo == null) {
            return super.getImageUrls();
        }

        List<String> list = new ArrayList<>();
        // The big cover wins over the cover list. For example, a big cover URL plus three cover
        // URLs gives a one-element list; an empty big cover with three cover URLs gives all three;
        // both empty gives an empty list.
        if (!TextUtils.isEmpty(articleInfo.bigCoverURL)) {
            list.add(articleInfo.bigCoverURL);
        } else if (!CollectionUtil.isEmpty((Collection) articleInfo.coverURLList)) {
            list.addAll(articleInfo.coverURLList);
        }
        return list;
    }

    @Override
    public String toString() {
        return "ArticleContentItem{" +
                "articleInfo=" + articleInfo +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base fields must match too, and then the articles are compared by id alone through
        // ArticleInfo.equals.
        if (!super.equals(o)) return false;
        ArticleContentItem that = (ArticleContentItem) o;
        return Objects.equals(articleInfo, that.articleInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same parts equals compares, so equal items hash alike.
        return Objects.hash(super.hashCode(), articleInfo);
    }

    /**
     * A featured quote attached to an article, moved through a Parcel as its content followed by
     * its id.
     */
    public static class HotSaying implements Parcelable {
        public String content;
        public long id;

        @Override
        public String toString() {
            return "HotSaying{" +
                    "content='" + content + '\'' +
                    ", id=" + id +
                    '}';
        }

        public HotSaying() {
        }

        /**
         * Reads in the same order writeToParcel writes: content, then id.
         */
        protected HotSaying(Parcel in) {
            content = in.readString();
            id = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(content);
            dest.writeLong(id);
        }

        public static final Creator<HotSaying> CREATOR = new Creator<HotSaying>() {
            @Override
            public HotSaying createFromParcel(Parcel in) {
                return new HotSaying(in);
            }

            @Override
            public HotSaying[] newArray(int size) {
                return new HotSaying[size];
            }
        };
    }

    /**
     * A featured comment with its author, moved through a Parcel. type is not parcelled, so a copy
     * read back holds Type.NORMAL.
     */
    public static class HotComment implements Parcelable {
        public int type = Type.NORMAL;
        public String comment;
        public User userInfo;
        public long id;

        public HotComment() {
        }

        /**
         * Reads comment, author and id in the order writeToParcel writes them.
         */
        protected HotComment(Parcel in) {
            comment = in.readString();
            userInfo = in.readParcelable(User.class.getClassLoader());
            id = in.readLong();
        }

        @Override
        public String toString() {
            return "HotComment{" +
                    "comment='" + comment + '\'' +
                    ", userInfo=" + userInfo +
                    ", id=" + id +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(comment);
            // The author is written as a nested parcelable and read back with User's class loader.
            dest.writeParcelable(userInfo, flags);
            dest.writeLong(id);
        }

        public static final Creator<HotComment> CREATOR = new Creator<HotComment>() {
            @Override
            public HotComment createFromParcel(Parcel in) {
                return new HotComment(in);
            }

            @Override
            public HotComment[] newArray(int size) {
                return new HotComment[size];
            }
        };

        /**
         * Source-only int constants for the type field: NORMAL or ACTIVITY.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
            int NORMAL = 1;
            int ACTIVITY = 2;
        }
    }

    /**
     * The article body. Equality and hash use id alone, so two instances with the same id but
     * different titles or covers count as equal. All eleven fields are written to and read from a
     * Parcel in one fixed order.
     */
    public static class ArticleInfo implements Parcelable {
        //文章摘要（预览内容）
        public String abstractContent;
        /**
         * Preview text shown in place of the full body.
         */
        public String previewContent;
        public String bigCoverURL;
        /**
         * Used for images only when bigCoverURL is null or empty.
         */
        public List<String> coverURLList;
        public long createTime;
        public String title;
        public long id;
        /**
         * A flag compared against 1 by hasDub().
         */
        public int hasDub;
        public int isAnonymous;  /* 0：实名；1：匿名 */
        public HotSaying hotSaying;
        public HotComment hotComment;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ArticleInfo that = (ArticleInfo) o;
            return id == that.id;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        public ArticleInfo(){}

        /**
         * True only for the value 1; 0 and any other value give false.
         */
        public boolean hasDub() {
            return hasDub == 1;
        }

        @Override
        public String toString() {
            return "ArticleInfo{" +
                    "abstractContent='" + abstractContent + '\'' +
                    ", previewContent='" + previewContent + '\'' +
                    ", bigCoverURL='" + bigCoverURL + '\'' +
                    ", coverURLList=" + coverURLList +
                    ", createTime=" + createTime +
                    ", title='" + title + '\'' +
                    ", id=" + id +
                    ", hasDub=" + hasDub +
                    ", isAnonymous=" + isAnonymous +
                    ", hotSaying=" + hotSaying +
                    ", hotComment=" + hotComment +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(abstractContent);
            dest.writeString(previewContent);
            dest.writeString(bigCoverURL);
            // Paired with createStringArrayList on read, which builds a fresh list.
            dest.writeStringList(coverURLList);
            dest.writeLong(createTime);
            dest.writeString(title);
            dest.writeLong(id);
            dest.writeInt(hasDub);
            dest.writeInt(isAnonymous);
            // The nested quote and comment are written last and read last, each with its own class
            // loader.
            dest.writeParcelable(hotSaying, flags);
            dest.writeParcelable(hotComment, flags);
        }

        protected ArticleInfo(Parcel in) {
            abstractContent = in.readString();
            previewContent = in.readString();
            bigCoverURL = in.readString();
            coverURLList = in.createStringArrayList();
            createTime = in.readLong();
            title = in.readString();
            id = in.readLong();
            hasDub = in.readInt();
            isAnonymous = in.readInt();
            hotSaying = in.readParcelable(HotSaying.class.getClassLoader());
            hotComment = in.readParcelable(HotComment.class.getClassLoader());
        }

        public static final Creator<ArticleInfo> CREATOR = new Creator<ArticleInfo>() {
            @Override
            public ArticleInfo createFromParcel(Parcel in) {
                return new ArticleInfo(in);
            }

            @Override
            public ArticleInfo[] newArray(int size) {
                return new ArticleInfo[size];
            }
        };
    }
}
