package com.mivorio.dev710560.app877001;

/**
 * Part of the ad stand-in (see AdLoader): the kinds of ad that a screen asks for.
 */
public class AdConfig {

    public enum AdFormat {
        CONTENT
    }
}
