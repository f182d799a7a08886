package com.mivorio.dev710560.app877001;

/**
 * A live stream's metadata, as its server's status page (/7.html) gives it:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 while the stream is online, 0 when it is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The metadata that stands for none; compared by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Reads a status page; null when it does not hold the seven fields. */
    public static TrackMetadata fromHtml(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
