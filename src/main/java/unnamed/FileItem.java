package unnamed;

import java.io.File;

/**
 * A media list entry backed by one file. Two items are equal when their paths are equal.
 */
public class FileItem<T extends File> {
    protected T file;

    public FileItem(T file) {
        this.file = file;
    }

    public T getFile() {
        return file;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * True for an existing, readable file.
     */
    public boolean isValid() {
        return file.isFile() && file.canRead();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileItem)) return false;
        return getPath().equals(((FileItem<?>) o).getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
