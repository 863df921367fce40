package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one audio screen, with their play order, shuffle and repeat modes and the current
 * track. PlaylistExpander builds it from the screen's track arrays; PlaylistLoader saves it to and
 * loads it from a JSON file in the app's private storage.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a skip the user asked for; AUTOMATIC is the move to the next track when one ends,
     * which repeats the track in ONE_TRACK mode.
     */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    // The owning screen's class name.
    public String id;
    // For example "Audio57239/playlist_0"; its folder part is the asset folder of the tracks.
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // The audio service's player state, copied in by the screens; not saved.
    public AudioService.State state = AudioService.State.Stopped;

    // Descriptive attributes, carried from a playlist to its expansion and saved with it.
    public String title, description, artist, album, genre, author, category, artworkUrl, info,
            options, extras, directory, pattern, extension, version, file, type, settings, metadata;

    private final List<AudioItem> items = new ArrayList<>();
    // Play order as item indexes: in index order until shuffled.
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when the track arrays hold a remote file or stream, whose list is worth keeping in a
     * file and refreshing; a list of assets only is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    // "asset", "file" or "stream", as in the R.array.*_track_types arrays.
    private static AudioItem.TrackType trackType(String name) {
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    public static void reset() {
        // Playlist keeps no static state.
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    // The key of the item's entry in the audio cache.
    public String getItemKey(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether both are the list of the same screen, whatever their tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The same playlist with the same tracks in the same play order, at the same current track.
     */
    public boolean contentEquals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (!isSamePlaylist(other) || !hasSameOrder(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order; the list itself keeps its order.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end it wraps around unless repeat is OFF.
     * Returns false when there is no next track; the current index is then unchanged.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. At the start it wraps around unless repeat is
     * OFF. Returns false when there is no previous track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // Position of an item index in the play order; -1 for no item.
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Builds a playlist. A screen sets its id (class name), name and modes and fills it from its
     * track arrays with fromResources; a playlist manager makes one from a playlist's id and name,
     * copies the playlist's attributes over and expands it from the same arrays.
     */
    public static class PlaylistExpander {

        public String id;
        public String name;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.State state = AudioService.State.Stopped;
        public String title, description, artist, album, genre, author, category, artworkUrl, info,
                options, extras, directory, pattern, extension, version, file, type, settings, metadata;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState progress = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each file, with the title, description and track type at the same
         * index. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            progress = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && progress != PlaylistLoader.LoaderState.CANCELLED; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(trackTypes[i])));
            }
            if (progress != PlaylistLoader.LoaderState.CANCELLED) {
                progress = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            if (folder != null) {
                playlist.folder = folder;
            } else {
                playlist.folder = name != null && name.indexOf('/') != -1 ? name.substring(0, name.lastIndexOf('/')) : "";
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.state = state;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.author = author;
            playlist.category = category;
            playlist.artworkUrl = artworkUrl;
            playlist.info = info;
            playlist.options = options;
            playlist.extras = extras;
            playlist.directory = directory;
            playlist.pattern = pattern;
            playlist.extension = extension;
            playlist.version = version;
            playlist.file = file;
            playlist.type = type;
            playlist.settings = settings;
            playlist.metadata = metadata;
            playlist.setItems(items);
            return playlist;
        }

        public void cancel() {
            progress = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return progress == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return progress == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return progress == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private storage. The
     * file's modification time is the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        // Set to CANCELLED from another thread to stop a load.
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A file that is no playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File path = context.getFileStreamPath(filename);
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            StringBuilder text = new StringBuilder();
            try {
                timestamp = path.lastModified();
                char[] buffer = new char[4096];
                int count;
                while (state != LoaderState.CANCELLED && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * The playlist read by load.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.artist = json.optString("artist", null);
                loaded.album = json.optString("album", null);
                loaded.genre = json.optString("genre", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                loaded.info = json.optString("info", null);
                loaded.options = json.optString("options", null);
                loaded.extras = json.optString("extras", null);
                loaded.directory = json.optString("directory", null);
                loaded.pattern = json.optString("pattern", null);
                loaded.extension = json.optString("extension", null);
                loaded.version = json.optString("version", null);
                loaded.file = json.optString("file", null);
                loaded.type = json.optString("type", null);
                loaded.settings = json.optString("settings", null);
                loaded.metadata = json.optString("metadata", null);
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                loaded.setItems(items);
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            JSONObject out = new JSONObject();
            try {
                out.putOpt("id", playlist.id);
                out.putOpt("name", playlist.name);
                out.putOpt("folder", playlist.folder);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.putOpt("title", playlist.title);
                out.putOpt("description", playlist.description);
                out.putOpt("artist", playlist.artist);
                out.putOpt("album", playlist.album);
                out.putOpt("genre", playlist.genre);
                out.putOpt("author", playlist.author);
                out.putOpt("category", playlist.category);
                out.putOpt("artworkUrl", playlist.artworkUrl);
                out.putOpt("info", playlist.info);
                out.putOpt("options", playlist.options);
                out.putOpt("extras", playlist.extras);
                out.putOpt("directory", playlist.directory);
                out.putOpt("pattern", playlist.pattern);
                out.putOpt("extension", playlist.extension);
                out.putOpt("version", playlist.version);
                out.putOpt("file", playlist.file);
                out.putOpt("type", playlist.type);
                out.putOpt("settings", playlist.settings);
                out.putOpt("metadata", playlist.metadata);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.putOpt("uri", item.uri);
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.putOpt("artist", item.artist);
                    track.putOpt("album", item.album);
                    track.putOpt("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                out.put("currentIndex", playlist.currentIndex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(out.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
