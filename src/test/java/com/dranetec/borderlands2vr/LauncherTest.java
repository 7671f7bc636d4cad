/*
 * Drives the launcher activity through whole user flows on the device that HostTest sets up. The
 * tests check the first page and the settings file it writes, one-time checks keyed on marker
 * lines in that file, and the file-access request that leads to making the game folder once. They
 * also cover finding a complete game and launching it, the splash image covering the backdrop, VR
 * settings and game improvements lasting across starts, and crash reports shown at the next start.
 * The last test checks menu music cut from the game's Wwise pack. akpk builds a one-stream pack
 * for that test, and slide moves a SeekBar the way a touch does.
 */
package com.dranetec.borderlands2vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode gives real bitmaps and image matrices, which the splash test measures.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends HostTest {

    @Test
    public void opensOnThePlayPageAndWritesTheSettings() throws Exception {
        // The manifest's launcher intent has to resolve to LauncherActivity, since launch() and
        // the device start the app through it.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());
        LauncherActivity launcher = launch().get();
        String shown = texts(launcher);
        for (String text : new String[] {"Play", "VR Settings", "Game Improvements", "Port by ExamplePorter", "Game files"})
            assertTrue(text, shown.contains(text + "\n"));
        assertNotNull(launcher.own.badge);
        // The first start writes the defaults, including the two marker lines BL2VR_Q3_04 and
        // BL2VR_IMPROVEMENTS_04.
        String file = read(settingsFile());
        for (String line : new String[] {"BL2VR_RES_SCALE=0.75", "BL2VR_SPRINT=1", "BL2VR_HAND_LOOT=0", "BL2VR_Q3_04=1", "BL2VR_IMPROVEMENTS_04=1"})
            assertTrue(line, file.contains(line + "\n"));
    }

    @Test
    public void oneTimeChecksRunOnlyOnAFileWithoutTheirMarkers() throws Exception {
        // A file with no markers: the asserts show 90 Hz turned into 72, sprint 0 into 1, hand
        // loot 1 into 0, and HUD 0.60 into 1.00 by the one-time checks.
        write(settingsFile(), "BL2VR_RES_SCALE=1.00\nBL2VR_UPSCALE=0\nBL2VR_REFRESH=90\nBL2VR_SPRINT=0\nBL2VR_HAND_LOOT=1\nBL2VR_HUD_SCALE=0.60\n");
        LauncherActivity launcher = launch().get();
        assertEquals("72", launcher.settings.get("BL2VR_REFRESH"));
        assertEquals("1", launcher.settings.get("BL2VR_SPRINT"));
        assertEquals("0", launcher.settings.get("BL2VR_HAND_LOOT"));
        assertEquals("1.00", launcher.settings.get("BL2VR_HUD_SCALE"));

        // With both markers present, the same values stay: 90 Hz is shown, sprint stays 0 and HUD
        // 0.60 is written back as it was.
        write(settingsFile(), "BL2VR_Q3_04=1\nBL2VR_IMPROVEMENTS_04=1\nBL2VR_RES_SCALE=1.00\nBL2VR_UPSCALE=0\n"
                + "BL2VR_REFRESH=90\nBL2VR_SPRINT=0\nBL2VR_HUD_SCALE=0.60\n");
        launcher = launch().get();
        assertTrue(texts(launcher).contains("render scale 1.00, 90 Hz"));
        assertEquals("0", launcher.settings.get("BL2VR_SPRINT"));
        assertTrue(read(settingsFile()).contains("BL2VR_HUD_SCALE=0.60\n"));
    }

    @Test
    public void asksForFileAccessThenMakesTheGameFolderOnce() throws Exception {
        ActivityController<LauncherActivity> controller = launch();
        LauncherActivity launcher = controller.get();
        // Before access is granted, a cross-marked status is shown and the Steam download button
        // is hidden.
        assertNotNull(find(launcher, "\u2716  File access not allowed yet"));
        assertNull(find(launcher, "Download from Steam"));
        click(launcher, "Allow file access");
        // The click opens the system's all-files access screen for this package only; the game
        // folder is not made yet.
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(GAME.exists());

        grant();
        // Pausing and resuming reruns the launcher's checks, as returning from system settings
        // does.
        controller.pause().resume();
        String shown = texts(launcher);
        assertTrue(shown, shown.contains("\u2714  File access allowed\n") && shown.contains("Download from Steam\n")
                && shown.contains("Free space on the headset: 100.0 GB"));
        // Once access is allowed, the folder is made with a note that names where the exe belongs.
        File note = new File(GAME, "PUT YOUR GAME FILES HERE.txt");
        assertTrue(read(note).contains(LauncherActivity.GAME_DIR + "/Binaries/Win64/Borderlands2VR.exe"));
        // Overwriting the note and resuming again keeps "mine", which shows the note is written
        // only when it is missing.
        write(note, "mine");
        controller.pause().resume();
        assertEquals("mine", read(note));
    }

    @Test
    public void findsTheGameOnlyWhenCompleteAndLaunchesIt() throws Exception {
        grant();
        // Only the exe is written, so the game is incomplete and launching stays disabled.
        write(new File(GAME, "Binaries/Win64/Borderlands2VR.exe"), "exe");
        ActivityController<LauncherActivity> controller = launch();
        LauncherActivity launcher = controller.get();
        assertNotNull(find(launcher, "\u2716  Borderlands 2 VR not found"));
        assertFalse(find(launcher, "LAUNCH GAME").isEnabled());
        new File(GAME, "WillowGame/CookedPCConsole").mkdirs();
        // While the job is DOWNLOADING, a complete folder still reads as not found; it is found
        // only once the job is IDLE again.
        SteamDownload.get().state = SteamDownload.State.DOWNLOADING;
        controller.pause().resume();
        assertNotNull(find(launcher, "\u2716  Borderlands 2 VR not found"));
        SteamDownload.get().state = SteamDownload.State.IDLE;
        controller.pause().resume();
        assertNotNull(find(launcher, "\u2714  Borderlands 2 VR found"));

        // A value changed only in memory must reach the file when the game is launched.
        launcher.settings.put("BL2VR_REFRESH", "90");
        click(launcher, "LAUNCH GAME");
        assertTrue(read(settingsFile()).contains("BL2VR_REFRESH=90\n"));
        // The game starts as NativeActivity in a new, cleared task on display 0, and the launcher
        // finishes itself.
        ShadowActivity.IntentForResult game = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(new ComponentName(app, "android.app.NativeActivity"), game.intent.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.intent.getFlags());
        assertEquals(0, ActivityOptions.fromBundle(game.options).getLaunchDisplayId());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theSplashCoversTheBackdropWhileTheGameIsThere() throws Exception {
        grant();
        game();
        // A 64×36 PNG is written to SPLASH so the launcher has a splash to show.
        new File(LauncherActivity.SPLASH).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(LauncherActivity.SPLASH)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<LauncherActivity> controller = launch();
        ImageView art = controller.get().art;
        assertNotNull(((BitmapDrawable) art.getDrawable()).getBitmap());
        float[] m = new float[9];
        art.getImageMatrix().getValues(m);
        // The drawn size is the image size times the matrix scale; the asserts require it to cover
        // the view on both axes, start at or left of x = 0 and be centred vertically. For
        // instance, a 1280×720 view gives scale 20 and both offsets 0.
        float width = m[Matrix.MSCALE_X] * 64, height = m[Matrix.MSCALE_Y] * 36;
        assertTrue(art.getWidth() > 0 && width >= art.getWidth() && height >= art.getHeight());
        assertTrue(m[Matrix.MTRANS_X] <= 0);
        assertEquals((art.getHeight() - height) / 2, m[Matrix.MTRANS_Y], 0.01f);

        // Removing CookedPCConsole makes the game incomplete, and the resume clears the backdrop
        // bitmap.
        delete(new File(GAME, "WillowGame/CookedPCConsole"));
        controller.pause().resume();
        assertNull(((BitmapDrawable) art.getDrawable()).getBitmap());
    }

    @Test
    public void vrSettingsAreWrittenReadBackAndReset() throws Exception {
        LauncherActivity launcher = launch().get();
        click(launcher, "VR Settings");
        // Each click changes one choice and writes it; "High" is saved as an ini line,
        // TextureQuality=0, in the same file as the BL2VR_ keys.
        click(launcher, "90 Hz");
        click(launcher, "High");
        click(launcher, "Dynamic shadows");
        // A slider progress of 2 from the 75% default is saved as BL2VR_RES_SCALE=0.60.
        slide(launcher, "Render scale: 75%", 2);
        String file = read(settingsFile());
        for (String line : new String[] {"BL2VR_REFRESH=90", "ini [SystemSettings] TextureQuality=0",
                "ini [SystemSettings] DynamicShadows=True", "BL2VR_RES_SCALE=0.60"})
            assertTrue(line, file.contains(line + "\n"));

        // A fresh launch reads the file back, and the Play page summary shows the saved scale and
        // refresh rate.
        launcher = launch().get();
        assertTrue(texts(launcher).contains("render scale 0.60, 90 Hz"));
        click(launcher, "VR Settings");
        // Reset writes the defaults back at once: 72 Hz, dynamic shadows off, and the slider label
        // at 75% again.
        click(launcher, "Reset to default settings");
        file = read(settingsFile());
        assertTrue(file.contains("BL2VR_REFRESH=72\n") && file.contains("ini [SystemSettings] DynamicShadows=False\n"));
        assertNotNull(find(launcher, "Render scale: 75%"));
    }

    @Test
    public void improvementChoicesLastAcrossStarts() throws Exception {
        // The markers are present, so the one-time checks leave hand loot at 1; the disabled
        // "coming soon" option still ends up saved as 0.
        write(settingsFile(), "BL2VR_Q3_04=1\nBL2VR_IMPROVEMENTS_04=1\nBL2VR_HAND_LOOT=1\n");
        LauncherActivity launcher = launch().get();
        click(launcher, "Game Improvements");
        // page holds the views of the page now shown, and the heading comes first.
        assertTrue(texts(launcher.page).startsWith("Game Improvements\n"));
        click(launcher, "Sprinting");
        // Six steps on this slider are saved as BL2VR_HUD_SCALE=0.80.
        slide(launcher, "HUD size (with Tighter HUD on): 100%", 6);
        assertFalse(find(launcher, "Pick up loot by hand  (coming soon)").isEnabled());
        assertFalse(find(launcher, "Magazine on the hip  (coming soon)").isEnabled());
        String file = read(settingsFile());
        for (String line : new String[] {"BL2VR_SPRINT=0", "BL2VR_HUD_SCALE=0.80", "BL2VR_HAND_LOOT=0", "BL2VR_HIP_MAG=0"})
            assertTrue(line, file.contains(line + "\n"));

        launcher = launch().get();
        assertEquals("0", launcher.settings.get("BL2VR_SPRINT"));
        assertEquals("0.80", launcher.settings.get("BL2VR_HUD_SCALE"));
    }

    @Test
    public void aCrashIsReportedAtTheNextStartUntilHidden() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        LauncherActivity.crashHook = false;
        launch();
        try {
            // Calls the installed default handler as an uncaught exception on a thread would; the
            // finally restores the earlier handler for the rest of the run.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        File crash = new File(app.getExternalFilesDir(null), "launcher-crash.txt");
        // The handler leaves the stack trace in launcher-crash.txt for the next start to show.
        assertTrue(read(crash).contains("java.lang.IllegalStateException: boom"));

        LauncherActivity launcher = launch().get();
        // Hiding the notice removes it from the page and moves the report to
        // launcher-crash.txt.old.
        click(launcher, "OK, hide this");
        assertNull(find(launcher, "The launcher closed last time"));
        assertFalse(crash.exists());
        assertTrue(new File(crash.getPath() + ".old").isFile());
    }

    @Test
    public void menuMusicIsMadeFromThePackOnceAndPlaysWhileInFront() throws Exception {
        grant();
        game();
        byte[] theme = "OggS menu theme".getBytes(StandardCharsets.UTF_8);
        File pack = new File(GAME, "WillowGame/CookedPCConsole/Audio_Streaming.pck");
        File ogg = new File(GAME, "launcher-music.ogg");
        // A stream id of 12345 is not the menu theme, so cutting the music fails and sets
        // musicFailed.
        write(pack, akpk(12345, theme));
        ActivityController<LauncherActivity> controller = launch();
        await(() -> LauncherActivity.musicFailed);
        // Even with the right id now in the pack, no new attempt is made while musicFailed is set.
        write(pack, akpk((int) MusicMaker.MENU_THEME, theme));
        controller.pause().resume();
        assertFalse(controller.get().musicMaking);
        assertNull(controller.get().music);

        // Clearing the flag lets the next resume try again; the ogg written out must equal the
        // stream's bytes exactly.
        LauncherActivity.musicFailed = false;
        controller.pause().resume();
        await(() -> controller.get().music != null);
        assertArrayEquals(theme, Files.readAllBytes(ogg.toPath()));
        assertTrue(controller.get().music.isPlaying());
        // Pausing drops the player, so music plays only while the launcher is in front.
        controller.pause();
        assertNull(controller.get().music);

        // Once launcher-music.ogg exists the pack is no longer needed, and resume plays from the
        // saved file.
        pack.delete();
        controller.resume();
        assertTrue(controller.get().music.isPlaying());
    }

    /** A Wwise pack with one stream, its data at block 4 of 16 bytes. */
    static byte[] akpk(int id, byte[] data) {
        // 64 header bytes and then the data, all little-endian as the pack format is read.
        ByteBuffer pack = ByteBuffer.allocate(64 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        pack.put("AKPK".getBytes(StandardCharsets.US_ASCII)).putInt(48).putInt(1).putInt(4).putInt(4).putInt(24);
        // The single entry holds the id, a block size of 16, the data length and start block 4,
        // which puts the data at byte 4 × 16 = 64.
        pack.putInt(0).putInt(0).putInt(1).putInt(id).putInt(16).putInt(data.length).putInt(4).putInt(0);
        pack.position(64);
        return pack.put(data).array();
    }

    /** Moves the slider under label by that many steps and lets go, as a hand does. */
    static void slide(LauncherActivity launcher, String label, int progress) {
        // Each slider sits right after its label in page, so it is found at the label's index plus
        // one.
        SeekBar bar = (SeekBar) launcher.page.getChildAt(launcher.page.indexOfChild(find(launcher, label)) + 1);
        bar.setProgress(progress);
        // setProgress does not report a touch ending, so the stop-tracking callback is called by
        // hand to make the launcher save the value.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}
