/*
 * Drives the account screens end to end under Robolectric against the backend server: one-click
 * login with the SIM's number, SMS code login, registration with gender and age, social sign-in
 * with a phone bind, logout from settings, the legal link and a dropped session. Assertions read
 * the server's users, verifyCodes and sessions maps directly. The carrier and social sign-in
 * settings are passed as system properties; @After clears them and logs out, and @Before drops the
 * sign-in singletons, so each test starts logged out with no carrier number and no sign-in app.
 * Helpers reach the login screen, fill its forms and pump the main looper with waitFor.
 */
package com.draratro.android;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.social.TencentManager;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.module.user.view.BindPhoneNumberFragment;
import com.weltezo.android.module.user.view.BirthdayAndGenderFragment;
import com.weltezo.android.module.user.view.LoginActivity;
import com.weltezo.android.module.user.view.QuickLoginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B1–B7 and A6: one-click, SMS and social login, registration and phone bind, logout, legal pages and the expired session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Shared by every test in the class, so the users and sessions made in earlier tests stay in
     * its maps.
     */
    private static BackendServer server;

    @BeforeClass
    public static void start() {
        server = TestBackend.get();
    }

    @After
    public void logout() {
        // openLogin asserts that the profile tab opens LoginActivity, which holds only when the
        // user is logged out.
        UserManager.getInstance().logout();
        // the next test is a phone without a SIM's number or sign-in apps
        for (String setting : new String[]{"carrier.phone.number", "carrier.gateway.url", "social.signin.url", "qq.account"}) {
            // These are the properties openQuickLogin and qqLogin set.
            System.clearProperty(setting);
        }
    }

    /** Each test is a fresh app process: the sign-in helpers the last one left are dropped. */
    @Before
    public void freshSignInHelpers() throws Exception {
        // Sets each class's static field named instance to null; a class without that field fails
        // the test with NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[]{QuickLoginHelper.class, TencentManager.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * B1: the first start on a phone whose SIM has the number; the user grants READ_PHONE_STATE on
     * the splash, and the "我" tab then opens the one-click login showing the masked number.
     */
    private LoginActivity openQuickLogin(String simNumber) throws Exception {
        // The SIM number and the carrier gateway reach the app as system properties, here pointing
        // the gateway at the test server.
        System.setProperty("carrier.phone.number", simNumber);
        System.setProperty("carrier.gateway.url", server.url());
        SplashActivity splash = Screens.launch();
        Intent next = null;
        // Up to 100 looper passes until the splash starts its next screen; while none has started,
        // a showing alert dialog is accepted.
        for (int i = 0; i < 100 && next == null; i++) {
            Screens.idle();
            next = shadowOf(splash).getNextStartedActivity();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (next == null && dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Screens.idle();
                // The permission is granted in the shadow first, then the splash's own callback is
                // called by hand with the request it recorded and a granted result.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
                org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
                splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Thread.sleep(300); // the tabs ignore a tap within 300 ms of the last one
        main.findViewById(R.id.rb_profile).performClick();
        Intent login = null;
        // The login screen starts after queued work, so the looper is pumped up to 50 times until
        // it does.
        for (int i = 0; i < 50 && login == null; i++) {
            Screens.idle();
            login = shadowOf(main).getNextStartedActivity();
        }
        // The extra being true shows the one-click page was chosen rather than the SMS one.
        assertTrue(login.getBooleanExtra(LoginActivity.EXTRA_ALI_PHONE_QUICK_LOGIN, false));
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The shown number keeps the first three digits and everything from index 7, with four
        // stars between: an 11-digit 13900000012 shows as 139****0012.
        assertEquals(simNumber.substring(0, 3) + "****" + simNumber.substring(7), ((TextView) page.findViewById(R.id.tv_phone)).getText().toString());
        Thread.sleep(300); // debounced
        // Screens.click finds the view by its visible text and clicks it.
        Screens.click(page.getWindow().getDecorView(), "本机号码一键登录");
        return page;
    }

    @Test
    public void oneClickLoginLogsInTheSimsNumber() throws Exception {
        TestBackend.client("13900000012");
        // Both numbers are users before the login, so the check below shows it was the SIM's
        // number, not the other user, that logged in.
        TestBackend.client("13900000011");
        LoginActivity login = openQuickLogin("13900000012");
        // waitFor gives up silently after 100 passes; the assertions after it do the checking.
        waitFor(() -> UserManager.getInstance().isLoggedIn());
        assertEquals("13900000012", server.users.get(UserManager.getInstance().getUser().userId).get("phoneNum").getAsString());
        waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
    }

    /** B1/B2: the "我" tab of a logged-out user opens the SMS login (no carrier network here). */
    private LoginActivity openLogin() throws Exception {
        // No carrier property is set on this path, so the tab must open the SMS login, which the
        // two asserts check.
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
        // verifyCodes is keyed by phone number and holds the code the server issued for it.
        waitFor(() -> server.verifyCodes.containsKey(phone));
        return server.verifyCodes.get(phone);
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Stops early once done is true; on time-out it returns without failing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screens.idle();
        }
    }

    private void login(String phone) throws Exception {
        // client makes the number a known user, so the code logs in instead of leading to
        // registration.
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
        // Types a code that surely differs from the real one: 111111 when the real code is 000000,
        // else 000000.
        codeView.setText(code.equals("000000") ? "111111" : "000000");
        String wrong = login.getString(R.string.verify_code_invalid);
        assertTrue(Screens.waitForText(login, wrong).contains(wrong));
        assertFalse(UserManager.getInstance().isLoggedIn());

        // Only the text is set; entering the code is what starts the check, as in the wrong-code
        // step above.
        codeView.setText(code);
        waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
        assertEquals("13900000001", server.users.get(UserManager.getInstance().getUser().userId).get("phoneNum").getAsString());
    }

    @Test
    public void unknownNumberRegistersWithGenderAndAge() throws Exception {
        LoginActivity login = openLogin();
        ((TextView) login.findViewById(R.id.et_code)).setText(sendCode(login, "13900000002"));
        // The start_up view exists only once the registration screen shows, so it serves as the
        // wait condition.
        waitFor(() -> login.findViewById(R.id.start_up) != null);
        login.findViewById(R.id.female).performClick();
        RecyclerView ages = login.findViewById(R.id.recycler_view);
        // The fourth age row; the server stores ageLable 4 for it, one more than the row index,
        // and gender 2 for the female button.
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
    public void aRecreatedLoginKeepsItsOneScreen() throws Exception {
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class).setup();
        // After recreation the fragment container must still hold exactly one fragment.
        page.recreate();
        Screens.idle();
        assertEquals(1, page.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.fragment_container).count());
    }

    /** B1 with a number nobody registered: the server's code takes the user on to registration. */
    @Test
    public void oneClickLoginOfANewNumberRegistersIt() throws Exception {
        // This number was never made a client, so the server's answer takes the login on to
        // registration.
        LoginActivity login = openQuickLogin("13900000013");
        waitFor(() -> login.findViewById(R.id.start_up) != null);
        register(login);
        assertEquals("13900000013", server.users.get(UserManager.getInstance().getUser().userId).get("phoneNum").getAsString());
    }

    private void register(LoginActivity login) throws Exception {
        // The male button is stored as gender 1 and the third age row is picked, as the bind test
        // asserts.
        login.findViewById(R.id.male).performClick();
        ((RecyclerView) login.findViewById(R.id.recycler_view)).getChildAt(2).performClick();
        login.findViewById(R.id.start_up).performClick();
        waitFor(() -> UserManager.getInstance().isLoggedIn());
    }

    /** B4: QQ on the phone signs in its account; the login screen hands the authorization to the server. */
    private LoginActivity qqLogin(String account) throws Exception {
        System.setProperty("social.signin.url", server.url());
        System.setProperty("qq.account", account);
        // Installing a package with the social app's name makes the app see it as installed;
        // socialLoginReportsItsAppMissing skips this step and gets the missing-app toast.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        LoginActivity login = openLogin();
        Screens.click(login.getWindow().getDecorView(), login.getString(R.string.platform_qq));
        return login;
    }

    /** The fragment on top of the login screen, once it is of the type. */
    private <F extends Fragment> F top(LoginActivity login, Class<F> type) throws Exception {
        // The last fragment the manager lists is taken as the one on top.
        waitFor(() -> type.isInstance(last(login)));
        return type.cast(last(login));
    }

    private static Fragment last(LoginActivity login) {
        java.util.List<Fragment> all = login.getSupportFragmentManager().getFragments();
        // Null while the activity has no fragments, which keeps isInstance false in the wait.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** B5: the first QQ login binds a phone number, verified by code, and registers it. */
    @Test
    public void firstQqLoginBindsThePhoneAndRegisters() throws Exception {
        LoginActivity login = qqLogin("reader-one");
        // Looking views up inside the bind fragment's own view keeps its et_phone and et_code
        // apart from those of the login page.
        View bind = top(login, BindPhoneNumberFragment.class).getView();
        ((TextView) bind.findViewById(R.id.et_phone)).setText("13900000014");
        bind.findViewById(R.id.tv_send_code).performClick();
        waitFor(() -> server.verifyCodes.containsKey("13900000014"));
        ((TextView) bind.findViewById(R.id.et_code)).setText(server.verifyCodes.get("13900000014"));
        // Only waits for the registration fragment to be on top; register then fills it.
        top(login, BirthdayAndGenderFragment.class);
        register(login);
        JsonObject user = server.users.get(UserManager.getInstance().getUser().userId);
        assertEquals("13900000014", user.get("phoneNum").getAsString());
        assertEquals(1, user.get("gender").getAsInt());
    }

    /**
     * B5 with a number that is already a user (the server's 303): the QQ account is bound to that user,
     * who is logged in at once; the authorization, accepted once, is not taken again.
     */
    @Test
    public void qqBindOfARegisteredNumberLogsThatUserIn() throws Exception {
        TestBackend.client("13900000016");
        // The userId of the user client made for this number; get() throws if no user has it.
        long existing = server.users.values().stream().filter(u -> "13900000016".equals(u.get("phoneNum").getAsString()))
                .findFirst().get().get("userId").getAsLong();
        LoginActivity login = qqLogin("reader-two");
        View bind = top(login, BindPhoneNumberFragment.class).getView();
        ((TextView) bind.findViewById(R.id.et_phone)).setText("13900000016");
        bind.findViewById(R.id.tv_send_code).performClick();
        waitFor(() -> server.verifyCodes.containsKey("13900000016"));
        ((TextView) bind.findViewById(R.id.et_code)).setText(server.verifyCodes.get("13900000016"));
        // No registration step here: the bind alone logs the existing user in.
        waitFor(() -> UserManager.getInstance().isLoggedIn());
        assertEquals(existing, UserManager.getInstance().getUser().userId);
        assertTrue(login.isFinishing());

        // the QQ session the app keeps brings the same authorization again: the server refuses it
        UserManager.getInstance().logout();
        // Taken after logout, so the second attempt must add no session.
        int sessions = server.sessions.size();
        LoginActivity again = qqLogin("reader-two");
        // A fixed 20 passes, since the expected outcome is that nothing happens and there is no
        // condition to wait on.
        for (int i = 0; i < 20; i++) {
            Screens.idle();
        }
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals(sessions, server.sessions.size());
        assertFalse(again.isFinishing());
    }

    @Test
    public void socialLoginReportsItsAppMissing() throws Exception {
        LoginActivity login = openLogin();
        Screens.click(login.getWindow().getDecorView(), login.getString(R.string.platform_qq));
        // No package was installed, so the click reports the app as missing in a toast.
        assertEquals(login.getString(R.string.social_app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legalLinkOpensTheAgreementPage() throws Exception {
        TextView agreement = openLogin().findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        // The first clickable span in the agreement text is invoked directly, as a tap on it
        // would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        // The start is read from the application's shadow, where the span's start is recorded.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.service.example/legal/userSLA", web.getStringExtra(WebViewActivity.KEY_URL));
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        login("13900000003");
        // Counted after login, so logout must remove exactly one session.
        int sessions = server.sessions.size();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Screens.click(settings.getWindow().getDecorView(), "退出登录");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the app has logged out after the dialog's positive button.
        waitFor(() -> !UserManager.getInstance().isLoggedIn());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals(sessions - 1, server.sessions.size());
    }

    @Test
    public void droppedSessionShowsDialogLogsOutAndGoesHome() throws Exception {
        login("13900000004");
        long userId = UserManager.getInstance().getUser().userId;
        // Drops every server session of this user while the app still holds its login, so the next
        // request finds the session gone.
        server.sessions.values().removeIf(id -> id == userId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = main.getString(R.string.session_invalid);
        // Waits until the latest dialog shows the session-invalid message, found through
        // Screens.texts.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && Screens.texts(ShadowDialog.getLatestDialog()).contains(message));
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        // Neither cancelable nor with a negative button, the dialog can only be left through its
        // positive button.
        assertFalse(shadowOf(expired).isCancelable());
        assertEquals(View.GONE, expired.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(UserManager.getInstance().isLoggedIn());
        Intent home = shadowOf(main).getNextStartedActivity();
        // After the dialog, main starts itself again with the home tab as its target.
        assertEquals("tab_home", home.getStringExtra(MainActivity.EXTRA_TARGET_TAB));
    }
}
