/*
 * Shows one voucher account's company, job name and formatted card number. It also lists related
 * accounts whose error codes count as recoverable and shows a QR image fetched in the background.
 * Button texts and listeners come from setPositiveButton and setNegativeButton and are read in
 * onCreate, so they must be set before the dialog is first shown. Both buttons call their listener
 * and then dismiss. Cancelling calls only the negative listener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.geo.GeoUtils;
import app.ui.adapter.VoucherLimitAdapter;
import app.voucher.api.VoucherApiConnection;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import java.util.ArrayList;

public class VoucherDetailsDialog extends Dialog {

    private VoucherApiConnection.AccountVerification voucher = null;

    /**
     * Both listeners receive which = 0, so a shared listener can't tell the buttons apart by that
     * argument.
     */
    OnClickListener positiveListener = null;
    OnClickListener negativeListener = null;

    CharSequence positiveText = null;
    CharSequence negativeText = null;

    private ArrayList<VoucherApiConnection.AccountVerification> vouchers;

    public VoucherDetailsDialog(Context context, VoucherApiConnection.AccountVerification voucher, final ArrayList<VoucherApiConnection.AccountVerification> list) {
        super(context);
        this.voucher = voucher;
        this.vouchers = list;
    }

    // Sizes the list to the height of its items, capped at maxHeight
    protected boolean fitListHeight(ListView list, int maxHeight) {
        // Without an adapter nothing can be measured, so the layout is left unchanged and false is
        // returned.
        ListAdapter adapter = list.getAdapter();
        if (null == adapter) {
            return false;
        }

        int height = 0;

        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View listItem = adapter.getView(i, null, list);
            // 0 is an UNSPECIFIED measure spec, so each row reports its natural height.
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }

        int divider = list.getDividerHeight();

        ViewGroup.LayoutParams params = list.getLayoutParams();

        // Example: three 50 px rows with a 2 px divider give 150 + 2 × 2 = 154, which stays under
        // a 300 px cap; ten rows give 518 and are capped at 300; no rows give 0.
        height += (divider * Math.max(count - 1, 0));
        if (height <= maxHeight) {
            params.height = height;
        } else {
            params.height = maxHeight;
        }

        list.setLayoutParams(params);
        list.requestLayout();
        return true;
    }

    public void setNegativeButton(int textId, OnClickListener listener) {
        this.negativeListener = listener;
        this.negativeText = getContext().getText(textId);
    }

    public void setPositiveButton(int textId, OnClickListener listener) {
        this.positiveListener = listener;
        this.positiveText = getContext().getText(textId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, which would otherwise make this feature request throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_voucher_account_details);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full-width, fullscreen window so the dialog spans the screen width.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        TextView qrCodeTv = (TextView) findViewById(R.id.qr_code_tv);

        TextView companyTextView = (TextView) findViewById(R.id.voucher_details_dialog_company_tv);
        TextView jobTextView = (TextView) findViewById(R.id.voucher_details_dialog_job_name_tv);
        TextView limitsLabelTextView = (TextView) findViewById(R.id.voucher_details_dialog_limits_label_tv);
        ListView limitsListView = (ListView) findViewById(R.id.voucher_details_dialog_limits_lv);

        // Null or empty values keep whatever text the layout already holds.
        if (voucher.companyName != null && voucher.companyName.length() > 0) {
            companyTextView.setText(voucher.companyName);
        }

        if (voucher.jobName != null && voucher.jobName.length() > 0) {
            jobTextView.setText(voucher.jobName);
        }

        if (voucher.qrCodeValue != null) {
            qrCodeTv.setText(GeoUtils.formatCardNumber(voucher.qrCodeValue));
        }

        // Any non-empty list shows the label and list, even if the filter below accepts no entry
        // and the list ends up zero height.
        if (vouchers != null && !vouchers.isEmpty()) {
            // The adapter starts from its own empty list and is filled through the filter, so the
            // caller's list is only read.
            ArrayAdapter<VoucherApiConnection.AccountVerification> adapter = new VoucherLimitAdapter(getContext(), new ArrayList<VoucherApiConnection.AccountVerification>());
            limitsListView.setAdapter(adapter);

            for (VoucherApiConnection.AccountVerification related : vouchers) {
                if (VoucherApiConnection.isRecoverableError(related.errorCode)) {
                    adapter.add(related);
                }
            }
            adapter.notifyDataSetChanged();

            // Runs after the rows are added so the measured height counts them.
            fitListHeight(limitsListView, getContext().getResources().getDimensionPixelSize(R.dimen.list_view_in_dialog_max_height));

            limitsLabelTextView.setVisibility(View.VISIBLE);
            limitsListView.setVisibility(View.VISIBLE);
        } else {
            limitsLabelTextView.setVisibility(View.GONE);
            limitsListView.setVisibility(View.GONE);
        }

        Button btn = (Button) findViewById(R.id.right_bottom_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(VoucherDetailsDialog.this, 0);
                }
                // The listener runs first, then the dialog closes whatever the listener did.
                dismiss();
            }
        });

        if (positiveText != null) {
            btn.setText(positiveText);
        }

        btn = (Button) findViewById(R.id.left_bottom_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(VoucherDetailsDialog.this, 0);
                }
                // dismiss doesn't fire the cancel listener, so the negative listener isn't called
                // a second time.
                dismiss();

            }
        });
        if (negativeText != null) {
            btn.setText(negativeText);
        }

        // Without a negative listener the left button and its separator are hidden, even if
        // negativeText was set.
        if (negativeListener == null) {
            findViewById(R.id.separator).setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
        }

        // A back press, or an outside touch where enabled, cancels the dialog and counts as the
        // negative choice.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener != null) {
                    negativeListener.onClick(VoucherDetailsDialog.this, 0);
                }
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        ImageView loaderView = (ImageView) findViewById(R.id.loader_iv);
        // The voucher's QR code URL is passed as the data to download.
        new QrCodeLoadTask(voucher.qrCodeUrl, imageView, loaderView).execute();
    }

    /**
     * Loads the QR bitmap off the main thread; the pre- and post-execute steps run on the main
     * thread and drive the loader animation.
     */
    private class QrCodeLoadTask extends AsyncTask<Void, Void, Void> {

        String qrData;
        Bitmap bitmap;
        ImageView imageView;
        ImageView loaderView;

        public QrCodeLoadTask(String qrData, ImageView imageView, ImageView loaderView) {
            this.imageView = imageView;
            this.qrData = qrData;
            this.loaderView = loaderView;
            this.bitmap = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null bitmap means the download failed and leads to a toast afterwards.
            bitmap = GeoUtils.downloadBitmap(qrData);
            return null;
        }

        @Override
        protected void onPostExecute(Void aResult) {
            if (bitmap != null) {
                // bitmap was written in doInBackground; AsyncTask makes that write visible here.
                imageView.setImageBitmap(bitmap);
            } else {
                App.getInstance().showToast(R.string.qr_code_download_failure);
            }

            loaderView.clearAnimation();
            // INVISIBLE hides the loader but keeps its space in the layout.
            loaderView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts before the download so the loader spins while doInBackground runs.
            loaderView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));
        }
    }
}
