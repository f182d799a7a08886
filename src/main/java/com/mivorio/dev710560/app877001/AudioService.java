package com.mivorio.dev710560.app877001;

/**
 * The player. The playlist managers tell it here, on their worker threads, about each playlist
 * they load or expand.
 */
public class AudioService {
    /** The fresh playlist a manager loaded last, which the player takes up when it next starts. */
    static volatile Playlist loadedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Receives the playlist as it was before expansion. Its expansion replaces it, so a copy of
     * the same playlist loaded earlier is out of date and is not taken up.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if ((loaded != null) && (loaded.id != null) && loaded.id.equals(playlist.id)) {
            loadedPlaylist = null;
        }
    }
}
