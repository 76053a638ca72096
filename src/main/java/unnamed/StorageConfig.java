package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage paths shared by the media classes. The application sets them when it starts.
 */
public class StorageConfig {
    /**
     * Root of the image caches: the app-specific external directory from API 30 on (where the
     * shared storage is no longer writable), the external storage directory below.
     */
    public static String storageRoot;
    /**
     * Where documents picked through the system picker are copied before they are cast.
     */
    public static String saveDirectory;

    private StorageConfig() {
    }

    /**
     * The readable roots of the storage volumes: each app-specific external directory with its
     * "/Android/data/..." tail cut off, or the external storage directory when there is none.
     */
    public static ArrayList<File> getStorageRoots(Context context) {
        ArrayList<File> roots = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int cut = path.indexOf("/Android/data/");
            File root = cut > 0 ? new File(path.substring(0, cut)) : dir;
            if (root.canRead() && !roots.contains(root)) {
                roots.add(root);
            }
        }
        if (roots.isEmpty()) {
            roots.add(Environment.getExternalStorageDirectory());
        }
        return roots;
    }
}
