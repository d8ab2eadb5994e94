/*
 * Pages the newest feed through NewestViewModel against 12 server items. refresh gives the first
 * 10. A loadMore while the server is stopped gives STATE_LOAD_MORE_ERROR and keeps those 10.
 * Retrying appends items 11 and 12 and reaches STATE_NO_MORE_DATA, and a further loadMore leaves
 * that state. await polls isLoading while pumping the main looper, so results posted to it are
 * applied.
 */
package com.draratro.android.base;

import static org.junit.Assert.assertEquals;

import com.draratro.android.TestBackend;
import com.draratro.android.base.ListPageViewModel.State;
import com.draratro.android.module.home.viewmodel.NewestViewModel;
import com.draratro.android.pojo.ContentItem;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The newest feed (ContentPageModel, 10 a page) paged by its view model against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListPagingTest {
    private static BackendServer server;

    @BeforeClass
    public static void backend() throws Exception {
        server = TestBackend.get();
    }

    @After
    public void clear() {
        server.contents.clear();
    }

    @Test
    public void pagesAppendUntilNoMoreAndAFailedPageIsRetried() throws Exception {
        // Cleared here as well as after the test, so only the 12 items added below are served and
        // the expected ids hold.
        server.contents.clear();
        for (int i = 1; i <= 12; i++) {
            // Content type 7 with articleInfo.id i reads as an article whose postId is i.
            server.contents.add(JsonParser.parseString("{\"contentType\":7,\"articleInfo\":{\"id\":" + i + "}}")
                    .getAsJsonObject());
        }
        NewestViewModel vm = new NewestViewModel(RuntimeEnvironment.getApplication());

        vm.refresh();
        await(vm);
        assertEquals(State.STATE_SUCCESS, vm.getLoadingState());
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L), ids(vm));

        // The port is kept so the restarted server answers on the same URL the app's client
        // already uses.
        int port = URI.create(server.url()).getPort();
        server.stop();
        try {
            vm.loadMore();
            await(vm);
        } finally {
            server.start(port);
        }
        assertEquals(State.STATE_LOAD_MORE_ERROR, vm.getLoadingState());
        // The failed page neither drops nor duplicates the items already loaded.
        assertEquals(10, ids(vm).size());

        vm.loadMore();
        await(vm);
        assertEquals(State.STATE_NO_MORE_DATA, vm.getLoadingState());
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L), ids(vm));

        // No await here: the state must already be STATE_NO_MORE_DATA right after the call.
        vm.loadMore();
        assertEquals(State.STATE_NO_MORE_DATA, vm.getLoadingState());
    }

    /**
     * Up to 200 rounds of a 20 ms sleep plus 100 ms of main-looper time, stopping as soon as
     * loading ends. A timeout does not fail here; the assertions that follow catch it.
     */
    private static void await(ListPageViewModel<?> vm) throws InterruptedException {
        for (int i = 0; i < 200 && vm.isLoading(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static List<Long> ids(ListPageViewModel<ContentItem> vm) {
        List<Long> ids = new ArrayList<>();
        for (ContentItem item : vm.getDataList()) {
            ids.add(item.postId());
        }
        return ids;
    }
}
