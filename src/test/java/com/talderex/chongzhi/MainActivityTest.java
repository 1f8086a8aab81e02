/*
 * Drives MainActivity under Robolectric and checks what a user sees: the ten feature rows, the
 * config file written at launch, the install-permission dialog and its trip to settings, and the
 * APK download. Download tests serve files from a temporary folder through DownloadServer over
 * HTTPS, which answers 404 for files that are absent. They then pump the main looper until the
 * download button is enabled again. The server is kept in a field so the After method can stop it
 * even when an assertion fails. Toasts and started intents are read back from Robolectric shadows.
 */
package com.talderex.chongzhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsServer;

import downloads.DownloadServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Toast text expected when the button is tapped again while a download is already running.
     */
    private static final String BUSY = "\u6b63\u5728\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019...";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private HttpsServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void allowInstalls(Activity activity) {
        // Makes the shadow package manager report that this app may request package installs, so a
        // tap goes straight to the download instead of the dialog.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Taps the button and runs the main thread until the download has ended. */
    private Button downloadWith(MainActivity activity, Runnable tap) throws Exception {
        server = DownloadServer.start(served.getRoot().toPath());
        Button button = activity.findViewById(R.id.btnDownload);
        tap.run();
        // Each pass sleeps 50 ms and then runs queued main-thread work, so 600 passes wait for
        // about 30 seconds at most; the button staying disabled past that fails the assertion
        // below.
        for (int i = 0; i < 600 && !button.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
        return button;
    }

    @Test
    public void launchListsTheTenFeatures() {
        LinearLayout rows = launch().findViewById(R.id.llFeatureContainer);
        int[] icons = {R.drawable.ic_feature_circle, R.drawable.ic_feature_person, R.drawable.ic_feature_star,
                R.drawable.ic_feature_paw, R.drawable.ic_feature_hammer, R.drawable.ic_feature_bag,
                R.drawable.ic_feature_sparkles, R.drawable.ic_feature_map, R.drawable.ic_feature_gift,
                R.drawable.ic_feature_bolt};
        // The array is sized from the real child count, so an extra or missing row also fails the
        // comparison with the ten expected icons.
        int[] shown = new int[rows.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            ImageView icon = rows.getChildAt(i).findViewById(R.id.ivIcon);
            // Icons are compared by the resource id their drawable was created from, in row order.
            shown[i] = shadowOf(icon.getDrawable()).getCreatedFromResId();
        }
        assertArrayEquals(icons, shown);
        View first = rows.getChildAt(0);
        assertEquals("\u7b49\u7ea7\u4e0a\u9650150\u7ea7", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("\u9636\u68af\u7ecf\u9a8c\u8bbe\u5b9a\uff0c\u5347\u7ea7\u66f4\u52a0\u5e73\u6ed1",
                ((TextView) first.findViewById(R.id.tvDesc)).getText().toString());
        View last = rows.getChildAt(9);
        assertEquals("\u9b54\u6cd5\u66b4\u51fb", ((TextView) last.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("\u5143\u7d20\u9b54\u6cd5\u6280\u80fd\u6709\u51e0\u7387\u89e6\u53d1\u66b4\u51fb\u4f24\u5bb3",
                ((TextView) last.findViewById(R.id.tvDesc)).getText().toString());
    }

    @Test
    public void launchWritesTheConfigFile() throws Exception {
        // The file is written during launch alone; no button is tapped first.
        File config = new File(launch().getExternalFilesDir(null), "customConfig.txt");
        assertEquals("cdnUrl|https://cdn.example/android/\nserverUrl|http://game.example\nserverZone|3",
                new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutTheRightTheDialogLeadsToSettingsAndBack() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the intent also removes it from the shadow's queue, which lets the null check
        // further down show that the negative button started nothing new.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.talderex.chongzhi", settings.getDataString());

        activity.findViewById(R.id.btnDownload).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // Install rights were never allowed here, so a cancelled return from settings must end
        // with the refusal toast and the progress card hidden.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("\u672a\u6388\u4e88\u5b89\u88c5\u6743\u9650", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.cardProgress).getVisibility());
    }

    @Test
    public void grantedInSettingsTheApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The 3,145,851-byte size is not a round number, and seed 7 makes the random content the
        // same on every run, so the byte-for-byte check below is reproducible.
        byte[] apk = new byte[3 * 1024 * 1024 + 123];
        new Random(7).nextBytes(apk);
        File app = served.newFolder("app");
        Files.write(new File(app, "cross.apk").toPath(), apk);
        MainActivity activity = launch();
        activity.findViewById(R.id.btnDownload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings intent is kept so the later result can be delivered against it.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;

        Button button = downloadWith(activity, () -> {
            // The right is granted before the result arrives, as it would be after a user allowed
            // it in settings.
            allowInstalls(activity);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            // The result itself starts the download, so this second tap lands while it is running
            // and must only show the busy toast.
            activity.findViewById(R.id.btnDownload).performClick();
            assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
        });

        // The file is fetched from app/cross.apk in the served folder and saved under the app's
        // external files directory as game_update.apk.
        File saved = new File(activity.getExternalFilesDir(null), "game_update.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tvProgressPercent)).getText().toString());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI from the app's file provider, together with a
        // read grant, rather than as a file path.
        assertEquals("content://com.talderex.chongzhi.fileprovider/files/game_update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After the download ends, the button shows its normal label again.
        assertEquals("\u4e0b\u8f7d\u5b89\u88c5\u8d77\u6e90\u9b54\u529bapp", button.getText().toString());
    }

    @Test
    public void aMissingFileEndsInTheFailureToast() throws Exception {
        MainActivity activity = launch();
        allowInstalls(activity);
        // No app/cross.apk was placed in the served folder, so the server answers 404 and the
        // toast carries that status code.
        downloadWith(activity, () -> activity.findViewById(R.id.btnDownload).performClick());
        assertEquals("\u4e0b\u8f7d\u5931\u8d25: \u670d\u52a1\u5668\u54cd\u5e94\u9519\u8bef: 404", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.cardProgress).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
