/*
 * Collects a contact phone number in a FormDialog. onCreate fills the input field from the number
 * given to the constructor, and the OK handler cleans and completes the typed text. The handler
 * then dismisses the dialog and passes the result, possibly null, to the listener set with
 * setListener.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

/**
 * Asks for the contact phone of a hotel guest. An empty field starts with the country prefix, and
 * a number typed without it gets it on OK; a field left with the prefix alone means no phone.
 */
public class PhoneDialog extends FormDialog {

    public interface PhoneSelectedListener {
        void onPhoneSelected(String phoneNumber);
    }

    /**
     * Initial value for the input field; it is read only in onCreate, and the number the user
     * confirms is never written back here.
     */
    private String phoneNumber;
    private PhoneSelectedListener listener = null;

    public PhoneDialog(Context context, String phoneNumber) {
        super(context);
        this.phoneNumber = phoneNumber;
    }

    public void setListener(PhoneSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_input);

        // The prefix is read once per onCreate and captured by the click handler, so OK compares
        // against the same prefix the field was filled with.
        final String prefix = App.getInstance().getPhonePrefix();
        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.phone_dialog_title);
        final EditText phoneEditText = (EditText) findViewById(R.id.dialog_input_et);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEditText.setText(phoneNumber != null && !phoneNumber.isEmpty() ? phoneNumber : prefix);
        // Puts the caret after the last character so typing continues after the prefix or the
        // existing number.
        phoneEditText.setSelection(phoneEditText.length());

        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps only digits and plus signs, e.g. "+49 (170) 12-34" becomes "+491701234",
                // so spaces, brackets and dashes never reach the listener.
                String phone = phoneEditText.getText().toString().replaceAll("[^0-9+]", "");
                if (phone.equals(prefix) || phone.isEmpty()) {
                    phone = null;
                } else if (!phone.startsWith("+") && !phone.startsWith(prefix)) {
                    phone = prefix + phone;
                }
                // The dialog is dismissed before the listener runs, so the listener may open
                // another dialog.
                dismiss();
                if (listener != null) {
                    listener.onPhoneSelected(phone);
                }
            }
        });
    }
}
