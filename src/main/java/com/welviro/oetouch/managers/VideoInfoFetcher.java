/*
 * Turns YouTube watch URLs into VideoInfo objects. It pulls the id after v= and queries the Data
 * API's videos endpoint for snippet and content details, one request per URL, against a base URL
 * read from the app's manifest meta-data. Results come back in input order. URLs that do not
 * match, or whose request ends in FileNotFoundException, are left out, while any other failure
 * aborts the whole call.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welviro.oetouch.model.VideoInfo;
import com.welviro.oetouch.model.YouTubeVideoDetails;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.util.CollectionUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches details about YouTube videos.
 */
public class VideoInfoFetcher {

    /** Application meta-data key holding the YouTube Data API's base URL. */
    public static final String YOUTUBE_BASE_URL_KEY = "com.welviro.oetouch.YouTubeBaseURL";

    public static List<VideoInfo> fetchVideoInfos(Context context, List<String> videoUrls) throws Exception {

        if(!CollectionUtils.hasItems(videoUrls)) return Collections.emptyList();

        List<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
        // The group takes everything after the last v= up to the next &, e.g. watch?v=abc&t=5
        // yields abc; the greedy leading .* makes the last v= win.
        Pattern videoPattern = Pattern.compile(".*v=([^&]*).*");

        for(String videoUrl : videoUrls) {
            Matcher match = videoPattern.matcher(videoUrl);
            if(!match.matches()) {
                String e = "Invalid YouTube URL: " + videoUrl;
                continue;
            }

            String videoId = match.group(1);
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.setVideoId(videoId);
            videoInfo.setVideoUrl(videoUrl);

            InputStream is = null;
            // The base URL is looked up again for every video, so a missing meta-data entry throws
            // on the first request.
            try {
                String uriString = String.format("%s/youtube/v3/videos?id=%s&key=%s&part=snippet,contentDetails",
                        getYouTubeBaseUrl(context), videoId, "YOUR_YOUTUBE_API_KEY");
                URL url = new URL(uriString);
                URLConnection connection = url.openConnection();
                connection.connect();

                is = connection.getInputStream();

                YouTubeVideoDetails videoDetails = NovoSdk.getObjectMapper().readValue(is, YouTubeVideoDetails.class);
                videoDetails.fillInDetails(videoInfo);
            }
            catch(FileNotFoundException e) {
                continue;
            }
            finally {
                // Close errors are ignored so they cannot replace the fetch outcome.
                if(is != null) {
                    try {
                        is.close();
                    }
                    catch(IOException e) { }
                }
            }
            // Reached only when the details were read and filled in.
            videoInfos.add(videoInfo);
        }

        return videoInfos;
    }

    /**
     * The YouTube Data API's base URL (e.g. https://www.googleapis.com), read from the manifest
     * meta-data at each call.
     */
    private static String getYouTubeBaseUrl(Context context) throws Exception {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String url = info.metaData == null ? null : info.metaData.getString(YOUTUBE_BASE_URL_KEY);
        if (url == null) {
            throw new IllegalStateException("No " + YOUTUBE_BASE_URL_KEY + " meta-data in the manifest");
        }
        return url;
    }

}
