package unnamed;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders media items by file name with the English collator, as MediaFileSearcher sorts files.
 */
public class MediaComparator implements Comparator<FileItem> {
    private final Collator collator = Collator.getInstance(Locale.ENGLISH);

    @Override
    public int compare(FileItem a, FileItem b) {
        return collator.compare(a.getFile().getName(), b.getFile().getName());
    }
}
