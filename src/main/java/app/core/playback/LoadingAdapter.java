package app.core.playback;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.obvatia.AudioBookBox.R;

/**
 * One row that says the subtitles are loading, shown while a subtitle file is read.
 */
public class LoadingAdapter extends ArrayAdapter<String> {

    public LoadingAdapter(Context context, Resources resources) {
        super(context, R.layout.sub_item, R.id.item_sub, new String[]{resources.getString(R.string.loading_subtitles)});
    }
}
