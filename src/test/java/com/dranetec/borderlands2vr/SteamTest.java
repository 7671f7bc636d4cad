/*
 * Tests the Steam download job and its launcher page, steered through a folder named by the
 * steam.folder property. The tests write accounts.txt, depot files under apps/991260/991261, an
 * approved file and tokens.txt there to choose how sign-in and download go. Each test starts the
 * job from the launcher page or directly. It then waits, through await, until the page's shown
 * state or the listener's last state reaches the one expected, and checks status texts, installed
 * bytes, notifications and the step log. The flows covered are QR, password with emailed code,
 * phone approval, refused sign-ins, a revoked saved sign-in, the free-space check and repair, a
 * missing exe and log rotation. One more test checks that ManifestIO round-trips a manifest
 * without closing its streams.
 */
package com.dranetec.borderlands2vr;

import static com.dranetec.borderlands2vr.SteamDownload.State.APPROVE;
import static com.dranetec.borderlands2vr.SteamDownload.State.DONE;
import static com.dranetec.borderlands2vr.SteamDownload.State.FAILED;
import static com.dranetec.borderlands2vr.SteamDownload.State.IDLE;
import static com.dranetec.borderlands2vr.SteamDownload.State.NEED_CODE;
import static com.dranetec.borderlands2vr.SteamDownload.State.SHOW_QR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.ImageView;

