/*
 * Drives the static Audio bridge through one Robolectric test, in a fixed order. It captures
 * System.out to check the lines the native library prints: rendering pause and unpause first, then
 * device facts and a music-preference broadcast. Next, a library read from an in-memory MediaStore
 * provider is played through Audio's static MediaPlayer, whose state is read back by reflection.
 * Steps depend on earlier ones: the activity must be set before anything else, and the library
 * must be read before playback.
 */
package com.ObtaRel.DeAL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays the native audio library driving the bridge; the stand-in libdeal prints what it is told. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * These paths serve both as MediaStore DATA values and as ShadowMediaPlayer data sources. The
     * DataSource built from the same string must match for the registered exception or media info
     * to apply to a track.
     */
    private static final String SONG = "/sdcard/Music/song.mp3";
    private static final String BROKEN = "/sdcard/Music/broken.mp3";

    /** The device's audio library: the rows put in are the rows read back. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The order matters: insert fills each row by index, with _ID always at index 0, and the
         * MatrixCursor reads columns by the same names.
         */
        private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION};
        /**
         * Rows keep insertion order. query ignores projection, selection and sort order, so every
         * read returns all rows in the order they were added.
         */
        private final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Object[] row = new Object[COLUMNS.length];
            // Ids start at 1: the first insert gets 1 and the second gets 2. After the add,
            // rows.size() equals the new id, so the returned URI ends with the same number.
            row[0] = rows.size() + 1;
            for (int i = 1; i < COLUMNS.length; i++) {
                // A column missing from the values is stored as null.
                row[i] = values.get(COLUMNS[i]);
            }
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    private static void addTrack(Context context, String title, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.ARTIST, "Artist");
        values.put(MediaStore.Audio.Media.ALBUM, "Album");
        // 30000 ms matches the 30000 duration given to the shadow player for SONG.
        values.put(MediaStore.Audio.Media.DURATION, 30000L);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ShadowMediaPlayer player() {
        // Reads Audio's private static field on each call, so the result always reflects the
        // player Audio holds at that moment.
        return shadowOf((MediaPlayer) ReflectionHelpers.getStaticField(Audio.class, "mMediaPlayer"));
    }

    @Test
    public void bridgeDeviceMusicAndFiles() {
        // Saves the real stdout so the finally block can restore it for later tests.
        PrintStream stdout = System.out;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        // Autoflush makes each println visible in told at once.
        System.setOut(new PrintStream(told, true));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Audio.SetActivity(activity, true);
            Audio.SetRenderingPauseState(true);
            Audio.SetRenderingPauseState(false);
            // A single contains check, so the four lines must be adjacent and in exactly this
            // order.
            assertTrue(told.toString().contains("[libdeal] resetClientThread()\n[libdeal] tryGettingLowLevelAudioParams()\n"
                    + "[libdeal] pauseRendering()\n[libdeal] unpauseRendering()\n"));
            // Expects the SDK level this test runs at, which is 35.
            assertEquals(35, Audio.CheckAPILevel().intValue());
            assertFalse(Audio.ImplementsAudioLowLatency());
            assertEquals("", Audio.getNativeSampleRate());
            assertEquals("", Audio.getFramesPerBuffer());
            assertTrue(Audio.audioCalledFromNDK());

            // another app plays music: turning the game's preference off asks it to pause
            shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
            // True only because the shadow AudioManager reports music active.
            assertTrue(Audio.audioIsUserMusicActive());
            Audio.audioSetUserMusicPreference(false);
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            // Exactly one broadcast: the pause command sent when the preference is turned off
            // while music plays.
            assertEquals(1, sent.size());
            assertEquals("com.android.music.musicservicecommand", sent.get(0).getAction());
            assertEquals("pause", sent.get(0).getStringExtra("command"));

            // the user's library: an unplayable track is skipped and the other one plays
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            addTrack(activity, "Broken", BROKEN);
            addTrack(activity, "Song", SONG);
            // Setting BROKEN as a data source throws this IOException.
            ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unplayable"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(30000, 0));
            Audio.musicPlayerReadLibrary();
            // Both tracks are listed when the library is read; the broken one is only rejected
            // when playback tries it.
            assertTrue(told.toString().contains("Adding music file: Broken\nAdding music file: Song\n"));
            Audio.musicPlayerPlay();
            // The broken first row was skipped, so playback ended on SONG.
            assertEquals(DataSource.toDataSource(SONG), player().getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
            // the end of the track starts the next one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(DataSource.toDataSource(SONG), player().getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
            Audio.musicPlayerPause();
            assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
            Audio.musicPlayerResume();
            assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
            Audio.musicPlayerStop();
            assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());

            String recorder = Audio.getExternalStoragePublicDirectory();
            // The call returns a path ending in a separator and creates the directory, which the
            // next assertion checks.
            assertTrue(recorder.endsWith(File.separator + "deal_recorder" + File.separator));
            assertTrue(new File(recorder).isDirectory());
            assertSame(activity.getAssets(), Audio.getAssetManager());
        } finally {
            // Restored even when an assertion fails.
            System.setOut(stdout);
        }
    }
}
