package com.draratro.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.module.user.view.LoginActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B1–B7 and A6: login, registration, logout, legal pages and the expired session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static BackendServer server;

    @BeforeClass
    public static void start() {
        server = TestBackend.get();
    }

    @After
    public void logout() {
        UserManager.getInstance().logout();
    }

    /** B1/B2: the "Me" tab of a logged-out user opens the SMS login (no carrier network here). */
    private LoginActivity openLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300); // the tabs ignore a tap within 300 ms of the last one
        main.findViewById(R.id.rb_profile).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(LoginActivity.EXTRA_ALI_PHONE_QUICK_LOGIN, false));
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Types the number, asks for a code and waits until the stand-in logged it. */
    private String sendCode(Activity login, String phone) throws Exception {
        ((TextView) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.tv_send_code).performClick();
        waitFor(() -> server.verifyCodes.containsKey(phone));
        return server.verifyCodes.get(phone);
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screens.idle();
        }
    }

    private void login(String phone) throws Exception {
        TestBackend.client(phone);
        LoginActivity login = openLogin();
        ((TextView) login.findViewById(R.id.et_code)).setText(sendCode(login, phone));
        waitFor(() -> UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void smsLoginRejectsWrongCodeThenLogsIn() throws Exception {
        TestBackend.client("13900000001");
        LoginActivity login = openLogin();
        String code = sendCode(login, "13900000001");
        TextView codeView = login.findViewById(R.id.et_code);
        codeView.setText(code.equals("000000") ? "111111" : "000000");
        String wrong = login.getString(R.string.verify_code_invalid);
        assertTrue(Screens.waitForText(login, wrong).contains(wrong));
        assertFalse(UserManager.getInstance().isLoggedIn());

        codeView.setText(code);
        waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
        assertEquals("13900000001", server.users.get(UserManager.getInstance().getUser().userId).get("phoneNum").getAsString());
    }

    @Test
    public void unknownNumberRegistersWithGenderAndAge() throws Exception {
        LoginActivity login = openLogin();
        ((TextView) login.findViewById(R.id.et_code)).setText(sendCode(login, "13900000002"));
        waitFor(() -> login.findViewById(R.id.start_up) != null);
        login.findViewById(R.id.female).performClick();
        RecyclerView ages = login.findViewById(R.id.recycler_view);
        ages.getChildAt(3).performClick();
        login.findViewById(R.id.start_up).performClick();
        waitFor(() -> UserManager.getInstance().isLoggedIn());

        JsonObject user = server.users.get(UserManager.getInstance().getUser().userId);
        assertEquals("13900000002", user.get("phoneNum").getAsString());
        assertEquals(2, user.get("gender").getAsInt());
        assertEquals(4, user.get("ageLable").getAsInt());
        assertTrue(login.isFinishing());
    }

    @Test
    public void socialLoginReportsItsAppMissing() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.layout_qq).performClick();
        assertEquals(login.getString(R.string.social_app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legalLinkOpensTheAgreementPage() throws Exception {
        TextView agreement = openLogin().findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.service.example/legal/userSLA", web.getStringExtra(WebViewActivity.KEY_URL));
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        login("13900000003");
        int sessions = server.sessions.size();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_login_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !UserManager.getInstance().isLoggedIn());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals(sessions - 1, server.sessions.size());
    }

    @Test
    public void droppedSessionShowsDialogLogsOutAndGoesHome() throws Exception {
        login("13900000004");
        long userId = UserManager.getInstance().getUser().userId;
        server.sessions.values().removeIf(id -> id == userId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = main.getString(R.string.session_invalid);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && Screens.texts(ShadowDialog.getLatestDialog()).contains(message));
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(expired).isCancelable());
        assertEquals(View.GONE, expired.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(UserManager.getInstance().isLoggedIn());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals("tab_home", home.getStringExtra(MainActivity.EXTRA_TARGET_TAB));
    }
}
