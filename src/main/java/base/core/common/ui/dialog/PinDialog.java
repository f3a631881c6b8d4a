/*
 * Builds an alert dialog around a single masked numeric text field, with OK and Cancel buttons. OK
 * forwards the field's text to whatever callback setCallback registered.
 */
package base.core.common.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.quanenor.tma.lomzampt.R;

/**
 * Asks for a numeric PIN and hands what was typed to the callback; checking it is up to the caller.
 */
public class PinDialog extends AlertDialog {

    public interface PinCallback {
        void onPinEntered(String pin);
    }

    /**
     * Read only when OK is pressed, so setCallback may be called at any time before that. If it is
     * still null, OK just closes the dialog.
     */
    private PinCallback callback;

    public PinDialog(Context context) {
        super(context);
        final EditText pinEdit = new EditText(context);
        pinEdit.setId(android.R.id.edit);
        // The number class with the password variation gives a digit keypad and masks the digits.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        setTitle(R.string.pin_dialog_title);
        setView(pinEdit);
        setButton(BUTTON_POSITIVE, context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onPinEntered(pinEdit.getText().toString());
                }
            }
        });
        // A null listener means Cancel only closes the dialog, with no callback.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setCallback(PinCallback callback) {
        this.callback = callback;
    }
}
