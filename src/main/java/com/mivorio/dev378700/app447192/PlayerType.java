package com.mivorio.dev378700.app447192;

/**
 * How the audio service plays remote tracks.
 */
public enum PlayerType {
    STREAM
}
