/*
 * Plain holder for one audio track's MediaStore metadata.
 */
package com.ObtaRel.DeAL;

class MusicFile
{
    public String mFilename;
    public String mPath;
    public String mArtist;
    public String mAlbum;

    public long mTime;
    public long mId;

    public MusicFile() { }
}
