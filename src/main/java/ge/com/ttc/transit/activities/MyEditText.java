package ge.com.ttc.transit.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The auto-complete field that the layouts use for stop and route names.
 */
public class MyEditText extends AutoCompleteTextView {

	/**
	 * Only the two-argument constructor exists, which is the one layout inflation calls.
	 */
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
