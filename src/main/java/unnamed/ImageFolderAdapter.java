/*
 * Fills grid cells from R.layout.item_image_folder with a folder's cover image, its name and how
 * many images it holds.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.zalletia.utils.GlideUtil;

/**
 * Grid of image folders: cover image, folder name and number of images.
 */
public class ImageFolderAdapter extends ItemListAdapter<ImageFolder> {

    public ImageFolderAdapter(Context context) {
        super(context, R.layout.item_image_folder);
    }

    @Override
    protected void bind(View row, ImageFolder folder) {
        ImageView cover = row.findViewById(R.id.iv_folder_cover);
        // The load is repeated on every bind, so a recycled cell gets this folder's cover instead
        // of the previous one's.
        GlideUtil.with(cover).load(folder.getCoverPath()).centerCrop().into(cover);
        ((TextView) row.findViewById(R.id.tv_folder_name)).setText(folder.getFile().getName());
        ((TextView) row.findViewById(R.id.tv_folder_count)).setText(String.valueOf(folder.getImages().size()));
    }
}
