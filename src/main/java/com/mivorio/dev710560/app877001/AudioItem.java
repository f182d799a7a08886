package com.mivorio.dev710560.app877001;

/**
 * One track of a playlist, from one entry of a screen's four track arrays: its file or URL,
 * title, description and track type.
 */
public class AudioItem {
    public String uri;
    public String title;
    public String description;
    public String type;

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
