/*
 * Builds the list of offerable options from App's service options, leaving out those marked
 * selected. It shows them in a multiple-choice ListView, pre-ticked from the preferences passed to
 * the constructor, and on OK collects the ticked rows in list order for the listener. List
 * positions and indexes into the options list are the same throughout.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.model.ServiceOption;
import app.ui.adapter.PreferenceAdapter;

import java.util.ArrayList;

/**
 * Lets the user tick the current company's order options. The company's default option (selected
 * true) is not offered: the screens add it themselves with card payment in the taxi. OK hands the
 * ticked options to the listener.
 */
public class PreferencesDialog extends FormDialog {

    public interface PreferencesListener {
        void onPreferencesSelected(ArrayList<ServiceOption> preferences);
    }

    private ArrayList<ServiceOption> preferences;
    private PreferencesListener listener = null;

    public PreferencesDialog(Context context, ArrayList<ServiceOption> preferences) {
        super(context);
        this.preferences = preferences;
    }

    public void setListener(PreferencesListener listener) {
        this.listener = listener;
    }

    /**
     * Matches by id rather than by object, so options taken from an earlier copy of the list still
     * tick their rows. An empty preferences list ticks nothing.
     */
    private boolean isChosen(ServiceOption option) {
        for (ServiceOption preference : preferences) {
            if (preference.id == option.id) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_list);

        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.preferences_dialog_title);

        final ArrayList<ServiceOption> options = new ArrayList<>();
        // When the company has no service options, the list stays empty and OK hands the listener
        // an empty list rather than null.
        if (App.getInstance().getServiceOptions() != null) {
            for (ServiceOption option : App.getInstance().getServiceOptions()) {
                if (!option.selected) {
                    options.add(option);
                }
            }
        }

        final ListView listView = (ListView) findViewById(R.id.dialog_lv);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new PreferenceAdapter(getContext(), options));
        // Row i of the ListView is options.get(i), because the adapter was built from the same
        // list in the same order.
        for (int i = 0; i < options.size(); i++) {
            listView.setItemChecked(i, isChosen(options.get(i)));
        }

        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only options shown in the list can come back, so an earlier preference that is
                // no longer offered is dropped from the result.
                ArrayList<ServiceOption> chosen = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        chosen.add(options.get(i));
                    }
                }
                // The dialog is dismissed before the listener is called with the new list.
                dismiss();
                if (listener != null) {
                    listener.onPreferencesSelected(chosen);
                }
            }
        });
    }
}
