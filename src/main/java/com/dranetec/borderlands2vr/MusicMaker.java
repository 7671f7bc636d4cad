/*
 * Produces the menu-theme Ogg file by calling native make with the game's Audio_Streaming.pck,
 * MENU_THEME and launcher-music.ogg. The native library is loaded once, guarded by the class lock.
 */
package com.dranetec.borderlands2vr;

final class MusicMaker
{
    static boolean loaded;

    static final long MENU_THEME = 85539228L;

    synchronized static int makeMenuTheme(String gameDir, String cacheDir)
    {
        try
        {
            if (!loaded)
            {
                System.loadLibrary("wemdec");
                loaded = true;
            }
            return make(gameDir + "/WillowGame/CookedPCConsole/Audio_Streaming.pck",
                    MENU_THEME, gameDir + "/launcher-music.ogg", cacheDir);
        }
        catch (Throwable t)
        {
            // Any failure, including a missing library, returns -100.
            return -100;
        }
    }

    static native int make(String pck, long fileId, String ogg, String cacheDir);
}
