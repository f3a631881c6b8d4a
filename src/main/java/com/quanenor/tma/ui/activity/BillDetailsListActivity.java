/*
 * Shows the user's bills for a date range, loaded off the UI thread and listed newest first. Each
 * resume resets the range to the start of the month through now and reloads. The two date pickers
 * change either end of the range, and the filter button reloads with the new range. A load shows a
 * progress dialog and posts a BillsLoadTask to the background HandlerThread started in onCreate.
 * The task's onComplete returns to the UI thread to dismiss the dialog, sort the bills, refill the
 * adapter and pick either the list or the empty-state text, so loadBills only works after onCreate
 * has started that thread.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import net.melroro.ServerConnection;
import requests.ItemsBatchTask;
import app.model.AppConfig;
import app.protocol.model.BillDetails;
import app.ui.adapter.BillDetailsAdapter;
import app.ui.dialog.BillDetailsDialog;
import app.ui.dialog.DatePickerDialog;
import app.ui.dialog.ProgressDialog;
import app.geo.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BillDetailsListActivity extends Activity implements ServerConnection.Listener {
	/**
	 * Null until onResume sets them; while null, the date labels show "-".
	 */
	private Date fromDate = null;
	private Date toDate = null;

	private TextView fromDateTextView;
	private TextView toDateTextView;

	private ProgressDialog progressDialog;

	private ListView billsListView;
	private Button filterButton;
	private View loadingProgressBar;
	private TextView emptyBillsTextView;
	
	/**
	 * Created by startHandlerThread in onCreate; every bill load is posted here so the network
	 * work stays off the UI thread.
	 */
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	/**
	 * Backs billsListView and is filled only from BillsLoadTask.onComplete, which replaces all
	 * rows at once.
	 */
	private BillDetailsAdapter billsAdapter;

	private com.google.android.gms.analytics.Tracker tracker;

	private void startHandlerThread() {
		handlerThread = new HandlerThread("BillsActivity", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	private void stopHandlerThread() {
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
	}

	/**
	 * Carries the corporate configs, login and both range bounds, and passes the activity as the
	 * ServerConnection.Listener for the request.
	 */
	class BillsLoadTask extends ItemsBatchTask {
		public BillsLoadTask(ArrayList<AppConfig> configs, String login, Date fromDate, Date toDate) {
			super(configs, login, fromDate, toDate, BillDetailsListActivity.this);
		}
		@Override
		public void onComplete(final ArrayList<BillDetails> bills) {
			// Views and the adapter may only be touched on the UI thread, so the result is handed
			// over with runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					// Sorting happens before the adapter is cleared, so it is refilled in one pass
					// already newest first; bills created on the 3rd, 1st and 5th end up as rows
					// for the 5th, 3rd and 1st.
					Collections.sort(bills, new BillDateComparator());
					billsAdapter.clear();
					billsAdapter.addAll(bills);
					billsAdapter.notifyDataSetChanged();
					// Exactly one of the list and the empty-bills text is visible after each load.
					if (bills.isEmpty()) {
						billsListView.setVisibility(View.GONE);
						emptyBillsTextView.setVisibility(View.VISIBLE);
					}
					else {
						billsListView.setVisibility(View.VISIBLE);
						emptyBillsTextView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	// Newest bills first
	public static class BillDateComparator implements Comparator<BillDetails> {
		@Override
		public int compare(BillDetails a, BillDetails b) {
			// Positive when a was created earlier, which moves later creation dates toward the
			// front; 0 for the same day.
			return b.created.compareTo(a.created);
		}
	}

	private void setFromDate(Date date) {
		// Passes hour, minute and second 0 to DateHelper.withTime, paired with 23, 59, 59 in
		// setToDate, so the range runs from the start of the first picked day to the end of the
		// last.
		this.fromDate = DateHelper.withTime(date, 0, 0, 0);
	}
	
	private void setToDate(Date date) {
		this.toDate = DateHelper.withTime(date, 23, 59, 59);
	}
	
	/**
	 * Nulls the field after dismissing, so the next showProgress builds a fresh dialog; does
	 * nothing when no dialog exists.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reuses an existing dialog and only updates its message, so pressing filter during a load
	 * does not stack dialogs.
	 */
	private void showProgress(int resId) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(getString(resId));
		progressDialog.show();
	}
	
	/**
	 * Reads the corporate list and login from App at call time and sends fromDate and toDate as
	 * they stand, so the range shown on screen is the one requested.
	 */
	private void loadBills() {
		showProgress(R.string.please_wait);
		handler.post(new BillsLoadTask(App.getInstance().getCorporateList(), App.getInstance().getCredentials().login, fromDate, toDate));
	}
	
	private void updateDateViews() {
		updateFromDateView();
		updateToDateView();
	}

	private void updateFromDateView() {
		// A null date shows "-", otherwise the date formatted as yyyy-MM-dd.
		if (fromDate == null) {
			fromDateTextView.setText("-");
		}
		else {
			fromDateTextView.setText(DateHelper.formatDate(fromDate, "yyyy-MM-dd"));
		}
	}

	private void updateToDateView() {
		if (toDate == null) {
			toDateTextView.setText("-");
		}
		else {
			toDateTextView.setText(DateHelper.formatDate(toDate, "yyyy-MM-dd"));
		}
	}

	@Override
	public void onFailure() {
	}
	
	@Override
	public void onProtocolError() {
		// The dialog needs the UI thread, so it is posted with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().showActualizationDialog(BillDetailsListActivity.this);
			}
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// App-wide settings: sensor orientation lets the screen rotate freely, and hotel mode
		// makes the window fullscreen and keeps the screen on.
		if (App.getInstance().isSensorOrientationEnabled())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (App.getInstance().isHotelModeEnabled())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tracker = App.getInstance().getAnalyticsTracker();

        // Started here because onResume, which always follows onCreate, calls loadBills and posts
        // to the handler.
        startHandlerThread();
		
		setContentView(R.layout.activity_bill_details_list);
		
		// Tapping the top bar closes the screen.
		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		billsAdapter = new BillDetailsAdapter(this, new ArrayList<BillDetails>());
		
		fromDateTextView = (TextView) findViewById(R.id.from_date_tv);
		findViewById(R.id.from_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the current fromDate; a chosen date is normalized and shown
				// at once, but no reload happens until the filter button is pressed.
				DatePickerDialog dialog = new DatePickerDialog(BillDetailsListActivity.this, fromDate, getString(R.string.from_date));
				dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(Date date) {
						setFromDate(date);
						updateFromDateView();
					}
				});
				dialog.show();
			}
		});
		
		toDateTextView = (TextView) findViewById(R.id.to_date_tv);
		findViewById(R.id.to_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(BillDetailsListActivity.this, toDate, getString(R.string.to_date));
				dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(Date date) {
						setToDate(date);
						updateToDateView();
					}
				});
				dialog.show();
			}
		});
		
		filterButton = (Button) findViewById(R.id.filter_btn);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadBills();				
			}
		});
		
		billsListView = (ListView) findViewById(R.id.bills_lv);
		billsListView.setAdapter(billsAdapter);
		billsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's bill is opened in its own details dialog.
				BillDetails bill = billsAdapter.getItem(position);
				new BillDetailsDialog(BillDetailsListActivity.this, bill).show();
			}
		});
		
		loadingProgressBar = findViewById(R.id.loading_progress_bar);
		
		View progressImageView = findViewById(R.id.loading_progress_iv);
		progressImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotation));
		
		emptyBillsTextView = (TextView) findViewById(R.id.empty_bills_tv);
		
		// All result views start hidden; the list or the empty text only appears once a load
		// completes.
		billsListView.setVisibility(View.GONE);
		loadingProgressBar.setVisibility(View.GONE);
		emptyBillsTextView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Quitting the looper drops loads still queued, and the progress dialog is dismissed so it
        // does not outlive the window.
        stopHandlerThread();
		dismissProgress();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // Reports a screen view under a fixed name on every resume.
        tracker.setScreenName("BillsActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        App.getInstance().ensureSession();
		
		// Each resume resets the range and reloads, so dates picked before leaving the screen are
		// not kept.
		setFromDate(DateHelper.startOfMonth());
		setToDate(DateHelper.now());
		updateDateViews();
		loadBills();
	}

}
