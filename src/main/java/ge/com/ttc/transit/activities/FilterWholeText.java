/*
 * An ArrayAdapter whose filter tests the toString() of every original item against the typed text,
 * both lower-cased, or against that text run through UnicodeConvertorUtil.enToGeo. The adapter's
 * own list shrinks and grows with each publish. The separate list all is never changed, so every
 * filtering starts again from the full set.
 */
package ge.com.ttc.transit.activities;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import ge.com.ttc.transit.utils.UnicodeConvertorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps an item when its whole text contains what was typed, anywhere and ignoring case, or
 * contains it as typed on a Latin keyboard and transliterated to Georgian.
 */
public class FilterWholeText<T> extends ArrayAdapter<T> {

	private final List<T> all;

	public FilterWholeText(Context context, int layout, T[] items) {
		// The adapter gets its own mutable copy because publishResults calls clear() and addAll();
		// a fixed-size Arrays.asList list would throw UnsupportedOperationException there.
		super(context, layout, new ArrayList<T>(Arrays.asList(items)));
		all = Arrays.asList(items);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<T> kept = new ArrayList<T>();
				// A null constraint counts as empty, and the empty string is contained in every
				// text, so it keeps all items.
				String typed = constraint == null ? "" : constraint.toString();
				String lower = typed.toLowerCase(Locale.ROOT);
				String geo = UnicodeConvertorUtil.enToGeo(typed);
				for (T item : all) {
					String text = item.toString();
					// Only the first test ignores case; the converted text is compared with the
					// item as it stands.
					if (text.toLowerCase(Locale.ROOT).contains(lower) || text.contains(geo))
						kept.add(item);
				}
				FilterResults results = new FilterResults();
				results.values = kept;
				results.count = kept.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With auto-notify off, clear() and addAll() do not each signal a change; the
				// single notifyDataSetChanged() afterwards redraws once.
				setNotifyOnChange(false);
				clear();
				addAll((List<T>) results.values);
				notifyDataSetChanged();
			}
		};
	}
}
