/*
 * Runs one payment through a screen whose stage is kept in the state field. onCreate reads an
 * Estimate from the launching intent, and CardInfoTask loads the saved card and picks the first
 * state from the estimate's currencyCode. Button actions start AsyncTasks that call ServerApi or
 * PaymentApi off the UI thread and pass their results to handleResult on the UI thread.
 * handleResult chooses the next state from the current state, the action number and the returned
 * code. While in state 4, a Timer-driven poll fetches the payment again until it reports a final
 * code. setState, showError and the poll share the view fields, paymentInfo, cardInfo and
 * chargeData.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.view.PreferenceItem;

import app.ui.dialog.MessageDialog;
import app.ui.dialog.ProgressDialog;
import app.geo.GeoUtils;
import app.geo.currency.CurrencyUtils;
import app.api.ServerApi;
import app.model.CardData;
import app.model.CardInfo;
import app.model.Estimate;
import app.core.data.remote.api.result.ApiResult;
import app.core.data.remote.api.result.EspagoChargeResult;
import app.core.data.remote.api.result.EspagoClientResult;
import app.core.data.remote.api.result.PaymentResult;
import app.core.data.remote.api.result.SetPaymentStateResult;
import app.payment.api.PaymentApi;
import app.payment.result.CvvResult;

import java.util.Timer;
import java.util.TimerTask;

public class PaymentActivity extends Activity {
	/**
	 * Analytics tracker taken from App in onCreate; onResume reports a screen view through it each
	 * time the screen comes to the front.
	 */
	private Tracker tracker;

	// 1 - continue, 2 - payment form, 3 - error/final message, 4 - waiting for 3-D Secure
	protected int state = 1;
	/**
	 * Payment read from the intent extra "payment". Its id goes with every server call, and
	 * handleResult overwrites its currencyCode with each nonzero code a task reports, so it holds
	 * the latest known code.
	 */
	protected Estimate paymentInfo = null;
	/**
	 * Saved card returned by CardInfoTask, set only when that call returns code -1. Null means no
	 * card, which makes state 2 show the no-client text and disable the pay button.
	 */
	protected CardInfo cardInfo = null;
	/**
	 * Card data from the last charge call, reset to null when the call returns none. A non-empty
	 * holder is used as the 3-D Secure redirect URL, and on a failed charge number may supply the
	 * error text.
	 */
	protected CardData chargeData = null;
	/**
	 * Created lazily by showProgress and dropped by hideProgress, so a single dialog is reused
	 * while tasks run one after another.
	 */
	protected ProgressDialog progressDialog = null;
	protected View paymentBlock;
	protected View errorBlock;
	protected View cvvHeader;
	protected View acceptBlock;
	protected View logosBlock;
	protected View continueBlock;
	protected View secureBlock;
	protected View secureProgress;
	protected Button okButton;
	protected Button payButton;
	protected Button cancelButton;
	protected Button secureConfirmButton;
	protected TextView continueAddressText;
	protected TextView addressText;
	protected TextView amountText;
	protected TextView cardNumberText;
	protected TextView acceptPolicyText;
	protected TextView errorText;
	protected ImageView secureProgressImage;
	protected EditText cvvEdit;
	protected PreferenceItem acceptItem;

	/**
	 * Timer of the most recent openUrlDelayed call, kept so onDestroy can cancel it.
	 */
	private Timer urlTimer;

	/**
	 * startActivity runs on the timer thread after the delay; the timer then ends. onDestroy
	 * cancels it, so the URL does not open after the screen is gone.
	 */
	private void openUrlDelayed(final String url, final long delay) {
		final Timer timer = new Timer();
		urlTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(browserIntent);
				timer.cancel();
			}
		}, delay);
	}

	/**
	 * Reuses an open dialog and only changes its message, so chained tasks show one dialog, and a
	 * hideProgress from any of them closes it.
	 */
	private void showProgress(int messageId) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(messageId));
		progressDialog.show();
	}

	/**
	 * Nulling the field after dismiss makes the next showProgress build a new dialog and makes a
	 * repeat call do nothing.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shows the spinner in the 3-D Secure block and starts its rotation; called only from
	 * setState(4).
	 */
	private void showSecureProgress() {
		secureProgress.setVisibility(View.VISIBLE);
		secureProgressImage.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.progress_rotation));
	}

	/**
	 * Puts the message in the error block, moves to the final state 3 and stops any pending poll.
	 * A status task already running then reaches handleResult with state 3, which matches no
	 * branch, so the message stays.
	 */
	protected void showError(String message) {
		errorText.setText(message);
		setState(3);
		cancelPoll();
	}

	/**
	 * Records the state first, then shows only the blocks and buttons for it; handleResult and the
	 * click handlers read the field afterwards, and it is written only here. A value outside 1 to
	 * 4 is stored but leaves the views unchanged.
	 */
	protected void setState(int state) {
		this.state = state;
		switch (state) {
		case 1:
			// Reads paymentInfo.trip, so state 1 is entered only after onCreate has loaded a
			// payment.
			continueAddressText.setText(paymentInfo.trip.from.toString());
			continueBlock.setVisibility(View.VISIBLE);
			secureBlock.setVisibility(View.GONE);
			paymentBlock.setVisibility(View.GONE);
			acceptBlock.setVisibility(View.GONE);
			logosBlock.setVisibility(View.GONE);
			errorBlock.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			payButton.setVisibility(View.GONE);
			secureConfirmButton.setVisibility(View.GONE);
			break;
		case 2:
			// Without a saved card there is nothing to charge: the CVV field is hidden and the pay
			// button disabled.
			if (cardInfo == null) {
				cvvEdit.setVisibility(View.GONE);
				cvvHeader.setVisibility(View.GONE);
				acceptBlock.setVisibility(View.GONE);
				cardNumberText.setText(getString(R.string.payment_client_info_no_espago_client));
				payButton.setEnabled(false);
			} else {
				// An expired flag that is true skips CVV entry, and paying then goes through
				// PaymentCheckTask with no token; a null flag counts as not expired.
				if (cardInfo.expired != null && cardInfo.expired) {
					cvvEdit.setVisibility(View.GONE);
					cvvHeader.setVisibility(View.GONE);
					acceptBlock.setVisibility(View.VISIBLE);
					cardNumberText.setText(getString(R.string.card_number_prefix) + cardInfo.pan);
					payButton.setEnabled(true);
				} else {
					cvvEdit.setVisibility(View.VISIBLE);
					cvvHeader.setVisibility(View.VISIBLE);
					acceptBlock.setVisibility(View.VISIBLE);
					cardNumberText.setText(getString(R.string.card_number_prefix) + cardInfo.pan);
					payButton.setEnabled(true);
				}
			}
			// Layout shared by every card case of the payment form, applied after the
			// card-specific settings above.
			continueBlock.setVisibility(View.GONE);
			secureBlock.setVisibility(View.GONE);
			paymentBlock.setVisibility(View.VISIBLE);
			acceptBlock.setVisibility(View.VISIBLE);
			logosBlock.setVisibility(View.VISIBLE);
			errorBlock.setVisibility(View.GONE);
			payButton.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
			secureConfirmButton.setVisibility(View.GONE);
			break;
		case 3:
			continueBlock.setVisibility(View.GONE);
			secureBlock.setVisibility(View.GONE);
			paymentBlock.setVisibility(View.GONE);
			acceptBlock.setVisibility(View.GONE);
			logosBlock.setVisibility(View.GONE);
			errorBlock.setVisibility(View.VISIBLE);
			// okButton becomes the close button, and its click handler finishes the screen while
			// state is 3. Cancel is disabled here and enabled again only by state 4.
			okButton.setText(R.string.OK);
			okButton.setVisibility(View.VISIBLE);
			okButton.setEnabled(true);
			payButton.setVisibility(View.GONE);
			secureConfirmButton.setVisibility(View.GONE);
			cancelButton.setEnabled(false);
			break;
		case 4:
			continueBlock.setVisibility(View.GONE);
			secureBlock.setVisibility(View.VISIBLE);
			paymentBlock.setVisibility(View.GONE);
			acceptBlock.setVisibility(View.GONE);
			logosBlock.setVisibility(View.GONE);
			errorBlock.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			secureConfirmButton.setVisibility(View.VISIBLE);
			cancelButton.setEnabled(true);
			showSecureProgress();
			break;
		}
	}

	/**
	 * Shows a non-cancelable notice whose OK button only closes it. Unlike showError, it leaves
	 * the state and the poll unchanged, so the current form stays usable.
	 */
	protected void showMessageDialog(String message) {
		MessageDialog dlg = new MessageDialog(this, message, null);
		dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dlg.setCancelable(false);
		dlg.show();
	}

	/**
	 * One poll of the payment on the server. It reports action 4 with the estimate's currencyCode,
	 * or 0 when the result or its estimate is null, so a missing estimate leaves
	 * paymentInfo.currencyCode as it was.
	 */
	class PaymentStatusTask extends AsyncTask<Void, Void, PaymentResult> {
		private long paymentId;

		public PaymentStatusTask(long paymentId) {
			super();
			this.paymentId = paymentId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected PaymentResult doInBackground(Void... params) {
			// Builds a new ServerApi from the app's current credentials and licence on each run,
			// off the UI thread.
			ServerApi api = new ServerApi(App.getInstance().getCredentials(),
					App.getInstance().getCorporateLicence());
			return api.getPaymentById(paymentId);
		}

		@Override
		protected void onPostExecute(PaymentResult result) {
			super.onPostExecute(result);
			handleResult(4, result != null && result.estimate != null ? result.estimate.currencyCode : 0, result);
		}
	}

	/**
	 * Loads the saved card for the reference it is given, then chooses the first state from
	 * paymentInfo.currencyCode and closes the progress dialog.
	 */
	private class CardInfoTask extends AsyncTask<Void, Void, EspagoClientResult> {
		private String cardRef;

		public CardInfoTask(String cardRef) {
			super();
			this.cardRef = cardRef;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.please_wait);
		}

		@Override
		protected EspagoClientResult doInBackground(Void... params) {
			ServerApi api = new ServerApi(App.getInstance().getCredentials(),
					App.getInstance().getCorporateLicence());
			return api.getEspagoClient(cardRef);
		}

		@Override
		protected void onPostExecute(EspagoClientResult result) {
			super.onPostExecute(result);
			// Only code -1 counts as success; any other code or a null result keeps cardInfo null,
			// which disables paying in state 2.
			if (result != null && result.code == -1) {
				cardInfo = result.cardInfo;
			}
			// Example: code 1 opens the continue step, 7 resumes waiting in state 4 with a poll
			// after 10 s, and any other value, including 2, opens the payment form.
			switch (paymentInfo.currencyCode) {
			case 1:
				setState(1);
				break;
			case 7:
				setState(4);
				schedulePoll(paymentInfo.id, 10000);
				break;
			default:
				setState(2);
				break;
			}
			hideProgress();
		}
	}

	/**
	 * Asks the server to charge the payment with a CVV token id, or with null for an expired card,
	 * then reports the result as action 2.
	 */
	private class PaymentCheckTask extends AsyncTask<Void, Void, EspagoChargeResult> {
		private String token;
		private long paymentId;

		public PaymentCheckTask(long paymentId, String token) {
			super();
			this.paymentId = paymentId;
			this.token = token;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.please_wait);
		}

		@Override
		protected EspagoChargeResult doInBackground(Void... params) {
			ServerApi api = new ServerApi(App.getInstance().getCredentials(),
					App.getInstance().getCorporateLicence());
			return api.espagoCharge(paymentId, token);
		}

		@Override
		protected void onPostExecute(EspagoChargeResult result) {
			super.onPostExecute(result);
			hideProgress();

			// chargeData is replaced on every result, so handleResult never sees data from an
			// earlier charge.
			if (result != null && result.cardData != null) {
				chargeData = result.cardData;
			} else {
				chargeData = null;
			}
			// Passes currencyCode 0 so paymentInfo.currencyCode stays unchanged.
			handleResult(2, 0, result);
		}
	}

	/**
	 * Sends a payment-state action to the server and reports it as action 1, with the sent action
	 * number in the currencyCode slot. The buttons send 2 from the continue step and 6 to cancel,
	 * so a successful 6 stores 6 and leads to the canceled message.
	 */
	private class PaymentSubmitTask
			extends
				AsyncTask<Void, Void, SetPaymentStateResult> {
		private int action;
		private long paymentId;
		private String extra;
		/**
		 * Set only by the back paths: any non-null result, whatever its code, closes the screen
		 * without going through handleResult.
		 */
		private boolean finishOnSuccess = false;

		public PaymentSubmitTask(long paymentId, int action, String extra) {
			super();
			this.paymentId = paymentId;
			this.action = action;
			this.extra = extra;
		}

		public PaymentSubmitTask(long paymentId, int action, String extra,
				boolean finishOnSuccess) {
			super();
			this.paymentId = paymentId;
			this.action = action;
			this.extra = extra;
			this.finishOnSuccess = finishOnSuccess;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.please_wait);
		}

		@Override
		protected SetPaymentStateResult doInBackground(Void... params) {
			ServerApi api = new ServerApi(App.getInstance().getCredentials(),
					App.getInstance().getCorporateLicence());
			return api.setPaymentState(paymentId, action, extra);
		}

		@Override
		protected void onPostExecute(SetPaymentStateResult result) {
			super.onPostExecute(result);
			hideProgress();
			if (finishOnSuccess && result != null) {
				finish();
			} else {
				handleResult(1, action, result);
			}
		}
	}

	/**
	 * Turns the text it is given (the pay button passes the CVV field) into a token through
	 * PaymentApi, using the app's payment API URL, key and secret, then chains into
	 * PaymentCheckTask with the token id.
	 */
	protected class CvvPaymentTask
			extends AsyncTask<Void, Void, CvvResult> {
		private String cardNumber;

		public CvvPaymentTask(String cardNumber) {
			super();
			this.cardNumber = cardNumber;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.please_wait);
		}

		@Override
		protected CvvResult doInBackground(Void... params) {
			PaymentApi api = new PaymentApi(App.getInstance().getPaymentApiUrl(),
					App.getInstance().getPaymentApiKey(),
					App.getInstance().getPaymentApiSecret());
			return api.createCvvToken(cardNumber);
		}

		@Override
		protected void onPostExecute(CvvResult result) {
			super.onPostExecute(result);
			hideProgress();
			// The progress dialog closes here and PaymentCheckTask opens a new one. A null result
			// or token reports action 3, which in state 2 shows the unknown-reason notice and
			// keeps the form.
			if (result != null && result.cvv != null) {
				new PaymentCheckTask(paymentInfo.id, result.cvv.id).execute();
			} else {
				handleResult(3, 0, null);
			}
		}
	}

	/**
	 * Timer of the pending status poll; schedulePoll and cancelPoll keep at most one alive.
	 */
	private Timer pollTimer;

	/**
	 * Runs on the UI thread and starts a new PaymentStatusTask each time, since an AsyncTask
	 * instance runs only once and is started from the UI thread.
	 */
	private static class PollLauncher
			implements
				Runnable {
		final PollTask task;

		PollLauncher(PollTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.activity.new PaymentStatusTask(task.paymentId).execute();
		}
	}

	/**
	 * Fires once on the timer thread and moves to the UI thread through runOnUiThread; it holds
	 * the activity until it runs or its timer is cancelled.
	 */
	private static class PollTask extends TimerTask {
		final PaymentActivity activity;
		final long paymentId;

		PollTask(PaymentActivity activity, long paymentId) {
			super();
			this.activity = activity;
			this.paymentId = paymentId;
		}

		@Override
		public void run() {
			activity.runOnUiThread(new PollLauncher(this));
		}
	}

	/**
	 * Cancels any earlier timer first so only one poll is pending. Each call makes a new Timer
	 * with its own thread, and the poll fires once after delay; handleResult schedules the next
	 * one while the status stays 7.
	 */
	private void schedulePoll(long paymentId, long delay) {
		cancelPoll();
		pollTimer = new Timer();
		pollTimer.schedule(new PollTask(this, paymentId), delay);
	}

	private void cancelPoll() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	// action: 1 - payment state set, 2 - card charged, 3 - CVV token failed, 4 - payment status polled
	protected void handleResult(int action, int currencyCode,
			ApiResult apiResult) {
		// Stores any nonzero code first, so every branch below reads the updated value. Code -1
		// means success. Another code shows the server's message and ends in state 3. A null
		// result only shows a notice and keeps the current state.
		if (currencyCode != 0) {
			paymentInfo.currencyCode = currencyCode;
		}
		// From the continue step: action 2 returning -1 stores 2 and opens the payment form, and
		// action 6 returning -1 shows the canceled message.
		if (state == 1 && action == 1) {
			if (apiResult != null && apiResult.code == -1) {
				if (currencyCode == 2) {
					setState(2);
				} else if (currencyCode == 6) {
					showError(getString(R.string.payment_client_info_payment_canceled));
				}
			} else if (apiResult != null) {
				showError(apiResult.getMessage(this));
			} else {
				showMessageDialog(getString(R.string.payment_client_info_unknown_reason));
			}
		} else if (state == 2 && action == 1) {
			// In the form, a successful action 6 ends with the canceled message; other successful
			// actions leave the form as it is.
			if (apiResult != null && apiResult.code == -1) {
				if (currencyCode == 6) {
					showError(getString(R.string.payment_client_info_payment_canceled));
				}
			} else if (apiResult != null) {
				showError(apiResult.getMessage(this));
			} else {
				showMessageDialog(getString(R.string.payment_client_info_unknown_reason));
			}
		} else if (state == 2 && action == 2) {
			// A successful charge with a holder URL opens it in the browser after 3 s and waits in
			// state 4, polling after 10 s. Without one, the payment counts as done and shows the
			// success message.
			if (apiResult != null && apiResult.code == -1) {
				if (chargeData != null && chargeData.holder != null
						&& !chargeData.holder.isEmpty()) {
					openUrlDelayed(chargeData.holder, 3000);
					setState(4);
					schedulePoll(paymentInfo.id, 10000);
				} else {
					showError(getString(R.string.payment_client_info_payment_success));
				}
			} else if (apiResult != null) {
				// On a failed charge, charge data marked invalid with a non-empty number string
				// shows that string as the error text in place of the generic API message.
				if (chargeData != null && !chargeData.valid && !chargeData.number.equals("")) {
					showError(chargeData.number);
				} else {
					showError(apiResult.getMessage(this));
				}
			} else {
				showMessageDialog(getString(R.string.payment_client_info_unknown_reason));
			}
		} else if (state == 2 && action == 3) {
			// A failed CVV token keeps the form open with a notice, so the CVV can be entered
			// again.
			if (apiResult == null) {
				showMessageDialog(getString(R.string.payment_client_info_unknown_reason));
			}
		} else if (state == 4 && action == 1) {
			// Cancel while waiting: a successful action 6 shows the canceled message, and any
			// other successful action ends with the unknown-reason message.
			if (apiResult != null && apiResult.code == -1) {
				if (currencyCode == 6) {
					showError(getString(R.string.payment_client_info_payment_canceled));
				} else {
					showError(getString(R.string.payment_client_info_unknown_reason));
				}
			} else if (apiResult != null) {
				showError(apiResult.getMessage(this));
			} else {
				showMessageDialog(getString(R.string.payment_client_info_unknown_reason));
			}
		} else if (state == 4 && action == 4) {
			// Poll outcome: 7 schedules the next poll 10 s later, 3 shows success, 6 shows
			// canceled, and 0 or any other value ends with unknown-reason. Example: polls
			// answering 7, 7, 3 run about 10, 20 and 30 s after entering state 4, and the third
			// ends with success.
			if (apiResult != null && apiResult.code == -1) {
				if (currencyCode == 7) {
					schedulePoll(paymentInfo.id, 10000);
				} else if (currencyCode == 3) {
					showError(getString(R.string.payment_client_info_payment_success));
				} else if (currencyCode == 6) {
					showError(getString(R.string.payment_client_info_payment_canceled));
				} else {
					showError(getString(R.string.payment_client_info_unknown_reason));
				}
			} else if (apiResult != null) {
				showError(apiResult.getMessage(this));
			} else {
				showMessageDialog(getString(R.string.payment_client_info_unknown_reason));
			}
		}
	}

	/**
	 * Returns the string id of the first failed check, or 0 when input is acceptable. The CVV is
	 * checked only when a non-expired card is present, and the policy item must be ticked.
	 * Example: card not expired with CVV "12" gives card_cvv_incorrect before the policy is looked
	 * at.
	 */
	protected int validateInput() {
		if (cardInfo != null && (cardInfo.expired == null || !cardInfo.expired) && !GeoUtils.isThreeDigitCode(cvvEdit.getText().toString())) {
			return R.string.card_cvv_incorrect;
		} else if (!acceptItem.isChecked()) {
			return R.string.card_policy_not_accepted;
		} else {
			return 0;
		}
	}

	@Override
	public void onBackPressed() {
		// In the final state, back just closes. Otherwise a confirmed back sends action 6 and
		// closes on any non-null result, while a null result goes to handleResult as a notice.
		if (state == 3)
			finish();
		else {
			MessageDialog dlg = new MessageDialog(PaymentActivity.this,
					getString(R.string.payment_back_button_question), null);
			dlg.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new PaymentSubmitTask(paymentInfo.id, 6, null, true).execute();
				}
			});
			dlg.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dlg.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views and listeners are bound before the intent is read, because showError and
		// CardInfoTask's setState both use the bound views.
		super.onCreate(savedInstanceState);
		if (App.getInstance().isSensorOrientationEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		if (App.getInstance().isHotelModeEnabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tracker = App.getInstance().getAnalyticsTracker();

		setContentView(R.layout.activity_payment);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The top bar repeats the back-button behaviour.
		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (state == 3) {
					finish();
				} else {
					MessageDialog dlg = new MessageDialog(PaymentActivity.this,
							getString(R.string.payment_back_button_question), null);
					dlg.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new PaymentSubmitTask(paymentInfo.id, 6, null, true).execute();
						}
					});
					dlg.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dlg.show();
				}
			}
		});

		paymentBlock = findViewById(R.id.payment_block);
		errorBlock = findViewById(R.id.payment_error_block);
		cvvHeader = findViewById(R.id.payment_cvv_header);
		acceptBlock = findViewById(R.id.payment_accept_block);
		logosBlock = findViewById(R.id.payment_logos_block);
		continueBlock = findViewById(R.id.payment_continue_block);
		secureBlock = findViewById(R.id.payment_3d_secure_block);
		secureProgress = findViewById(R.id.payment_3d_secure_progress);
		okButton = (Button) findViewById(R.id.payment_ok_btn);
		payButton = (Button) findViewById(R.id.payment_pay_btn);
		cancelButton = (Button) findViewById(R.id.payment_cancel_btn);
		secureConfirmButton = (Button) findViewById(R.id.payment_3d_secure_confirm_btn);
		continueAddressText = (TextView) findViewById(R.id.payment_continue_address_tv);
		addressText = (TextView) findViewById(R.id.payment_address_tv);
		amountText = (TextView) findViewById(R.id.payment_amount_tv);
		cardNumberText = (TextView) findViewById(R.id.payment_card_number_tv);
		errorText = (TextView) findViewById(R.id.payment_error_tv);
		acceptPolicyText = (TextView) findViewById(R.id.payment_accept_policy_tv);
		secureProgressImage = (ImageView) findViewById(R.id.payment_3d_secure_progress_iv);
		cvvEdit = (EditText) findViewById(R.id.payment_cvv_et);
		acceptItem = (PreferenceItem) findViewById(R.id.payment_accept_pi);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// okButton serves two states: in state 1 it sends action 2, whose success
				// handleResult turns into the payment form; in state 3 it closes the screen.
				switch (state) {
				case 1:
					new PaymentSubmitTask(paymentInfo.id, 2, null).execute();
					break;
				case 3:
					finish();
					break;
				}
			}
		});

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int messageId = validateInput();
				// A validation error shows a plain dialog and sends nothing.
				if (messageId == 0) {
					MessageDialog dlg = new MessageDialog(PaymentActivity.this,
							getString(R.string.are_you_sure_want_to_pay), null);
					dlg.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Expired cards are charged with no token; other cards first get a CVV
							// token. Pay is enabled only in state 2 with a card, so cardInfo is
							// set here.
							if (cardInfo.expired != null && cardInfo.expired) {
								new PaymentCheckTask(paymentInfo.id, null).execute();
							} else {
								new CvvPaymentTask(cvvEdit.getText().toString()).execute();
							}
						}
					});
					dlg.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dlg.show();
				} else {
					new MessageDialog(PaymentActivity.this, getString(messageId), null).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDialog dlg;
				// Cancel is ignored in the final state. Otherwise a confirmed cancel sends action
				// 6 without closing, and handleResult shows the canceled message on success.
				if (state != 3) {
					dlg = new MessageDialog(PaymentActivity.this,
							getString(R.string.are_you_sure_want_to_cancel_payment), null);
					dlg.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new PaymentSubmitTask(paymentInfo.id, 6, null).execute();
						}
					});
					dlg.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dlg.show();
				}
			}
		});

		secureConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The redirect URL comes from the charge's holder first and falls back to the
				// estimate's message. With neither, or outside state 4, the screen ends with the
				// redirect error.
				String redirectUrl = null;
				if (chargeData != null && chargeData.holder != null
						&& !chargeData.holder.isEmpty()) {
					redirectUrl = chargeData.holder;
				} else if (paymentInfo != null && paymentInfo.message != null
						&& !paymentInfo.message.isEmpty()) {
					redirectUrl = paymentInfo.message;
				}
				if (state == 4 && redirectUrl != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(redirectUrl));
					startActivity(browserIntent);
				} else {
					showError(getString(R.string.payment_3d_secure_redirect_error));
				}
			}
		});

		// The policy item starts checked, so validateInput passes that check unless the user
		// unticks it.
		acceptItem.setChecked(true);
		acceptItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptItem.toggle();
			}
		});

		acceptPolicyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = App.getInstance().getPrivacyPolicyUrl();
				// An empty policy URL makes the link do nothing.
				if (!url.isEmpty()) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(browserIntent);
				}
			}
		});

		// A failed read of the extra is treated like a missing one.
		try {
			paymentInfo = getIntent().getParcelableExtra("payment");
		} catch (Exception ignored) {
			paymentInfo = null;
		}

		// Only codes 1, 2 and 7 can start a payment; anything else, or a missing estimate, goes
		// straight to the final error state.
		if (paymentInfo == null || (paymentInfo.currencyCode != 1
				&& paymentInfo.currencyCode != 2 && paymentInfo.currencyCode != 7)) {
			showError(getString(R.string.payment_client_info_unknown_reason));
		} else {
			addressText.setText(paymentInfo.trip.from.toString());
			amountText.setText(CurrencyUtils.formatPrice(paymentInfo.price));

			// The server is asked for the card under paymentInfo.vehicleName, and the task picks
			// the first state when it returns.
			new CardInfoTask(paymentInfo.vehicleName).execute();
		}
	}

	/**
	 * Stops a pending poll and URL opening so neither runs after the screen is destroyed, and
	 * closes the progress dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelPoll();
		hideProgress();
		if (urlTimer != null) {
			urlTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports the screen to analytics and calls App.ensureSession each time the screen returns
		// to the front.
		tracker.setScreenName("PaymentActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		App.getInstance().ensureSession();
	}
}
