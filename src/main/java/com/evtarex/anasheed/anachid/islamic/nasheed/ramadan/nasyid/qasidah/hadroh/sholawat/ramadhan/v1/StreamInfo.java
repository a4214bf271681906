/*
 * Carries one parsed status line from a stream server as immutable fields. StreamMetadataTask
 * builds the instances, and one shared empty instance stands for no status.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

/**
 * A live stream's station status, as its server's status page tells it.
 */
public class StreamInfo {
    /**
     * All zeros and an empty title. Because callers test with ==, a parsed status that is also all
     * zeros is still a different object.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the station's source is on the air, 0 when it is off.
     */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbps.
     */
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in this package, such as the metadata task, builds statuses.
     * The arguments come in the order of the status line.
     */
    StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The status that stands for none: the screens compare with it by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song on the air, or "".
     */
    public final String getSongTitle() {
        return songTitle;
    }
}
