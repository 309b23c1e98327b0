/*
 * Backs an AdapterView with a fixed array of strings, one text row per element, inflated from
 * row_frm_main or taken from a recycled view when one is offered; a null array behaves as an empty
 * list.
 */
package app.forecast;

import com.quaveren.weather.pocketweather.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class StringArrayAdapter extends BaseAdapter {
    private final String[] values;

    public StringArrayAdapter(String[] values) {
        this.values = values;
    }

    @Override
    public int getCount() {
        if (values != null)
            return values.length;
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Asking for a position at or past the end yields null instead of throwing.
        if (values == null || position >= values.length)
            return null;
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, e.g. row 3 has id 3.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when no recycled view is offered; a reused row gets its text replaced
        // below.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_frm_main, parent, false);
        }
        TextView textView = view.findViewById(R.id.tvItemList);
        if (values != null && position < values.length) {
            textView.setText(values[position]);
        }

        return view;
    }
}
