package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the document list of the view model when MediaStore reports a change.
 */
public class DocumentObserver extends ContentObserver {
    private final MediaViewModel viewModel;

    public DocumentObserver(MediaViewModel viewModel, Handler handler) {
        super(handler);
        this.viewModel = viewModel;
    }

    @Override
    public void onChange(boolean selfChange) {
        viewModel.loadDocuments();
    }
}
