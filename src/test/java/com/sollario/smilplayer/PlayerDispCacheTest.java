/*
 * Places a folder with one file under the display-cache directory, then launches an empty local
 * SMIL document. The folder must still be there after half a second; once the clock has jumped 31
 * s, it must be gone within up to 50 further runs of 100 ms each, while the folder for the current
 * start remains.
 */
package com.sollario.smilplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.nativeutils.QbicSmilUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Old display-cache folders are removed in the background, the current one stays (J41). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerDispCacheTest {

    @Test
    public void oldDisplayCacheFoldersGoInTheBackground() throws Exception {
        // A folder placed beside the current start's folder, holding one small file, so the folder
        // is not empty.
        File old = new File(QbicSmilUtils.getDispCacheDir(RuntimeEnvironment.getApplication()), "100001");
        old.mkdirs();
        Files.write(new File(old, "frame.png").toPath(), new byte[10]);
        Host.launch(Host.emptyLocalSmil(), null);
        Host.run(500);
        File current = new File(QbicSmilUtils.getDispCacheDirWithStartId(RuntimeEnvironment.getApplication()));
        // The folder still exists half a second after launch, so it is not removed at once.
        assertTrue(old.exists());
        Host.advance(31000);
        // Removal happens off the main thread, so the test polls up to 50 times, about 5 s in all,
        // and stops as soon as the folder is gone.
        for (int i = 0; i < 50 && old.exists(); i++) {
            Host.run(100);
        }
        assertFalse(old.exists());
        assertTrue(current + " stays", current.exists());
    }
}
