/*
 * Adds no behaviour of its own. It only passes the context and XML attributes to
 * AutoCompleteTextView, which is enough for the view to be inflated from a layout.
 */
package com.taldalio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The job-title field of the create-player form (layout id jobTitle): an AutoCompleteTextView
 * that offers the titles of the jobs list through app.network.SuggestionAdapter.
 */
public class JobListTextView extends AutoCompleteTextView {

    public JobListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
