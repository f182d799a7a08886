package com.mivorio.dev710560.app877001;

/**
 * How the player screens hand tracks to the player: as streams.
 */
public enum PlayerType {
    STREAM
}
