// Stand-in for MDToast (com.valdesekamdem.library.mdtoast): a small replacement written for this
// app, with only the members it calls. A real android.widget.Toast whose background colour tells
// the type apart.
package com.valdesekamdem.library.mdtoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

public final class MDToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    // Home's "press back again" hint passes 2 (a warning), Profile's missing-name message 3 (an error).
    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;

    private static final int[] COLORS = {0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336};

    private MDToast() {
    }

    public static Toast makeText(Context context, String message, int duration, int type) {
        float dp = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(COLORS[type]);
        background.setCornerRadius(24 * dp);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackground(background);
        view.setPadding((int) (16 * dp), (int) (10 * dp), (int) (16 * dp), (int) (10 * dp));
        Toast toast = Toast.makeText(context, message, duration);
        toast.setView(view);
        return toast;
    }
}
