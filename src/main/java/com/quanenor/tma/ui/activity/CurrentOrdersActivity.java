/*
 * Lists the user's current orders, held in App's current-orders map keyed by GeoPoint, and keeps
 * their statuses fresh while the screen is in front. Each resume starts OrderService, redraws the
 * list and starts one status poll chain per order on a background HandlerThread. Each poll result
 * is applied on the UI thread and, while polling is on and its round is current, schedules the
 * next poll 3 seconds later. Row actions from CurrentOrderAdapter open the map, call the
 * corporation or driver, copy an order into a new booking screen, or cancel it after confirmation.
 * polling and pollRound are read and written only on the UI thread.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.service.OrderService;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import requests.LongIdTask;
import requests.RangeTask;
import app.geo.NetworkUtils;
import app.model.GeoPoint;
import app.protocol.message.IntMessage;
import app.protocol.message.Schedule;
import app.protocol.model.Order;
import app.protocol.model.StatusCode;
import app.protocol.model.TripInfo;
import app.ui.adapter.CurrentOrderAdapter;
import app.taxi.mobile.ui.dialog.CorporateListDialog;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CurrentOrdersActivity extends Activity implements ServerConnection.Listener, CurrentOrderAdapter.OrderActionListener {
	
	private ListView ordersListView;
	private ArrayAdapter<Order> ordersAdapter;
	
	private TextView emptyOrdersTextView;
	
	private ProgressDialog progressDialog;
	
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	/**
	 * Set by startPolling and cleared by stopPolling; poll tasks check it before rescheduling.
	 */
	private boolean polling = false;
	/**
	 * Raised on every startPolling; each OrderStatusPollTask captures the value current when it is
	 * built.
	 */
	private int pollRound = 0;

	/**
	 * Started in onResume and stopped in onPause, in step with polling.
	 */
	private OrderService updateService = null;

	private com.google.android.gms.analytics.Tracker tracker;
	
	private void startHandlerThread() {
		handlerThread = new HandlerThread("CurrentOrdersActivity", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	private void stopHandlerThread() {
		if (handlerThread != null) {
			handlerThread.quit();
		}
		handlerThread = null;
	}

	/**
	 * Used by the call action. The point's latitude is passed as the request id and its longitude
	 * (the licence) selects the connection info.
	 */
	class OrderStatusCheckTask extends LongIdTask {

		public OrderStatusCheckTask(GeoPoint point) {
			super(point.latitude, CurrentOrdersActivity.this, App.getInstance().getCorporateAddressByLicence(point.longitude));
		}

		@Override
		public void onSuccess(final Schedule schedule) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("GetOrderStatusRunnable", "GetOrderStatusAndCallTask m_status=" + schedule.count);
					dismissProgress();
					// Only state 1 leads to a call. The driver's number is preferred when driver
					// calls are enabled and tripInfo carries a non-empty phone. Otherwise the
					// user picks a corporation when several configs exist, or the single corporate
					// phone is dialed if set. Any other state shows the not-set message.
					if (schedule.count == 1) {
						if (App.getInstance().isCallToDriverEnabled()) {
							TripInfo tripInfo = schedule.info;
							if (tripInfo != null && !tripInfo.phone.isEmpty()) {
								App.getInstance().callPhone(schedule.info.phone);
								return;
							}
						}
						if (App.getInstance().getCorporateList().size() > 1) {		
							new CorporateListDialog(CurrentOrdersActivity.this).show();
						}
						else {
							String phone = App.getInstance().getCorporatePhone();
							if (phone != null && !phone.isEmpty()) {
								App.getInstance().callPhone(phone);
							}
							else {
								App.getInstance().showToast(R.string.corporate_phone_number_not_set);
							}
						}
					}
					else {
						App.getInstance().showToast(R.string.corporate_phone_number_not_set);
					}
				}
			});
		}
		
		@Override
		public void onFailure(int errorCode) {
			// Any failure dismisses the progress dialog and shows a generic connection error;
			// errorCode is not used here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					new MessageDialog(CurrentOrdersActivity.this, CurrentOrdersActivity.this.getString(R.string.connection_error), null).show();
				}
			});
		}
	}

	/**
	 * Checks the order's state with the server before any call, so the choice made in onSuccess
	 * reflects the latest state.
	 */
	private void checkOrderStatus(GeoPoint point) {
        showProgress(R.string.please_wait);
        handler.post(new OrderStatusCheckTask(point));
	}

	/**
	 * Sends a status change for one order; the point is kept so the matching entry in the
	 * current-orders map can be updated on success.
	 */
	class SetOrderStateTask extends RangeTask {
		private GeoPoint point;

		public SetOrderStateTask(GeoPoint point, StatusCode status, ConnectionInfo connectionInfo) {
			super(point.latitude, status, CurrentOrdersActivity.this, connectionInfo);
			this.point = point;
		}

		@Override
		public void onSuccess(final IntMessage result) {
			CurrentOrdersActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("SetOrderStateRunnable", "SetOrderStateTask m_status=" + result.value);
					dismissProgress();
					// A result value of 1 shows the canceled message and gives the local order, if
					// still in the map, the task's item as its status; any other value shows the
					// not-canceled message; the list is redrawn either way.
					if (result.value == 1) {
						new MessageDialog(CurrentOrdersActivity.this, CurrentOrdersActivity.this.getString(R.string.order_was_canceled), null).show();
						Order order = App.getInstance().getCurrentOrders().get(point);
						if (order != null) {
							order.status = item;
						}
					}
					else {
						new MessageDialog(CurrentOrdersActivity.this, CurrentOrdersActivity.this.getString(R.string.order_was_not_canceled), null).show();
					}
					updateOrdersList();
				}
			});
		}
		
		@Override
		public void onFailure(int errorCode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					new MessageDialog(CurrentOrdersActivity.this, CurrentOrdersActivity.this.getString(R.string.connection_error), null).show();
				}
			});
		}
	}

	/**
	 * Looks up the connection info on the UI thread from the licence in point.longitude before
	 * posting; the status tasks do the same lookup in their constructors.
	 */
	private void setOrderState(GeoPoint point, StatusCode status) {
        showProgress(R.string.please_wait);
        ConnectionInfo connectionInfo = App.getInstance().getCorporateAddressByLicence(point.longitude);
        handler.post(new SetOrderStateTask(point, status, connectionInfo));
	}

    @Override
	public void onProtocolError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(CurrentOrdersActivity.this);
            }
        });

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (App.getInstance().isSensorOrientationEnabled())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (App.getInstance().isHotelModeEnabled())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tracker = App.getInstance().getAnalyticsTracker();
		
		setContentView(R.layout.activity_current_orders);
		
		// Every task in this screen is posted to this thread's handler.
		startHandlerThread();

        updateService = new OrderService(this, null, "CurrentOrdersActivity");
		
		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes to the advanced main screen unless mode is 1 or hotel mode is on, in which
				// case the plain main screen is used; finish then removes this screen.
				CurrentOrdersActivity.this.startActivity(new Intent(CurrentOrdersActivity.this,
						(App.getInstance().getMode() != 1 && !App.getInstance().isHotelModeEnabled()) ? MainAdvancedActivity.class : MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				CurrentOrdersActivity.this.finish();
			}
		});
		
		// The adapter reports row actions back to this activity through OrderActionListener:
		// onMap, onCall, onDuplicate and onCancel.
		ordersAdapter = new CurrentOrderAdapter(this, this, new ArrayList<Order>());
		
		ordersListView = (ListView) findViewById(R.id.orders_lv);
		ordersListView.setAdapter(ordersAdapter);
		
		emptyOrdersTextView = (TextView) findViewById(R.id.empty_current_orders_tv);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopHandlerThread();
		dismissProgress();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

        // Clearing the polling flag stops each poll chain at its next response, because tasks
        // reschedule themselves only while the flag is set and their round is the current one.
        updateService.stop();
        stopPolling();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        tracker.setScreenName("CurrentOrdersActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

		App.getInstance().ensureSession();

        // Started before the list is drawn and polling begins; onPause stops it again.
        updateService.start();

		NetworkUtils.checkNetworkOrAlert(this);

        // Draws the orders already held in App right away, before any poll has answered.
        updateOrdersList();
        startPolling();

		// The changed flag is cleared after the list has been redrawn from App's data.
		App.getInstance().setOrderStatusChanged(false);
	}
	
	@Override
	public void onFailure() {
	}
	
	@Override
	public void onMap(GeoPoint point) {
		// Opens the tracking screen for the order, passing its point as the "order" extra.
		startActivity(new Intent(this, WatchOrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("order", point));
	}
	
	@Override
	public void onCall(GeoPoint point) {
		checkOrderStatus(point);
	}
	
	@Override
	public void onDuplicate(Order order) {
		// Mode 2 reopens the advanced main screen, and any other mode opens the new-order screen;
		// both get the order's pickup and drop-off points so the trip can be booked again.
		if (App.getInstance().getMode() == 2) {
			startActivity(new Intent(this, MainAdvancedActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("address_from", order.toPickupPoint()).putExtra("address_to", order.toDropoffPoint()));
		}
		else {
			startActivity(new Intent(this, NewOrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("address_from", order.toPickupPoint()).putExtra("address_to", order.toDropoffPoint()));
		}
	}
	
	@Override
	public void onCancel(final GeoPoint point) {
		MessageDialog dialog = new MessageDialog(this,
			this.getString(R.string.cancel_order),
			this.getString(R.string.are_tou_sure_to_cancel_order));
		dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Status code 9 is sent only after the user confirms; NO just closes the dialog.
				setOrderState(point, new StatusCode(9));
			}
		});
		dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		dialog.show();		
	}

	/**
	 * One dialog is reused for the activity's lifetime, because dismissProgress here does not null
	 * the field; later requests update and reshow the same instance.
	 */
	private void showProgress(int resId) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(getString(resId));
		progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

    // Polls the order status and reschedules itself every 3 seconds while polling is on
    class OrderStatusPollTask extends LongIdTask {
        private GeoPoint point;
        /**
         * Captured at construction. With pollRound at 1, a pause and resume raises it to 2, so a
         * round-1 task answering later sees 1 != 2 and stops while the new round-2 chains carry
         * on. Without this check, a quick pause and resume would leave two chains per order.
         */
        private final int round = pollRound;

        public OrderStatusPollTask(GeoPoint point) {
            super(point.latitude, CurrentOrdersActivity.this, App.getInstance().getCorporateAddressByLicence(point.longitude));
            this.point = point;
        }
        @Override
        public void onSuccess(final Schedule schedule) {
            CurrentOrdersActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("GetOrderStatusRunnable", "GetOrderStatusTask m_status=" + schedule.count);
                    // Count 1 copies the end time and, if it differs, the status from the reply,
                    // then always redraws; count 2 forces status code 10 and redraws only if that
                    // changes the order; any other count leaves the order as it is.
                    switch (schedule.count) {
                    case 1: {
                        Order order = App.getInstance().getCurrentOrders().get(point);
                        if (order != null) {
                            order.endTime = schedule.end;
                            if (order.status.code != schedule.status.code) {
                                order.status = schedule.status;
                            }
                        }
                        updateOrdersList();
                        break;
                    }
                    case 2: {
                        Order order = App.getInstance().getCurrentOrders().get(point);
                        StatusCode status = new StatusCode(10);
                        if (order != null && order.status.code != status.code) {
                            order.status = status;
                            updateOrdersList();
                        }
                        break;
                    }
                    }
                    if (polling && round == pollRound) {
                        // Posted from the UI thread onto the handler thread; the replacement task
                        // is built here, so it keeps the same round.
                        handler.postDelayed(new OrderStatusPollTask(point), 3000);
                    }
                }
            });
        }

        @Override
        public void onFailure(int errorCode) {
            // A failed poll is retried after the same 3-second delay, with the same polling and
            // round check, and nothing is shown to the user.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (polling && round == pollRound) {
                        handler.postDelayed(new OrderStatusPollTask(point), 3000);
                    }
                }
            });
        }
    }

    /**
     * One task is posted per order key present now; orders added to the map later are not polled
     * until the next resume.
     */
    private void startPolling() {
        polling = true;
        pollRound++;
        for (GeoPoint point : App.getInstance().getCurrentOrders().keySet()) {
            handler.post(new OrderStatusPollTask(point));
        }
	}

	private void stopPolling() {
        polling = false;
	}
	
	private void updateOrdersList() {
		ArrayList<Order> orders = new ArrayList<Order>();
		// An empty map shows the empty text and returns without clearing the adapter, so the
		// hidden list keeps its old rows until the next non-empty redraw.
		if (App.getInstance().getCurrentOrders().values().size() == 0) {
			ordersListView.setVisibility(View.GONE);
			emptyOrdersTextView.setVisibility(View.VISIBLE);
			return;
		}
		// Null values are skipped, so a map holding only null orders also ends in the empty view.
		for (Order order : App.getInstance().getCurrentOrders().values()) {
			if (order != null) {
				orders.add(order);
			}
		}
		if (orders.isEmpty()) {
			ordersListView.setVisibility(View.GONE);
			emptyOrdersTextView.setVisibility(View.VISIBLE);
			return;
		}
		Collections.sort(orders, new OrderPriorityComparator());
		// The adapter is cleared and refilled in sorted order on every redraw, so the rows follow
		// the map's current contents.
		ordersAdapter.clear();
		for (Order order : orders) {
			ordersAdapter.add(order);
		}
		ordersAdapter.notifyDataSetChanged();
		
		ordersListView.setVisibility(View.VISIBLE);
		emptyOrdersTextView.setVisibility(View.GONE);		
	}
	
	// Finished orders last, then pending ones, the rest by time descending
	public static class OrderPriorityComparator implements Comparator<Order> {
		@Override
		public int compare(Order a, Order b) {
			// Finished is tested before pending, so an order that is both sorts as finished. An
			// active, a pending and a finished order sort in that order, and two active orders
			// sort with the later endTime first; endTime is compared directly, so it must be
			// non-null.
			if (a.isFinished() && !b.isFinished()) return 1;
			if (!a.isFinished() && b.isFinished()) return -1;
			if (a.isPending() && !b.isPending()) return 1;
			if (!a.isPending() && b.isPending()) return -1;
			return b.endTime.compareTo(a.endTime);
		}
	}
	
}
