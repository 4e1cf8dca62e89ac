/*
 * Loads videos with VideoListLoader and shows them in a list whose loading and error states go
 * through the page's ContentHost. The loader started in onActivityCreated switches the host into
 * loading, then fills the ItemListAdapter on success or makes the host show the error. The adapter
 * calls back into bindView to fill each row with thumbnail, title and length. Tapping a row hands
 * the video id to a view intent.
 */
package com.welviro.oetouch.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.loaders.VideoListLoader;
import com.welviro.oetouch.model.VideoInfo;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.List;

public class VideoListFragment extends PageFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<VideoInfo>>, ItemListAdapter.ViewBinder<VideoInfo>
{
    @UIOutlet(R.id.list_view)
    private ListView list;
    private ItemListAdapter<VideoInfo> adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here; initLoader reconnects to an existing loader with
        // that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View thisView = inflatePage(inflater, container, R.layout.simple_list, R.id.content_host);

        // The thumbnail size is given as 96 dp and converted to pixels for the screen before the
        // image loader uses it.
        int imageSize = UIUtils.dpToPixels(96, getActivity());
        getImageLoader().setImageSize(imageSize);
        adapter = new ItemListAdapter<>(getActivity(), R.layout.list_item_video_info, this);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        ContentHost content = getContentHost();
        content.setEmptyCaption(R.string.no_videos_found);
        content.setEmptyImage(R.drawable.ic_videos_empty);
        content.setErrorCaption(R.string.msg_videos_error);
        content.setContentSource(adapter);
        return thisView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        VideoInfo info = (VideoInfo) adapter.getItem(position);
        openVideo(info);
    }

    @Override
    protected void configureActionBar(ActionBarConfig cfg)
    {
        cfg.setTitleRes(R.string.title_videos);
    }

    @Override
    @NonNull
    public Loader<List<VideoInfo>> onCreateLoader(int id, Bundle args)
    {
        // Loading starts when the loader is created and ends in onLoadFinished on success or in
        // onLoaderReset.
        getContentHost().startLoading();
        return new VideoListLoader(getActivity());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<VideoInfo>> loader)
    {
        getContentHost().stopLoading();
        // Clearing the items drops references to data owned by the reset loader.
        adapter.setItems(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<VideoInfo>> loader, List<VideoInfo> data)
    {
        // On error the adapter keeps its previous items and the host shows the error caption.
        if (NovoLoader.getError(loader) == null)
        {
            adapter.setItems(data);
            getContentHost().stopLoading();
        }
        else
            getContentHost().showError();
    }

    @Override
    public void bindView(View view, VideoInfo info, boolean dropDown)
    {
        // The holder is cached in the row's tag, so a recycled row reuses it instead of creating a
        // new one.
        VideoViewHolder holder = (VideoViewHolder) view.getTag();
        if (holder == null)
        {
            holder = new VideoViewHolder(view);
            view.setTag(holder);
        }

        String thumbUrl = info.getThumbnailUrl();
        String title = info.getTitle();
        String length = info.getVideoLength();

        getImageLoader().loadImage(thumbUrl, holder.thumbnailView);
        holder.titleView.setText(title);
        holder.lengthView.setText(length);
    }

    private void openVideo(VideoInfo info)
    {
        // The intent is started; if no app handles it, the tap does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + info.getVideoId()));
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // No app on the device handles this video Uri.
        }
    }

    /**
     * Holds the three outlet views of a video row; one instance is made per row view and kept in
     * its tag.
     */
    private static class VideoViewHolder extends BaseRowHolder
    {
        @UIOutlet(R.id.vid_thumb_view)
        public ImageView thumbnailView;
        @UIOutlet(R.id.title_view)
        public TextView titleView;
        @UIOutlet(R.id.vid_time_view)
        public TextView lengthView;

        public VideoViewHolder(View view)
        {
            super(view);
        }
    }
}
