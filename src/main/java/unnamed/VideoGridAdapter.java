/*
 * Fills each grid row from a VideoItem: GlideUtil loads the video file itself, center-cropped,
 * into the thumbnail view, and three text views show the display name, the duration and the frame
 * size as width x height, which stays 0x0 unless loadDetails read it.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.zalletia.utils.GlideUtil;

/**
 * Grid of videos: a frame as thumbnail, name, duration and frame size.
 */
public class VideoGridAdapter extends ItemListAdapter<VideoItem> {

    public VideoGridAdapter(Context context) {
        super(context, R.layout.item_video_grid);
    }

    /**
     * The duration is kept in milliseconds, and integer division drops the remainder before
     * formatting whole seconds, so 83500 ms shows as 01:23.
     */
    @Override
    protected void bind(View row, VideoItem video) {
        ImageView thumb = row.findViewById(R.id.iv_video_thumb);
        GlideUtil.with(thumb).load(video.getFile()).centerCrop().into(thumb);
        ((TextView) row.findViewById(R.id.tv_video_name)).setText(video.getDisplayName());
        ((TextView) row.findViewById(R.id.tv_video_duration))
                .setText(DateUtils.formatElapsedTime(video.getDuration() / 1000));
        ((TextView) row.findViewById(R.id.tv_video_size))
                .setText(video.getWidth() + "x" + video.getHeight());
    }
}
