package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the audio list of the view model when MediaStore reports a change.
 */
public class AudioObserver extends ContentObserver {
    private final MediaViewModel viewModel;

    public AudioObserver(MediaViewModel viewModel, Handler handler) {
        super(handler);
        this.viewModel = viewModel;
    }

    @Override
    public void onChange(boolean selfChange) {
        viewModel.loadAudios();
    }
}
