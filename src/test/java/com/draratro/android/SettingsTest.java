/*
 * Tests the settings page and the feedback form against the shared test backend. The seed makes
 * the server offer an update with a far higher version, and the first test starts MainActivity so
 * UpdateManager holds that update before SettingActivity is built. It then checks the version row,
 * the update dialog, the clipboard copy and the pages two rows open. The feedback tests fill the
 * form through submit and read back the form maps the server collects in order in server.feedback.
 */
package com.draratro.android;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.android.update.UpdateManager;
import com.weltezo.android.module.other.view.EditUserInfoActivity;
import com.weltezo.android.module.other.view.FeedbackActivity;
import com.weltezo.android.module.other.view.SettingActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

import static com.draratro.android.Screens.login;
import static com.draratro.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs O1 (settings) and O3 (feedback), and the feedback form's empty-field rule. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The feedback list here grows across tests in this run, so emptyFeedbackIsNotSent compares
     * sizes, not emptiness.
     */
    private static BackendServer server;

    /** A newer version the server offers without asking (no dialog on start). */
    @BeforeClass
    public static void seed() {
        server = TestBackend.get();
        // Set before any activity is built, so the feedback form's base URL is the test server's.
        System.setProperty("feedback.base.url", server.url());
        // 999999 puts the offered version above the app's own; the desc is the text the update
        // dialog must show later.
        server.updateInfo.addProperty("version", 999999);
        server.updateInfo.addProperty("versionName", "9.9");
        server.updateInfo.addProperty("desc", "Quieter notifications");
        server.updateInfo.addProperty("downloadUrl", server.url() + "files/app.apk");
        server.updateInfo.addProperty("fileSize", 10);
        server.updateInfo.addProperty("force", 0);
        server.updateInfo.addProperty("isShowAlertDialog", 0);
    }

    @Test
    public void settingsOfferTheNewVersionAndCopyTheGroupNumber() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without this wait the settings page could be built before the update is known.
        waitFor(() -> UpdateManager.getInstance().getAvailableUpdate() != null);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_check_update).getVisibility());
        assertEquals("9.9", ((TextView) settings.findViewById(R.id.tv_new_version)).getText().toString());
        settings.findViewById(R.id.layout_check_update).performClick();
        // The click shows the dialog at once, so the latest dialog is read without idling.
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(update).contains("Quieter notifications"));
        // Dismissed so that it no longer shows for the steps after it.
        update.dismiss();

        settings.findViewById(R.id.tv_contact_qq).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the group number taken from the string resource, and a toast
        // confirms the copy.
        assertEquals(settings.getString(R.string.setting_qq_group), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QQ群号已复制至粘贴板", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.layout_help).performClick();
        // Each click's started intent is read and consumed in turn, so the second check sees only
        // the second page.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.layout_edit_user_info).performClick();
        assertEquals(EditUserInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private static FeedbackActivity submit(String feedback, String qq) throws Exception {
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.et_feedback)).setText(feedback);
        ((EditText) page.findViewById(R.id.et_qq)).setText(qq);
        // tv_end submits; a single idle round follows, and callers wait for anything slower.
        page.findViewById(R.id.tv_end).performClick();
        Screens.idle();
        return page;
    }

    @Test
    public void feedbackReachesTheFeedbackCenter() throws Exception {
        // Logged in so the form's uid carries this user's id.
        long me = login("13800000311");
        FeedbackActivity page = submit("The night theme is too dark", "12345");
        waitFor(() -> !server.feedback.isEmpty());
        // get(0) takes the first form the shared server received; the fields checked are content,
        // qq_number and uid.
        Map<String, String> form = server.feedback.get(0);
        assertEquals("The night theme is too dark", form.get("content"));
        assertEquals("12345", form.get("qq_number"));
        assertEquals(String.valueOf(me), form.get("uid"));
        // The page finishes only after the send succeeds, then shows the success toast.
        waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        assertEquals(page.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        // Counting first makes earlier tests' feedback irrelevant.
        int sent = server.feedback.size();
        // Three spaces: whitespace-only feedback must count as empty, show the error and send
        // nothing.
        FeedbackActivity page = submit("   ", "12345");
        TextView error = page.findViewById(R.id.tv_error_msg);
        assertEquals(page.getString(R.string.error_msg_not_null), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(sent, server.feedback.size());
    }
}
