package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The YouTube Data API's answer to a videos look-up (part=snippet,contentDetails), with only the
 * fields a video list shows; the rest of the answer is ignored.
 */
@JsonModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class YouTubeVideoDetails {

    private static final Pattern DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    private List<Item> items;

    /**
     * Copies the first video's title, thumbnail (the medium one, else the default) and length,
     * as "m:ss" or "h:mm:ss", into the info. An answer without videos leaves it unchanged.
     */
    public void fillInDetails(VideoInfo info) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Item item = items.get(0);
        if (item.snippet != null) {
            info.setTitle(item.snippet.title);
            Map<String, Thumbnail> thumbnails = item.snippet.thumbnails;
            if (thumbnails != null) {
                Thumbnail thumbnail = thumbnails.containsKey("medium") ? thumbnails.get("medium") : thumbnails.get("default");
                info.setThumbnailUrl(thumbnail == null ? null : thumbnail.url);
            }
        }
        if (item.contentDetails != null) {
            info.setVideoLength(formatDuration(item.contentDetails.duration));
        }
    }

    private static String formatDuration(String duration) {
        Matcher m = duration == null ? null : DURATION.matcher(duration);
        if (m == null || !m.matches()) {
            return null;
        }
        int hours = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        int minutes = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        int seconds = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public List<Item> getItems() { return items; }
    public void setItems(List<Item> items) { this.items = items; }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public Snippet snippet;
        public ContentDetails contentDetails;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Snippet {
        public String title;
        public Map<String, Thumbnail> thumbnails;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Thumbnail {
        public String url;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContentDetails {
        /**
         * ISO 8601, such as "PT4M13S".
         */
        public String duration;
    }
}
