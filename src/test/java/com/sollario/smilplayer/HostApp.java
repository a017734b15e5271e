package com.sollario.smilplayer;

import android.os.Environment;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The player's App as the device starts it: the data partition reports this machine's free space
 * before the first storage pass runs.
 */
public class HostApp extends App {

    @Override
    public void onCreate() {
        int blocks = (int) Math.min(Integer.MAX_VALUE, new File("/").getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, new File("/").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
        super.onCreate();
    }
}
