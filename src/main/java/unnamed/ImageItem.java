package unnamed;

import java.io.File;

/**
 * One image of an image folder.
 */
public class ImageItem extends FileItem<File> {
    public ImageItem(File file) {
        super(file);
    }
}
