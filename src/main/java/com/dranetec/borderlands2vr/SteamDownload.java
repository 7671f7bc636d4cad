/*
 * Drives a Steam sign-in and a game download from one process-wide instance returned by get().
 * startQr or startWithPassword resets the progress fields and starts a worker thread that
 * connects, pumps CallbackManager callbacks until running goes false, and then releases the wake
 * and Wi-Fi locks. A connection starts onConnected on its own thread, which picks a saved refresh
 * token, a password session or a QR session and then logs on. The license list starts download on
 * another thread, and its DepotDownloader reports back through the IDownloadListener methods. The
 * UI-visible fields are volatile, and every change calls the listener so a screen can re-read
 * them.
 */
package com.dranetec.borderlands2vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import in.dragonbra.javasteam.depotdownloader.DepotDownloader;
import in.dragonbra.javasteam.depotdownloader.IDownloadListener;
import in.dragonbra.javasteam.depotdownloader.data.AppItem;
import in.dragonbra.javasteam.depotdownloader.data.DownloadItem;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.CredentialsAuthSession;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.authentication.QrAuthSession;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.handlers.steamapps.License;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;

import io.nayuki.qrcodegen.QrCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Downloads Borderlands 2 VR (app 991260) from Steam onto the headset: sign in with the account
 * that owns the game, then fetch the game's Windows 64-bit files into the install folder.
 * The Steam refresh token is kept in the app's internal storage (steam-login.txt).
 *
 * There are two sign-in paths:
 * <ul>
 *   <li>QR (default): scan a QR code with the Steam app on the phone - nothing is typed
 *       on the headset.</li>
 *   <li>Password ({@link #startWithPassword}): the password is held in memory for the login
 *       only (never written to disk) and the Steam Guard questions (approve in the Steam app,
 *       app code or emailed code) are answered here.</li>
 * </ul>
 */
public final class SteamDownload implements IDownloadListener {

    /**
     * Used both as the login ID passed to logOn and as the app requested from DepotDownloader in
     * download.
     */
    public static final int APP_ID = 991260;
    static final int GAME_DEPOT = 991261;
    /** Free space needed for a fresh download. */
    public static final long NEEDED_BYTES = 11_600_000_000L;
    /** Size of the game's files, used for the download percentage. */
    static final long GAME_BYTES = 11_623_510_364L;

    /**
     * busy() treats every value except IDLE, DONE and FAILED as a session in progress and blocks
     * new starts; set() is the one place that moves between values and also logs and notifies.
     */
    public enum State {
        IDLE,
        CONNECTING,   // connecting to the Steam network
        SHOW_QR,      // QR challenge is on screen, waiting for Steam's phone app to scan it
        APPROVE,      // waiting for the sign-in to be approved in the Steam app on the phone
        NEED_CODE,    // Steam Guard: user types the emailed/authenticator code
        LOGGING_IN,   // checking credentials and logging on
        CHECKING,     // signed in, waiting for the account's licenses
        DOWNLOADING,
        DONE,
        FAILED        // error is in `status`
    }

    /**
     * Called directly on whichever thread changed the state (worker, login, download or library
     * threads), so an implementation that touches views has to switch to the UI thread itself.
     */
    public interface Listener { void changed(); }

    /**
     * Created lazily by get() and kept static, so a recreated activity reattaches to the session
     * already running.
     */
    static SteamDownload current;

    public volatile State state = State.IDLE;
    public volatile String status = "";
    /** QR to show in SHOW_QR. */
    public volatile Bitmap qr;
    /** Prompt shown in NEED_CODE. */
    public volatile String codePrompt = "";
    /** 0..1 overall progress for a progress bar. */
    public volatile float percent = 0;
    /** Speed/size detail line, ready to show in a TextView. */
    public volatile String detail = "";

    /** Pending approve-or-code choice, if any. */
    volatile CompletableFuture<Boolean> approveChoice;
    /** In NEED_CODE: the code typed on the headset. */
    volatile CompletableFuture<String> codeAnswer;

    /**
     * changed() copies this into a local before calling it, so a concurrent setListener(null)
     * between the check and the call cannot cause a null call.
     */
    volatile Listener listener;
    /**
     * Loop flag for the callback pump in run(); any handler that ends the session clears it, so
     * run() falls through to its finally block and releases the locks.
     */
    volatile boolean running;
    /** Non-null = start a password sign-in with these (consumed once). */
    volatile String pendingUser, pendingPass;
    /**
     * Account name from the saved token or the auth result, shown in the CHECKING message once
     * onLoggedOn succeeds.
     */
    public volatile String account;

    /**
     * Set by start() before the worker runs; download and the progress code read installDir, and
     * loginFile is read and written by the login code.
     */
    String installDir;
    File loginFile;
    Context app;

    /**
     * Rebuilt on every run() call; cancel() reads client to disconnect it from another thread.
     */
    SteamClient client;
    SteamUser user;
    /**
     * The current session's worker, set by start(). After a stop and a quick start, the old
     * session's threads still ending compare it with theirs and leave the new session alone.
     */
    volatile Thread worker;
    /**
     * Published only while download is inside its try block, so cancel() on another thread can
     * close it and unblock awaitCompletion.
     */
    volatile DepotDownloader downloader;

    PowerManager.WakeLock wake;
    WifiManager.WifiLock wifi;
    /**
     * Counts "Downloading manifest" status messages so each one is shown as a numbered part.
     */
    int manifests;
    /** progress of the check of the files already on disk */
    int checked;                          // files verified
    /**
     * Written by the library callback thread and read by checkProgress and update to compute the
     * disk-check percentage.
     */
    volatile long checkedBytes;           // size of the files verified so far
    /**
     * Filled once by the "steam-size" thread from start(); it stays 0 until that thread finishes,
     * and checkProgress shows only the file count while it is 0.
     */
    volatile long onDiskBytes;            // size of the files already in the install folder
    /**
     * Time and byte count of the last speed sample for the disk check; checkT of 0 means no sample
     * yet.
     */
    long checkT, checkB;                  // speed over recent verification progress
    double checkSpeed;

    /**
     * Latest progress fraction per depot id, logged every ~10 seconds by update.
     */
    final Map<Integer, Float> depots = new ConcurrentHashMap<>();
    /**
     * Compressed bytes per depot as last reported by onChunkCompleted; update sums them for the
     * speed and the "GB downloaded" figure.
     */
    final Map<Integer, Long> depotBytes = new ConcurrentHashMap<>();
    /**
     * Uncompressed bytes per depot; update sums them against GAME_BYTES for the download
     * percentage.
     */
    final Map<Integer, Long> depotRaw = new ConcurrentHashMap<>();
    /**
     * speedBytes and speedT are the last speed sample; lastUi, lastLog and lastNote are timestamps
     * that throttle screen refreshes, logcat lines and notification updates.
     */
    long speedBytes, speedT, lastUi, lastLog, lastNote;
    double speed; // smoothed B/s

    /** Choose typing a code instead of approving the sign-in on the phone. */
    public void useCode() { if (approveChoice != null) approveChoice.complete(false); }

    /** The Steam Guard code the user typed. */
    public void submitCode(String code) { if (codeAnswer != null) codeAnswer.complete(code.trim().toUpperCase(Locale.ROOT)); }

    /**
     * Replaces the future on every call, so a second prompt after a wrong code waits for a fresh
     * answer; submitCode completes it trimmed and upper-cased, e.g. " ab12c " becomes "AB12C", and
     * cancel() cancels it.
     */
    CompletableFuture<String> askCode(String prompt) {
        codeAnswer = new CompletableFuture<>();
        codePrompt = prompt;
        set(State.NEED_CODE,
                prompt);
        return codeAnswer;
    }

    /** Sign in by scanning a QR code with the phone's Steam app. */
    public synchronized void startQr(Context context, String dir) {
        // start, startQr and startWithPassword all synchronize on this instance, so two quick taps
        // cannot launch two workers.
        if (busy()) return;
        // With no pending credentials, onConnected falls through to the QR path unless a saved
        // token exists.
        pendingUser = pendingPass = null;
        start(context, dir);
    }

    /** Sign in with a username and password typed here; the password never touches disk. */
    public synchronized void startWithPassword(Context context, String dir, String user, String pass) {
        if (busy()) return;
        // Only the account name is trimmed; the password is kept exactly as typed.
        pendingUser = user.trim(); pendingPass = pass;
        start(context, dir);
    }

    public static synchronized SteamDownload get() {
        if (current == null) current = new SteamDownload();
        return current;
    }

    public void setListener(Listener l) { listener = l; }

    void changed() { Listener l = listener; if (l != null) l.changed(); }

    /**
     * State and message are stored before logging and notifying, so the listener always reads the
     * new values.
     */
    void set(State s, String message) {
        state = s;
        status = message;
        Log.i("bl2vr-steam", s + ": " + message);
        stepLog(s + ": " + message);
        changed();
    }

    /** Persistent text log on the headset (survives the activity dying). */
    synchronized void stepLog(String line) {
        // Any failure is swallowed, so logging can never break the caller's step.
        try {
            // Before the first start() app is null and nothing is logged.
            File dir = app != null ? app.getExternalFilesDir(null) : null;
            if (dir == null) return;
            File log = new File(dir, "steam-log.txt");
            // Once the log passes 65,536 bytes it replaces the old file and a new log starts, so
            // at most two files remain.
            if (log.length() > 64 * 1024) { // rotate: keep the previous ~64K as the old log
                File old = new File(dir, "steam-log.old.txt");
                old.delete();
                log.renameTo(old);
            }
            try (FileOutputStream out = new FileOutputStream(log, true)) {
                out.write((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                        .format(new Date()) + "  " + line.replace('\n', ' ') + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True from CONNECTING through DOWNLOADING; IDLE, DONE and FAILED allow a new start.
     */
    public boolean busy() {
        return state != State.IDLE && state != State.DONE && state != State.FAILED;
    }

    /**
     * Checks only that the token file exists; a token Steam no longer accepts is found at logon,
     * where onLoggedOn deletes the file.
     */
    public static boolean signedIn(Context context) {
        return new File(context.getFilesDir(), "steam-login.txt").isFile();
    }

    /**
     * Deleting the file makes the next onConnected use the password or QR path.
     */
    public static void signOut(Context context) {
        new File(context.getFilesDir(), "steam-login.txt").delete();
    }

    /** Free bytes at the path, or -1 if it can't be read. */
    public static long freeBytes(String path) {
        // A path StatFs cannot read gives -1, which download treats as unknown and lets through
        // the space check.
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Guards again because start is public and may be called directly; the reset below clears the
     * previous session's progress so percentages start from zero.
     */
    public synchronized void start(Context context, String dir) {
        if (busy()) return;
        app = context.getApplicationContext();
        loginFile = new File(app.getFilesDir(), "steam-login.txt");
        installDir = dir;
        // Clears the previous run's QR, progress and per-depot counters so a restart begins from a
        // blank screen.
        qr = null;
        percent = 0;
        depots.clear();
        depotBytes.clear();
        depotRaw.clear();
        detail = "";
        manifests = 0;
        checked = 0;
        checkedBytes = 0;
        onDiskBytes = 0;
        checkT = 0;
        checkSpeed = 0;
        // size the game already on disk on a background thread, so the check can report a percentage
        new Thread(() -> onDiskBytes = folderBytes(new File(dir)), "steam-size").start();
        speed = 0;
        speedT = 0;
        // A partial wake lock keeps the CPU running with the screen off; run() acquires it with a
        // time limit.
        wake = ((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bl2vr:steam-download");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // wifi stays null when there is no WifiManager; run() and its finally block check for
        // that.
        wifi = wifiManager != null
                ? wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "bl2vr:steam-download")
                : null;
        set(State.CONNECTING, "Connecting to Steam...");
        // Started here and stopped in run()'s finally block, so it lasts exactly as long as the
        // worker.
        DownloadService.start(app);
        // A daemon worker does not keep the process alive by itself.
        worker = new Thread(this::run, "steam-download");
        worker.setDaemon(true);
        worker.start();
    }

    /** Abort the login prompt or the download in progress; a download continues where it
     *  stopped next time. */
    public void cancel() {
        // running is cleared first so the Disconnected and LoggedOff handlers stay silent and the
        // "Stopped" message set at the end is the one shown.
        running = false;
        pendingUser = pendingPass = null;
        // Cancelling the pending futures releases any wait on a Steam Guard answer.
        if (approveChoice != null) approveChoice.cancel(true);
        if (codeAnswer != null) codeAnswer.cancel(true);
        DepotDownloader d = downloader;
        if (d != null) try { d.close(); } catch (Exception ignored) {}
        SteamClient sc = client;
        if (sc != null) try { sc.disconnect(); } catch (Exception ignored) {}
        set(State.FAILED, "Stopped. Start again to continue where it left off.");
    }

    /** Worker: connect, authenticate (saved token, password or QR), then download once licensed. */
    void run() {
        // A new start() replaces the fields while this worker may still be ending, so it keeps its
        // own locks, client and callback manager.
        PowerManager.WakeLock wake = this.wake;
        WifiManager.WifiLock wifi = this.wifi;
        SteamClient client = null;
        try {
            // The six-hour limit (21,600,000 ms) releases the CPU lock even if the session never
            // ends.
            wake.acquire(6 * 60 * 60 * 1000L);
            if (wifi != null) wifi.acquire();
        } catch (Exception ignored) { }
        try {
            // The HTTP client is handed to the SteamConfiguration below, so the Steam traffic uses
            // these connect, read and write timeouts.
            OkHttpClient http = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            this.client = client = new SteamClient(SteamConfiguration.create(b -> b.withHttpClient(http)));
            CallbackManager manager = new CallbackManager(client);
            // The Connected handler starts onConnected on its own "steam-login" thread, because
            // the sign-in there blocks on network futures and the callback pump must keep running
            // meanwhile.
            user = client.getHandler(SteamUser.class);

            // never block a callback while talking to Steam over the network
            manager.subscribe(ConnectedCallback.class, cb -> new Thread(this::onConnected, "steam-login").start());
            // A failure is reported only while running and not finished, so the disconnect caused
            // by cancel() or after DONE stays silent.
            manager.subscribe(DisconnectedCallback.class, cb -> {
                if (worker != Thread.currentThread()) return; // an old worker: a new session has started
                if (running && state != State.DONE && state != State.FAILED) {
                    set(State.FAILED, "Lost the connection to Steam. Start again to continue.");
                }
                running = false;
            });
            // onLoggedOn runs on the pump thread; it only checks the result and sets the state.
            manager.subscribe(LoggedOnCallback.class, this::onLoggedOn);
            // Same rule as the Disconnected handler: the logOff at the end of download does not
            // turn into a failure message.
            manager.subscribe(LoggedOffCallback.class, cb -> {
                if (worker != Thread.currentThread()) return;
                if (running && state != State.DONE && state != State.FAILED) {
                    set(State.FAILED, "Signed out by Steam: " + cb.getResult());
                }
                running = false;
            });
            // Steam sends the license list after logon; its handler hands the blocking download to
            // a separate thread.
            manager.subscribe(LicenseListCallback.class, this::onLicenses);

            // Set before connect() so the loop below runs and callbacks arriving right away are
            // pumped.
            running = true;
            client.connect();
            while (running && worker == Thread.currentThread()) manager.runWaitCallbacks(1000L);
        } catch (Throwable e) {
            set(State.FAILED, "Steam error: " + e);
        } finally {
            // Runs on every exit path: normal end, cancel or an exception, so the locks and the
            // service never outlive the worker; the service is left to a session started since.
            try { if (client != null) client.disconnect(); } catch (Exception ignored) { }
            try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) { }
            try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Exception ignored) { }
            synchronized (this) { if (worker == Thread.currentThread()) DownloadService.stop(app); }
        }
    }

    /**
     * Order of preference is a saved refresh token, then a pending password, then a QR code.
     */
    void onConnected() {
        Thread sessionWorker = worker;
        try {
            String[] tokens = readLogin();
            String username, refreshToken;
            // A saved token wins, and any pending password is dropped so it is not kept in memory.
            if (tokens != null) {
                username = tokens[0];
                refreshToken = tokens[1];
                pendingUser = pendingPass = null;
            } else if (pendingUser != null && pendingPass != null) {
                // Password sign-in; Steam Guard questions are answered through `guard`.
                AuthSessionDetails details = new AuthSessionDetails();
                // The details carry the credentials, a device name and a persistent session, and
                // guard answers the approve and code questions.
                details.username = pendingUser;
                details.password = pendingPass;
                details.deviceFriendlyName = "Borderlands 2 VR Standalone (Quest)";
                details.persistentSession = true;
                details.authenticator = guard;     // the approve / emailed-code / app-code questions
                // details.password still holds the value until the session has been started below.
                pendingPass = null;                // the field is not needed any more - drop it
                set(State.LOGGING_IN,
                        "Checking your Steam name and password...");
                // get() blocks this login thread, not the callback pump.
                CredentialsAuthSession session = new SteamAuthentication(client)
                        .beginAuthSessionViaCredentials(details).get();
                details.password = null;   // no longer needed
                // Polling blocks while guard prompts are answered; a wrong password surfaces here
                // as an exception handled in the catch block.
                AuthPollResult result = session.pollingWaitForResult().get();
                username = result.getAccountName();
                refreshToken = result.getRefreshToken();
                pendingUser = null;
                // Saving the token lets the next start skip the sign-in entirely.
                writeLogin(username, refreshToken);
            } else {
                // QR path: no credentials; the user approves by scanning the code with the phone
                // app.
                AuthSessionDetails details = new AuthSessionDetails();
                details.deviceFriendlyName = "Borderlands 2 VR Standalone (Quest)";
                details.persistentSession = true;
                QrAuthSession challenge = new SteamAuthentication(client)
                        .beginAuthSessionViaQR(details).get();
                // Steam rotates the QR periodically while the login is pending.
                challenge.setChallengeUrlChanged(qrSession -> showQr(qrSession.getChallengeUrl()));
                // The first QR is shown at once; the callback set above redraws it each time the
                // URL changes.
                showQr(challenge.getChallengeUrl());

                // Waits until the phone app approves the sign-in.
                AuthPollResult result = challenge.pollingWaitForResult().get();
                // Returned once the scan has been approved; the account name and refresh token are
                // saved like those from the password path.
                username = result.getAccountName();
                refreshToken = result.getRefreshToken();
                writeLogin(username, refreshToken);
            }

            // Clearing qr removes the code from the screen once sign-in has succeeded.
            account = username;
            qr = null;
            set(State.LOGGING_IN, "Signing in as " + username + "...");
            LogOnDetails logon = new LogOnDetails();
            logon.setUsername(username);
            // The refresh token is passed as the access token for logOn.
            logon.setAccessToken(refreshToken);
            logon.setShouldRememberPassword(true);
            logon.setLoginID(APP_ID);
            user.logOn(logon);
        } catch (Throwable e) {
            // A stopped session's sign-in that fails after a new start leaves the new one alone.
            if (worker != sessionWorker) return;
            pendingUser = pendingPass = null;
            // Failures from get() arrive wrapped, so the cause carries the useful message; with no
            // message, String.valueOf gives "null".
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String reason = String.valueOf(cause.getMessage());
            // Matches by substring, e.g. a message containing "RateLimit" becomes the
            // wait-and-retry text; anything else is shown as it came.
            if (reason.contains("InvalidPassword")) reason = "wrong account name or password.";
            else if (reason.contains("RateLimit"))
                reason = "too many tries. Wait a while and try again.";
            // After cancel() or a lost connection the message already set is the one shown.
            if (running) set(State.FAILED, "Steam sign-in did not finish: " + reason);
            // Ends the callback loop, so run() disconnects and releases the locks.
            running = false;
        }
    }

    /**
     * Each module becomes a 10x10 block with a 4-module white border; for a 25-module code size is
     * (25 + 8) * 10 = 330 pixels. For x from 0 to 39, x / 10 - 4 runs from -4 to -1, and getModule
     * returns false outside the code, so the border is white.
     */
    static Bitmap qrBitmap(String url) {
        QrCode qr = QrCode.encodeText(url, QrCode.Ecc.MEDIUM);
        int scale = 10, border = 4, size = (qr.size + 2 * border) * scale;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                pixels[y * size + x] = qr.getModule(x / scale - border, y / scale - border)
                        ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Called from the login thread and from the challenge-changed callback; each call replaces the
     * bitmap and re-enters SHOW_QR.
     */
    void showQr(String url) {
        qr = qrBitmap(url);
        set(State.SHOW_QR, "Open the Steam app on your phone, tap the shield (Steam Guard), "
                + "choose \"Scan a QR code\" and scan this. Then approve the sign-in.");
    }

    /**
     * Answers Steam Guard questions from the password session: device confirmation shows APPROVE
     * and answers true at once, and the code questions return futures completed by submitCode.
     */
    final IAuthenticator guard = new IAuthenticator() {
        @Override
        public CompletableFuture<Boolean> acceptDeviceConfirmation() {
            set(State.APPROVE,
                    "Steam sent a sign-in request to the Steam app on your phone. Open the "
                            + "Steam app and tap Approve. This screen moves on by itself a few "
                            + "seconds after you approve.");
            return CompletableFuture.completedFuture(true);
        }

        @Override
        public CompletableFuture<String> getDeviceCode(boolean wrong) {
            // wrong is true after a rejected code, so the prompt says so before asking again.
            return askCode((wrong ? "That code was wrong. " : "")
                    + "Type the Steam Guard code shown in the Steam app on your phone "
                    + "(Steam Guard tab).");
        }

        @Override
        public CompletableFuture<String> getEmailCode(String email, boolean wrong) {
            // The address text comes from Steam and is shown as it came.
            return askCode((wrong ? "That code was wrong. " : "")
                    + "Steam emailed a code to " + email + ". Type it here.");
        }
    };

    /**
     * Runs on the callback pump thread and only sets state; the download itself waits for the
     * license list.
     */
    void onLoggedOn(LoggedOnCallback cb) {
        if (cb.getResult() != EResult.OK) {
            // These four results mean the saved token is no longer usable, so the file is deleted
            // and the next start asks for a new sign-in.
            if (cb.getResult() == EResult.InvalidPassword || cb.getResult() == EResult.AccessDenied
                    || cb.getResult() == EResult.Expired || cb.getResult() == EResult.Revoked) {
                // the stored token is no good any more - drop it so the next start asks for
                // a fresh QR code
                if (loginFile != null) loginFile.delete();
                set(State.FAILED, "Steam wants you to sign in again (" + cb.getResult()
                        + "). Start again for a new QR code.");
            } else {
                set(State.FAILED, "Steam refused the sign-in: " + cb.getResult());
            }
            // Clearing running ends the pump loop, so run() disconnects and releases the locks.
            running = false;
            return;
        }
        set(State.CHECKING, "Signed in as " + account + ". Checking that this account owns Borderlands 2 VR...");
    }

    /**
     * Runs on the pump thread; the list is handed to a new thread because the download blocks for
     * a long time.
     */
    void onLicenses(LicenseListCallback cb) {
        if (cb.getResult() != EResult.OK) {
            set(State.FAILED, "Steam did not send the account's games: " + cb.getResult());
            running = false;
            return;
        }
        List<License> licenses = cb.getLicenseList();
        // downloading is blocking I/O that must never sit inside a subscribed-callback handler
        new Thread(() -> download(licenses), "steam-depots").start();
    }

    /**
     * The space check uses the install folder's parent, which exists even before the install
     * folder is created.
     */
    void download(List<License> licenses) {
        Thread sessionWorker = worker;
        String parent = new File(installDir).getParent();
        long free = freeBytes(parent);
        // A library state folder or the game's exe means earlier files are present, so the
        // free-space check is skipped.
        boolean isResume = new File(installDir, ".DepotDownloader").isDirectory() || new File(installDir, "Binaries/Win64/Borderlands2VR.exe").isFile();
        // Example: 9.2e9 bytes free with no earlier files fails with "9.2 GB free"; -1 (unknown)
        // always passes.
        if (free >= 0 && free < NEEDED_BYTES && !isResume) {
            set(State.FAILED, String.format(Locale.ROOT,
                    "Not enough space: Borderlands 2 VR needs about 11 GB, the headset has %.1f GB free.",
                    free / 1e9));
            running = false;
            return;
        }
        // mkdirs creates the install folder and any missing parents before the library writes into
        // it.
        new File(installDir).mkdirs();
        set(State.DOWNLOADING, "Starting the download...");
        // watchdog: every 20s while downloading, logs the stacks of threads inside the Steam/HTTP
        // libraries, so a hang shows where it is stuck
        Thread watchdog = new Thread(() -> {
            try {
                // The loop ends once the state leaves DOWNLOADING or running is cleared, checked
                // after each 20-second sleep.
                while (running && state == State.DOWNLOADING) {
                    Thread.sleep(20000);
                    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                        StringBuilder sb = new StringBuilder();
                        boolean lib = false;
                        // Only the top 14 frames of each thread are read, and a thread is logged
                        // only if one of them is in the Steam or HTTP libraries.
                        for (int i = 0, n = Math.min(t.getValue().length, 14); i < n; i++) {
                            String line = t.getValue()[i].toString();
                            if (line.contains("javasteam") || line.contains("okio") || line.contains("okhttp"))
                                lib = true;
                            sb.append("\n    at ").append(line);
                        }
                        if (lib)
                            Log.i("bl2vr-steam", "thread " + t.getKey().getName() + " "
                                    + t.getKey().getState() + sb);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }, "steam-watch");
        // A daemon thread does not keep the process alive after the download.
        watchdog.setDaemon(true);
        watchdog.start();
        // try-with-resources closes the downloader on every exit; cancel() can also close it from
        // another thread to end the wait.
        try (DepotDownloader dd = new DepotDownloader(client, licenses,
                false, false, 16, 8, 4, false)) {
            downloader = dd;
            dd.addListener(this);
            // Requests APP_ID into installDir from the "public" branch with "windows", "64" and
            // "english".
            dd.add(new AppItem(APP_ID, false, installDir, "public", null, false,
                    "windows", false, "64", false, "english"));
            dd.finishAdding();
            // Blocks this thread until the library finishes, fails or is closed.
            dd.awaitCompletion();
            dd.removeListener(this);
        } catch (Throwable e) {
            // An earlier FAILED message, e.g. from onDownloadFailed or cancel(), is kept rather
            // than overwritten.
            if (state != State.FAILED && worker == sessionWorker) set(State.FAILED, "Download stopped: "
                    + (e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (worker == sessionWorker) downloader = null;
        }
        // A stopped session's download that ends after a new start leaves the new one alone.
        if (worker != sessionWorker) return;
        // Only a run that is still DOWNLOADING is judged here, by whether the game's exe now
        // exists.
        if (state == State.DOWNLOADING) {
            boolean installed = new File(installDir, "Binaries/Win64/Borderlands2VR.exe").isFile();
            if (installed) percent = 1f;
            set(installed ? State.DONE : State.FAILED,
                    installed
                            ? "Borderlands 2 VR is downloaded."
                            : "The download ended without the game's exe. Start again to finish it.");
        }
        // Clearing running first keeps the LoggedOff handler from reporting a failure for this
        // logOff.
        running = false;
        try { user.logOff(); } catch (Exception ignored) { }
    }

    /**
     * set() notifies immediately; download keeps this FAILED message when its own catch block
     * runs.
     */
    @Override public void onDownloadFailed(DownloadItem item, Throwable error) {
        set(State.FAILED, "Download failed: " + (error.getMessage() != null ? error.getMessage() : error.toString()));
    }

    /** Status text from DepotDownloader. Runs inside a guard so a bug here can never throw
     *  into the library and abort the download. */
    @Override public void onStatusUpdate(String message) {
        // Any exception is logged rather than thrown into the library.
        try {
            statusUpdate(message);
        } catch (Throwable t) {
            Log.w("bl2vr-steam", "status update: " + t);
        }
    }

    void statusUpdate(String message) {
        // Messages arriving outside DOWNLOADING, e.g. after cancel, are ignored.
        if (state != State.DOWNLOADING || message == null) return;
        String text = message;
        if (message.startsWith("Downloading manifest for depot")) {
            text = "Getting Steam's file list (part " + (++manifests) + ")...";
        } else if (message.startsWith("Validating: ")) {
            checked++;
            // substring(12) drops the 12-character "Validating: " prefix; backslashes become
            // slashes so the path resolves under installDir.
            String rel = message.substring(12).replace('\\', '/');
            // A file not yet on disk has length 0 and adds nothing.
            checkedBytes += new File(installDir, rel).length();
            text = "Checking the files already on the headset against Steam\n" + rel;
            checkProgress();
        } else if (message.startsWith("Allocating file: ")) {
            text = "Preparing files...\n" + message.substring(17);
        }
        status = text;
        long now = System.currentTimeMillis();
        // Logcat gets at most one line every 5 seconds, the notification one update a second.
        if (now - lastLog > 5000) {
            lastLog = now;
            Log.i("bl2vr-steam", "status: " + text.replace('\n', ' '));
        }
        Context ctx = app;
        if (ctx != null && now - lastNote > 1000) {
            lastNote = now;
            // The notification gets only the first line; the file path goes to the screen.
            DownloadService.update(ctx, text.split("\n")[0], percent);
        }
        changed();
    }

    /** Percentage and speed while the files already on disk are checked:
     *  "verified so far / on disk". */
    void checkProgress() {
        // Without a disk total there is no meaningful percentage yet.
        if (onDiskBytes <= 0) return; // no size known yet: keep the count-only status
        // per-depot counters already report progress - let update() own the screen
        if (!depotBytes.isEmpty()) { update(null); return; }
        // Example: 3e9 of 6e9 bytes checked gives 0.5; the cap at 0.999 leaves 100% for download
        // to set once the exe is found.
        percent = Math.min(0.999f, (float) checkedBytes / (float) onDiskBytes);
        long now = System.currentTimeMillis();
        if (checkT == 0) { checkT = now; checkB = checkedBytes; }
        else if (now - checkT >= 1000) {
            double s = (checkedBytes - checkB) * 1000.0 / (now - checkT);
            // An exponential average: each new one-second sample weighs 0.3 and the previous value
            // 0.7; the first sample is taken as is.
            checkSpeed = checkSpeed != 0 ? 0.3 * s + 0.7 * checkSpeed : s;
            checkT = now; checkB = checkedBytes;
        }
        detail = String.format(Locale.ROOT, "%.1f%% checked   %.1f MB/s   %.2f of %.2f GB",
                percent * 100, checkSpeed / 1e6, checkedBytes / 1e9, onDiskBytes / 1e9);
    }

    /** Total size of the files in the folder, not counting the library's
     *  ".DepotDownloader" folders. */
    static long folderBytes(File dir) {
        // listFiles returns null for an unreadable or missing folder, which then counts as 0
        // bytes.
        long bytes = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().equals(".DepotDownloader")) continue;
                bytes += child.isDirectory() ? folderBytes(child) : child.length();
            }
        }
        return bytes;
    }

    /** The percentage, speed and size line, or a placeholder before any progress. */
    public String detailText() {
        // detail stays empty until checkProgress or update first formats it.
        if (detail.isEmpty()) return "Getting ready... the percentage and speed show here once data starts coming in";
        return detail;
    }

    /**
     * Records the depot's fraction and passes the file path, so the screen switches to the new
     * file even within the 250 ms throttle.
     */
    @Override public void onFileCompleted(int depotId, String file, float progress) {
        depots.put(depotId, progress);
        safeUpdate(file);
    }

    /**
     * The library reports running totals per depot, so they replace rather than add to the stored
     * values.
     */
    @Override public void onChunkCompleted(int depotId, float progress, long compressed, long uncompressed) {
        depots.put(depotId, progress);
        depotBytes.put(depotId, compressed);
        depotRaw.put(depotId, uncompressed);
        safeUpdate(null);
    }

    /**
     * Marks the depot finished; the byte counters keep their last chunk values.
     */
    @Override public void onDepotCompleted(int depotId, long compressed, long uncompressed) {
        depots.put(depotId, 1f);
        safeUpdate(null);
    }

    /**
     * Keeps any exception in the progress code out of the library's callback.
     */
    void safeUpdate(String file) {
        try {
            update(file);
        } catch (Throwable t) {
            Log.w("bl2vr-steam", "progress update: " + t);
        }
    }

    /**
     * Called from the library's callbacks and from checkProgress; it derives percent, speed,
     * detail and status from the summed depot counters.
     */
    void update(String file) {
        long total = 0, raw = 0;
        for (long b : depotBytes.values()) total += b;
        for (long b : depotRaw.values()) raw += b;

        // More than half of the game already on disk: show the progress of checking it;
        // otherwise the progress of the download against the game's size.
        boolean diskPhase = onDiskBytes > GAME_BYTES / 2;
        // Past half the game size (5,811,755,182 bytes) on disk, the percentage follows the disk
        // check; otherwise it is uncompressed bytes over GAME_BYTES, e.g. 2.9e9 gives about 25%.
        percent = diskPhase
                ? Math.min(0.999f, (float) checkedBytes / (float) onDiskBytes)
                : Math.min(0.999f, (float) raw / (float) GAME_BYTES);

        long now = System.currentTimeMillis();
        // The first call only seeds the sample; speed is computed from the next call at least a
        // second later.
        if (speedT == 0) { speedT = now; speedBytes = total; }
        else if (now - speedT >= 1000) {
            double s = (total - speedBytes) * 1000.0 / (now - speedT);
            speed = speed != 0 ? 0.3 * s + 0.7 * speed : s; // smooth out chunk-sized bursts
            speedT = now;
            speedBytes = total;
        }
        // percent and speed are always updated, but the text and the listener wait at least 250 ms
        // unless a new file is reported.
        if (now - lastUi < 250 && file == null) return; // throttle, but keep file transitions
        // Integer division puts times into 10-second buckets, so the log line is written when the
        // bucket changes.
        if (now / 10000 != lastUi / 10000) { // every ~10s: progress, speed and depot counters to logcat
            Log.i("bl2vr-steam", String.format(Locale.ROOT, "progress %.1f%% %.1f MB/s %.2f GB depots %s", percent * 100, speed / 1e6, total / 1e9, depots));
        }
        lastUi = now;
        detail = String.format(Locale.ROOT, "%.1f%%%s   %s   %.2f GB downloaded", percent * 100,
                diskPhase ? " checked" : "",
                speed >= 1e6 ? String.format(Locale.ROOT, "%.1f MB/s", speed / 1e6)
                        : String.format(Locale.ROOT, "%.0f KB/s", speed / 1e3),
                total / 1e9);
        // No compressed bytes yet means the library is still comparing files on disk.
        status = total == 0
                ? "Checking the game files against Steam..." + (file != null ? "\n" + shortName(file) : "")
                : "Downloading from Steam" + (file != null ? "\n" + shortName(file) : "");
        Context ctx = app;
        if (ctx != null && now - lastNote > 1000) {
            lastNote = now;
            DownloadService.update(ctx, detail, percent);
        }
        changed();
    }

    /** Path relative to the install folder, for display. */
    String shortName(String path) {
        // The +1 drops the separator, e.g. "<installDir>/Binaries/x.exe" becomes "Binaries/x.exe";
        // other paths are returned as they are.
        if (installDir != null && path.startsWith(installDir)) {
            return path.substring(installDir.length() + 1);
        }
        return path;
    }

    /** [0] username, [1] refresh token - newline-separated. */
    String[] readLogin() {
        // A missing or unreadable file returns null, so onConnected falls back to the password or
        // QR path.
        try (FileInputStream in = new FileInputStream(loginFile)) {
            byte[] data = new byte[(int) loginFile.length()];
            int read = in.read(data);
            String[] parts = new String(data, 0, Math.max(read, 0), StandardCharsets.UTF_8)
                    .trim().split("\n");
            // Exactly two non-empty lines are required; anything else counts as no saved login.
            return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty() ? parts : null;
        } catch (Exception e) {
            return null;
        }
    }

    void writeLogin(String username, String token) {
        // Overwrites any earlier login; a failed write is ignored, so sign-in continues but the
        // next start asks again.
        try (FileOutputStream out = new FileOutputStream(loginFile)) {
            out.write((username + "\n" + token).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

}
