/*
 * An ArrayAdapter whose shown list is rebuilt by its own Filter from the fixed values array on
 * every query. performFiltering matches and sorts on the filter's worker thread, then
 * publishResults replaces the adapter's contents in one step and notifies once.
 */
package app.network;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.taldalio.util.JobListTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for a JobListTextView: the values that contain the typed text (case-insensitive),
 * those where it appears earliest first, ties in natural order (QueryMatchComparator).
 */
public class SuggestionAdapter extends ArrayAdapter<String> {

    /** All values, in their original order. */
    public final String[] values;

    /**
     * A single instance, so getFilter always hands out the same Filter.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> matches = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                // An empty query shows every value unsorted, in the original order, including any
                // null entries.
                matches.addAll(Arrays.asList(values));
            } else {
                // QueryMatchComparator lowercases only the values, so the query is lowercased here.
                String query = constraint.toString().toLowerCase(Locale.getDefault());
                for (String value : values) {
                    // Null entries are skipped once there is a query.
                    if (value != null && value.toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(value);
                    }
                }
                // Only the matches are sorted, and only when there is a query.
                Collections.sort(matches, new QueryMatchComparator(query));
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Turning off auto-notify stops clear and addAll from each notifying; one notification
            // is sent below.
            setNotifyOnChange(false);
            clear();
            if (results != null && results.values != null) {
                addAll((List<String>) results.values);
            }
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                // Invalidated rather than changed when nothing matched, so the list shows as
                // having no data.
                notifyDataSetInvalidated();
            }
        }
    };

    public SuggestionAdapter(Context context, int layoutRes, String[] values, JobListTextView anchor) {
        // The values are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and clear/addAll in publishResults would throw UnsupportedOperationException on
        // it.
        super(context, layoutRes, new ArrayList<>(Arrays.asList(values != null ? values : new String[0])));
        // Kept apart from the adapter's list, so every query filters the full set and not the
        // results of the previous query.
        this.values = values != null ? values : new String[0];
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
