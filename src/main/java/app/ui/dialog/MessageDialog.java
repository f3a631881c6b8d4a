/*
 * Shows a title-less dialog with a main text, an optional message and two bottom buttons. Callers
 * set the buttons' texts and listeners first. onCreate reads those fields, so they must be set
 * before the dialog is created. Each button calls its listener with BUTTON_POSITIVE or
 * BUTTON_NEGATIVE and then dismisses the dialog. The left button and the separator are hidden when
 * there is no negative listener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.lomzampt.R;

/**
 * A text with an optional message below it and one or two buttons; the buttons must be set before
 * show(). Without a negative listener only the right (positive) button shows, and it dismisses
 * the dialog even without a listener.
 */
public class MessageDialog extends Dialog {

    private CharSequence text;
    private CharSequence message;

    /**
     * The fields are package-private and are only read in onCreate, so changing them after the
     * dialog is created does not change what it shows.
     */
    OnClickListener positiveListener = null;
    OnClickListener negativeListener = null;

    CharSequence positiveText = null;
    CharSequence negativeText = null;

    public MessageDialog(Context context, CharSequence text, CharSequence message) {
        super(context);
        this.text = text;
        this.message = message;
    }

    /**
     * The text is resolved from the resource id right away, using the dialog's context.
     */
    public void setPositiveButton(int textId, OnClickListener listener) {
        this.positiveListener = listener;
        this.positiveText = getContext().getText(textId);
    }

    public void setNegativeButton(int textId, OnClickListener listener) {
        this.negativeListener = listener;
        this.negativeText = getContext().getText(textId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is stretched to full width, and the drawable replaces the default frame.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        ((TextView) findViewById(R.id.message_dialog_text_tv)).setText(text);
        TextView messageView = (TextView) findViewById(R.id.message_dialog_message_tv);
        // Only null hides the message; an empty string still leaves the empty view visible.
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }

        Button btn = (Button) findViewById(R.id.right_bottom_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it sees the dialog still showing.
                if (positiveListener != null) {
                    positiveListener.onClick(MessageDialog.this, BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        // Without a positive text, the button keeps the text from the layout.
        if (positiveText != null) {
            btn.setText(positiveText);
        }

        btn = (Button) findViewById(R.id.left_bottom_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(MessageDialog.this, BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
        if (negativeText != null) {
            btn.setText(negativeText);
        }
        // The check uses the listener, not the text, so a negative text set with a null listener
        // still hides the left button.
        if (negativeListener == null) {
            findViewById(R.id.separator).setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
        }
    }
}
