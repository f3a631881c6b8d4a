/*
 * Fills dialog_list through a CallAdapter over App's corporate list and hides the OK button, so
 * the dialog ends with a tap on a row or with cancel. A tap dismisses first, then either dials
 * through App or shows a toast.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.model.AppConfig;
import app.ui.adapter.CallAdapter;

/**
 * Lists the user's companies; a tap dials the chosen one, or says that it has no phone number.
 */
public class CorporateListDialog extends FormDialog {

    public CorporateListDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_list);

        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.corporate_list_dialog_title);
        findViewById(R.id.dialog_ok_btn).setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.dialog_lv);
        // Rows come from the list as it is when the dialog is created; a later change to App's
        // list does not show here.
        listView.setAdapter(new CallAdapter(getContext(), App.getInstance().getCorporateList()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter was built from that list of AppConfig.
                AppConfig corporate = (AppConfig) parent.getItemAtPosition(position);
                dismiss();
                // A null or empty phone gives the toast, e.g. a company with phone "" cannot be
                // dialled.
                if (corporate.phone != null && !corporate.phone.isEmpty()) {
                    App.getInstance().callPhone(corporate.phone);
                } else {
                    App.getInstance().showToast(R.string.corporate_phone_number_not_set);
                }
            }
        });
    }
}
