package com.sollario.smilplayer;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.TreeMap;

/**
 * The start: does the host's part for one run of the player, and no more. Run only when named:
 * mvn -q test -Dtest=Start -Dplayer.url=URL [-Dplayer.seconds=N] [-Dplayer.png=FILE]
 * [-Dplayer.extras="k=v;k=v"] [-Dplayer.do="SECONDS ACTION ARGS|..."] (actions: see Host.perform).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Native graphics: frames come only as the host's clock moves, as on a device's display,
        // and not as fast as Robolectric can draw them.
        ShadowChoreographer.setPaused(true);
        String url = System.getProperty("player.url", "");
        long seconds = Long.getLong("player.seconds", 30);
        Bundle extras = new Bundle();
        for (String kv : System.getProperty("player.extras", "").split(";")) {
            String[] p = kv.split("=", 2);
            if (p.length < 2) {
                continue;
            }
            if ("true".equals(p[1]) || "false".equals(p[1])) {
                extras.putBoolean(p[0], Boolean.parseBoolean(p[1]));
            } else if (p[1].matches("-?\\d+")) {
                extras.putLong(p[0], Long.parseLong(p[1]));
            } else {
                extras.putString(p[0], p[1]);
            }
        }
        TreeMap<Double, String> actions = new TreeMap<>();
        for (String a : System.getProperty("player.do", "").split("\\|")) {
            String[] p = a.trim().split("\\s+", 2);
            if (p.length == 2) {
                double at = Double.parseDouble(p[0]);
                while (actions.containsKey(at)) {
                    at += 0.001;
                }
                actions.put(at, p[1]);
            }
        }

        // actions at second 0 set up the device before the player starts
        while (!actions.isEmpty() && actions.firstKey() <= 0) {
            System.out.println("HOST " + actions.firstEntry().getValue());
            Host.perform(actions.pollFirstEntry().getValue());
        }
        Host.launch(url, extras);
        long t0 = System.currentTimeMillis();
        for (java.util.Map.Entry<Double, String> a : actions.entrySet()) {
            Host.run((long) (a.getKey() * 1000) - (System.currentTimeMillis() - t0));
            if (Host.resultCode() != null) {
                break;
            }
            System.out.println("HOST " + a.getValue());
            Host.perform(a.getValue());
        }
        Host.run(seconds * 1000 - (System.currentTimeMillis() - t0));
        Integer rc = Host.resultCode();
        if (rc != null) {
            System.out.println("RESULT " + rc);
        }
        String png = System.getProperty("player.png", "");
        if (!png.isEmpty()) {
            Host.png(new File(png));
            System.out.println("PNG " + png);
        }
    }
}
