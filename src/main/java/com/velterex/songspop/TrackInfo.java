package com.velterex.songspop;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * A track's artist, album and year, read from its file's ID3 tag.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Returns null for a file without a tag; a file that cannot be read as MP3 gives an
     * IOException.
     */
    public static TrackInfo read(String filePath) throws IOException {
        Mp3File mp3File;
        try {
            mp3File = new Mp3File(filePath);
        } catch (InvalidDataException e) {
            throw new IOException(e);
        } catch (UnsupportedTagException e) {
            throw new IOException(e);
        }
        // ID3v2 and ID3v1 tags share the fields read here.
        ID3v1 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : mp3File.getId3v1Tag();
        if (tag == null) return null;
        return new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getYear());
    }
}
