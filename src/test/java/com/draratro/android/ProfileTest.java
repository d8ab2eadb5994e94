/*
 * Tests profile screens against backend state built once: a writer with an avatar and two
 * questions, a fan who follows the writer, the app's user who follows the writer and has one
 * story, and another user who follows the app's user. Unlike the other classes here, login goes
 * through the real login screen: the profile tab starts LoginActivity, the test types the code the
 * server recorded for the phone, and waits for UserManager to report a login; @After logs out
 * again. Helpers open activities from the application's started-activity queue, poll the looper
 * with until, and wait out the 300 ms tap debounce before clicks. Tests that change server state
 * check the server maps as well as the screen.
 */
package com.draratro.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.follow.userlist.UserListActivity;
import com.draratro.android.module.user.view.UserArticleListFragment;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.view.ChatActivity;
import com.weltezo.android.module.other.view.EditUserInfoActivity;
import com.weltezo.android.module.other.view.UpdateUserMultiTextActivity;
import com.weltezo.android.module.other.view.UpdateUserSingleTextActivity;
import com.weltezo.android.module.user.view.LoginActivity;
import com.weltezo.android.module.user.view.PreviewActivity;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.module.user.view.UserFragment;
import com.weltezo.android.util.Navigator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.Accounts;
import backend.BackendClient;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs I1–I9: profiles, follows, follower lists, a user's publications, the footprint, editing the profile. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class ProfileTest {
    /**
     * Phone of the app's user; also the key under which the server records its verify code.
     */
    private static final String ME = "13800001700";
    private static BackendServer server;
    /** a writer followed by a fan and by the app's user; another user who follows the app's user */
    private static long writer;
    private static long fan;
    private static long other;
    /** two questions of the writer: the app's user views the first */
    private static final java.util.List<Long> questions = new ArrayList<>();

    @BeforeClass
    public static void seed() throws Exception {
        server = TestBackend.get();
        BackendClient w = TestBackend.client("13800001701");
        publish(w, "Writer's story");
        writer = id("13800001701");
        // Serves the splash logo bytes as face.png from the backend's file store; the avatar test
        // expects server.url() + "files/face.png" in the preview.
        server.files.put("face.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_splash_logo.png")));
        w.call("POST", "/qingxi/user/v1/updateAvatar", "avatarUrl", server.url() + "files/face.png");
        BackendClient f = TestBackend.client("13800001702");
        follow(f, writer);
        publish(f, "Fan's story");
        fan = id("13800001702");
        BackendClient me = TestBackend.client(ME);
        follow(me, writer);
        publish(me, "My old story");
        follow(TestBackend.client("13800001703"), id(ME));
        other = id("13800001703");
        // Order matters: questions.get(0) is the one the footprint test opens, and the second must
        // stay out of the footprint.
        for (String title : new String[]{"Where do footprints lead?", "Nobody opened this one?"}) {
            questions.add(w.call("POST", "/draratro/question/v1/publish", "title", title, "sexLimited", "0", "tagIds", "")
                    .getAsJsonObject("data").get("id").getAsLong());
        }
    }

    private static long id(String phone) {
        // Linear search by phoneNum; get() throws NoSuchElementException when no user has that
        // phone.
        return server.users.values().stream().filter(u -> phone.equals(u.get("phoneNum").getAsString()))
                .findFirst().get().get("userId").getAsLong();
    }

    private static String nick(String phone) {
        // Read from the server each time, so it reflects edits made during a test.
        return server.users.get(id(phone)).get("nickName").getAsString();
    }

    private static void publish(BackendClient c, String title) throws Exception {
        c.call("POST", "/draratro/article/v1/publish", "title", title, "content", title, "tagIds", "", "isAnonymous", "0");
    }

    private static void follow(BackendClient c, long userId) throws Exception {
        c.call("POST", "/draratro/user/follow/v1/", "bizId", String.valueOf(userId), "bizType", "3", "followStatus", "1");
    }

    @After
    public void logout() {
        // Each test then starts logged out, which the login path needs: only a logged-out profile
        // tab starts LoginActivity.
        UserManager.getInstance().logout();
    }

    /** Logs the app's user in through the login screen the "我" tab opens. */
    private MainActivity login() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickProfileTab(main);
        // Built from the intent the profile tab started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) login.findViewById(R.id.et_phone)).setText(ME);
        login.findViewById(R.id.tv_send_code).performClick();
        // Waits for the server to record the code for ME; the test then types it and makes no
        // submit tap, so filling the code field must be enough to log in.
        until(() -> server.verifyCodes.containsKey(ME));
        ((TextView) login.findViewById(R.id.et_code)).setText(server.verifyCodes.get(ME));
        until(() -> UserManager.getInstance().isLoggedIn());
        return main;
    }

    private static void until(BooleanSupplier done) throws Exception {
        // Up to 100 idle passes; it returns silently on timeout, so callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screens.idle();
        }
    }

    private static void clickProfileTab(MainActivity main) throws Exception {
        Thread.sleep(300); // the tabs ignore a tap within 300 ms of the last one
        main.findViewById(R.id.rb_profile).performClick();
        Screens.idle();
    }

    /** Debounced views drop a tap within 300 ms of the last (looper or real clock). */
    private static void waitAndClick(View v) throws Exception {
        for (int i = 0; i < 4; i++) {
            Screens.idle();
        }
        Thread.sleep(300);
        v.performClick();
        Screens.idle();
    }

    private static <A extends Activity> A open(Class<A> type) {
        // Takes the next intent from the application's queue, asserts it targets type, and builds
        // from it so its extras reach the screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static UserActivity profile(long userId) {
        // Starts the profile the way app code does, then open checks it is a UserActivity.
        Navigator.openUserById(RuntimeEnvironment.getApplication(), userId);
        return open(UserActivity.class);
    }

    @Test
    public void myProfileShowsMyCounts() throws Exception {
        MainActivity main = login();
        clickProfileTab(main);
        // Counts from the seed: ME follows the writer ("1 关注") and other follows ME ("1 粉丝").
        String texts = Screens.waitForText(main, "1 粉丝");
        assertTrue(texts, texts.contains(nick(ME)) && texts.contains("1 关注") && texts.contains("1 粉丝"));
    }

    @Test
    public void othersProfileShowsNicknameAndCounts() throws Exception {
        UserActivity page = profile(writer);
        String texts = Screens.waitForText(page, "2 粉丝");
        // The writer has two fans (fan and ME), follows nobody, and keeps the default nickname
        // "user" + id.
        assertTrue(texts, texts.contains("user" + writer) && texts.contains("2 粉丝") && texts.contains("0 关注"));
    }

    @Test
    public void aRotatedProfileShowsOnePage() throws Exception {
        Navigator.openUserById(RuntimeEnvironment.getApplication(), writer);
        ActivityController<UserActivity> page = Robolectric.buildActivity(UserActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Screens.waitForText(page.get(), "2 粉丝");
        // Recreation runs after data loaded; the screen must still hold exactly one UserFragment.
        page.recreate();
        String texts = Screens.waitForText(page.get(), "2 粉丝");
        assertTrue(texts, texts.contains("2 粉丝"));
        assertEquals(1, page.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UserFragment).count());
    }

    @Test
    public void profileListsTheUsersPublications() throws Exception {
        String texts = Screens.waitForText(profile(writer), "Writer's story");
        // The profile lists only its owner's publications, so the fan's story must be absent.
        assertTrue(texts, texts.contains("Writer's story") && !texts.contains("Fan's story"));
    }

    @Test
    public void followAndUnfollowFromTheProfile() throws Exception {
        login();
        UserActivity page = profile(other);
        Screens.waitForText(page, "1 关注");
        TextView follow = page.findViewById(R.id.tv_follow);
        assertEquals("关注", follow.getText().toString());
        // First tap follows; other's fan count goes from 0 to 1 on screen and on the server.
        waitAndClick(follow);
        Screens.waitForText(page, "1 粉丝");
        assertTrue(server.follows.get(id(ME)).contains(other) && Screens.texts(page).contains("1 粉丝"));
        assertEquals("互相关注", follow.getText().toString()); // the other user follows me

        waitAndClick(follow);
        // The second tap asks for confirmation; the positive button unfollows and the count
        // returns to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String texts = Screens.waitForText(page, "0 粉丝");
        assertTrue(texts, !server.follows.get(id(ME)).contains(other) && texts.contains("0 粉丝"));
    }

    @Test
    public void chatFromTheWorkgroupsProfile() throws Exception {
        long workgroup = MessageConstant.CHAT_WORKGROUP_ID;
        // Adds an account with the chat workgroup id straight into the backend, so its profile can
        // load.
        Accounts.addAccount(server, workgroup, 0, 0);
        UserActivity page = profile(workgroup);
        Screens.waitForText(page, "user" + workgroup);
        waitAndClick(find(page.getWindow().getDecorView(), "私信"));
        assertEquals(ChatActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fansCountOpensTheFollowerList() throws Exception {
        // The fans count opens the follower list, which must name both fan and ME.
        waitAndClick(profile(writer).findViewById(R.id.tv_fans_count));
        Activity list = open(UserListActivity.class);
        String texts = Screens.waitForText(list, "user" + fan);
        assertTrue(texts, texts.contains("user" + fan) && texts.contains(nick(ME)));
    }

    @Test
    public void unfollowingAUserKeepsMeInTheListOfWhomTheyFollow() throws Exception {
        login();
        // Opens the list of whom other follows, which holds ME from the seed.
        Navigator.openUserFollowing(RuntimeEnvironment.getApplication(), (int) other);
        Activity list = open(UserListActivity.class);
        Screens.waitForText(list, nick(ME));
        // what the follow button posts once the server took the unfollow
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.draratro.android.follow.FollowEvent(other, 0));
        Screens.idle();
        // After the event with followStatus 0 for other, ME must still be listed.
        assertTrue(Screens.texts(list), Screens.texts(list).contains(nick(ME)));
    }

    @Test
    public void editNicknameAndBioFromMyProfile() throws Exception {
        MainActivity main = login();
        clickProfileTab(main);
        waitAndClick(find(main.getWindow().getDecorView(), "编辑资料"));
        Activity edit = open(EditUserInfoActivity.class);
        // Nickname and bio are each edited on their own screen and saved through save().
        waitAndClick(edit.findViewById(R.id.layout_nickname));
        save(open(UpdateUserSingleTextActivity.class), "Night owl");
        waitAndClick(edit.findViewById(R.id.layout_desc));
        save(open(UpdateUserMultiTextActivity.class), "Writes at night");
        // Both edits are checked on the server before the profile text.
        assertEquals("Night owl", nick(ME));
        assertEquals("Writes at night", server.users.get(id(ME)).get("desc").getAsString());
        // The main screen's profile must show the new values once the edit screens finish.
        String texts = Screens.waitForText(main, "Writes at night");
        assertTrue(texts, texts.contains("Night owl") && texts.contains("Writes at night"));
    }

    @Test
    public void footprintListsWhatIViewed() throws Exception {
        MainActivity main = login();
        Navigator.openQuestion(main, questions.get(0), true);
        Intent next = null;
        for (int i = 0; i < 30 && next == null; i++) {
            Screens.idle();
            next = shadowOf(main).getNextStartedActivity();
        }
        org.robolectric.android.controller.ActivityController<? extends Activity> page =
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        Screens.waitForText(page.get(), "Where do footprints lead?");
        // Leaves the question screen before switching to the profile tab.
        page.pause().stop();
        clickProfileTab(main);
        waitAndClick(find(main.getWindow().getDecorView(), "足迹"));
        String texts = Screens.waitForText(main, "Where do footprints lead?");
        // Only the viewed question may appear in the footprint.
        assertTrue(texts, texts.contains("Where do footprints lead?") && !texts.contains("Nobody opened this one?"));
    }

    @Test
    public void aBioTheServerRefusesIsNotReportedSaved() throws Exception {
        MainActivity main = login();
        clickProfileTab(main);
        waitAndClick(find(main.getWindow().getDecorView(), "编辑资料"));
        waitAndClick(open(EditUserInfoActivity.class).findViewById(R.id.layout_desc));
        Activity page = open(UpdateUserMultiTextActivity.class);
        // Swaps the bio route for one that always fails with 400; the finally block restores a
        // handler that stores desc on the user, so later tests can edit the bio.
        server.route("POST", "/qingxi/user/v1/updateUserDesc", call -> {
            throw new BackendServer.ApiError(400, "not allowed");
        });
        try {
            ((TextView) page.findViewById(R.id.et_input)).setText("Rude words");
            waitAndClick(page.findViewById(R.id.tv_end));
            // Waits for any toast, then requires the update-failure text rather than a success
            // message.
            until(() -> ShadowToast.getLatestToast() != null);
            assertEquals(page.getString(R.string.update_desc_failure), ShadowToast.getTextOfLatestToast());
        } finally {
            server.route("POST", "/qingxi/user/v1/updateUserDesc", call -> {
                call.requireUser().addProperty("desc", call.get("desc"));
                return null;
            });
        }
    }

    private static void save(Activity page, String text) throws Exception {
        ((TextView) page.findViewById(R.id.et_input)).setText(text);
        waitAndClick(page.findViewById(R.id.tv_end));
        until(page::isFinishing);
        assertTrue(page.isFinishing());
    }

    @Test
    public void myStoryIsDeletedFromMyProfile() throws Exception {
        MainActivity main = login();
        clickProfileTab(main);
        Screens.waitForText(main, "My old story");
        // The article list sits in a child fragment of the "tab_mine" fragment; the first
        // UserArticleListFragment there is used.
        View list = main.getSupportFragmentManager().findFragmentByTag("tab_mine").getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserArticleListFragment).findFirst().get().getView();
        // Climbs from the title to the RecyclerView's direct child, the card that takes the long
        // press.
        View card = up(find(list, "My old story"), v -> v.getParent() instanceof RecyclerView);
        assertTrue(card.performLongClick());
        Screens.idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Climbs from the delete text to its clickable parent in the popup, then confirms in the
        // dialog.
        up(find(popup, main.getString(R.string.delete)), View::isClickable).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !Screens.texts(list).contains("My old story"));
        // The story must be gone from the server's contents and from the list.
        assertTrue(server.contents.stream().noneMatch(item -> item.toString().contains("My old story"))
                && !Screens.texts(list).contains("My old story"));
    }

    @Test
    public void avatarOpensItsPreview() throws Exception {
        UserActivity page = profile(writer);
        Screens.waitForText(page, "2 粉丝");
        waitAndClick(page.findViewById(R.id.iv_avatar));
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the avatar URL as the first element of its URL list.
        assertEquals(server.url() + "files/face.png", preview.getStringArrayListExtra("extra_url_list").get(0));
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text containing the string, ignoring case; get(0) throws
        // when nothing matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static View up(View v, Predicate<View> until) {
        // Returns the start view itself when it already matches; otherwise walks up parents until
        // the predicate holds.
        while (!until.test(v)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
