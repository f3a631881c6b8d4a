/*
 * Shows a FormDialog built on the shared input layout and reports the trimmed key through a
 * Listener set by setOnSubmitListener.
 */
package lib.taxi.app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

import app.taxi.mobile.ui.dialog.FormDialog;

/**
 * Asks for a discount key; OK hands a non-empty key to the listener, which checks it with the
 * company.
 */
public class DiscountDialog extends FormDialog {

    public interface Listener {
        void onSubmit(String key);
    }

    private Listener listener = null;

    public DiscountDialog(Context context) {
        super(context);
    }

    public void setOnSubmitListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate; the findViewById calls below rely on the views this layout
        // supplies.
        setDialogLayout(R.layout.dialog_input);

        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.discount_dialog_title);
        final EditText keyEditText = (EditText) findViewById(R.id.dialog_input_et);

        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = keyEditText.getText().toString().trim();
                // An empty or blank key leaves the dialog open and gives no feedback.
                if (key.isEmpty()) {
                    return;
                }
                // Dismissed first, so a non-empty key closes the dialog even when no listener is
                // set.
                dismiss();
                if (listener != null) {
                    listener.onSubmit(key);
                }
            }
        });
    }
}
