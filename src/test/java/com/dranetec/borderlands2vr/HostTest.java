/*
 * Sets up the device for the launcher tests and gives them shared helpers. Before the class, any
 * real game folder at GAME_DIR is renamed aside, and after the class it is put back, so each test
 * can delete and rebuild GAME freely. Before each test, device() resets the static and device
 * state: shared storage, a 60-second media length for every source, all-files access not yet
 * granted, 100 GB free, no game folder, no current Steam job and no music failure. The other
 * helpers launch the activity from its launcher intent, walk the view tree to read texts and find
 * views, and read, write and delete files.
 */
package com.dranetec.borderlands2vr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/** The device's part, and the launcher started from its launcher intent, for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * The real game folder the launcher looks in, which the tests fill and empty.
     */
    static final File GAME = new File(LauncherActivity.GAME_DIR);
    /**
     * Holds the user's own game folder while the tests run.
     */
    static final File ASIDE = new File(LauncherActivity.GAME_DIR + ".before-tests");
    Application app;

    @BeforeClass
    public static void putAside() {
        // Skips the rename when ASIDE already exists, so a copy left there earlier is kept instead
        // of being replaced.
        if (GAME.exists() && !ASIDE.exists()) GAME.renameTo(ASIDE);
    }

    @AfterClass
    public static void putBack() throws Exception {
        // Test leftovers are removed first so that ASIDE can be renamed back onto a free path.
        delete(GAME);
        if (ASIDE.exists()) ASIDE.renameTo(GAME);
    }

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated/0");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // MODE_DEFAULT leaves all-files access not granted, so tests that need storage must call
        // grant() first.
        access(AppOpsManager.MODE_DEFAULT);
        space(100_000_000_000L);
        delete(GAME);
        // The Steam job is static and outlives a test, so it is dropped here to keep one test's
        // download state out of the next.
        SteamDownload.current = null;
        // This static flag stops music retries, so it is cleared to let each test start from a
        // clean state.
        LauncherActivity.musicFailed = false;
    }

    @After
    public void clean() throws Exception {
        delete(GAME);
    }

    /** All-files access, as the user grants it in system settings. */
    void grant() {
        access(AppOpsManager.MODE_ALLOWED);
    }

    void access(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    static void space(long bytes) {
        // Bytes are turned into StatFs blocks; total, free and available are all set to the same
        // count, so /sdcard reads as an empty disk of that size.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/sdcard", blocks, blocks, blocks);
    }

    ActivityController<LauncherActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through creation to resumed and visible, so its views can be
        // read and clicked straight away.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    File settingsFile() {
        return new File(app.getExternalFilesDir(null), "launcher.txt");
    }

    void game() throws Exception {
        // The exe together with the CookedPCConsole folder is what the launcher counts as a
        // complete game; the exe alone reads as not found.
        write(new File(GAME, "Binaries/Win64/Borderlands2VR.exe"), "exe");
        new File(GAME, "WillowGame/CookedPCConsole").mkdirs();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until done, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 turns of 20 ms give the ten seconds; each turn idles the main looper so work posted
        // from background threads can run and change state.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the condition never held; the last idle runs anything posted just as
        // it became true.
        assertTrue(done.getAsBoolean());
        idle();
    }

    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Each text ends with a newline, in depth-first order, so tests can match "text\n" and
        // avoid matching a longer text that only starts the same way.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The view showing text (or with it as hint), or null. */
    static <T extends View> T find(View view, String text) {
        // A view matches on its whole text or its hint; the first match in depth-first order is
        // returned, unchecked, as the caller's type.
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        // If no view shows the text, find returns null and this throws, which fails the test; the
        // idle then runs what the click posted.
        find(activity, text).performClick();
        idle();
    }

    static void write(File file, String text) throws Exception {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(File file, byte[] data) throws Exception {
        // Parent folders are made first, so callers can write deep paths such as Binaries/Win64 in
        // one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // delete on a missing path just returns false.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
