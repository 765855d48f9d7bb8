// Stand-in for AVLoadingIndicatorView (com.wang.avi): a small replacement written for this app.
// The app only places it in layouts and shows or hides it, so it is a plain indeterminate spinner.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
