package unnamed;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Puts the camera folder (a path containing /DCIM/Camera) first, then orders folders by name with
 * the collator MediaFileSearcher uses for folders.
 */
public class FolderComparator implements Comparator<ImageFolder> {
    private static final String CAMERA_PATH = "/DCIM/Camera";
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(ImageFolder a, ImageFolder b) {
        boolean cameraA = a.getPath().contains(CAMERA_PATH);
        boolean cameraB = b.getPath().contains(CAMERA_PATH);
        if (cameraA != cameraB) {
            return cameraA ? -1 : 1;
        }
        return collator.compare(a.getFile().getName(), b.getFile().getName());
    }
}
