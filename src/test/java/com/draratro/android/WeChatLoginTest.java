package com.draratro.android;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.view.BindPhoneNumberFragment;
import com.weltezo.android.module.user.view.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;

import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job B4/B5 through WeChat: its sign-in, the code exchanged for a token, and the first login's phone bind. */
@RunWith(RobolectricTestRunner.class)
// the WeChat SDK's classes carry no stack map frames, which instrumenting adds
@org.robolectric.annotation.Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class WeChatLoginTest {
    private static BackendServer server;

    @BeforeClass
    public static void start() {
        server = TestBackend.get();
    }

    @Test
    public void firstWeChatLoginBindsARegisteredNumber() throws Exception {
        // Screens.login gives back the user id of this number, which the bind at the end must land
        // on.
        long existing = Screens.login("13900000017");
        UserManager.getInstance().logout();
        // Without this removal the later waitFor on containsKey would pass at once on the stale
        // code, before the bind screen's own send-code request has stored a new one.
        server.verifyCodes.remove("13900000017"); // the registration's
        System.setProperty("wechat.api.url", server.url().replaceAll("/$", ""));
        // Done before the WeChat button is tapped, so the SDK finds a WeChat package with the
        // signature it expects.
        WeChat.install();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300); // the tabs ignore a tap within 300 ms of the last one
        main.findViewById(R.id.rb_profile).performClick();
        // Robolectric does not launch started activities by itself, so the login intent is taken
        // from the shadow and built by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Screens.click(login.getWindow().getDecorView(), login.getString(R.string.platform_wechat));
        // "reader-three" has no phone bound, which is why the bind screen comes up next.
        WeChat.signsIn(WeChat.sent(), "reader-three");

        waitFor(() -> top(login) instanceof BindPhoneNumberFragment);
        View bind = top(login).getView();
        ((TextView) bind.findViewById(R.id.et_phone)).setText("13900000017");
        bind.findViewById(R.id.tv_send_code).performClick();
        waitFor(() -> server.verifyCodes.containsKey("13900000017"));
        ((TextView) bind.findViewById(R.id.et_code)).setText(server.verifyCodes.get("13900000017"));
        waitFor(() -> UserManager.getInstance().isLoggedIn());
        assertEquals(existing, UserManager.getInstance().getUser().userId);
        assertTrue(login.isFinishing());
    }

    /**
     * Treats the last fragment in the manager's list as the one on screen; an empty list gives
     * null, so the instanceof check in waitFor stays false and keeps polling.
     */
    private static Fragment top(LoginActivity login) {
        List<Fragment> all = login.getSupportFragmentManager().getFragments();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
