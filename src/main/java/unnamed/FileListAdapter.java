/*
 * Fills rows from R.layout.item_file with each file's name.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.appotronics.appofly.R;

import java.io.File;

/**
 * Plain list of files by name.
 */
public class FileListAdapter extends ItemListAdapter<File> {

    public FileListAdapter(Context context) {
        super(context, R.layout.item_file);
    }

    /**
     * getName gives the last path segment only, with no folder path.
     */
    @Override
    protected void bind(View row, File item) {
        ((TextView) row.findViewById(R.id.tv_file_name)).setText(item.getName());
    }
}
