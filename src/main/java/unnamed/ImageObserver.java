package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the image list of the view model when MediaStore reports a change.
 */
public class ImageObserver extends ContentObserver {
    private final MediaViewModel viewModel;

    public ImageObserver(MediaViewModel viewModel, Handler handler) {
        super(handler);
        this.viewModel = viewModel;
    }

    @Override
    public void onChange(boolean selfChange) {
        viewModel.loadImages();
    }
}
