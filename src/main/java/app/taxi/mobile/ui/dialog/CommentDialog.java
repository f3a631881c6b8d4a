package app.taxi.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

/**
 * Edits the comment for the driver; OK hands the text to the listener.
 */
public class CommentDialog extends Dialog {

    public interface OnCommentListener {
        void onComment(String comment);
    }

    private String comment;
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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.comment_dialog_title);
        final EditText commentEditText = (EditText) findViewById(R.id.dialog_input_et);
        commentEditText.setText(comment);

        findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onComment(commentEditText.getText().toString().trim());
                }
            }
        });
    }
}
