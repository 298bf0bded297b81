/*
 * Holds the playlist of MusicFile tracks and serves as every listener of the shared MediaPlayer.
 * The constructor registers itself on the player. When a track finishes, onCompletion calls
 * Audio.musicPlayerPlay to start another random track, while the error and info callbacks only
 * log. The list is static, so constructing a second instance replaces the files seen through every
 * instance.
 */
package com.ObtaRel.DeAL;

import android.media.MediaPlayer;

import java.util.ArrayList;

class MusicFileList implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener
{
    private static ArrayList<MusicFile> mMediaFiles;

    public void onPrepared(MediaPlayer mp)
    {
        System.out.println("MediaPlayer prepared.");
    }

    public void onCompletion(MediaPlayer mp)
    {
        Audio.musicPlayerPlay();
    }

    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error as handled, so the player does not then call onCompletion
        // and no next track starts by itself.
        if (what == mp.MEDIA_ERROR_SERVER_DIED)
        {
            System.out.println("MediaPlayer MEDIA_ERROR_SERVER_DIED");
        }
        else if (what == mp.MEDIA_ERROR_UNKNOWN)
        {
            System.out.println("MediaPlayer MEDIA_ERROR_UNKNOWN");
        }
        return true;
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        if (what == mp.MEDIA_INFO_BAD_INTERLEAVING)
        {
            System.out.println("Media.Player MEDIA_INFO_BAD_INTERLEAVING");
        }
        else if (what == mp.MEDIA_INFO_NOT_SEEKABLE)
        {
            System.out.println("Media.Player MEDIA_INFO_NOT_SEEKABLE");
        }
        else if (what == mp.MEDIA_INFO_UNKNOWN)
        {
            System.out.println("Media.Player MEDIA_INFO_UNKNOWN");
        }
        else if (what == mp.MEDIA_INFO_VIDEO_TRACK_LAGGING)
        {
            System.out.println("Media.Player MEDIA_INFO_VIDEO_TRACK_LAGGING");
        }
        else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE)
        {
            System.out.println("Media.Player MEDIA_INFO_METADATA_UPDATE");
        }
        return true;
    }

    public MusicFileList(MediaPlayer mediaPlayer)
    {
        mMediaFiles = new ArrayList<>();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    public int Size() { return mMediaFiles.size(); }
    /**
     * Get and Remove throw IndexOutOfBoundsException for any index outside 0 to Size()-1.
     */
    public MusicFile Get(int idx) { return mMediaFiles.get(idx); }
    public void Add(MusicFile file) { mMediaFiles.add(file); }
    public boolean isEmpty() { return mMediaFiles.isEmpty(); }
    public void Remove(int idx) { mMediaFiles.remove(idx); }
}
