/*
 * Parses a nine-item content list with the converter from GsonConverterFactory.create() and checks
 * the result. Each contentType picks its ContentItem subclass, postId comes from that type's info
 * object, and list order is kept. The item with the unknown type 99 and the one with no
 * contentType are left out.
 */
package com.draratro.android.pojo;

import static org.junit.Assert.assertEquals;

import com.draratro.android.TestBackend;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.converter.GsonConverterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A content list read by the app's converter, with the interceptors MainApplication registers. */
@RunWith(RobolectricTestRunner.class)
public class ContentItemJsonTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.get();
    }

    @Test
    public void contentTypeChoosesTheItemClassAndUnknownTypesAreDropped() throws Exception {
        // Of nine items, two are dropped: id 98 (type 99) and id 99 (no contentType). Seven
        // remain, ids 1 to 7.
        String json = "{\"code\":200,\"data\":{\"header\":{\"hasMore\":false},\"list\":["
                + "{\"contentType\":7,\"articleInfo\":{\"id\":1}},"
                + "{\"contentType\":9,\"questionInfo\":{\"id\":2}},"
                + "{\"contentType\":99,\"articleInfo\":{\"id\":98}},"
                + "{\"contentType\":10,\"answerInfo\":{\"id\":3}},"
                + "{\"contentType\":11,\"voteInfo\":{\"id\":4}},"
                + "{\"contentType\":13,\"audioArticleInfo\":{\"id\":5}},"
                + "{\"articleInfo\":{\"id\":99}},"
                + "{\"contentType\":14,\"courseInfo\":{\"id\":6}},"
                + "{\"contentType\":15,\"advertisingInfo\":{\"id\":7}}]}}";
        // The converter is asked for the full envelope type with no annotations, and its result is
        // cast back to that type.
        Response<ListData<ContentItem>> response = (Response<ListData<ContentItem>>) GsonConverterFactory.create()
                .responseBodyConverter(new TypeToken<Response<ListData<ContentItem>>>() { }.getType(),
                        new Annotation[0], null)
                .convert(ResponseBody.create(MediaType.parse("application/json"), json));

        List<String> items = new ArrayList<>();
        for (ContentItem item : response.data.list) {
            // Each item becomes one string; the second item, for example, gives
            // "QuestionContentItem 9 2".
            items.add(item.getClass().getSimpleName() + " " + item.contentType + " " + item.postId());
        }
        assertEquals(List.of("ArticleContentItem 7 1", "QuestionContentItem 9 2", "AnswerContentItem 10 3",
                "VoteContentItem 11 4", "AudioArticleContentItem 13 5", "CourseContentItem 14 6",
                "AdContentItem 15 7"), items);
    }
}
