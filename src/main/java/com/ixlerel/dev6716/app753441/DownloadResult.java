/*
 * Holds one parse of a stream's status page. The counters are filled in after construction, while
 * the song description is fixed when the object is made.
 */
package com.ixlerel.dev6716.app753441;

/**
 * A live stream's statistics, as its server's status page gives them.
 */
public class DownloadResult {

    /**
     * empty() hands out this one object every time. Its counts are zero and its description is
     * empty, and because the fields are public, a change to them would reach every caller.
     */
    private static final DownloadResult EMPTY = new DownloadResult("");

    /* 1 while the stream is on the air. */
    public int online;
    public int currentListeners;
    /* The listeners counted once each. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /* In kbit/s. */
    public int bitrate;
    private final String description;

    DownloadResult(String description) {
        this.description = description;
    }

    /** The result that stands for no statistics. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** What the stream plays now. */
    public String getDescription() {
        return description;
    }
}
