/*
 * Runs JSON envelopes through GsonResponseBodyConverter with a ResponseProcessor whose only
 * interceptor records each parsed Response. The tests then check data, isOK, fullErrorMsg and what
 * reached the interceptor. Each read builds a fresh processor and converter, but all of them
 * append to the one seen list of the test instance.
 */
package com.draratro.android.http.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseProcessor;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The envelope {requestId, code, message, data} as every API call reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseEnvelopeTest {

    private final Gson gson = new Gson();
    /**
     * JUnit makes a new instance for each test, so seen starts empty in every test method.
     */
    private final List<Response> seen = new ArrayList<>();

    private Response<List<String>> read(String json) throws Exception {
        ResponseProcessor processor = new ResponseProcessor();
        processor.addInterceptor(seen::add);
        GsonResponseBodyConverter<Response<List<String>>> converter = new GsonResponseBodyConverter<>(gson,
                gson.getAdapter(new TypeToken<Response<List<String>>>() { }), processor);
        return converter.convert(ResponseBody.create(MediaType.parse("application/json"), json));
    }

    @Test
    public void successAndErrorEnvelopesReachTheInterceptors() throws Exception {
        Response<List<String>> ok = read("{\"requestId\":\"r1\",\"code\":200,\"message\":\"\",\"data\":[\"a\",\"b\"]}");
        assertTrue(ok.isOK());
        assertEquals(List.of("a", "b"), ok.data);

        // Code 413 is not OK, and the padded message comes back trimmed from fullErrorMsg.
        Response<List<String>> kicked = read("{\"requestId\":\"r2\",\"code\":413,\"message\":\"  kicked out \"}");
        assertFalse(kicked.isOK());
        assertEquals("kicked out", kicked.fullErrorMsg());
        // With no message, fullErrorMsg falls back to the code in parentheses.
        assertEquals("(404)", read("{\"code\":404}").fullErrorMsg());

        // All three envelopes reached the interceptor, the two errors included, in call order: r2
        // is the second.
        assertEquals(3, seen.size());
        assertEquals("r2", seen.get(1).requestId);
    }

    @Test
    public void trailingContentIsRejectedBeforeTheInterceptor() throws Exception {
        try {
            // Two objects back to back: the converter must reject the trailing content with
            // IOException or JsonIOException. An empty seen shows that this happens before any
            // interceptor runs.
            read("{\"code\":200}{\"code\":200}");
            fail();
        } catch (IOException | JsonIOException expected) {
            assertTrue(seen.isEmpty());
        }
    }
}
