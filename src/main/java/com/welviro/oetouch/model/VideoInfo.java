package com.welviro.oetouch.model;

/**
 * A help video: its YouTube id and link, and the title, thumbnail and length looked up for it.
 */
public class VideoInfo {

    private String videoId;
    private String videoUrl;
    private String title;
    private String thumbnailUrl;
    private String videoLength;

    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getTitle() { return title; }
    public String getVideoId() { return videoId; }
    public String getVideoLength() { return videoLength; }

    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public void setTitle(String title) { this.title = title; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public void setVideoLength(String videoLength) { this.videoLength = videoLength; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
}
