package com.mivorio.dev230101.app214428;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only keeps the
 * playlist that the playlist manager hands it as the one it plays.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
