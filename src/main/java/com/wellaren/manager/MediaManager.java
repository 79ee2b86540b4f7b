/*
 * Holds what the player is to play as plain mutable fields: the source and title are set together,
 * and whether it is video is set on its own.
 */
package com.wellaren.manager;

/**
 * What the media player is to play.
 */
public final class MediaManager {

    public String source;
    public String title;
    public boolean video;

    public void setSource(String source, String title) {
        this.source = source;
        this.title = title;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
