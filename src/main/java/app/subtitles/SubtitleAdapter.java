/*
 * Supplies one list row per subtitle cue, showing the cue's lines joined by newlines and colored
 * by how the cue relates to the playback position tracked by the subtitle file. Row alignment
 * follows the text direction flag in the playback state.
 */
package app.subtitles;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.playback2.PlaybackState;

import com.obvatia.AudioBookBox.R;

import java.util.List;

public class SubtitleAdapter extends BaseAdapter
{
    private final PlaybackState prefs;

    private final SubtitleFile subtitles;
    private final Resources resources;
    private final Context context;

    public SubtitleAdapter(Context context, SubtitleFile subtitles, Resources resources, PlaybackState prefs)
    {
        this.context = context;
        this.subtitles = subtitles;
        this.resources = resources;
        this.prefs = prefs;
    }

    @Override
    public int getCount()
    {
        return subtitles.getCues().size();
    }

    @Override
    public Object getItem(int i)
    {
        // Returns the position itself, boxed, rather than the cue.
        return i;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
    	View rowView;
    	if (view == null)
    	{
	    	// get layout from xml
            LayoutInflater inflater = LayoutInflater.from(context);
	        rowView = inflater.inflate(R.layout.sub_item, null);
    	}
    	else
    		rowView = view;
    	// fill data
		List<String> cueLines = subtitles.getCues().get(i).lines;
		String allLines = "";
		// Puts a newline only between lines, so ["a", "b"] becomes "a\nb" with no trailing break.
		for (int j = 0; j < cueLines.size(); ++j)
		{
			if (j > 0)
				allLines += "\n";
			allLines += cueLines.get(j);
		}
		
        TextView itemView = rowView.findViewById(R.id.item_sub);
        itemView.setGravity(prefs.isDirectionText() ? Gravity.RIGHT : Gravity.LEFT);
		// With checkEnd true the index is the last reached cue while the position is before its
		// end, else -1; so a cue being played gets select_color, and after its end passes it gets
		// old_select_color until a later cue is reached.
		if (subtitles.getActiveIndex(true) == i)
		{
            itemView.setTextColor(resources.getColor(R.color.select_color));
        }
        else if (subtitles.getActiveIndex(false) == i)
        {
            itemView.setTextColor(resources.getColor(R.color.old_select_color));
		}
		else
		{
            itemView.setTextColor(resources.getColor(R.color.item_color));
		}
    	itemView.setText(allLines);
		
		return rowView;
    }
}
