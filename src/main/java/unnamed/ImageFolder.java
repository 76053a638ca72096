package unnamed;

import java.io.File;
import java.util.ArrayList;

/**
 * A folder that directly holds images, with the image shown as its cover.
 */
public class ImageFolder extends FileItem<File> {
    private ArrayList<ImageItem> images = new ArrayList<>();
    private String coverPath;

    public ImageFolder(File dir) {
        super(dir);
    }

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    public void setImages(ArrayList<ImageItem> images) {
        this.images = images;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
