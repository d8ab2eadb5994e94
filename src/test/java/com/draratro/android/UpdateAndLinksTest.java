/*
 * Robolectric tests that run the app against the shared server from TestBackend, covering forced
 * updates, the update download, deep links and the about page. The class seed writes a forced
 * update into the server's updateInfo once, before any activity is built, and the update tests
 * then build MainActivity and poll Screens.idle until the update dialog appears. Two tests change
 * shared server state (the stored file, the offered version) and undo it in finally blocks, so
 * every other test still sees the seeded update.
 */
package com.draratro.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.update.DownloadCompleteReceiver;
import com.draratro.android.update.UpdateManager;
import com.weltezo.android.module.other.view.AboutActivity;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.util.PackageInfoUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A5 (forced update, not offered to the version it brings), P1 (deep links) and O2 (about page). */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndLinksTest {

    /** A newer version the server marks as forced. */
    @BeforeClass
    public static void seed() {
        BackendServer server = TestBackend.get();
        // 999999 is far above the app's version code, so the app treats the update as newer; one
        // test below lowers it for a while.
        server.updateInfo.addProperty("version", 999999);
        server.updateInfo.addProperty("versionName", "99.0");
        server.updateInfo.addProperty("desc", "A forced new version");
        // No file is stored under this name at seed time, so a download started before a test
        // stores app.apk has nothing to fetch.
        server.updateInfo.addProperty("downloadUrl", server.url() + "files/app.apk");
        server.updateInfo.addProperty("fileSize", 10);
        // The dialog test below expects this flag to make the dialog impossible to cancel and to
        // hide its negative button.
        server.updateInfo.addProperty("force", 1);
        server.updateInfo.addProperty("isShowAlertDialog", 1);
    }

    @Test
    public void forcedUpdateDialogCannotBeCancelled() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The update check runs in the background, so this idles up to 100 times; a null latest
        // dialog fails instanceof and keeps the loop going.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Screens.idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog).contains("A forced new version"));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(android.view.View.GONE, ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void aFailedUpdateDownloadCanBeTriedAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Screens.idle();
        }
        android.widget.Button update = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        update.performClick();
        // The button is expected to turn enabled again once the first attempt has ended, here
        // without a file on the server.
        for (int i = 0; i < 100 && !update.isEnabled(); i++) {
            Screens.idle();
        }
        assertTrue(update.isEnabled());
        // Ten bytes, matching the seeded fileSize of 10, so the second attempt can finish.
        TestBackend.get().files.put("app.apk", new byte[10]);
        try {
            update.performClick();
            // Success shows up as the button's text changing to the install_now string.
            String install = update.getContext().getString(R.string.install_now);
            for (int i = 0; i < 100 && !update.getText().toString().equals(install); i++) {
                Screens.idle();
            }
            assertEquals(install, update.getText().toString());
        } finally {
            // Removing the file keeps the server as seeded for later tests.
            TestBackend.get().files.remove("app.apk");
        }
    }

    @Test
    public void anotherFinishedDownloadIsNotInstalled() {
        Context app = RuntimeEnvironment.getApplication();
        UpdateManager.getInstance().startDownload(app, TestBackend.get().url() + "files/app.apk");
        long update = 0;
        // The loop keeps the id of the last row, taken as the download just started.
        try (Cursor all = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query())) {
            while (all.moveToNext()) {
                update = all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            }
        }
        // The extra names a different download, for example 4 when the update's id is 3.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, update + 1);
        new DownloadCompleteReceiver().onReceive(app, done);
        // The receiver must not start an installer or any other activity for that id.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theVersionOnTheServerIsNotOfferedToAnAppOfThatVersion() throws Exception {
        BackendServer server = TestBackend.get();
        // The offered version now equals the running app's own version code.
        server.updateInfo.addProperty("version", PackageInfoUtil.getVersionCode(RuntimeEnvironment.getApplication()));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // A non-null loadUpdateInfo means the server's answer has arrived, so the null below
            // is a real result and not just a pending request.
            Screens.waitFor(() -> UpdateManager.getInstance().loadUpdateInfo() != null);
            assertNull(UpdateManager.getInstance().getAvailableUpdate());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog));
        } finally {
            // addProperty replaces the existing member, restoring the seeded version.
            server.updateInfo.addProperty("version", 999999);
        }
    }

    @Test
    public void storyLinkOpensTheArticleOverMain() throws Exception {
        // The BROWSABLE category makes the intent match the manifest filter the same way a browser
        // link would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("draratro://main/article?id=42"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(LinkActivity.class.getName(), target.activityInfo.name);
        // setClassName turns the resolved target into an explicit intent for buildActivity.
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class, view.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        Intent next = null;
        for (int i = 0; i < 20 && next == null; i++) {
            Screens.idle();
            next = shadowOf(link).getNextStartedActivity();
        }
        assertNotNull(next);
        // startActivities records the last intent as the next one
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        // The id query parameter 42 from the link must arrive as a long extra.
        assertEquals(42L, next.getLongExtra("extra_article_id", 0));
        assertTrue(link.isFinishing());
    }

    @Test
    public void settingsOpenAboutShowingTheVersion() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_about).performClick();
        // The click on the about row is expected to start AboutActivity, which is then built from
        // the captured intent.
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertNotNull(version);
        // The page must show setting_version formatted with the installed versionName.
        assertTrue(Screens.texts(page).contains(page.getString(R.string.setting_version, version)));
    }
}
