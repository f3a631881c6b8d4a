/*
 * Shows a spinner and a message in a title-less window, with setCancelable(false) so the back key
 * does not close it. setMessage can be called before or after the dialog is created: the text is
 * stored, and onCreate copies it into the view.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.lomzampt.R;

/**
 * A spinner with a message, shown while a request runs; it cannot be cancelled by the user.
 */
public class ProgressDialog extends Dialog {

    private String message;
    private TextView messageView;

    public ProgressDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    /**
     * Before onCreate, messageView is still null, so the text is only stored for onCreate. After
     * that, the view is updated directly.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        messageView = (TextView) findViewById(R.id.progress_dialog_message_tv);
        messageView.setText(message);
    }
}
