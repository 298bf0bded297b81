/*
 * Bridges the native "deal" library and Android audio through static state. SetActivity stores the
 * client activity. Until it is called, most methods return null, false or nothing. On its first
 * call it also creates the single MediaPlayer and its MusicFileList. After that,
 * musicPlayerReadLibrary fills the list from MediaStore, and musicPlayerPlay starts a random
 * track. The list's completion listener calls musicPlayerPlay again, so tracks keep following one
 * another. The class also checks or pauses other music playback, hands out the asset manager and
 * builds a recording folder path.
 */
package com.ObtaRel.DeAL;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.util.Random;

public class Audio
{
    private static final String mMediaServiceCommand = "com.android.music.musicservicecommand";
    /**
     * Set only by SetActivity; while it is null, every method that needs a Context returns early.
     */
    private static Activity mClientActivity = null;

    private static AssetManager mAssetManager = null;
    /**
     * Created together with mMediaPlayer, and registers itself as that player's listener.
     */
    private static MusicFileList mMusicFileList = null;
    private static MediaPlayer mMediaPlayer = null;
    private static boolean mActivityWasSet = false;
    private static int mCheckPropertiesAllowedAPILevel = 17;

    static
    {
        // Runs when the class is first used, so a missing library makes initialisation of Audio
        // fail before any method can run.
        System.loadLibrary("deal");
    }

    private static native void tryGettingLowLevelAudioParams();
    private static native void resetClientThread();
    private static native void pauseRendering();
    private static native void unpauseRendering();

    public native String audioSaysHelloJNI();

    public static void SetActivity(Activity activity, boolean reset)
    {
        mClientActivity = activity;
        mActivityWasSet = true;

        // The native client thread is reset before the low-level parameters are fetched again
        // below.
        if(reset) { resetClientThread(); }

        // Both objects are created only on the first call, so later calls keep the same player and
        // file list, and the listeners stay attached to that player.
        if (mMediaPlayer == null && mMusicFileList == null)
        {
            mMediaPlayer = new MediaPlayer();
            mMusicFileList = new MusicFileList(mMediaPlayer);
        }

        tryGettingLowLevelAudioParams();
    }

    public static void SetRenderingPauseState(boolean paused)
    {
        if (paused)
        {
            pauseRendering();
            return;
        }
        unpauseRendering();
    }

    public static Integer CheckAPILevel()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    // Low latency support is never reported, regardless of the API level
    public static boolean ImplementsAudioLowLatency()
    {
        if(mClientActivity == null) { return false; }

        CheckAPILevel().intValue();
        return false;
    }

    public static String getNativeSampleRate()
    {
        // Before SetActivity this gives null; afterwards it gives an empty string, just as
        // getFramesPerBuffer does.
        if(mClientActivity == null) { return null; }

        CheckAPILevel().intValue();
        return "";
    }

    public static String getFramesPerBuffer()
    {
        if(mClientActivity == null) { return null; }

        CheckAPILevel().intValue();
        return "";
    }

    public static void audioSetUserMusicPreference(boolean enabled)
    {
        if(mClientActivity == null) { return; }

        // Only turning the preference off has an effect: if any music is active, a broadcast with
        // the music service action and a pause command asks the player to stop, while enabling
        // does nothing.
        if (!enabled)
        {
            AudioManager manager = (AudioManager) mClientActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (manager.isMusicActive())
            {
                Intent intent = new Intent(mMediaServiceCommand);
                intent.putExtra("command", "pause");
                mClientActivity.sendBroadcast(intent);
            }
        }
    }

    public static boolean audioIsUserMusicActive()
    {
        if(mClientActivity == null) { return false; }

        AudioManager manager = (AudioManager) mClientActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return manager.isMusicActive();
    }

    public static void musicPlayerReadLibrary()
    {
        findAllAudioItems();
    }

