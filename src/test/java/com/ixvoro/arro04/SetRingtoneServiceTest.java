/*
 * Runs SetRingtoneService the way a screen would, through Robolectric, and checks what it leaves
 * behind. setUp builds a fresh playlist from resource arrays before every test. setAsRingtone
 * packs the playlist's first item, a folder and the ringtone type into intent extras. It then runs
 * the service to completion on the test thread and returns the action of the last broadcast it
 * sent. Each test checks that action and the system default ringtone URI. On success the test also
 * compares the ringtone's bytes with the asset's bytes.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the screens start it, on screen 74333's first asset tone. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Application context;
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The four track arrays are read in parallel, so each track takes its file, title,
        // description and type from the same index.
        playlist = new PlaylistBuilder(context).setName("Audio74333/playlist_478678_503402_74333")
                .setTracks(context, R.array.Audio74333_track_files, R.array.Audio74333_track_titles,
                        R.array.Audio74333_track_descriptions, R.array.Audio74333_track_types)
                .build();
    }

    private String setAsRingtone(String folder) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create() followed by handleIntent() runs the service's intent handling synchronously, so
        // its broadcast is already recorded when the next line reads the list.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The shadow application keeps every broadcast sent so far, so the last one is the
        // service's outcome. An empty list would throw IndexOutOfBoundsException here.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 only at end of stream, and count can be smaller than the buffer, so only
        // the first count bytes are copied.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        // The stream is closed only after it has been read to the end. An IOException thrown
        // earlier leaves it open.
        in.close();
        return out.toByteArray();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws IOException {
        assertEquals("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET", setAsRingtone(playlist.getFolder()));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // Comparing bytes shows that the URI resolves to the asset's actual contents, not just
        // that some URI was stored.
        assertArrayEquals(read(context.getAssets().open("Audio74333/tone1.wav")),
                read(context.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aMissingAssetEndsInError() {
        // Passing a folder other than the playlist's makes the item's file lookup fail. The
        // service must then report ERROR and leave the default ringtone unset (null).
        assertEquals("com.ixvoro.arro04.SetRingtoneService.ERROR", setAsRingtone("Audio00000"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