import in.dragonbra.javasteam.types.DepotManifest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SteamTest extends HostTest {
    /**
     * These two depot files are the ones compared byte for byte against GAME after each download.
     */
    static final String EXE = "Binaries/Win64/Borderlands2VR.exe";
    static final String LEVEL = "WillowGame/CookedPCConsole/Level.upk";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File steam;
    SteamDownload job;
    LauncherActivity launcher;
    /** The last state the job told its listener of, while no launcher follows it. */
    volatile SteamDownload.State told;

    @Before
    public void steam() throws Exception {
        steam = temp.newFolder("steam");
        // Set on every run; the log rotation test clears it so that connecting fails.
        System.setProperty("steam.folder", steam.getPath());
        // Each account line gives a name, a password, how the second step is done and an app id;
        // bob's emailed code is K7Q2P, and dave owns only app 440.
        write(new File(steam, "accounts.txt"), "alice secret none 991260\n"
                + "bob secret email:bob@example.com:K7Q2P 991260\ncarol secret approve 991260\ndave secret app:55AA 440\n");
        // (3 << 20) + 5 = 3,145,733 random bytes; the fixed seed 7 gives the same content on every
        // run.
        byte[] level = new byte[(3 << 20) + 5];
        new Random(7).nextBytes(level);
        write(depot(LEVEL), level);
        write(depot(EXE), "the game");
        grant();
        job = SteamDownload.get();
        // The listener may run off the test thread, which is why told is volatile.
        job.setListener(() -> told = job.state);
    }

    File depot(String path) {
        return new File(steam, "apps/991260/991261/" + path);
    }

    /** Waits until the launcher's page, or else the listener, has followed the job to state. */
    void await(SteamDownload.State state) throws InterruptedException {
        // Follows the launcher's shown state once a launcher exists, and the listener's state
        // before that.
        await(() -> (launcher != null ? launcher.shownState : told) == state);
    }

    void approve(String account) throws Exception {
        // Writing an account name here approves that account's pending sign-in.
        write(new File(steam, "approved"), account);
    }

    void assertInstalled() throws Exception {
        for (String path : new String[] {EXE, LEVEL})
            assertArrayEquals(path, Files.readAllBytes(depot(path).toPath()), Files.readAllBytes(new File(GAME, path).toPath()));
    }

    @Test
    public void qrSignInDownloadsTheGameUnderANotification() throws Exception {
        // Started with no job running, the service stops itself at once.
        assertTrue(shadowOf(Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        launcher = launch().get();
        click(launcher, "Sign in with a QR code instead");
        await(SHOW_QR);
        // A renewed challenge URL must redraw the QR, and the page has to show exactly job.qr.
        job.showQr("https://s.team/q/1/renewed");
        idle();
        boolean qrShown = false;
        for (int i = 0; i < launcher.page.getChildCount(); i++)
            qrShown |= launcher.page.getChildAt(i) instanceof ImageView
                    && ((BitmapDrawable) ((ImageView) launcher.page.getChildAt(i)).getDrawable()).getBitmap() == job.qr;
        assertTrue(qrShown);
        // The launcher asked for DownloadService; running it checks the foreground notification,
        // which opens the launcher when tapped.
        DownloadService service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(DownloadService.ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(LauncherActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());

        approve("alice");
        await(DONE);
        String shown = texts(launcher);
        assertTrue(shown, shown.contains("Borderlands 2 VR is downloaded.\n") && shown.contains("\u2714  Borderlands 2 VR found\n"));
        assertInstalled();
        // Another change callback after the job is done still shows the done text followed by
        // 100%.
        launcher.steamChanged();
        assertTrue(texts(launcher).contains("Borderlands 2 VR is downloaded.\n100%\n"));
        // The notification goes away once the download has ended.
        await(() -> shadowOf(notifications).size() == 0);
        String log = read(new File(app.getExternalFilesDir(null), "steam-log.txt"));
        // Each state change is logged as two spaces, the state name and a colon.
        for (String state : new String[] {"CONNECTING", "SHOW_QR", "LOGGING_IN", "CHECKING", "DOWNLOADING", "DONE"})
            assertTrue(state, log.contains("  " + state + ": "));

        click(launcher, "Sign out of Steam");
        assertFalse(SteamDownload.signedIn(app));
        assertNotNull(find(launcher, "Sign in with a QR code instead"));
    }

    @Test
    public void passwordSignInAsksAgainForAWrongEmailedCode() throws Exception {
        launcher = launch().get();
        ((EditText) find(launcher, "Steam account name")).setText("bob");
        // Without a password the job does not start and stays IDLE.
        click(launcher, "Sign in and download");
        assertEquals(IDLE, job.state);
        ((EditText) find(launcher, "Password")).setText("secret");
        click(launcher, "Sign in and download");
        await(NEED_CODE);
        assertTrue(job.status.contains("bob@example.com"));
        // An empty code is not sent, so codeAnswer is still pending.
        click(launcher, "Send code");
        assertFalse(job.codeAnswer.isDone());
        EditText code = find(launcher, "Code");
        code.setText("WRONG");
        click(launcher, "Send code");
        await(() -> job.status.startsWith("That code was wrong."));
        // Spaces are trimmed and case is ignored, so " k7q2p " matches K7Q2P.
        code.setText(" k7q2p ");
        click(launcher, "Send code");
        await(DONE);
        assertInstalled();
    }

    @Test
    public void phoneApprovalFollowsAStoppedSignIn() throws Exception {
        job.startQr(app, LauncherActivity.GAME_DIR);
        await(SHOW_QR);
        // The locks of the run about to be cancelled are kept so the end of the test can check
        // they were released.
        WifiManager.WifiLock stoppedWifi = job.wifi;
        PowerManager.WakeLock stoppedWake = job.wake;
        job.cancel();
        job.startWithPassword(app, LauncherActivity.GAME_DIR, "carol", "secret");
        await(APPROVE);
        launcher = launch().get();
        assertEquals(APPROVE, job.state);
        click(launcher, "Stop");
        // Stop turns APPROVE into FAILED with a message that the next start resumes.
        assertEquals(FAILED, job.state);
        assertEquals("Stopped. Start again to continue where it left off.", job.status);

        job.startWithPassword(app, LauncherActivity.GAME_DIR, "carol", "secret");
        await(APPROVE);
        approve("carol");
        await(DONE);
        assertInstalled();
        assertFalse(stoppedWifi.isHeld() || stoppedWake.isHeld());
    }

    @Test
    public void refusedSignIns() throws Exception {
        job.startWithPassword(app, LauncherActivity.GAME_DIR, "alice", "wrong");
        await(FAILED);
        assertEquals("Steam sign-in did not finish: wrong account name or password.", job.status);

        job.startWithPassword(app, LauncherActivity.GAME_DIR, "dave", "secret");
        await(NEED_CODE);
        // Lower case 55aa passes for dave's 55AA, but the account has no licence for 991260, so
        // the download fails.
        job.submitCode("55aa");
        await(FAILED);
        assertEquals("Download failed: This Steam account has no licence for app 991260.", job.status);
    }

    @Test
    public void theSavedSignInIsUsedUntilSteamRevokesIt() throws Exception {
        // Approving first lets the QR sign-in finish without waiting and saves the sign-in used
        // later by repair.
        approve("alice");
        job.startQr(app, LauncherActivity.GAME_DIR);
        await(DONE);
        launcher = launch().get();
        click(launcher, "Check and repair from Steam");
        await(DONE);

        // Emptying tokens.txt makes the saved sign-in be refused; the job reports AccessDenied and
        // forgets it.
        write(new File(steam, "tokens.txt"), "");
        click(launcher, "Check and repair from Steam");
        await(FAILED);
        assertTrue(job.status.startsWith("Steam wants you to sign in again (AccessDenied)."));
        assertFalse(SteamDownload.signedIn(app));
        assertNotNull(find(launcher, "Sign in with a QR code instead"));
    }

    @Test
    public void aFreshDownloadNeedsSpaceAndASecondFetchesOnlyWhatIsDamaged() throws Exception {
        // With 5 GB free against about 11 GB needed, a fresh download is refused before anything
        // is fetched.
        space(5_000_000_000L);
        approve("alice");
        job.startQr(app, LauncherActivity.GAME_DIR);
        await(FAILED);
        assertEquals("Not enough space: Borderlands 2 VR needs about 11 GB, the headset has 5.0 GB free.", job.status);

        // Now the exe is damaged and the level is intact with an old timestamp; this run finishes
        // at the same 5 GB free.
        write(new File(GAME, EXE), "damaged");
        File level = new File(GAME, LEVEL);
        write(level, Files.readAllBytes(depot(LEVEL).toPath()));
        level.setLastModified(1_000_000_000_000L);
        job.startQr(app, LauncherActivity.GAME_DIR);
        await(DONE);
        assertInstalled();
        // The unchanged timestamp shows the intact level was not written again; only the damaged
        // exe was replaced.
        assertEquals(1_000_000_000_000L, level.lastModified());
    }

    @Test
    public void aDownloadWithoutTheExeFails() throws Exception {
        depot(EXE).delete();
        approve("alice");
        job.startQr(app, LauncherActivity.GAME_DIR);
        await(FAILED);
        assertEquals("The download ended without the game's exe. Start again to finish it.", job.status);
    }

    @Test
    public void theStepLogRotatesPast64KiB() throws Exception {
        File log = new File(app.getExternalFilesDir(null), "steam-log.txt");
        // A 65 KiB log is over the 64 KiB limit, so it moves whole to steam-log.old.txt and the
        // new log starts with this failure.
        write(log, new byte[65 * 1024]);
        System.clearProperty("steam.folder");
        job.startQr(app, LauncherActivity.GAME_DIR);
        await(FAILED);
        assertEquals("Lost the connection to Steam. Start again to continue.", job.status);
        assertEquals(65 * 1024, new File(log.getParent(), "steam-log.old.txt").length());
        assertTrue(read(log).contains("  FAILED: Lost the connection to Steam."));
    }

    @Test
    public void aManifestReadsBackAndTheStreamsStayOpen() throws Exception {
        boolean[] closed = new boolean[1];
        // close is overridden on both streams to record whether ManifestIO closes them; the test
        // needs them left open.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override public void close() { closed[0] = true; }
        };
        ManifestIO.serialize(new DepotManifest(List.of(new DepotManifest.FileData("Binaries\\Win64\\Borderlands2VR.exe", 8, new byte[20]))), out);
        DepotManifest back = ManifestIO.deserialize(DepotManifest.Companion, new ByteArrayInputStream(out.toByteArray()) {
            @Override public void close() { closed[0] = true; }
        });
        assertEquals("Binaries\\Win64\\Borderlands2VR.exe", back.files.get(0).name);
        assertEquals(8, back.files.get(0).size);
        assertFalse(closed[0]);
    }
}
