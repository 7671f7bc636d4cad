/*
 * Builds the whole launcher screen in code and keeps the player's settings in a key=value map that
 * is saved to launcher.txt after every change. onCreate fills the map from defaults, then from the
 * file, applies a one-time check and, once, fixed improvement values, and builds a fixed frame of
 * backdrop, splash, byline and a right-hand panel with three tabs. show() empties and refills the
 * scrolling page, so every control that changes what is displayed calls it again. The Play page
 * checks storage access and the game files, and follows the shared SteamDownload job through a
 * listener set in onResume. Launching saves the settings, starts the native game activity in a new
 * task and closes this one.
 */
package com.dranetec.borderlands2vr;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// The launcher screen, drawn entirely in code: a backdrop, and a panel with
// three pages, Play (game files, Steam download, launch), VR Settings and
// Game Improvements.
// Settings live in launcher.txt.
public class LauncherActivity extends Activity {

    // Save the trace of an uncaught exception to launcher-crash.txt, so the
    // next start can tell the user about it.
    static boolean crashHook;

    /**
     * Installs a process-wide handler that writes the crash report. The static flag keeps it to
     * one install per process: without it, each recreated Activity would wrap the previous handler
     * again and the report would be written once per layer.
     */
    void hookCrashes() {
        if (crashHook) return;
        crashHook = true;
        // The report path is resolved now, in the app's own external files folder, because the
        // handler runs later on whichever thread crashed.
        final File report = new File(getExternalFilesDir(null), "launcher-crash.txt");
        // The version is read now too, so the handler holds no reference to this Activity.
        final String version = versionName();
        // The current handler is captured before it is replaced, so the new one can pass the
        // exception on to it.
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // FileOutputStream truncates the file, so only the most recent crash is kept.
            try (PrintWriter out = new PrintWriter(new FileOutputStream(report))) {
                out.println("Borderlands 2 VR Standalone launcher "
                        + version
                        + " closed: " + new Date()
                        + ", " + Build.MODEL
                        + ", Android " + Build.VERSION.RELEASE
                        + ", thread " + t.getName());
                e.printStackTrace(out);
            } catch (Throwable ignored) {
                // A crash reporter that can crash would hide the real crash.
            }
            // Hand on to the previous handler, so the process dies the way it
            // would have anyway.
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    /**
     * Any failure to read the package info yields "?", so the first line of the crash report is
     * still written.
     */
    String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Fixed absolute paths under shared storage; every file check, the folder note and the music
     * all build on GAME_DIR.
     */
    static final String SPLASH = "/sdcard/Borderlands2VR/WillowGame/Splash/PC/Splash.bmp";
    static final String GAME_DIR = "/sdcard/Borderlands2VR";

    /**
     * ARGB colours shared by the panel, tabs, buttons, the backdrop and the row helpers.
     */
    static final int PANEL = 0xD0101418;
    static final int YELLOW = 0xFFFFC82C;
    static final int CYAN = 0xFF2FE0F0;
    static final int TEXT = 0xFFF2F2F2;
    static final int DIM = 0xFFB0B4B8;

    ImageView art;
    LinearLayout page;
    Button[] tabs;
    /**
     * steamBar, steamStatus and steamDetail are reassigned only by steamSection, and steamChanged
     * updates whichever views they point at.
     */
    ProgressBar steamBar;
    TextView steamStatus;
    /**
     * The download state the current page was built for; steamChanged compares against it to
     * choose between a full rebuild and an in-place update.
     */
    SteamDownload.State shownState;
    TextView steamDetail;
    MediaPlayer music;
    boolean musicMaking;
    /**
     * Static, so a failed attempt to make the theme survives Activity recreation and is not
     * repeated until the process restarts.
     */
    static boolean musicFailed;
    OwnBackground own;
    int tab;
    /**
     * True only while the ImageView holds a decoded splash; setArt uses it to do nothing when
     * availability has not changed.
     */
    boolean artShown;
    /**
     * Lets the background music callback start playback only while the Activity is in the
     * foreground.
     */
    boolean resumed;
    /**
     * Insertion order is kept, so save() writes keys in the order defaults() first put them,
     * followed by any extra keys that came from the file.
     */
    final Map<String, String> settings = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        hookCrashes();
        // Defaults go in first and load() overwrites them, so keys absent from the file keep their
        // default values.
        defaults(settings, false);
        load();
        // A one-time check gated by a marker key. When the stored picture values are exactly 1.00,
        // 0 and 90, the picture defaults are put back, while improvement and HUD values are kept
        // because overwrite is false. The marker is then saved so the check never runs again.
        if (!"1".equals(settings.get("BL2VR_Q3_04")))
        {
            final boolean wasOurs =
                    "1.00".equals(settings.get("BL2VR_RES_SCALE"))
                    && "0".equals(settings.get("BL2VR_UPSCALE"))
                    && "90".equals(settings.get("BL2VR_REFRESH"));
            if (wasOurs) defaults(settings, false);
            settings.put("BL2VR_Q3_04", "1");
            save();
        }
        // Once, gated by its own marker, the improvement switches are forced to their fixed
        // values and the HUD size to 1.00, whatever the file held; later choices are kept.
        if (!"1".equals(settings.get("BL2VR_IMPROVEMENTS_04")))
        {
            for (String key : READY_IMPROVEMENTS) settings.put(key, "1");
            for (String key : LOCKED_IMPROVEMENTS) settings.put(key, "0");
            settings.put("BL2VR_HUD_SCALE", "1.00");
            settings.put("BL2VR_IMPROVEMENTS_04", "1");
            save();
        }

        // FrameLayout stacks children in the order added: backdrop, splash, byline, then the panel
        // on top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        own = new OwnBackground(this);
        root.addView(own, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The game's own splash, shown once the game files are there and the
        // bitmap decodes; placed by placeArt().
        art = new ImageView(this);
        // MATRIX scaling makes the ImageView use the matrix that placeArt builds instead of its
        // own fit.
        art.setScaleType(ImageView.ScaleType.MATRIX);
        // The view's size is known only after layout, so the splash is placed again on every
        // layout change.
        art.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> placeArt());
        root.addView(art, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView byline = new TextView(this);
        byline.setText("Port by ExamplePorter");
        byline.setTextSize(9);
        byline.setTextColor(0xB0FFFFFF);
        byline.setShadowLayer(3, 0, 1, 0xFF000000);
        FrameLayout.LayoutParams credit = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM);
        credit.setMargins(dp(8), 0, 0, dp(6));
        root.addView(byline, credit);

        // The panel on the right, holding the tabs and the page.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(16), dp(20), dp(16));
        panel.setBackground(round(PANEL, 18));
        // Width 520dp plus 16dp margins on both sides gives the 552dp panel footprint that
        // placeArt and OwnBackground subtract from the screen width.
        FrameLayout.LayoutParams card = new FrameLayout.LayoutParams(
                dp(520), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END);
        card.setMargins(dp(16), dp(16), dp(16), dp(16));
        root.addView(panel, card);

        // The field tabs keeps the buttons so show() can restyle them.
        LinearLayout tabRow = new LinearLayout(this);
        String[] names = {"Play", "VR Settings", "Game Improvements"};
        tabs = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            final int which = i;
            tabs[i] = flatButton(names[i]);
            tabs[i].setOnClickListener(v -> show(which));
            // Labels longer than 12 characters get weight 1.6: "Game Improvements" is wider than
            // "Play" and "VR Settings" (11), which get weight 1.
            tabRow.addView(tabs[i], new LinearLayout.LayoutParams(0, dp(44),
                    names[i].length() > 12 ? 1.6f : 1f));
        }
        panel.addView(tabRow);

        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, dp(12), 0, 0);
        scroll.addView(page);
        // Height 0 with weight 1 gives the scroll view all of the panel height left below the tab
        // row.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        // The Play page is built first; onResume rebuilds whatever tab is current.
        show(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Follow the download, and pick up game files that arrived while we
        // were away: the art can appear while this Activity is already there.
        SteamDownload.get().setListener(this::steamChanged);
        makeGameFolder();
        setArt();
        // The page is rebuilt on every resume so file access granted in system settings, or files
        // copied in meanwhile, show up at once.
        if (page != null) show(tab);
        startMusic();
    }

    @Override
    protected void onDestroy() {
        // Clears the callback set in onResume before the Activity goes away.
        SteamDownload.get().setListener(null);
        super.onDestroy();
    }

    /**
     * On Android 11 (API 30) and later, all-files access is required as well. The game counts as
     * found only when both the executable and the cooked content folder exist and no download is
     * running, so files still arriving are not treated as ready.
     */
    static boolean gameFound() {
        return (Build.VERSION.SDK_INT < 30
                || Environment.isExternalStorageManager())
                && new File(GAME_DIR + "/Binaries/Win64/Borderlands2VR.exe")
                .isFile()
                && new File(GAME_DIR + "/WillowGame/CookedPCConsole")
                .isDirectory()
                && !SteamDownload.get().busy();
    }

    // The game's own splash becomes the backdrop once the player's files are
    // there. Checked again on every resume: "not found" is the normal first
    // state and the art arrives only after the files do.
    void setArt() {
        // If the files are there but decoding fails, artShown stays false, so the next resume
        // tries again.
        boolean have = gameFound() && new File(SPLASH).isFile();
        if (have == artShown) return;
        Bitmap bmp = null;
        if (have) try {
            // Catching Throwable also covers an out-of-memory error from a large bitmap, leaving
            // bmp null.
            bmp = BitmapFactory.decodeFile(SPLASH);
        } catch (Throwable t) {}
        artShown = bmp != null;
        // A null bitmap clears the image when the files have gone away.
        art.setImageBitmap(bmp);
        placeArt();
    }

    // Scale the splash until it covers the view, centre it vertically, and
    // shift it left so its middle sits in the area left of the panel, never
    // so far that its left edge leaves the view.
    void placeArt() {
        // Until there is a drawable and a laid-out width there is nothing to scale; the layout
        // listener calls this again later.
        if (art.getDrawable() == null || art.getWidth() == 0) return;
        float vw = art.getWidth(), vh = art.getHeight();
        float iw = art.getDrawable().getIntrinsicWidth();
        float ih = art.getDrawable().getIntrinsicHeight();
        // Cover scale: the larger ratio fills both directions. A 1920x1080 view and a 1280x720
        // image give s = max(1.5, 1.5) = 1.5.
        float s = Math.max(vw / iw, vh / ih);

        // Width left of the panel, but never under 40% of the view. At density 1 and 1920 wide:
        // max(1368, 768) = 1368.
        float left = Math.max(vw - dp(552), vw * 0.40f);
        // Puts the point at 50.5% of the scaled width at the middle of that area. With the numbers
        // above: 684 - 1920 * 0.505 = -285.6.
        float target = (left / 2f) - s * iw * 0.505f;
        // Clamping to 0 or below means the image is only ever shifted left, so no gap opens at the
        // left edge.
        float dx = Math.min(0f, target);

        Matrix m = new Matrix();
        m.setScale(s, s);
        // Centres vertically; in the example (1080 - 1.5 * 720) / 2 = 0.
        m.postTranslate(dx, (vh - s * ih) / 2f);
        art.setImageMatrix(m);
    }

    // Create the game folder with a note on what goes in it. Needs all-files
    // access on Android 11 and later.
    void makeGameFolder() {
        // Without access the folder cannot be made; onResume calls this again after access is
        // granted.
        if (Build.VERSION.SDK_INT >= 30
                && !Environment.isExternalStorageManager()) return;
        File dir = new File(GAME_DIR);
        // If the folder is missing and cannot be created, nothing is written.
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        File note = new File(dir, "PUT YOUR GAME FILES HERE.txt");
        // The note is written once; an existing file is never overwritten.
        if (note.exists()) return;
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write(("Borderlands 2 VR Standalone\r\n"
                    + "\r\n"
                    + "Copy your own Borderlands 2 VR game folder (from Steam:"
                    + " steamapps\\common\\Borderlands 2 VR)\r\n"
                    + "into this folder, so that these exist:\r\n"
                    + "\r\n"
                    + "  " + GAME_DIR + "/Binaries/Win64/Borderlands2VR.exe\r\n"
                    + "  " + GAME_DIR + "/WillowGame/CookedPCConsole\r\n"
                    + "  " + GAME_DIR + "/Engine\r\n"
                    + "  " + GAME_DIR + "/DLC (if you have it)\r\n"
                    + "\r\n"
                    + "Then open the app again: the launcher shows \"Borderlands"
                    + " 2 VR found\".\r\n"
                    + "").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        // Cleared before stopping, so a music-maker result that arrives after the pause does not
        // start playback.
        resumed = false;
        stopMusic();
        super.onPause();
    }

    // Menu music: plays launcher-music.ogg from the game folder if it is there,
    // otherwise tries once to make it from the game's own audio pack.
    void startMusic() {
        // Nothing to do while a player exists or the theme is still being made.
        if (music != null || musicMaking) return;
        boolean granted = Build.VERSION.SDK_INT < 30
                || Environment.isExternalStorageManager();
        File ogg = new File(GAME_DIR + "/launcher-music.ogg");
        // Music is tied to the same conditions as the game: storage access and the executable
        // being present.
        if (!granted || !new File(GAME_DIR + "/Binaries/Win64/Borderlands2VR.exe").isFile()) return;
        // prepare() runs synchronously on this thread. On any failure stopMusic releases the
        // half-built player and leaves music null, so the next resume tries again.
        if (ogg.isFile()) try {
            music = new MediaPlayer();
            music.setDataSource(ogg.getPath());
            music.setLooping(true);
            music.setVolume(0.7f, 0.7f);
            music.prepare();
            music.start();
        } catch (Exception e) {
            stopMusic();
        } else if (!musicFailed
                && new File(GAME_DIR + "/WillowGame/CookedPCConsole/Audio_Streaming.pck").isFile()) {
            // Make the theme in the background; a non-zero result means it
            // failed, and it is not tried again this run.
            musicMaking = true;
            // The cache path is captured as a final for the worker thread.
            final String cache = getCacheDir().getPath();
            new Thread(() -> {
                final int result = MusicMaker.makeMenuTheme(GAME_DIR, cache);
                // The result is handed back to the main thread, so musicMaking, musicFailed and
                // the player are only touched there.
                runOnUiThread(() -> {
                    musicMaking = false;
                    // On success startMusic runs again and plays the file if it now exists.
                    if (result != 0) musicFailed = true;
                    else if (resumed && !isFinishing()) startMusic();
                });
            }, "music-maker").start();
        }
    }

    /**
     * stop() can throw when the player never reached a started state, so it is guarded; release()
     * always runs and null marks "not playing".
     */
    void stopMusic() {
        if (music == null) return;
        try { music.stop(); } catch (Exception ignored) {}
        music.release();
        music = null;
    }

    /**
     * Records the tab, highlights its button, and rebuilds the page from scratch. Every control
     * that changes what is displayed calls this again to redraw.
     */
    void show(int n) {
        tab = n;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == n ? 0xFF000000 : TEXT);
            tabs[i].setBackground(round(i == n ? YELLOW : 0x30FFFFFF, 10));
        }
        page.removeAllViews();
        // 0 builds the Play page, 2 Game Improvements, any other value VR Settings.
        if (n == 0) playPage(); else if (n == 2) improvementsPage(); else vrPage();
    }

    void playPage() {
        // Remember which state this page shows, for steamChanged(), before found reads it: a
        // change after this point rebuilds the page.
        shownState = SteamDownload.get().state;
        boolean granted = Build.VERSION.SDK_INT < 30
                || Environment.isExternalStorageManager();
        // The same test as gameFound(), kept here alongside granted because both drive the rows
        // below.
        boolean found = granted
                && new File(GAME_DIR + "/Binaries/Win64/Borderlands2VR.exe").isFile()
                && new File(GAME_DIR + "/WillowGame/CookedPCConsole").isDirectory()
                && !SteamDownload.get().busy();

        // If the last run left a crash trace, say so. The trace is renamed
        // only when dismissed, so there is always a file to send.
        File crash = new File(getExternalFilesDir(null), "launcher-crash.txt");
        // The notice stays until it is dismissed, since only the OK button moves the file away.
        if (crash.isFile()) {
            page.addView(heading("The launcher closed last time"));
            page.addView(note("Sorry! The reason was saved in Android/data/"
                    + getPackageName()
                    + "/files/launcher-crash.txt. Please send that file (and "
                    + "steam-log.txt next to it, if you were downloading) with "
                    + "your report so it can be fixed."));
            Button ok = bigButton("OK, hide this", 0xFF3A4048, TEXT);
            ok.setOnClickListener(v -> {
                // Any earlier .old is deleted first so the rename has a free name; then the page
                // is rebuilt without the notice.
                File old = new File(crash.getPath() + ".old");
                if (old.isFile()) old.delete();
                crash.renameTo(old);
                show(0);
            });
            page.addView(ok, lp(ViewGroup.LayoutParams.MATCH_PARENT, 44, 8));
        }

        page.addView(heading("Game files"));
        // The check row shows a tick or a cross depending on the boolean, alongside the matching
        // text.
        page.addView(check(granted, granted ? "File access allowed"
                : "File access not allowed yet"));
        if (!granted) {
            Button allow = bigButton("Allow file access", 0xFF3A4048, TEXT);
            allow.setOnClickListener(v -> {
                // Straight to this app's own page; the general list if that fails.
                try {
                    startActivity(new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(
                            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            });
            page.addView(allow, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52, 8));
        }
        page.addView(check(found, found ? "Borderlands 2 VR found"
                : "Borderlands 2 VR not found"));
        page.addView(note(found ? "In " + GAME_DIR : "Copy your own Borderlands 2"
                + " VR folder from your PC (Steam: steamapps\\common\\Borderlands 2 VR)"
                + " to " + GAME_DIR + " on the headset, so that "
                + GAME_DIR + "/Binaries/Win64/Borderlands2VR.exe exists."
                + " Or download it from your Steam account below."));

        // Without storage access the download section is left out, since it writes into GAME_DIR.
        if (granted) steamSection(found);

        page.addView(heading("Headset"));
        // Shows the raw stored strings, such as "render scale 0.75, 72 Hz".
        page.addView(note(headsetName()
                + "  -  render scale " + settings.get("BL2VR_RES_SCALE")
                + ", " + settings.get("BL2VR_REFRESH") + " Hz"));

        // When the game is not found the button is grey and disabled, so launch() is only
        // reachable with the files in place.
        Button launch = bigButton("LAUNCH GAME", found ? YELLOW : 0xFF505458,
                found ? 0xFF000000 : DIM);
        launch.setTextSize(26);
        launch.setEnabled(found);
        launch.setOnClickListener(v -> launch());
        page.addView(launch, lp(ViewGroup.LayoutParams.MATCH_PARENT, 84, 20));
    }

    // Download from Steam: sign-in, progress, and the controls for the
    // current state of the download.
    void steamSection(boolean already) {
        SteamDownload job = SteamDownload.get();

        page.addView(heading(already ? "Steam" : "Download from Steam"));
        // Game not found and idle: intro text and free space. Game found and idle: repair text.
        // Any other state gets neither.
        if (!already && job.state == SteamDownload.State.IDLE) {
            page.addView(note("Download Borderlands 2 VR straight to the headset"
                    + " from your own Steam account, which must own the game."
                    + " About 10.8 GB over Wi-Fi; keep the headset on and charging"
                    + " until it finishes."));
            // A negative result is left unshown. Bytes are shown in decimal GB, so 12,345,678,901
            // bytes reads "12.3 GB".
            long free = SteamDownload.freeBytes("/sdcard");
            if (free >= 0)
                page.addView(note(String.format(Locale.ROOT,
                        "Free space on the headset: %.1f GB (needs about 11 GB).",
                        free / 1e9)));
        } else if (job.state == SteamDownload.State.IDLE) {
            page.addView(note("Checks every game file against your Steam copy and"
                    + " downloads only what is missing or damaged. Reading all"
                    + " 10.8 GB takes a while."));
        }

        // The QR image is shown only while the job is in SHOW_QR and actually holds a bitmap.
        if (job.qr != null && job.state == SteamDownload.State.SHOW_QR) {
            ImageView qrView = new ImageView(this);
            qrView.setImageBitmap(job.qr);
            qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(240), dp(240));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, dp(8), 0, dp(4));
            page.addView(qrView, lp);
        }

        if (job.state != SteamDownload.State.IDLE) {
            // Every state but IDLE shows the job's status line, in red when FAILED.
            steamStatus = note(job.status);
            steamStatus.setTextColor(job.state == SteamDownload.State.FAILED
                    ? 0xFFFF8A7A : TEXT);
            page.addView(steamStatus);
        }

        if (job.state == SteamDownload.State.DOWNLOADING
                || job.state == SteamDownload.State.DONE) {
            // The bar runs from 0 to 1000 and percent is multiplied by 1000, so a percent of
            // 0.4237 fills it to 423 and 1.0 fills it completely.
            steamBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            steamBar.setMax(1000);
            steamBar.setProgressTintList(ColorStateList.valueOf(CYAN));
            steamBar.setIndeterminateTintList(ColorStateList.valueOf(CYAN));
            // Indeterminate only while downloading with no progress yet.
            steamBar.setIndeterminate(job.state == SteamDownload.State.DOWNLOADING
                    && job.percent <= 0);
            steamBar.setProgress((int) (job.percent * 1000));
            page.addView(steamBar, lp(ViewGroup.LayoutParams.MATCH_PARENT, 18, 4));
            steamDetail = note(job.state == SteamDownload.State.DONE
                    ? "100%" : job.detailText());
            steamDetail.setTextColor(CYAN);
            steamDetail.setTypeface(Typeface.DEFAULT_BOLD);
            page.addView(steamDetail);
            // Sleep notice only while something is actually moving.
            if (job.busy()) page.addView(note("You can take the headset off:"
                    + " the download keeps going while it sleeps."));
        }

        // Entry field for a code the job asks for; an empty field sends nothing.
        if (job.state == SteamDownload.State.NEED_CODE) {
            final EditText code = field("Code", false);
            code.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            page.addView(code, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52, 6));
            Button send = bigButton("Send code", CYAN, 0xFF000000);
            send.setOnClickListener(v -> {
                if (code.getText().length() > 0)
                    job.submitCode(code.getText().toString());
            });
            page.addView(send, lp(ViewGroup.LayoutParams.MATCH_PARENT, 48, 8));
        }

        // While the job is busy only Stop is offered, and the early return hides every sign-in and
        // start button.
        if (job.busy()) {
            Button cancel = bigButton("Stop", 0xFF3A4048, TEXT);
            cancel.setOnClickListener(v -> {
                // Cancel, then rebuild so the page matches the new state.
                job.cancel();
                show(0);
            });
            page.addView(cancel, lp(ViewGroup.LayoutParams.MATCH_PARENT, 48, 10));
            return;
        }

        boolean failed = job.state == SteamDownload.State.FAILED;
        // Typed sign-in by default; QR sign-in behind its own button.
        if (SteamDownload.signedIn(this)) {
            // Failed gives a cyan "Try again"; game not found gives a cyan "Download from Steam";
            // game found gives a grey "Check and repair from Steam".
            Button download = bigButton(
                    failed ? "Try again"
                            : already ? "Check and repair from Steam"
                                    : "Download from Steam",
                    failed || !already ? CYAN : 0xFF3A4048,
                    failed || !already ? 0xFF000000 : TEXT);
            download.setOnClickListener(v -> {
                job.startQr(this, GAME_DIR);
                show(0);
            });
            page.addView(download, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52, 10));

            Button out = bigButton("Sign out of Steam", 0xFF3A4048, TEXT);
            out.setOnClickListener(v -> {
                // After sign-out the rebuilt page takes the else branch and shows the sign-in
                // form.
                SteamDownload.signOut(this);
                show(0);
            });
            page.addView(out, lp(ViewGroup.LayoutParams.MATCH_PARENT, 44, 8));
        } else {
            page.addView(note("Sign in with your Steam account name and password."
                    + " Steam then asks you to approve on your phone or for a"
                    + " Steam Guard code. The password goes only to Steam and is"
                    + " never saved; only Steam's sign-in token is kept on this"
                    + " headset."));
            final EditText user = field("Steam account name", false);
            final EditText pass = field("Password", true);
            page.addView(user, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52, 6));
            page.addView(pass, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52, 6));
            Button go = bigButton(already ? "Sign in and check files"
                    : "Sign in and download", CYAN, 0xFF000000);
            go.setOnClickListener(v -> {
                // The account name is trimmed but the password is used exactly as typed; if either
                // is empty the click does nothing.
                String u = user.getText().toString().trim();
                String p = pass.getText().toString();
                if (u.isEmpty() || p.isEmpty()) return;
                pass.setText(""); // do not leave the password in the field
                job.startWithPassword(this, GAME_DIR, u, p);
                show(0);
            });
            page.addView(go, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52, 10));

            Button qr = bigButton("Sign in with a QR code instead", 0xFF3A4048, TEXT);
            qr.setOnClickListener(v -> {
                job.startQr(this, GAME_DIR);
                show(0);
            });
            page.addView(qr, lp(ViewGroup.LayoutParams.MATCH_PARENT, 44, 8));
        }
    }

    /**
     * Password fields are masked and kept out of autofill; other fields keep default autofill.
     */
    EditText field(String hint, boolean password) {
        EditText t = new EditText(this);
        t.setHint(hint);
        t.setSingleLine(true);
        t.setTextColor(TEXT);
        t.setHintTextColor(DIM);
        t.setTextSize(17);
        t.setPadding(dp(12), 0, dp(12), 0);
        t.setBackground(round(0x30FFFFFF, 8));
        t.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        t.setImportantForAutofill(password
                ? View.IMPORTANT_FOR_AUTOFILL_NO
                : View.IMPORTANT_FOR_AUTOFILL_AUTO);
        return t;
    }

    // Download updates: update only the pieces on screen, and rebuild the
    // page only when the download's state changed or a QR code was renewed.
    void steamChanged() {
        // May be called from any thread, so the work moves to the main thread. A finishing
        // Activity, or the VR tab, has none of these views to update.
        runOnUiThread(() -> {
            if (isFinishing()) return;
            if (tab != 0) return;
            SteamDownload job = SteamDownload.get();
            // A new state needs different controls, and a renewed QR code a new image (the QR page
            // has no field to wipe), so the page is rebuilt. On DONE the splash is checked first,
            // because gameFound only passes once the job is no longer busy.
            if (job.state != shownState || job.state == SteamDownload.State.SHOW_QR) {
                if (job.state == SteamDownload.State.DONE) setArt();
                show(0);
                return;
            }
            // For the same state only the texts and bar change in place. Rebuilding on every
            // progress tick would wipe a code or password being typed.
            if (steamStatus != null) steamStatus.setText(job.status);
            if (steamBar != null) {
                steamBar.setIndeterminate(job.percent <= 0);
                steamBar.setProgress((int) (job.percent * 1000));
            }
            // The DONE page keeps its "100%" against a progress report that arrives after it.
            if (steamDetail != null) steamDetail.setText(job.state == SteamDownload.State.DONE
                    ? "100%" : job.detailText());
        });
    }

    void vrPage() {
        page.addView(heading("Default settings"));
        Button reset = bigButton("Reset to default settings", CYAN, 0xFF000000);
        // overwrite = true also resets the improvement switches and HUD size; tab 1 is redrawn so
        // every control shows the new values.
        reset.setOnClickListener(v -> {
            defaults(settings, true);
            save();
            show(1);
        });
        page.addView(reset, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52, 0));
        page.addView(note("Puts every setting here back to the defaults the port is"
                + " tested with. This headset: " + headsetName() + "."));

        page.addView(heading("Picture"));
        // Stored as a fraction and shown in percent: 0.75 shows "75%", and its bar position is (75
        // - 50) / 5 = 5 out of (130 - 50) / 5 = 16 steps.
        slider("Render scale", "BL2VR_RES_SCALE", 50, 130, 5, "%", 100);
        // Options are matched to the stored value as exact strings. A stored "72.0" would match
        // none, and no button would be highlighted.
        choice("Refresh rate", "BL2VR_REFRESH", new String[] {"72", "80", "90", "120"}, " Hz");
        // These settings keep the exact on/off strings the ini expects, such as "True" and
        // "False", or "2" and "0" for detail.
        toggle("Dynamic shadows", "ini [SystemSettings] DynamicShadows",
                "Costs a lot on Quest 2.", "True", "False");
        toggle("Character shadows", "ini [SystemSettings] LightEnvironmentShadows",
                null, "True", "False");
        toggle("Ambient occlusion", "ini [SystemSettings] AmbientOcclusion",
                "Expensive on every headset.", "True", "False");
        toggle("High detail", "ini [SystemSettings] DetailMode",
                "Extra small objects and effects.", "2", "0");
        // Stored values and labels run in opposite order: "2" is shown as Low and "0" as High.
        choice("Texture detail (BL2 VR's own VR setting is Low)",
                "ini [SystemSettings] TextureQuality",
                new String[] {"2", "1", "0"},
                new String[] {"Low", "Normal", "High"}, "");
        choice("Texture filtering", "ini [SystemSettings] MaxAnisotropy", new String[] {"2", "4", "8", "16"}, "x");
        choice("Texture sharpening (makes up for a render scale under 100%)",
                "BL2VR_LOD_BIAS",
                new String[] {"0", "auto"},
                new String[] {"Off", "On"}, "");
        choice("Headset speed (0 battery saver - 3 boost)", "BL2VR_PERF",
                new String[] {"0", "1", "2", "3"}, "");
        choice("Sharpening (0 off, 1 normal, 2 quality)", "BL2VR_SHARPEN",
                new String[] {"0", "1", "2"}, "");
        choice("Upscaler: picture size on the headset (0 off; use with a lower render scale)",
                "BL2VR_UPSCALE", new String[] {"0", "0.90", "1.0", "1.2"}, "x");
        choice("Draw distance (objects far away)", "ini [SystemSettings] MaxDrawDistanceScale",
                new String[] {"0.60", "0.75", "0.90", "1.0"}, "x");
        choice("Black outline width (game: 2.0)", "BL2VR_OUTLINE",
                new String[] {"1.0", "1.4", "1.7", "2.0"}, "");
        toggle("Smooth edges (FXAA)", "ini [SystemSettings] FXAA",
                "Smooths jagged outlines and edges. Costs some GPU time.", "True", "False");

        page.addView(note("Settings take effect the next time the game starts."));
    }

    void improvementsPage() {
        page.addView(heading("Game Improvements"));
        page.addView(note("Changes to how Borderlands 2 VR plays. Switched on,"
                + " they apply the next time the game starts."));
        String[][] all = {
            // key, name, what it does, available now
            {"BL2VR_SPRINT", "Sprinting",
                "Push the left stick forward and click it to sprint (the game's"
                + " own sprint, which BL2 VR left without a button).", "1"},
            {"BL2VR_HUD_TIGHT", "Tighter HUD",
                "Makes the HUD (map, ammo, missions) smaller so it sits closer"
                + " to the middle of your view. Takes effect when you first"
                + " move.", "1"},
            {"BL2VR_EXACT_AIM", "Bullets go where you aim",
                "No random bullet spread: shots go where the gun points"
                + " (recoil stays). Takes effect when you first move.", "1"},
            {"BL2VR_SKIP_MOVIES", "Skip videos with A",
                "Press A on the right controller to skip a video (intro,"
                + " story videos). Loading screens still play.", "1"},
            {"BL2VR_HAND_LOOT", "Pick up loot by hand",
                "Hold your hand near an item and press grip to pick it up.", "0"},
            {"BL2VR_TWO_HAND", "Two-handed guns",
                "Put your left hand in front of the gun and squeeze left grip:"
                + " the gun then aims along the line between your hands, steadier"
                + " for long guns. Let go of grip to hold it one-handed again.", "1"},
            {"BL2VR_REAL_SCOPES", "Real sniper scopes",
                "A zoomed picture inside the scope instead of a flat 2D overlay.", "0"},
            {"BL2VR_MANUAL_RELOAD", "Manual reloading",
                "No automatic reloading, and reload by taking a magazine from"
                + " your hip and bringing it to the gun.", "0"},
            {"BL2VR_MULTIPLAYER", "Multiplayer",
                "Play Borderlands 2 VR together with friends.", "0"},
        };
        for (String[] feature : all) {
            boolean ready = feature[3].equals("1");
            // Features not ready yet are written off and shown disabled.
            if (!ready) {
                settings.put(feature[0], "0");
                save();
            }
            toggle(feature[1] + (ready ? "" : "  (coming soon)"),
                    feature[0],
                    feature[2], "1", "0");
            if (!ready) {
                View row = page.getChildAt(page.getChildCount() - 1);
                row.setAlpha(0.45f);
                disable(row);
            }
            if (feature[0].equals("BL2VR_MANUAL_RELOAD")) {
                settings.put("BL2VR_HIP_MAG", "0");
                save();
                toggle("Magazine on the hip  (coming soon)", "BL2VR_HIP_MAG",
                        "Reach your left hand to your hip, squeeze grip to take a"
                        + " magazine, and bring it to your gun to reload.",
                        "1", "0");
                View row = page.getChildAt(page.getChildCount() - 1);
                row.setAlpha(0.45f);
                disable(row);
            }
            if (feature[0].equals("BL2VR_HUD_TIGHT")) {
                slider("HUD size (with Tighter HUD on)", "BL2VR_HUD_SCALE",
                        50, 100, 5, "%", 100);
            }
        }

    }

    // overwrite=true is the "reset to defaults" button; otherwise improvement
    // and HUD size values already present are kept.
    static void defaults(Map<String, String> s, boolean overwrite) {
        // The picture values are set on every call, whatever overwrite says; only the improvement
        // and HUD values below depend on it.
        s.put("BL2VR_RES_SCALE", "0.75");
        s.put("BL2VR_UPSCALE", "1.0");
        s.put("BL2VR_REFRESH", "72");
        s.put("BL2VR_PERF", "3");
        s.put("BL2VR_SHARPEN", "1");
        s.put("BL2VR_FFR", "0");
        s.put("BL2VR_OUTLINE", "1.4");
        s.put("ini [SystemSettings] MaxDrawDistanceScale", "0.75");
        s.put("ini [SystemSettings] FXAA", "False");
        s.put("ini [SystemSettings] SkeletalMeshLODBias", "1");
        s.put("ini [SystemSettings] ParticleLODBias", "1");
        s.put("ini [SystemSettings] DynamicShadows", "False");
        s.put("ini [SystemSettings] LightEnvironmentShadows", "False");
        s.put("ini [SystemSettings] AmbientOcclusion", "False");
        s.put("ini [SystemSettings] bAllowWholeSceneDominantShadows", "False");
        s.put("ini [SystemSettings] DetailMode", "0");
        s.put("ini [SystemSettings] MaxAnisotropy", "2");
        s.put("ini [SystemSettings] TextureQuality", "1");
        s.put("BL2VR_LOD_BIAS", "auto");
        // With overwrite false a value already present is kept, so a player's stored choice
        // survives.
        for (String feature : READY_IMPROVEMENTS)
            if (overwrite || !s.containsKey(feature)) s.put(feature, "1");
        for (String feature : LOCKED_IMPROVEMENTS)
            if (overwrite || !s.containsKey(feature)) s.put(feature, "0");
        if (overwrite || !s.containsKey("BL2VR_HUD_SCALE"))
            s.put("BL2VR_HUD_SCALE", "1.00");
    }

    /**
     * Fixed values for these keys are written once by onCreate and on reset by defaults().
     */
    static final String[] READY_IMPROVEMENTS = {
        "BL2VR_SPRINT", "BL2VR_HUD_TIGHT", "BL2VR_EXACT_AIM",
        "BL2VR_TWO_HAND", "BL2VR_SKIP_MOVIES",
    };
    static final String[] LOCKED_IMPROVEMENTS = {
        "BL2VR_HAND_LOOT", "BL2VR_MANUAL_RELOAD", "BL2VR_REAL_SCOPES",
        "BL2VR_HIP_MAG", "BL2VR_MULTIPLAYER",
    };

    /**
     * launcher.txt in the app's own external files folder, the same folder as the crash reports.
     */
    File file() {
        return new File(getExternalFilesDir(null), "launcher.txt");
    }

    void load() {
        try (FileInputStream in = new FileInputStream(file())) {
            // The buffer is sized from the file length and filled by a single read. For an empty
            // file read returns -1, and max(n, 0) turns that into an empty string.
            byte[] buf = new byte[(int) file().length()];
            int n = in.read(buf);
            // Each line is trimmed, which also removes a trailing \r. Lines starting with # are
            // skipped, and the split is at the first '=', so "ini [SystemSettings] FXAA=False"
            // gives key "ini [SystemSettings] FXAA" and value "False".
            for (String line : new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq >= 0) settings.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (Exception ignored) {}
    }

    /**
     * The whole map is rewritten on every call; the header line starts with # so load() skips it.
     * Write failures are ignored and the in-memory values stay.
     */
    void save() {
        StringBuilder out = new StringBuilder("# written by the launcher\n");
        for (Map.Entry<String, String> kv : settings.entrySet())
            out.append(kv.getKey()).append('=').append(kv.getValue()).append('\n');
        try (FileOutputStream fos = new FileOutputStream(file())) {
            fos.write(out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    void launch() {
        // Saved first so the game starts with the latest values.
        save();
        // Start the game's NativeActivity in a fresh task on display 0, then
        // close the launcher's task.
        Intent game = new Intent(Intent.ACTION_MAIN);
        // The game runs as the platform's NativeActivity declared in this same package.
        game.setClassName(getPackageName(), "android.app.NativeActivity");
        // NEW_TASK is required when starting from a non-Activity context such as the base context;
        // CLEAR_TASK starts that task fresh.
        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityOptions steerByDisplay = ActivityOptions.makeBasic();
        steerByDisplay.setLaunchDisplayId(0);
        getBaseContext().startActivity(game, steerByDisplay.toBundle());
        // The launcher's own task is closed, leaving only the game's.
        finishAndRemoveTask();
    }

    static boolean isQuest3() {
        String device = Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase();
        return device.contains("eureka") || device.contains("panther");
    }

    /**
     * Maps known device strings to display names and falls back to Build.MODEL for anything else.
     */
    static String headsetName() {
        String device = Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase();
        if (device.contains("hollywood")) return "Quest 2";
        if (device.contains("eureka")) return "Quest 3";
        if (device.contains("panther")) return "Quest 3S";
        if (device.contains("seacliff")) return "Quest Pro";
        return Build.MODEL;
    }

    /**
     * Converts dp to pixels with rounding: 15dp at density 1.5 gives 22.5 + 0.5 = 23 pixels.
     */
    int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Height and top margin are given in dp; width is passed through unchanged, usually
     * MATCH_PARENT.
     */
    LinearLayout.LayoutParams lp(int width, int heightDp, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(heightDp));
        params.setMargins(0, dp(topDp), 0, 0);
        return params;
    }

    /**
     * The radius is multiplied by 2.5 and used as pixels, not dp: round(PANEL, 18) gives 45-pixel
     * corners at any density.
     */
    static GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius * 2.5f);
        return drawable;
    }

    Button flatButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Removing the state list animator drops the default press elevation animation, so the
        // flat coloured backgrounds are left as they are.
        button.setStateListAnimator(null);
        return button;
    }

    Button bigButton(String text, int background, int textColor) {
        Button button = flatButton(text);
        button.setTextColor(textColor);
        button.setBackground(round(background, 12));
        return button;
    }

    // The backdrop, drawn in code: a radial glow, a halftone dot pattern
    // fading toward the top right, the optional badge and the title.
    static class OwnBackground extends View {
        /**
         * One Paint is reused for every shape, so each step sets the shader, colour, text settings
         * and shadow it needs before drawing.
         */
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap badge;

        OwnBackground(Context c) {
            super(c);
            // Optional: a build without the resource still draws the rest.
            int id = c.getResources().getIdentifier(
                    "badge", "drawable", c.getPackageName());
            if (id != 0) badge = BitmapFactory.decodeResource(
                    c.getResources(), id);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float d = getResources().getDisplayMetrics().density;
            // Centre of the area left of the panel.
            float left = Math.max(w - 552 * d, 0.4f * w);
            float cx = left / 2f;
            float cy = h * 0.42f;

            // A new gradient is built on every draw, with a radius of 0.75 times the larger side,
            // so it follows the view's current size.
            fill.setShader(new RadialGradient(cx, cy,
                    Math.max(w, h) * 0.75f,
                    new int[] {0xFFFF6A1A, 0xFFC42204, 0xFF3A0500, 0xFF120100},
                    new float[] {0f, 0.35f, 0.7f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, fill);
            fill.setShader(null);

            // Halftone dots in staggered rows, larger toward the bottom left.
            fill.setColor(0x38000000);
            // Dot spacing of 22dp, also reused below as the text size of the second title line.
            float sp = 22 * d;
            for (float y = 0; y < h + sp; y += sp) {
                for (float x = 0; x < w + sp; x += sp) {
                    // Radius falls toward the top right: at the bottom left (y = h, x = 0) it is
                    // 7dp, halfway across the diagonal 3.5dp, and at the top right it is 0. Dots
                    // under 0.8dp are skipped.
                    float r = (1f - ((h - y) / h + x / w) * 0.5f) * 7f * d;
                    // Every odd row is shifted right by half a spacing: row 3 gives (3 % 2) * sp /
                    // 2.
                    if (r > 0.8f * d) canvas.drawCircle(x + (int) (y / sp) % 2 * sp / 2f, y, r, fill);
                }
            }

            // The badge is a square of 62% of the free area's width, but no more than half the
            // height.
            float size = Math.min(left * 0.62f, h * 0.5f);
            if (badge != null) {
                fill.setFilterBitmap(true);
                float half = size / 2f;
                // The badge is lifted 30dp above the gradient centre.
                float lift = 30 * d;
                canvas.drawBitmap(badge, null,
                        new RectF(cx - half, cy - half - lift, cx + half, cy + half - lift), fill);
            }

            // The title under the badge.
            fill.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            fill.setTextAlign(Paint.Align.CENTER);
            fill.setShadowLayer(6 * d, 0, 2 * d, 0xC0000000);
            float lineSize = 30 * d;
            // The baseline of the first title line is placed relative to the badge's bottom edge,
            // whether or not a badge was drawn.
            float top = cy + size / 2f - lineSize + 44 * d;
            fill.setTextSize(lineSize);
            fill.setColor(YELLOW);
            canvas.drawText("BORDERLANDS 2 VR", cx, top, fill);
            fill.setTextSize(sp);
            fill.setColor(CYAN);
            canvas.drawText("STANDALONE", cx, top + lineSize, fill);
            // The shadow is cleared so the next frame's gradient and dots draw without it.
            fill.setShadowLayer(0, 0, 0, 0);
        }
    }

    TextView heading(String text) {
        TextView heading = new TextView(this);
        heading.setText(text);
        heading.setTextColor(YELLOW);
        heading.setTextSize(20);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(0, dp(14), 0, dp(4));
        return heading;
    }

    TextView note(String text) {
        TextView note = new TextView(this);
        note.setText(text);
        note.setTextColor(DIM);
        note.setTextSize(14);
        note.setPadding(0, dp(2), 0, dp(6));
        return note;
    }

    /**
     * A green tick or a red cross in front of the text, depending on ok.
     */
    TextView check(boolean ok, String text) {
        TextView row = new TextView(this);
        row.setText((ok ? "\u2714  " : "\u2716  ") + text);
        row.setTextColor(ok ? 0xFF5BE37D : 0xFFFF6B5B);
        row.setTextSize(18);
        row.setTypeface(Typeface.DEFAULT_BOLD);
        row.setPadding(0, dp(6), 0, dp(2));
        return row;
    }

    /**
     * Disabling a parent does not disable its children, so the whole tree is walked.
     */
    void disable(View v) {
        v.setEnabled(false);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                disable(((ViewGroup) v).getChildAt(i));
    }

    void toggle(String label, String key, String help, String onValue, String offValue) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(round(0x22FFFFFF, 8));
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextColor(TEXT);
        toggle.setTextSize(17);
        // Checked only when the stored value equals onValue; any other value, or none, shows off.
        // The listener is added afterwards, so setting the initial state does not write to the
        // settings.
        toggle.setChecked(onValue.equals(settings.get(key)));
        toggle.setOnCheckedChangeListener((b, on) -> {
            settings.put(key, on ? onValue : offValue);
            save();
        });
        row.addView(toggle);
        if (help != null) row.addView(note(help));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, 0);
        page.addView(row, lp);
    }

    void choice(String label, String key, String[] values, String suffix) {
        choice(label, key, values, values, suffix);
    }

    void choice(String label, String key, String[] values, String[] shown, String suffix) {
        // The label goes above the row as a note, and each option gets equal width. A click saves
        // the value and rebuilds the tab to move the highlight.
        page.addView(note(label));
        LinearLayout row = new LinearLayout(this);
        for (int i = 0; i < values.length; i++) {
            final String value = values[i];
            Button option = flatButton(shown[i] + suffix);
            boolean picked = value.equals(settings.get(key));
            option.setTextColor(picked ? 0xFF000000 : TEXT);
            option.setBackground(round(picked ? CYAN : 0x30FFFFFF, 8));
            option.setOnClickListener(v -> {
                settings.put(key, value);
                save();
                show(tab);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1);
            lp.setMargins(0, 0, dp(6), 0);
            row.addView(option, lp);
        }
        page.addView(row);
    }

    void slider(String label, String key, int min, int max, int step, String suffix, int scale) {
        TextView shown = note("");
        page.addView(shown);
        SeekBar bar = new SeekBar(this);
        bar.setMax((max - min) / step);
        float current;
        // A missing or unparsable value is treated as 1.0; with scale 100 that reads as 100%.
        try { current = Float.parseFloat(settings.get(key)); } catch (Exception e) { current = 1f; }
        // The initial position is set before the listener is attached, so opening the page does
        // not rewrite the stored value.
        bar.setProgress(Math.round((current * scale - min) / step));
        shown.setText(label + ": " + (Math.round(current * scale)) + suffix);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                int v = min + progress * step;
                shown.setText(label + ": " + v + suffix);
                // Each move updates the map but writes the file only on release. Progress 5 gives
                // v = 75, stored as "0.75"; Locale.ROOT keeps the decimal point a dot.
                settings.put(key, String.format(Locale.ROOT, "%.2f", v / (float) scale));
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) { save(); }
        });
        page.addView(bar, lp(ViewGroup.LayoutParams.MATCH_PARENT, 40, 0));
    }

}
