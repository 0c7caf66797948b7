/*
 * Confirms that the app's strings, arrays and assets resolve under Robolectric. It formats one
 * string, reads one screen's track file names, and opens the first of them as a non-trivial asset.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void appResourcesAndAssetsResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Listening to Tone", context.getString(R.string.listening_to, "Tone"));
        String[] files = context.getResources().getStringArray(R.array.Audio74333_track_files);
        assertArrayEquals(new String[] {"tone1.wav", "tone2.wav", "tone3.wav"}, files);
        // A screen's assets sit in a folder named after the screen, so the path is that folder
        // plus the file name from its array.
        AssetFileDescriptor afd = context.getAssets().openFd("Audio74333/" + files[0]);
        assertTrue(afd.getLength() > 44);
        afd.close();
    }
}
