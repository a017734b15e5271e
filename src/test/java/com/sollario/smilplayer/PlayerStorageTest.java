/*
 * Checks the player's storage monitor from launch on. After a launch, a file left in the
 * downloading directory must be gone. A cached file with its header must survive while space is
 * plentiful. Once the data directory reports almost no free blocks, both the file and its header
 * must be removed. The class setup empties the cache and plants the leftover before the player
 * starts, so only the launch can remove it.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sollario.common.QbicUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** The storage monitor: the boot pass and low-space recycling of the cache (J39). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerStorageTest {

    private static final File DLING_LEFTOVER = new File(QbicUtils.JARVIS_DLING_DIR, "leftover.pid1");

    @BeforeClass
    public static void leftFromLastRun() throws Exception {
        // what other test classes cached would be recycled first, oldest first, 50 ms each
        File[] cached = new File(QbicUtils.JARVIS_CACHE_DIR).listFiles();
        // listFiles gives null when the directory doesn't exist yet; the loop then runs over
        // nothing.
        for (File f : cached == null ? new File[0] : cached) {
            f.delete();
        }
        // Created first so the write below works even when the directory is absent.
        DLING_LEFTOVER.getParentFile().mkdirs();
        Files.write(DLING_LEFTOVER.toPath(), new byte[10]);
    }

    @Test
    public void bootPassAndLowSpaceRecycleTheCache() throws Exception {
        Host.launch(Host.emptyLocalSmil(), null);
        Host.run(500);
        assertFalse("boot pass removes what downloads left", DLING_LEFTOVER.exists());

        File cached = new File(QbicUtils.JARVIS_CACHE_DIR, "recycled.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[100]);
        Files.write(new File(cached.getPath() + ".header").toPath(),
                "Content-Type: image/png\nCurl-Final-URL: http://127.0.0.1/recycled.png\n".getBytes());
        Host.advance(10000);
        assertTrue("enough space keeps the cache", cached.exists());

        // From here the data directory reports 100000 blocks with only 10 free and 10 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 10, 10);
        Host.advance(10000);
        // Polls in 100 ms steps, at most 100 of them (10 s), and stops as soon as the file is
        // gone.
        for (int i = 0; i < 100 && cached.exists(); i++) {
            Host.run(100);
        }
        assertFalse("low space recycles the cache", cached.exists());
        assertFalse(new File(cached.getPath() + ".header").exists());
    }
}
