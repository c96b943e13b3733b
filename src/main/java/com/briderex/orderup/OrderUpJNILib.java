/*
 * Static bridge from Java to the native library "OrderUp". Every method is declared native, so
 * engine setup, the frame loop, input, audio mixing, economy queries and item granting all run in
 * that library. The billing manager calls playTrack with a full product id to grant an item.
 */
package com.briderex.orderup;

import android.app.Activity;

public class OrderUpJNILib
{
    public static OrderUpActivity sActivity;
    
    public static native void init(Activity activity, float density, int width, int height, boolean joymoaBuild, String currentLanguage, String currentCountry, String apkPath, String expansionPath, String androidId, long mainExpansionFileVersion, long patchExpansionFileVersion);
    public static native void pause();
    public static native void resume();
    public static native void reinit(int width, int height);
    public static native void resize(int width, int height);

    public static native void step();
    public static native void loadLevel(int levelIndex);

    public static native boolean getDisabledAds();
    public static native boolean getPermanentDoubleSilverCoins();
    public static native void goldCredit(int amount);
    public static native void silverCredit(int amount);

    public static native void touch(int phase, int pointerId, float x, float y, boolean notInPlay);
    public static native void interstitialAdDone(int nextActivity);
    
    public static native void landMine();
    
    public static native int getGoldAmount();
    public static native void mix(byte[] audioStream, int samples);
    public static native void updateEconomy();
    public static native void playTrack(String stringTrack);
    
    /**
     * The library loads once, when the class is first initialized, before any native method can be
     * called.
     */
    static
    {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("OrderUp");
    }
}
