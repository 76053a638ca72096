package unnamed;

import java.io.File;

/**
 * An audio file with the duration (ms) and display name read from MediaStore.
 */
public class AudioItem extends FileItem<File> {
    private long duration;
    private String displayName;

    public AudioItem(String path) {
        super(new File(path));
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
