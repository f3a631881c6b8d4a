/*
 * Wraps the platform date picker dialog so callers receive a java.util.Date instead of separate
 * year, month and day values. The constructor converts the initial Date, or the current date when
 * it is null, into the picker's fields. It also installs a single platform listener that forwards
 * each pick to the listener stored by setOnDateSetListener.
 */
package app.ui.dialog;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day, starting from the given date or from today when it is null, and reports it as a Date
 * at midnight.
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(Date date);
    }

    private OnDateSetListener listener;

    public DatePickerDialog(Context context, Date initial, String title) {
        // calendarOf runs before the private constructor, so a null date falls back to the current
        // date.
        this(context, calendarOf(initial));
        setTitle(title);
    }

    private DatePickerDialog(Context context, Calendar initial) {
        super(context, null, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        // The platform listener is installed once here; the public setOnDateSetListener below only
        // changes the Date listener it forwards to.
        super.setOnDateSetListener(new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (listener != null) {
                    Calendar picked = Calendar.getInstance();
                    // Clearing zeroes the time fields, so picking any day gives that day at
                    // 00:00:00.000 in the default time zone.
                    picked.clear();
                    picked.set(year, month, dayOfMonth);
                    listener.onDateSet(picked.getTime());
                }
            }
        });
    }

    private static Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }
}