    public static void musicPlayerPlay()
    {
        // Loops until one track starts; with five files that all fail to load, each pass removes
        // one file, and the loop ends when Size() reaches zero.
        while (mMediaPlayer != null && mMusicFileList.Size() > 0)
        {
            try
            {
                if (mMediaPlayer.isPlaying()) { mMediaPlayer.stop(); }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("DeAL Audio in musicPlayerPlay() stop");
            }

            Random r = new Random();
            // Gives an index from 0 to Size()-1; for example, nextInt 17 with 5 files gives index
            // 2.
            int randIdx = Math.abs(r.nextInt()) % mMusicFileList.Size();

            System.out.println("randidx: " + String.valueOf(randIdx));

            MusicFile currentMedia = mMusicFileList.Get(randIdx);
            if (currentMedia == null) { break; }

            try
            {
                // reset returns the player to its idle state, which setDataSource requires, and
                // prepare then loads the file synchronously before start.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(currentMedia.mPath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                break;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("DeAL Audio in musicPlayerPlay()");
                if (!mMusicFileList.isEmpty())
                {
                    // drop the unplayable file and try another one
                    System.out.println("retried mediaplayer");
                    // The list shrinks by one, so the next pass draws only from the files that
                    // remain.
                    mMusicFileList.Remove(randIdx);
                }
                else
                {
                    break;
                }
            }
        }
    }

    public static void musicPlayerPause()
    {
        try
        {
            // A player that is not playing is left alone, and a paused one continues through
            // musicPlayerResume, which calls start on the same data source.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) { mMediaPlayer.pause(); }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("DeAL Audio in musicPlayerPause()");
        }
    }

    public static void musicPlayerResume()
    {
        if (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("DeAL Audio in musicPlayerPlay()");
            }
        }
    }

    public static void musicPlayerStop()
    {
        try
        {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) { mMediaPlayer.stop(); }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("DeAL Audio in musicPlayerStop()");
        }
    }

    private static void findAllAudioItems()
    {
        // Reads every external MediaStore audio row, sorted by title, into a MusicFile appended to
        // the shared list; nothing is cleared or deduplicated, so calling it twice lists every
        // track twice.
        if(mClientActivity == null) { return; }

        Cursor cursor = mClientActivity.getApplicationContext().getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                android.provider.MediaStore.MediaColumns.TITLE);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                MusicFile audio = new MusicFile();

                int idxFileName = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.TITLE);
                audio.mFilename = cursor.getString(idxFileName);

                int idxPath = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA);
                audio.mPath = cursor.getString(idxPath);

                int idxArtist =  cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ARTIST);
                audio.mArtist = cursor.getString(idxArtist);

                int idxAlbum = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ALBUM);
                audio.mAlbum = cursor.getString(idxAlbum);

                int idxId = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID);
                audio.mId = cursor.getLong(idxId);

                int idxTime = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DURATION);
                audio.mTime = cursor.getLong(idxTime);

                if (mMusicFileList != null)
                {
                    System.out.println("Adding music file: " + audio.mFilename);
                    mMusicFileList.Add(audio);
                }
            }
            cursor.close();
        }
    }

    public static String getExternalStoragePublicDirectory()
    {
        if(mClientActivity == null) { return null; }

        // Builds a deal_recorder folder inside the public Downloads directory, creating it if
        // needed, and returns its absolute path with a trailing separator so that callers can
        // append a file name.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "deal_recorder");
        if (!folder.exists()) { folder.mkdirs(); }
        return folder.getAbsolutePath() + File.separator;
    }

    public static AssetManager getAssetManager()
    {
        // Cached from the first activity seen; later SetActivity calls with another activity keep
        // the cached manager.
        if (mClientActivity != null && mAssetManager == null)
        {
            mAssetManager = mClientActivity.getAssets();
        }
        return mAssetManager;
    }

    public static boolean audioCalledFromNDK()
    {
        System.out.println("audioCalledFromNDK");
        return true;
    }
}
