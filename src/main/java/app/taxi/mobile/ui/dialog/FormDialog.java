package app.taxi.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quanenor.tma.lomzampt.R;

/**
 * A dialog of the order screens: no title bar, the screen's width and the dialog background; the
 * cancel button of a layout with dialog_buttons closes it.
 */
public abstract class FormDialog extends Dialog {

    protected FormDialog(Context context) {
        super(context);
    }

    protected void setDialogLayout(int layoutId) {
        // Android throws when a window feature is requested after content is set, so this call
        // must stay before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        // Set after the content so the dialog spans the screen's width rather than the default
        // dialog width.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        // Layouts without a dialog_cancel_btn get null here and nothing is wired.
        View cancelButton = findViewById(R.id.dialog_cancel_btn);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
