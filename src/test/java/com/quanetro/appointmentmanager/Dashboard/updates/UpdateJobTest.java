/*
 * Drives Dashboard's Update button end to end against a JDK HttpServer on the loopback address.
 * serveSite must run before each test and stopSite after, since VERSION_URLS is a shared static
 * array that would otherwise keep pointing at a stopped server. The update work runs on background
 * threads and posts results to the main looper, so every check waits through await, which idles
 * the looper and polls. The tests cover an offer that is downloaded and installed (first with
 * installs from the app refused, then allowed), an up-to-date toast, and a refused connection
 * reported as a toast.
 */
package com.quanetro.appointmentmanager.Dashboard.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.quanetro.appointmentmanager.Dashboard.Dashboard;
import com.quanetro.appointmentmanager.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The update job through Dashboard's Update button, against stubs/update-site served from
 * 127.0.0.1 (UpdateConfig.VERSION_URLS[0] is pointed at it for the test and restored after).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    private static final File SITE = new File("stubs/update-site");
    private HttpServer server;
    private String vendorUrl;
    private Dashboard dashboard;

    @Before
    public void serveSite() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress(); backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path maps directly onto the site folder: /version.json reads
            // stubs/update-site/version.json.
            File file = new File(SITE, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 tells HttpServer there is no body; any path that is not a regular
            // file, directories included, gets 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The original is saved so stopSite can put it back after the test.
        vendorUrl = UpdateConfig.VERSION_URLS[0];
        UpdateConfig.VERSION_URLS[0] =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json";
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    @After
    public void stopSite() {
        UpdateConfig.VERSION_URLS[0] = vendorUrl;
        server.stop(0);
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // These bytes are compared later with both the cached update.apk and what the content URI
        // yields.
        byte[] served = Files.readAllBytes(new File(SITE, "AppointmentManager-1.1.apk").toPath());
        File apk = new File(dashboard.getCacheDir(), "update.apk");
        ShadowPackageManager packages = shadowOf(dashboard.getPackageManager());

        // Installs from the app not allowed: the download lands, then the settings screen opens.
        packages.setCanRequestPackageInstalls(false);
        AlertDialog offer = tapUpdateForDialog();
        assertEquals("Version 1.1 Available",
                ((TextView) offer.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("• Stand-in release served by stubs/update-site\n"
                        + "• No real changes: its APK is a small test file\n",
                ((TextView) offer.findViewById(R.id.txtChanges)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click runs through the main looper; the progress dialog shows, fills and closes.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        // A progress of 100 after the dialog has closed shows the download ran to its end.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // getNextStartedActivity also removes the intent, so the later wait for a started activity
        // sees only the installer intent.
        Intent settings = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.quanetro.appointmentmanager", settings.getDataString());
        assertEquals("Enable 'Allow from this source' and then tap Update again.",
                ShadowToast.getTextOfLatestToast());

        // Allowed: Update again downloads anew and opens the package installer on the file.
        packages.setCanRequestPackageInstalls(true);
        // Deleting the first download makes the final byte comparison prove a fresh download;
        // delete returns true only if the file was there.
        assertTrue(apk.delete());
        tapUpdateForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued so the next line can take it.
        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent install = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Tests the read-permission bit by masking, since other flags may be set too.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.quanetro.appointmentmanager.fileprovider", uri.getAuthority());
        // Read through the descriptor: closing Robolectric's own stream needs java.io opened.
        try (InputStream in = new FileInputStream(
                dashboard.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor())) {
            assertArrayEquals(served, in.readAllBytes());
        }
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // Sets the installed version code to 2, so against the served version.json the app is
        // expected to count as current and no offer dialog appears.
        shadowOf(dashboard.getPackageManager())
                .getInternalMutablePackageInfo(dashboard.getPackageName()).setLongVersionCode(2);
        dashboard.findViewById(R.id.btnUpdate).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("App is up to date.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableSiteShowsTheError() throws Exception {
        // Binding a loopback socket finds a free port; it is closed when the try block ends, so
        // connecting to it is refused, giving the Connection refused text.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            UpdateConfig.VERSION_URLS[0] =
                    "http://127.0.0.1:" + closed.getLocalPort() + "/version.json";
        }
        dashboard.findViewById(R.id.btnUpdate).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    /** Taps Update and waits for the new update dialog. */
    private AlertDialog tapUpdateForDialog() throws InterruptedException {
        // Kept so the wait can tell a new dialog from one left over, such as the first pass's
        // offer on the second tap.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dashboard.findViewById(R.id.btnUpdate).performClick();
        // ProgressDialog is a kind of AlertDialog, so it is excluded or the download progress
        // could be taken for the offer.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until done holds; the update work runs on background threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; past it the assertion fails with the message timed out.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs the tasks the background threads posted to the main thread; the 20 ms
            // sleep then gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
