// Stand-in for the progress bar of the maker's Android widget library (com.adobe.widget), a copy of the
// platform ProgressBar that reads its settings from the app attributes R.styleable.ProgressBar and takes
// its default style from the theme attribute progressBarStyle. This one extends the platform widget and
// applies those app attributes on top of the platform ones.
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.elretor.zombie.R;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);
        // Only attributes actually given override what the platform part has read.
        if (a.hasValue(R.styleable.ProgressBar_indeterminateDrawable)) {
            setIndeterminateDrawable(a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable));
        }
        if (a.hasValue(R.styleable.ProgressBar_progressDrawable)) {
            setProgressDrawable(a.getDrawable(R.styleable.ProgressBar_progressDrawable));
        }
        if (a.hasValue(R.styleable.ProgressBar_max)) {
            setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
        }
        if (a.hasValue(R.styleable.ProgressBar_progress)) {
            setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
        }
        if (a.hasValue(R.styleable.ProgressBar_secondaryProgress)) {
            setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
        }
        if (a.hasValue(R.styleable.ProgressBar_indeterminate) || a.hasValue(R.styleable.ProgressBar_indeterminateOnly)) {
            setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, false)
                    || a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false));
        }
        a.recycle();
    }
}
