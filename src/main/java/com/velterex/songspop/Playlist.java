/*
 * Holds a playlist's fields and a read-only list of its tracks, and moves them to and from JSON
 * files in the app's private files folder. PlaylistLoader reads with open followed by read, or
 * writes with save; its volatile state lets another thread set CANCELLED, which open checks before
 * reading, between buffers and after parsing. The JSON is an object with id, name, description,
 * author, source, version and an items array of objects with file, title, description and type,
 * and save writes the same keys read looks for. PlaylistExpander instead builds a playlist from
 * parallel arrays of track details.
 */
package com.velterex.songspop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. It is saved as JSON in the app's files folder, one file per name.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final String author;
    public final String source;
    public final String version;
    public final List<AudioItem> items;

    Playlist(String id, String name, String description, String author, String source,
             String version, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.source = source;
        this.version = version;
        // unmodifiableList wraps the given list without copying it, which is why build hands in a
        // fresh copy of its items.
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * Reads a playlist file (open, then read) or writes one (save). The playlist service sets
     * state to CANCELLED from another thread, and a cancelled loader stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED written on another thread is seen by the checks inside open.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The opened file's modification time, in wall-clock milliseconds.
         */
        public long lastModified;
        private Playlist playlist;
        /**
         * Set by open, and left non-null only when the text parsed and its items key holds an
         * array.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == LoaderState.PENDING; }

        public boolean isRunning() { return state == LoaderState.RUNNING; }

        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        /**
         * True when what open read is no playlist.
         */
        public boolean hasError() { return state == LoaderState.ERROR; }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before open does no work and stays CANCELLED.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // getFileStreamPath resolves the name in the same private folder openFileOutput writes
            // to, so save and open with the same name meet; a directory counts as missing too.
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The whole file is buffered in memory before it is parsed.
                while ((count = in.read(buffer)) >= 0) {
                    // Returning here leaves state CANCELLED and json unset; the finally still
                    // closes the stream.
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // Fetching items makes a file without an items array count as an error, so
                // {"name":"x"} ends in ERROR just like text that does not parse.
                json.getJSONArray("items");
            } catch (JSONException e) {
                json = null;
            }
            // A cancel that arrives while parsing wins: state stays CANCELLED rather than FINISHED
            // or ERROR.
            if (isCancelled()) return;
            state = (json == null) ? LoaderState.ERROR : LoaderState.FINISHED;
        }

        /**
         * The playlist that open read, or null when it read none.
         */
        public Playlist read(Context context) {
            if (json == null) return null;
            List<AudioItem> items = new ArrayList<AudioItem>();
            // open has already checked that items is an array, so array is not null here.
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Entries that are not objects are skipped, so ["a", {"file":"f"}] gives one item.
                if (item == null) continue;
                // optString gives "" for a missing key and turns other values into text, so a
                // number 3 becomes "3".
                items.add(new AudioItem(item.optString("file"), item.optString("title"),
                    item.optString("description"), item.optString("type")));
            }
            // Replaces any playlist passed to the constructor, so a later save writes this one.
            playlist = new Playlist(json.optString("id"), json.optString("name"),
                json.optString("description"), json.optString("author"),
                json.optString("source"), json.optString("version"), items);
            return playlist;
        }

        /**
         * Needs a playlist, from the constructor or from read; it does not check for a cancel, and
         * ends FINISHED or ERROR.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json leaves out a key whose value is null, so a null title is saved
                    // without that key and read brings it back as "".
                    array.put(new JSONObject()
                        .put("file", item.file)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type));
                }
                JSONObject object = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("source", playlist.source)
                    .put("version", playlist.version)
                    .put("items", array);
                // MODE_PRIVATE replaces the whole file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                // A JSONException is rethrown as an IOException, so callers handle one exception
                // type; state is ERROR either way.
                state = LoaderState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from arrays of track details.
     */
    public static class PlaylistExpander {
        /**
         * No ERROR state, since adding items and building cannot fail.
         */
        private enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        private final String id;
        private final String name;
        public String description;
        public String author;
        public String source;
        public String version;
        /**
         * Grows across calls to addItems until build copies it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from another thread stops the addItems loop; cancel and build are
         * synchronized so a cancel cannot land between build's check and its FINISHED.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per file; a missing title, description or type is left empty.
         */
        public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Once cancelled nothing is added, but this is still returned so chained calls keep
            // working.
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            // Items added before a cancel is seen stay in the list, though build then returns
            // null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                    valueAt(types, i)));
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            // A short or null array gives "" for the missing entries: with 3 files and 2 titles
            // the third title is "".
            return (values != null && index < values.length) ? values[index] : "";
        }

        /**
         * Returns null once cancelled.
         */
        public synchronized Playlist build() {
            if (isCancelled()) return null;
            // FINISHED makes a later cancel do nothing.
            state = ExpanderState.FINISHED;
            return new Playlist(id, name, description, author, source, version,
                new ArrayList<AudioItem>(items));
        }

        public synchronized void cancel() {
            // A cancel after build is ignored, and a repeated cancel changes nothing.
            if (state != ExpanderState.FINISHED) state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }

        public boolean isPending() { return state == ExpanderState.PENDING; }

        public boolean isRunning() { return state == ExpanderState.RUNNING; }
    }
}
