/*
 * Fills grid cells from R.layout.item_image_grid with a cropped thumbnail of each image file.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.appotronics.appofly.R;
import com.zalletia.utils.GlideUtil;

/**
 * Grid of the thumbnails of one folder's images.
 */
public class ImageGridAdapter extends ItemListAdapter<ImageItem> {

    public ImageGridAdapter(Context context) {
        super(context, R.layout.item_image_grid);
    }

    @Override
    protected void bind(View row, ImageItem item) {
        ImageView thumb = row.findViewById(R.id.iv_image_thumb);
        // The File itself is loaded, and this runs on every bind so recycled cells change picture.
        GlideUtil.with(thumb).load(item.getFile()).centerCrop().into(thumb);
    }
}
