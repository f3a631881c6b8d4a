package com.quanenor.tma.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;

/**
 * A row with a text and a check mark. A click doesn't change the state by itself: the owner's click
 * listener calls toggle().
 */
public class PreferenceItem extends CheckedTextView {

    public PreferenceItem(Context context) {
        this(context, null);
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A check mark set from XML attributes is kept; the theme indicator is only a fallback.
        if (getCheckMarkDrawable() == null) {
            // The theme's multiple-choice indicator draws the checked and unchecked states.
            TypedValue value = new TypedValue();
            // If the theme lacks the attribute, no check mark is drawn.
            if (context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true)) {
                setCheckMarkDrawable(value.resourceId);
            }
        }
    }
}
