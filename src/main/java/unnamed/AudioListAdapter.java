/*
 * Fills rows from R.layout.item_audio with each audio item's display name and its duration as
 * clock time.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.appotronics.appofly.R;

/**
 * List of audio files: display name and duration.
 */
public class AudioListAdapter extends ItemListAdapter<AudioItem> {

    public AudioListAdapter(Context context) {
        super(context, R.layout.item_audio);
    }

    /**
     * Duration is stored in milliseconds and the integer division drops partial seconds. For
     * example, 185000 ms becomes 185 s, shown as "03:05".
     */
    @Override
    protected void bind(View row, AudioItem audio) {
        ((TextView) row.findViewById(R.id.tv_audio_name)).setText(audio.getDisplayName());
        ((TextView) row.findViewById(R.id.tv_audio_duration))
                .setText(DateUtils.formatElapsedTime(audio.getDuration() / 1000));
    }
}
