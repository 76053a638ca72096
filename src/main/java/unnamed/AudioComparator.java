package unnamed;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders audio items by their display name with the English collator.
 */
public class AudioComparator implements Comparator<AudioItem> {
    private final Collator collator = Collator.getInstance(Locale.ENGLISH);

    @Override
    public int compare(AudioItem a, AudioItem b) {
        return collator.compare(a.getDisplayName(), b.getDisplayName());
    }
}
