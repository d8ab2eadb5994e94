/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each method describes one request
 * and returns an RxJava Observable of a Response envelope, typed with a pojo, a List or a paged
 * ListData, or left raw when only success or failure matters. GET methods put their arguments in
 * the query string, and methods marked @FormUrlEncoded send their @Field arguments as a form body.
 * The interface holds no state; the Retrofit instance that implements it supplies the base URL,
 * converters and call adapter. Paths starting with a slash replace the base URL's path, while the
 * few without one are resolved relative to it.
 */
package com.draratro.android.http;

import com.weltezo.android.message.pojo.ChatMessageHistory;
import com.weltezo.android.message.pojo.CheckUserBlacklist;
import com.weltezo.android.polo.AD;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.polo.OssToken;
import com.weltezo.android.polo.RecordHashTagInfo;
import com.weltezo.android.polo.ShortLink;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.polo.User;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EmotionCategoryInfo;
import com.draratro.android.article.pojo.EmotionInfo;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.module.vote.pojo.VoteComment;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.notification.pojo.CommentNotificationWrapper;
import com.draratro.android.notification.pojo.InteractNotification;
import com.draratro.android.notification.pojo.NormalNotification;
import com.draratro.android.notification.pojo.UnreadNotificationCount;
import com.draratro.android.pojo.AnswerCommentList;
import com.draratro.android.pojo.AnswerInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.pojo.QuestionInfo;
import com.draratro.android.pojo.ResConfigResponse;
import com.draratro.android.pojo.TagDetail;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIService {

  /**
   * Phone sign-up sends the profile choices as plain ints whose codes the server defines; the
   * reply carries the newly created User.
   */
  @POST("/qingxi/user/v1/registerByPhoneNum")
  @FormUrlEncoded
  io.reactivex.Observable<Response<User>> registerByPhone(@Field("phoneNum") String phoneNumber,
      @Field("verifyCode") String verifyCode, @Field("gender") int gender, @Field("ageLabel") int age);

  /**
   * Same form as registerByPhone plus the third-party identity (openType, openId, accessToken), so
   * one request creates the account and binds it to that identity.
   */
  @POST("/qingxi/user/v1/thirdPartyBind")
  @FormUrlEncoded
  io.reactivex.Observable<Response<User>> registerBySocial(@Field("phoneNum") String phoneNumber,
      @Field("verifyCode") String verifyCode, @Field("gender") int gender, @Field("ageLabel") int age,
      @Field("openType") int openType, @Field("openId") String openId,
      @Field("accessToken") String accessToken);

  /**
   * The form body holds only the token, and a success returns the logged-in User, as the other
   * login calls do.
   */
  @POST("/qingxi/user/v1/loginWithToken")
  @FormUrlEncoded
  io.reactivex.Observable<Response<User>> aliPhoneLogin(@Field("accessToken") String accessToken);

  @POST("/qingxi/user/v1/thirdPartyLogin")
  @FormUrlEncoded
  io.reactivex.Observable<Response<User>> socialLogin(@Field("openType") int openType,
      @Field("openId") String openId, @Field("accessToken") String accessToken);

  /**
   * All three verify-code requests share one shape: the phone number as a query parameter and an
   * untyped Response, so callers can read only success or failure from the envelope.
   */
  @GET("/qingxi/user/v1/getLoginVerifyCode")
  io.reactivex.Observable<Response> getLoginVerifyCode(@Query("phoneNum") String phoneNumber);

  @GET("/qingxi/user/v1/getRegisterVerifyCode")
  io.reactivex.Observable<Response> getRegisterVerifyCode(@Query("phoneNum") String phoneNumber);

  @GET("/qingxi/user/v1/getBindVerifyCode")
  io.reactivex.Observable<Response> getSocialRegisterVerifyCode(@Query("phoneNum") String phoneNumber);

  /**
   * Unlike the neighbouring verify-code calls, this path sits under /api/ rather than /draratro/.
   */
  @GET("/api/user/v1/checkVerifyCodeForRegister")
  io.reactivex.Observable<Response> checkRegisterVerifyCode(@Query("phoneNum") String phoneNumber,
      @Query("verifyCode") String verifyCode);

  /**
   * Because this is a GET, the full social identity that registerBySocial sends as form fields
   * travels here as query parameters instead.
   */
  @GET("/qingxi/user/v1/checkVerifyCodeForBind")
  io.reactivex.Observable<Response> checkVerifyCodeForSocialRegister(@Query("phoneNum") String phoneNumber,
      @Query("verifyCode") String verifyCode, @Query("openType") int openType,
      @Query("openId") String openId, @Query("accessToken") String accessToken);

  /**
   * Takes no arguments, so the POST is built with no form fields at all.
   */
  @POST("/qingxi/user/v1/logOut")
  io.reactivex.Observable<Response> logout();

  /**
   * Text and voice replies share one GET with ten query parameters. Retrofit drops a query
   * parameter whose value is null, so a text-only reply can pass null for voiceUrl and
   * recognitionText, but the primitive voice fields are always sent; for example voiceSize=0 and
   * voiceDuration=0 still appear in the URL.
   */
  @GET("/api/reply/v1/response")
  io.reactivex.Observable<Response<Object>> reply(
      @Query("businessId") String businessId,
      @Query("replyId") int replyId,
      @Query("contentType") int contentType,
      @Query("voiceUrl") String voiceUrl,
      @Query("text") String text,
      @Query("recognitionText") String recognitionText,
      @Query("voiceSize") int voiceSize,
      @Query("voiceDuration") int voiceDuration,
      @Query("voiceTuningId") long voiceTuningId,
      @Query("sendMode") int sendMode
  );

  /**
   * Both calls name the post only by publishId; neither carries a status field, unlike
   * likeShuoshuo, which sends likeStatus alongside the id.
   */
  @FormUrlEncoded
  @POST("/api/reply/v1/responseAudience")
  io.reactivex.Observable<Response> responseAudience(@Field("publishId") int publishId);

  @FormUrlEncoded
  @POST("/api/reply/v1/responseLike")
  io.reactivex.Observable<Response> responseLike(@Field("publishId") int publishId);

  /**
   * Deletes by the same replyId that reply sends as a query parameter.
   */
  @FormUrlEncoded
  @POST("/api/reply/v1/delete")
  io.reactivex.Observable<Response> deleteResponse(@Field("replyId") int replyId);

  /**
   * Sends the phone number and code as form fields, whereas checkRegisterVerifyCode sends the same
   * pair as query parameters.
   */
  @FormUrlEncoded
  @POST("/draratro/user/v1/login")
  io.reactivex.Observable<Response<User>> loginByPhone(
      @Field("phoneNum") String phoneNumber,
      @Field("verifyCode") String verifyCode);

  /**
   * Besides page and size, the home feed takes refreshTimes, so two calls for the same page can
   * differ only in that counter.
   */
  @GET("/draratro/homepage/v4")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getHomeArticleList(@Query("page") int page,
      @Query("size") int size, @Query("refreshTimes") int refreshTimes);

  @GET("/qingxi/homepage/v4/newContentList")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getNewContentList(@Query("page") int page,
      @Query("size") int size);

  /**
   * This call and getNewContentListByTag have identical signatures and differ only in path, so
   * swapping one for the other still compiles.
   */
  @GET("/qingxi/tag/v4/hotContentList")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getHotContentListByTag(@Query("tagId") int tagId,
      @Query("page") int page, @Query("size") int size);

  @GET("/qingxi/tag/v4/newContentList")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getNewContentListByTag(@Query("tagId") int tagId,
      @Query("page") int page, @Query("size") int size);

  /**
   * bizType narrows which hashtags come back; the same page and size paging applies.
   */
  @GET("/draratro/tag/v1/list")
  io.reactivex.Observable<Response<ListData<HashTagInfo>>> getHashTagList(@Query("page") int page,
      @Query("size") int size, @Query("bizType") int bizType);

  /**
   * Retrofit percent-encodes query values by default, so the & and = inside a full originURL are
   * escaped and it arrives as one parameter.
   */
  @GET("/ucic/shortlink/v1/generate")
  io.reactivex.Observable<Response<ShortLink>> generateShortLink(@Query("linkType") int type,
      @Query("originURL") String url);

  /**
   * Paging here runs by a message id (the index argument) and a long size rather than by page
   * number; the path has no leading slash, so it resolves under the base URL's path.
   */
  @GET("api/im/v1/loadHistoryChatMsg")
  io.reactivex.Observable<Response<ChatMessageHistory>> loadChatHistory(
      @Query("chatType") int chatType,
      @Query("receiver") long fansId,
      @Query("msgId") long index,
      @Query("size") long size
  );

  /**
   * Returns a plain List rather than a ListData, so this call has no paging.
   */
  @GET("/qingxi/ad/v1/getByPosition")
  io.reactivex.Observable<Response<List<AD>>> getBannerAD(@Query("column") String column);

  @GET("/qingxi/oss/v1/getSTSToken")
  io.reactivex.Observable<Response<OssToken>> getStsToken();

  /**
   * Relative path, resolved under the base URL's path like loadChatHistory.
   */
  @GET("api/update/v1/info")
  io.reactivex.Observable<Response<UpdateInfo>> getUpdateInfo();

  /**
   * The three per-user lists take userId first and then page and size; the follow and fans lists
   * further down put userId last, so argument order must be checked at each call.
   */
  @GET("/qingxi/user/v1/getPersonalPublish")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getUserPublishList(@Query("userId") long userId,
      @Query("page") int page, @Query("size") int size);

  @GET("/qingxi/user/v1/getPersonalArticleList")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getUserArticleList(@Query("userId") long userId,
      @Query("page") int page, @Query("size") int size);

  @GET("/qingxi/user/v4/viewHis")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getUserHistoryList(@Query("userId") long userId,
      @Query("page") int page, @Query("size") int size);

  /**
   * Retrofit turns the boolean into the header text "true" or "false", and because a primitive
   * can't be null the No-Cache header goes out on every call.
   */
  @GET("/qingxi/user/v1/getBaseInfo")
  io.reactivex.Observable<Response<User>> getUserInfo(@Query("userId") long userId,
      @Header("No-Cache") boolean noCache);

  /**
   * bizId and bizType let one endpoint follow different kinds of entity; the trailing slash in the
   * path is sent as written, and the reply data is a bare Integer.
   */
  @FormUrlEncoded
  @POST("/draratro/user/follow/v1/")
  io.reactivex.Observable<Response<Integer>> follow(
      @Field("bizId") int bizId,
      @Field("bizType") int bizType,
      @Field("followStatus") int followStatus);

  @GET("/qingxi/tag/v1/getTagDetail")
  io.reactivex.Observable<Response<TagDetail>> getTagDetail(@Query("tagId") int tagId);

  /**
   * page, size, userId order: three ints in a row, so a swapped argument still compiles;
   * getFansList uses the same order.
   */
  @GET("/qingxi/user/follow/v1/followList")
  io.reactivex.Observable<Response<ListData<User>>> getFollowList(
      @Query("page") int page,
      @Query("size") int size,
      @Query("userId") int userId
  );

  @GET("/qingxi/user/follow/v1/fansList")
  io.reactivex.Observable<Response<ListData<User>>> getFansList(
      @Query("page") int page,
      @Query("size") int size,
      @Query("userId") int userId
  );

  /**
   * Adds lastContentTime, a long, to page and size, so the feed request carries a time value as
   * well as the page number.
   */
  @GET("/qingxi/homepage/v1/followFeedList")
  io.reactivex.Observable<Response<ListData<ContentItem>>> getFollowContentList(
      @Query("page") int page,
      @Query("size") int size,
      @Query("lastContentTime") long lastContentTime
  );

   /**
    * from is a free String query value; null would drop it from the URL.
    */
   @GET("/qingxi/tag/v1/activityList")
   io.reactivex.Observable<Response<ListData<HashTagInfo>>> getTagList(@Query("page") int page,
           @Query("size") int size,@Query("from")String from);

  @GET("/api/nls/v1/getNLSToken")
  io.reactivex.Observable<Response<NlsToken>> getNlsToken();

  @GET("/api/hashtag/v1/getHashTagByCategory")
  io.reactivex.Observable<Response<ListData<HashTagInfo>>> getHashTagByCategory(@Query("page") int page,
      @Query("size") int size, @Query("categoryId") long categoryId);

  /**
   * The list query expands into one repeated parameter per element: [3, 7] becomes
   * exposureHashTagIdList=3&exposureHashTagIdList=7, and an empty list adds none. The path is
   * relative.
   */
  @GET("api/hashtag/v1/suggestion")
  io.reactivex.Observable<Response<List<RecordHashTagInfo>>> refreshHashTagList(
      @Query("recognitionText") String recognitionText,
      @Query("exposureHashTagIdList") List<Integer> filters);

  @GET("/qingxi/config/v1/initConfigList")
  io.reactivex.Observable<Response<InitConfigData>> getInitConfigList();

  @GET("/qingxi/config/v1/dynamicConfigList")
  io.reactivex.Observable<Response<ResConfigResponse>> reqResourceConfigs();

  /**
   * viewPercent is sent in Java's float text form, so 0.5f becomes "0.5"; this call's bizType is a
   * long, while most other calls send it as an int.
   */
  @FormUrlEncoded
  @POST("/draratro/event/v2/view")
  io.reactivex.Observable<Response> readContent(@Field("bizType") long bizType,
      @Field("bizId") long bizId,
      @Field("viewDuration") long viewDuration,
      @Field("viewPercent") float viewPercent);

  /**
   * The sexRestriction argument is sent under the field name sexLimited, and tag ids travel as one
   * pre-joined string rather than a list.
   */
  @POST("/draratro/question/v1/publish")
  @FormUrlEncoded
  io.reactivex.Observable<Response<QuestionInfo>> publishQuestion(
      @Field("title") String title,
      @Field("sexLimited") int sexRestriction,
      @Field("tagIds") String tagIds);

  @GET("/draratro/question/v1/detail")
  io.reactivex.Observable<Response<QuestionInfo>> getQuestion(@Query("questionId") long questionId);

  @FormUrlEncoded
  @POST("/draratro/question/v1/delete")
  io.reactivex.Observable<Response> deleteQuestion(@Field("questionId") long questionId);

  @POST("/draratro/ban/v1/add")
  @FormUrlEncoded
  io.reactivex.Observable<Response> qxBan(@Field("bizId") long bizId, @Field("bizType") int bizType);

  /**
   * qxReport and report send identical fields to different paths, so choosing between them changes
   * only the endpoint.
   */
  @POST("/draratro/report/v1")
  @FormUrlEncoded
  io.reactivex.Observable<Response> qxReport(@Field("bizId") long bizId, @Field("bizType") int bizType,
      @Field("reportReason") String reportReason);

  @FormUrlEncoded
  @POST("/api/spam/v1/post")
  io.reactivex.Observable<Response> report(@Field("bizId") long bizId, @Field("bizType") int bizType,
      @Field("reportReason") String reportReason);

  @POST("/draratro/event/v2/share")
  @FormUrlEncoded
  io.reactivex.Observable<Response> increaseShareCount(@Field("bizType") int bizType,
      @Field("bizId") long bizId);

  /**
   * The vote and Q&A recommendation lists share one shape: page, size, the refresh counter and a
   * column string.
   */
  @GET("/qingxi/vote/v1/recList")
  io.reactivex.Observable<Response<ListData<VoteContentItem>>> getVoteList(
      @Query("page") int page,
      @Query("size") int size,
      @Query("refreshTimes") int refreshTimes,
      @Query("column") String column
  );

  /**
   * The options are sent as a single string field, so the caller must serialise them before the
   * call.
   */
  @POST("/draratro/vote/v1/publish")
  @FormUrlEncoded
  io.reactivex.Observable<Response<VoteInfo>> publishVote(
      @Field("title") String title,
      @Field("optionList") String options,
      @Field("tagIds") String tagIds
  );

  @GET("/qingxi/question/v1/recList")
  io.reactivex.Observable<Response<ListData<QuestionContentItem>>> getQAList(
      @Query("page") int page,
      @Query("size") int size,
      @Query("refreshTimes") int refreshTimes,
      @Query("column") String column
  );

  @POST("/draratro/question/answer/v1/publish")
  @FormUrlEncoded
  io.reactivex.Observable<Response<AnswerInfo>> publishAnswer(
      @Field("questionId") long questionId,
      @Field("content") String content
  );

  /**
   * jumpAnswerId positions the answer list on a given answer alongside normal page and size
   * paging.
   */
  @GET("/draratro/question/answer/v1/list")
  io.reactivex.Observable<Response<ListData<AnswerInfo>>> getAnswerInfoList(
      @Query("questionId") long questionId,
      @Query("jumpAnswerId") long jumpAnswerId,
      @Query("page") int page,
      @Query("size") int size
  );

  /**
   * The answer id goes out under the field name bizId, as it does in likeAnswer.
   */
  @POST("/draratro/question/answer/v1/light")
  @FormUrlEncoded
  io.reactivex.Observable<Response> lightAnswer(
      @Field("bizId") int answerId,
      @Field("lightStatus") int lightStatus
  );

  /**
   * Returns an AnswerCommentList rather than a ListData page.
   */
  @GET("/qingxi/question/answer/v1/commentList")
  io.reactivex.Observable<Response<AnswerCommentList>> getAnswerCommentList(
      @Query("answerId") int answerId,
      @Query("jumpCommentId") int jumpCommentId,
      @Query("page") int page,
      @Query("size") int size
  );

  @POST("/draratro/question/answer/v1/like")
  @FormUrlEncoded
  io.reactivex.Observable<Response> likeAnswer(
      @Field("bizId") long answerId,
      @Field("likeStatus") int likeStatus
  );

  /**
   * interactNoticeTypes is one string that selects the notice kinds; getCommentNotificationList
   * and getUnreadNotificationCount take the same parameter.
   */
  @GET("/qingxi/notice/v1/interactNoticeList")
  io.reactivex.Observable<Response<ListData<InteractNotification>>> getInteractNotificationList(
      @Query("interactNoticeTypes") String types,
      @Query("page") int page,
      @Query("size") int size
  );

  @GET("/qingxi/notice/v1/normalNotice")
  io.reactivex.Observable<Response<ListData<NormalNotification>>> getNormalNotificationList(
      @Query("page") int page,
      @Query("size") int size
  );

  @GET("/qingxi/notice/v1/homeNoticeList")
  io.reactivex.Observable<Response<CommentNotificationWrapper>> getCommentNotificationList(
      @Query("interactNoticeTypes") String types,
      @Query("page") int page,
      @Query("size") int size
  );

  /**
   * The likes the user's stories and comments received (the like notices).
   */
  @GET("/qingxi/notice/v1/likeNoticeList")
  io.reactivex.Observable<Response<ListData<com.draratro.android.notification.pojo.LikeNotification>>> getLikeNotificationList(
      @Query("page") int page,
      @Query("size") int size
  );

  /**
   * Only the notice-type string is sent, with no paging; the reply is a single count object.
   */
  @GET("/qingxi/homepage/v1/baseInfoByBizTypes")
  io.reactivex.Observable<Response<UnreadNotificationCount>> getUnreadNotificationCount(
      @Query("interactNoticeTypes") String types
  );

  @POST("/qingxi/user/v1/updateNickName")
  @FormUrlEncoded
  io.reactivex.Observable<Response> updateNickName(@Field("nickName") String nickName);

  @FormUrlEncoded
  @POST("/qingxi/user/v1/updateAvatar")
  io.reactivex.Observable<Response> updateAvatar(@Field("avatarUrl") String avatarUrl);

  @FormUrlEncoded
  @POST("/qingxi/user/v1/updateUserDesc")
  io.reactivex.Observable<Response> updateUserDesc(@Field("desc") String desc);

  @GET("/draratro/vote/v1/detail")
  io.reactivex.Observable<Response<VoteInfo>> getVote(@Query("voteId") long voteId);

  /**
   * The reply returns the full VoteInfo after the vote, so the caller gets updated results without
   * a second fetch.
   */
  @POST("/draratro/vote/v1/voting")
  @FormUrlEncoded
  io.reactivex.Observable<Response<VoteInfo>> voting(@Field("voteId") long voteId,
      @Field("optionId") long optionId);

  @FormUrlEncoded
  @POST("/draratro/vote/v1/update")
  io.reactivex.Observable<Response<VoteInfo>> updateVote(@Field("voteId") long voteId,
      @Field("title") String title, @Field("tagIds") String tagIds);

  @FormUrlEncoded
  @POST("/draratro/vote/v1/delete")
  io.reactivex.Observable<Response> deleteVote(@Field("voteId") long voteId);

  /**
   * Same parameter layout as getCommentList, but a different path and VoteComment items.
   */
  @GET("/qingxi/vote/v1/commentList")
  io.reactivex.Observable<Response<ListData<VoteComment>>> getVoteCommentList(@Query("bizType") int bizType,
      @Query("bizId") long bizId,
      @Query("jumpCommentId") long anchorCommentId,
      @Query("page") int pageCursor, @Query("size") int size);

  /**
   * Same five fields as publishComment; a null imgUrl is left out of the form body, while
   * toCommentId, a primitive, is always sent.
   */
  @FormUrlEncoded
  @POST("/draratro/vote/v1/comment")
  io.reactivex.Observable<Response<Comment>> publishVoteComment(
      @Field("bizType") int bizType,
      @Field("bizId") long bizId,
      @Field("content") String content,
      @Field("imgUrl") String imgUrl,
      @Field("toCommentId") long toCommentId
  );

  //拉黑
  @FormUrlEncoded
  @POST("/api/userBlacklist/v1/addUserBlacklist")
  io.reactivex.Observable<Response> addToBlacklist(@Field("contactId") long userId);

  //取消拉黑
  @FormUrlEncoded
  @POST("api/userBlacklist/v1/deleteUserBlacklist")
  io.reactivex.Observable<Response> removeFromBlacklist(@Field("contactId") long userId);

  /**
   * A read-only check that is still a form POST; like removeFromBlacklist, its path has no leading
   * slash.
   */
  @FormUrlEncoded
  @POST("api/userBlacklist/v1/isUserBlacklisted")
  io.reactivex.Observable<Response<CheckUserBlacklist>> isUserBlacklisted(@Field("contactId") long userId);

  //删除会话
  @FormUrlEncoded
  @POST("api/im/v1/deleteSession")
  io.reactivex.Observable<Response> deleteChatSession(@Field("chatType") int chatType, @Field("receiver") long receiver);

  //删除订阅
  @FormUrlEncoded
  @POST("api/im/v1/unsubscribe")
  io.reactivex.Observable<Response> deleteFriend(@Field("contactId") long userId);

  @POST("/draratro/article/v1/like")
  @FormUrlEncoded
  io.reactivex.Observable<Response> likeArticle(@Field("articleId")long articleId,@Field("likeStatus")int likeStatus);

  /**
   * Sends exactly the same request as likeNormalAudioDetail: same path and fields.
   */
  @POST("/qingxi/audioArticle/v1/like")
  @FormUrlEncoded
  io.reactivex.Observable<Response> likeAudioArticle(@Field("articleId") long articleId, @Field("likeStatus") int likeStatus);

  /**
   * Same path and query as getNormalAudioDetail.
   */
  @GET("/qingxi/audioArticle/v1/detail")
  io.reactivex.Observable<Response<AudioDetail>> getAudioArticleDetail(@Query("id") long id);

  @POST("/draratro/article/v1/publish")
  @FormUrlEncoded
  io.reactivex.Observable<Response<Article>> publishArticle(
      @Field("title") String title,
      @Field("content") String content,
      @Field("tagIds") String tagIds,
      @Field("isAnonymous") int isAnonymous
  );

  /**
   * Voice size and duration are longs here, whereas reply sends them as ints; isAnonymous is an
   * int flag.
   */
  @POST("/qingxi/audioArticle/v1/publish")
  @FormUrlEncoded
  io.reactivex.Observable<Response<AudioDetail>> publishAudioArticle(
      @Field("title") String title,
      @Field("voiceUrl") String voiceUrl,
      @Field("voiceSize") long voiceSize,
      @Field("voiceDuration") long voiceDuration,
      @Field("tagIds") String tagIds,
      @Field("coverUrl") String coverUrl,
      @Field("isAnonymous") int isAnonymous
  );

  @GET("/qingxi/meme/v1/cateInfo")
  io.reactivex.Observable<Response<List<EmotionCategoryInfo>>> getEmotionCategoryInfo();

  @GET("/draratro/article/v1/detail")
  io.reactivex.Observable<Response<Article>> getArticle(@Query("id") long id);

  @GET("/qingxi/audioArticle/v1/detail")
  io.reactivex.Observable<Response<AudioDetail>> getNormalAudioDetail(@Query("id") long id);

  /**
   * Course details come back as the same AudioDetail type, looked up by courseId under a different
   * path.
   */
  @GET("/draratro/course/v1/detail")
  io.reactivex.Observable<Response<AudioDetail>> getCourseAudioDetail(@Query("courseId") long id);

  @FormUrlEncoded
  @POST("/qingxi/audioArticle/v1/like")
  io.reactivex.Observable<Response> likeNormalAudioDetail(@Field("articleId") long articleId,
      @Field("likeStatus") int likeStatus);

  @FormUrlEncoded
  @POST("/draratro/course/v1/like")
  io.reactivex.Observable<Response> likeCourseAudioDetail(@Field("courseId") long courseId,
      @Field("likeStatus") int likeStatus);

  @GET("/draratro/meme/v1/list")
  io.reactivex.Observable<Response<ListData<EmotionInfo>>> getEmotionList(@Query("page") int page,
      @Query("size") int size, @Query("categoryId") long categoryId);

  /**
   * jumpCommentId anchors the listing on a given comment, while page and size continue the usual
   * paging.
   */
  @GET("/draratro/comment/v1/list")
  io.reactivex.Observable<Response<ListData<Comment>>> getCommentList(@Query("bizType") int bizType,
      @Query("bizId") long bizId,
      @Query("jumpCommentId") long anchorCommentId,
      @Query("page") int pageCursor, @Query("size") int size);

  @FormUrlEncoded
  @POST("/draratro/comment/v1/publish")
  io.reactivex.Observable<Response<Comment>> publishComment(
      @Field("bizType") int bizType,
      @Field("bizId") long bizId,
      @Field("content") String content,
      @Field("imgUrl") String imgUrl,
      @Field("toCommentId") long toCommentId
  );

  @FormUrlEncoded
  @POST("/draratro/comment/v1/like")
  io.reactivex.Observable<Response> likeComment(@Field("commentId") long commentId,@Field("likeStatus") int likeStatus);


  /**
   * Sentence likes take a bizType and bizId pair rather than an article id, then likeStatus.
   */
  @FormUrlEncoded
  @POST("/draratro/article/v1/sentence/like")
  io.reactivex.Observable<Response> likeArticleSentence(@Field("bizType") int bizType,
      @Field("bizId") long bizId,@Field("likeStatus") int likeStatus);

  @FormUrlEncoded
  @POST("/draratro/article/v1/delete")
  io.reactivex.Observable<Response> deleteArticle(@Field("articleId") long articleId);

  @FormUrlEncoded
  @POST("/qingxi/audioArticle/v1/delete")
  io.reactivex.Observable<Response> deleteAudioArticle(@Field("articleId") long articleId);

  // Voice posts ("shuoshuo"): list, single post, barrages, like; and the likes received on them.
  @GET("/api/publish/v1/list")
  io.reactivex.Observable<Response<ListData<com.weltezo.android.polo.ShuoshuoInfo>>> getShuoshuoList(
      @Query("page") int page, @Query("size") int size);

  /**
   * Shuoshuo calls identify posts by an int publishId, the same id type the reply calls use.
   */
  @GET("/api/publish/v1/detail")
  io.reactivex.Observable<Response<com.weltezo.android.polo.ShuoshuoInfo>> getShuoshuoDetail(
      @Query("publishId") int publishId);

  @GET("/api/reply/v1/barrageList")
  io.reactivex.Observable<Response<ListData<com.weltezo.android.polo.Barrage>>> getBarrageList(
      @Query("publishId") int publishId, @Query("page") int page, @Query("size") int size);

  @FormUrlEncoded
  @POST("/api/publish/v1/like")
  io.reactivex.Observable<Response> likeShuoshuo(@Field("publishId") int publishId,
      @Field("likeStatus") int likeStatus);

  /**
   * The two received-like lists return the same CommonReply items and differ only in path.
   */
  @GET("/api/reply/v1/publishLikeList")
  io.reactivex.Observable<Response<ListData<com.weltezo.android.response.pojo.CommonReply>>> getResponseShuoshuoLikeList(
      @Query("page") int page, @Query("size") int size);

  @GET("/api/reply/v1/commentLikeList")
  io.reactivex.Observable<Response<ListData<com.weltezo.android.response.pojo.CommonReply>>> getResponseCommentLikeList(
      @Query("page") int page, @Query("size") int size);

}
