/*
 * Lets the user choose a pickup time with a date picker and a 24-hour time picker. onCreate seeds
 * both pickers from the given time, or from the earliest allowed time, after clamping it with
 * limitDate. OK rebuilds a Date from the pickers, clamps it again and reports it through setDate.
 * The ASAP button reports null through the same path. Both bounds are recomputed from the current
 * clock on every call, so they move forward while the dialog stays open.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.geo.DateHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks the pickup date and time. The time is kept between the company's minimum and maximum
 * advance (getMinPickupAdvanceTime and getMaxPickupAdvanceTime, in seconds from now); "as soon as possible"
 * hands a null date and is offered only where immediate orders are allowed (isAsapOrderEnabled).
 */
public class PickupDateDialog extends FormDialog {

    public interface DateSetListener {
        void onDateSet(Date date);
    }

    /**
     * 0 when no date was chosen before.
     */
    private long time;
    private DateSetListener listener = null;

    /**
     * The pickers are kept in fields so the OK handler can read the chosen values from them.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;

    public PickupDateDialog(Context context, long time) {
        super(context);
        this.time = time;
    }

    public void setDateSetListener(DateSetListener listener) {
        this.listener = listener;
    }

    /**
     * Each call reads the clock again, so two calls a minute apart give earliest times a minute
     * apart.
     */
    private Date getEarliestDate() {
        return DateHelper.addSeconds(DateHelper.now(), App.getInstance().getMinPickupAdvanceTime());
    }

    private Date getLatestDate() {
        return DateHelper.addSeconds(DateHelper.now(), App.getInstance().getMaxPickupAdvanceTime());
    }

    /**
     * A time before the earliest or after the latest pickup becomes that bound.
     */
    private Date limitDate(Date date) {
        Date earliest = getEarliestDate();
        // The earliest bound is checked first, so a date before it is returned as the earliest
        // time without computing the latest.
        if (date.before(earliest)) {
            return earliest;
        }
        Date latest = getLatestDate();
        return date.after(latest) ? latest : date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_pickup_date);

        Calendar calendar = Calendar.getInstance();
        // Example: with time 0 the pickers start at the earliest pickup time. A stored time
        // already in the past is raised to the earliest time as well.
        calendar.setTime(limitDate(time > 0 ? new Date(time) : getEarliestDate()));

        datePicker = (DatePicker) findViewById(R.id.pickup_date_dp);
        // The minimum is the start of the earliest day, not the earliest instant, so that day
        // stays selectable even when its first allowed minute is partway through it.
        datePicker.setMinDate(DateHelper.startOfDay(getEarliestDate()).getTime());
        datePicker.setMaxDate(getLatestDate().getTime());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        timePicker = (TimePicker) findViewById(R.id.pickup_time_tp);
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));

        View asapButton = findViewById(R.id.pickup_date_asap_btn);
        asapButton.setVisibility(App.getInstance().isAsapOrderEnabled() ? View.VISIBLE : View.GONE);
        asapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(null);
            }
        });
        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Clearing first zeroes the seconds and milliseconds that set() does not touch, so
                // a choice of 14:30 becomes exactly 14:30:00.000 in the default time zone.
                calendar.clear();
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute());
                // The clamp is needed because the date picker allows the whole earliest day. For
                // example, with an earliest time of 14:45, a choice of 14:30 on that day is
                // reported as 14:45.
                setDate(limitDate(calendar.getTime()));
            }
        });
    }

    /**
     * Dismisses first and then reports the result to the listener. A null date means "as soon as
     * possible".
     */
    private void setDate(Date date) {
        dismiss();
        if (listener != null) {
            listener.onDateSet(date);
        }
    }
}
