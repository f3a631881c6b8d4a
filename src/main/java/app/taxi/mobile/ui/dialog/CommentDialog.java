/*
 * Shows dialog_input prefilled with the comment passed in at construction; the cancel button comes
 * from FormDialog. OK dismisses the dialog first and then, when a listener is set, hands it the
 * trimmed text.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

/**
 * Edits the comment for the driver; OK hands the text to the listener.
 */
public class CommentDialog extends FormDialog {

    public interface OnCommentListener {
        void onComment(String comment);
    }

    private String comment;
    /**
     * Read when OK is clicked, so the listener may be set before or after show().
     */
    private OnCommentListener listener = null;

    public CommentDialog(Context context, String comment) {
        super(context);
        this.comment = comment;
    }

    public void setListener(OnCommentListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_input);

        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.comment_dialog_title);
        final EditText commentEditText = (EditText) findViewById(R.id.dialog_input_et);
        commentEditText.setText(comment);

        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    // Trimmed, so a text of only spaces reaches the listener as "".
                    listener.onComment(commentEditText.getText().toString().trim());
                }
            }
        });
    }
}
