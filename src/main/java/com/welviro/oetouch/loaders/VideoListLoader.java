/*
 * Fetches the list of video URLs from the server, then resolves them into video details, running
 * as a loader that caches its result between starts. With no content observers it reloads only
 * when the cache is empty, which includes after a failed load delivered null. A failure in either
 * step is kept for getError and the load returns null.
 */
package com.welviro.oetouch.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.welviro.oetouch.managers.VideoInfoFetcher;
import com.welviro.oetouch.model.VideoInfo;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoLoaderExtensions;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;

import java.util.Collections;
import java.util.List;

public class VideoListLoader extends AsyncTaskLoader<List<VideoInfo>> implements NovoLoaderExtensions {
	
	private List<VideoInfo> cachedVideos;
	private Exception loadError;
	
	public VideoListLoader(Context context) {
		super(context);
	}
	
	@Override
	protected void onReset() {
		// Reset the loader to an uninitialized state and clean up references.
		// Make sure we cancel any in-progress load.
		super.onReset();
		onStopLoading();
		
		cachedVideos = null;
		
		// reset any errors
		loadError = null;
	}

	@Override
	protected void onStartLoading() {
		if (cachedVideos != null) {
			deliverResult(cachedVideos);
		}
		
		// A null cache, including a null delivered by a failed load, triggers a fresh fetch on
		// each start.
		if (cachedVideos == null) {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	public Exception getError() {
		return loadError;
	}
	
	@Override
	public boolean loadMoreResults() {
		return false;
	}
	
	@Override
	public PagingInfo getPagingInfo() {
		return null;
	}
	
	@Override
	public void deliverResult(List<VideoInfo> videos) {
		if (isReset()) {
			return;
		}
		
		cachedVideos = videos;
		
		if (isStarted()) {
			super.deliverResult(cachedVideos);
		}
	}
	
	@Override
	public List<VideoInfo> loadInBackground() {
		List<String> videoUrls = fetchVideoUrls();
		// A request error skips the detail lookup entirely rather than resolving an empty list.
		if (loadError != null) {
			return null;
		}
		
		List<VideoInfo> availableVideos = null;
		
		try {
			availableVideos = VideoInfoFetcher.fetchVideoInfos(getContext(), videoUrls);
		} catch (Exception ex) {
			loadError = ex;
			return null;
		}
		
		return availableVideos;
	}
	
	/**
	 * Each call overwrites loadError with the response error, which may be null, so a previous
	 * failure is cleared here. A missing result or list becomes an empty list.
	 */
	private List<String> fetchVideoUrls() {
		ObjectRequest<VideoUrlList> request = ObjectRequest.GET(
				"/v3/oetouch/videos", VideoUrlList.class);
		
		List<String> videoUrls = null;
		NovoRestCall<VideoUrlList> call = new NovoRestCall<VideoUrlList>(request);
		NovoRestCall.Response<VideoUrlList> response = call.execute(getContext());
		loadError = response.error;
		if (response.result != null) {
			videoUrls = response.result.getVideoUrls();
		}
		
		return videoUrls != null ? videoUrls : Collections.<String>emptyList();
	}
	
	/**
	 * The response body is read into this type, carrying only the list of URLs.
	 */
	public static class VideoUrlList {
		private List<String> videoUrls;

		public List<String> getVideoUrls() {
			return videoUrls;
		}

		public void setVideoUrls(List<String> videoUrls) {
			this.videoUrls = videoUrls;
		}
	}
}
