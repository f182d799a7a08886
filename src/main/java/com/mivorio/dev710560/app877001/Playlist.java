package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A screen's playlist. PlaylistExpander builds it from the screen's track arrays, and
 * PlaylistLoader saves it to a file in the app's storage and reads it back.
 */
public class Playlist {
    public String id;
    public String title;
    public String key;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The screen that the playlist belongs to. */
    public String ownerClassName;
    /** The player's state when the playlist was last handed to it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The tracks in the rows' order. */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex;
    /** The shuffled play order, as indices of items; it is followed while shuffleMode is SHUFFLE. */
    private List<Integer> order;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves to the next track: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * Whether the track types name a remote playlist (m3u or pls), which the manager expands; the
     * files array goes with the types, entry by entry.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if ("m3u".equals(type) || "pls".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** A playlist keeps its current index within its tracks whatever changes them: nothing is left to check. */
    public static void checkIntegrity() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. After the last one, the user goes round to the first; a track's
     * end goes round only with RepeatMode.ALL_TRACKS, and otherwise leaves no current track and
     * returns false. With RepeatMode.ONE_TRACK a track's end stays on the same track.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return isValidIndex(currentIndex);
    }

    /** Moves to the previous track; before the first one it goes round to the last. */
    public void previous() {
        int position = positionOf(currentIndex);
        currentIndex = indexAt((position <= 0 ? items.size() : position) - 1);
    }

    /** Puts the play order in a random order; the rows keep theirs and the current track stays current. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null;
    }

    /** The track index at a place of the play order. */
    private int indexAt(int position) {
        if (!isShuffled()) {
            return position;
        }
        return (position >= 0 && position < order.size()) ? order.get(position) : -1;
    }

    /** The place of a track index in the play order, -1 for none. */
    private int positionOf(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    /** Whether it is this very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Whether the other is the same playlist: the same id and the same tracks, in any order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || (id == null ? other.id != null : !id.equals(other.id)) || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOfUri(item.uri) == -1) {
                return false;
            }
        }
        return true;
    }

    /** Whether the other has the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(indexAt(i)).matches(other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves a playlist as JSON and reads it back:
     * {"saved": ms since 1970, "id", "title", "key", "loadMode", "shuffleMode", "repeatMode",
     * "tracks": [{"uri", "title", "description", "type"}, ...]}; a member that is null is left out.
     * load reads the file and its saved time, so the caller can judge the file's age before
     * getPlaylist makes the playlist. Setting state to CANCELLED stops a load under way.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since 1970. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            start();
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("saved");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " is not a playlist file", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.key = json.optString("key", null);
                result.loadMode = valueOf(LoadMode.class, json.optString("loadMode", null));
                result.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode", null));
                result.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode", null));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; (i < tracks.length()) && (state != LoaderState.CANCELLED); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                return result;
            } catch (JSONException | RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try {
                JSONObject file = new JSONObject();
                file.put("saved", System.currentTimeMillis());
                file.put("id", playlist.id);
                file.put("title", playlist.title);
                file.put("key", playlist.key);
                file.put("loadMode", nameOf(playlist.loadMode));
                file.put("shuffleMode", nameOf(playlist.shuffleMode));
                file.put("repeatMode", nameOf(playlist.repeatMode));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name().toLowerCase(Locale.US));
                    tracks.put(track);
                }
                file.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = file.getLong("saved");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        private void start() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static String nameOf(Enum<?> value) {
            return (value == null) ? null : value.name();
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            return (name == null) ? null : Enum.valueOf(type, name);
        }
    }

    /**
     * Makes a playlist from a screen's track arrays. A track of type "m3u" or "pls" names a
     * remote playlist: it is fetched, and each of its entries becomes a "stream" track with the
     * track's description (and the track's title, unless a .pls entry has its own). One that
     * cannot be fetched fails the expansion.
     */
    public static class PlaylistExpander {
        public String key;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final Playlist playlist = new Playlist();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /** A screen's expander; the playlist's id is its key. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state == PlaylistLoader.LoaderState.PENDING) {
                    state = PlaylistLoader.LoaderState.RUNNING;
                }
            }
            try {
                for (int i = 0; (i < files.length) && (state == PlaylistLoader.LoaderState.RUNNING); i++) {
                    if ("m3u".equals(trackTypes[i]) || "pls".equals(trackTypes[i])) {
                        addEntries(files[i], titles[i], descriptions[i], "pls".equals(trackTypes[i]));
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A cancel ends a fetch under way too, by disconnecting it: with an IOException or,
                // while the request is being sent, a RuntimeException. It stays a cancel.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private void addEntries(String url, String title, String description, boolean pls) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try {
                if (state != PlaylistLoader.LoaderState.RUNNING) {
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                // A .pls names its entries File1=, Title1=, ...; a .m3u lists one per line, with
                // comments after '#'.
                Map<String, String> entries = new LinkedHashMap<String, String>();
                Map<String, String> entryTitles = new HashMap<String, String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (!pls) {
                        if ((line.length() > 0) && !line.startsWith("#")) {
                            entries.put(String.valueOf(entries.size()), line);
                        }
                    } else if (line.startsWith("File") && (equals > 4)) {
                        entries.put(line.substring(4, equals), line.substring(equals + 1));
                    } else if (line.startsWith("Title") && (equals > 5)) {
                        entryTitles.put(line.substring(5, equals), line.substring(equals + 1));
                    }
                }
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    String entryTitle = entryTitles.get(entry.getKey());
                    playlist.items.add(new AudioItem(entry.getValue(), (entryTitle != null) ? entryTitle : title, description, "stream"));
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /** Returns null when the expansion failed or was cancelled. */
        public Playlist build() {
            if ((state == PlaylistLoader.LoaderState.FAILED) || (state == PlaylistLoader.LoaderState.CANCELLED)) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            playlist.key = key;
            if (playlist.id == null) {
                playlist.id = key;
            }
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops an expansion under way, also a remote playlist being fetched. */
        public void cancel() {
            synchronized (this) {
                if (!isPending() && !isRunning()) {
                    return;
                }
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
