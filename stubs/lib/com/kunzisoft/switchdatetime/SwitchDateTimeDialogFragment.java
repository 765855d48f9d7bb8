// Stand-in for SwitchDateTime (com.kunzisoft.switchdatetime): a small replacement written for this
// app, with only the members it calls. A dialog with a DatePicker and a TimePicker; OK hands the
// picked date and time to the listener.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import java.util.Calendar;
import java.util.Date;

public class SwitchDateTimeDialogFragment extends DialogFragment {

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    private OnButtonClickListener listener;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positive, String negative) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("positive", positive);
        args.putString("negative", negative);
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final DatePicker datePicker = new DatePicker(requireContext());
        final TimePicker timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()));
        // Both pickers are stacked in one scrolling view here, with no switch between them,
        // whereas the library's dialog shows either its date view or its time view and toggles
        // between the two with a switch.
        LinearLayout pickers = new LinearLayout(requireContext());
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.addView(datePicker);
        pickers.addView(timePicker);
        ScrollView content = new ScrollView(requireContext());
        content.addView(pickers);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(content)
                .setPositiveButton(args.getString("positive"), (dialog, which) -> {
                    if (listener != null) listener.onPositiveButtonClick(picked(datePicker, timePicker));
                })
                .setNegativeButton(args.getString("negative"), (dialog, which) -> {
                    if (listener != null) listener.onNegativeButtonClick(picked(datePicker, timePicker));
                })
                .create();
    }

    private static Date picked(DatePicker date, TimePicker time) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute());
        return calendar.getTime();
    }
}
