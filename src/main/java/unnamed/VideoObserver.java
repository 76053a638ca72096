package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the video list of the view model when MediaStore reports a change.
 */
public class VideoObserver extends ContentObserver {
    private final MediaViewModel viewModel;

    public VideoObserver(MediaViewModel viewModel, Handler handler) {
        super(handler);
        this.viewModel = viewModel;
    }

    @Override
    public void onChange(boolean selfChange) {
        viewModel.loadVideos();
    }
}
