/*
 * Renders orders as rows with a status label, a four-step progress strip, pickup and drop-off
 * text, a time and action buttons, and forwards button taps to a listener. Each status code drives
 * three things that must be kept in step when codes change: the label in getStateText, the strip
 * pattern in setStepStates and the button set in getView. Click listeners are attached once when a
 * row is inflated and read the row's current position from its holder. Hotel mode, read from the
 * App singleton at inflation, hides the duplicate button.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.geo.DateHelper;
import app.model.GeoPoint;
import app.protocol.model.Order;

import java.util.List;

public class CurrentOrderAdapter extends ArrayAdapter<Order> {
    /**
     * Callbacks receive a point built from the order id and corporate licence, except duplicate,
     * which gets the whole order.
     */
    public interface OrderActionListener {
        void onMap(GeoPoint key);

        void onCall(GeoPoint key);

        void onDuplicate(Order order);

        void onCancel(GeoPoint key);
    }

    /**
     * Used to resolve drawables and strings; it is the same context given to the superclass.
     */
    private Context context;
    private OrderActionListener listener;

    public CurrentOrderAdapter(Context context, OrderActionListener listener, List<Order> orders) {
        super(context, com.quanenor.tma.lomzampt.R.layout.adapter_current_order, orders);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Codes 0 and 1 give the two error icons, 2 and 3 the two ok icons and 5 the term icon. Any
     * other code, including the 4 used for steps not yet reached, gives the waiting icon.
     */
    private Drawable getStatusDrawable(int step) {
        switch (step) {
            case 0:
                return context.getResources().getDrawable(R.drawable.ic_status_error);
            case 1:
                return context.getResources().getDrawable(R.drawable.ic_status_error_disabled);
            case 2:
                return context.getResources().getDrawable(R.drawable.ic_status_ok);
            case 3:
                return context.getResources().getDrawable(R.drawable.ic_status_ok_disabled);
            case 5:
                return context.getResources().getDrawable(R.drawable.ic_status_term);
            default:
                return context.getResources().getDrawable(R.drawable.ic_status_waiting);
        }
    }

    /**
     * Several status codes share a label: 3 and 11, then 4, 5 and 12, then 7 and 8. Codes not
     * listed, such as 15 or a negative value, get the unknown label; Java allows the default case
     * to come first without changing which case matches.
     */
    public String getStateText(int status) {
        switch (status) {
            default:
                return this.context.getString(R.string.current_order_state_unknown);
            case 0:
                return this.context.getString(R.string.current_order_state_new);
            case 1:
                return this.context.getString(R.string.current_order_state_term);
            case 2:
                return this.context.getString(R.string.current_order_state_waiting_on_taxi);
            case 3:
            case 11:
                return this.context.getString(R.string.current_order_state_waiting_for_approval);
            case 4:
            case 5:
            case 12:
                return this.context.getString(R.string.current_order_state_in_progress);
            case 6:
                return this.context.getString(R.string.current_order_state_closed);
            case 7:
            case 8:
                return this.context.getString(R.string.current_order_state_canceled);
            case 9:
                return this.context.getString(R.string.current_order_state_resignation);
            case 10:
                return this.context.getString(R.string.current_order_state_deleted);
            case 13:
                return this.context.getString(R.string.current_order_state_no_taxi);
            case 14:
                return this.context.getString(R.string.current_order_state_customer_in_car);
            case 16:
                return this.context.getString(R.string.current_order_state_term_reserved);
        }
    }

    /**
     * The icon and background come from the same step code. Steps 0 to 3 and 5 get an icon on a
     * circle, and step 4 gets the waiting icon with no background.
     */
    private void setStepImage(ImageView imageView, int value) {
        imageView.setImageDrawable(getStatusDrawable(value));
        imageView.setBackgroundResource(getStepBackground(value));
    }

    private void setStepImages(OrderViewHolder holder, int step1, int step2, int step3, int step4) {
        setStepImage(holder.step1View, step1);
        setStepImage(holder.step2View, step2);
        setStepImage(holder.step3View, step3);
        setStepImage(holder.step4View, step4);
    }

    /**
     * The current stage gets 2, earlier stages 3 and later stages 4. Example: status 4 gives
     * 3,3,2,4, marking steps one and two done and step three current. Statuses 1 and 16 put the
     * term icon on step one. The codes whose labels are canceled, resignation, deleted or no taxi
     * show 1,1,1,0, and unknown codes show four waiting steps.
     */
    private void setStepStates(OrderViewHolder holder, int status) {
        switch (status) {
            case 0:
                setStepImages(holder, 2, 4, 4, 4);
                return;
            case 1:
            case 16:
                setStepImages(holder, 5, 4, 4, 4);
                return;
            case 2:
            case 3:
            case 11:
                setStepImages(holder, 3, 2, 4, 4);
                return;
            case 4:
            case 5:
            case 12:
            case 14:
                setStepImages(holder, 3, 3, 2, 4);
                return;
            case 6:
                setStepImages(holder, 3, 3, 3, 2);
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                setStepImages(holder, 1, 1, 1, 0);
                return;
            default:
                setStepImages(holder, 4, 4, 4, 4);
                return;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated once per new row; everything up to setTag runs only for new rows, never for
            // recycled ones.
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.quanenor.tma.lomzampt.R.layout.adapter_current_order, parent, false);
            OrderViewHolder newHolder = new OrderViewHolder();
            newHolder.stateView = (TextView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.state_tv);
            newHolder.addressFromView = (TextView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.address_from_tv);
            newHolder.addressToView = (TextView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.address_to_tv);
            newHolder.addressToBlock = convertView.findViewById(com.quanenor.tma.lomzampt.R.id.address_to_block);
            newHolder.pickupDateView = (TextView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.pickup_date_tv);
            newHolder.cancelButton = (Button) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.cancel_btn);
            newHolder.duplicateButton = (Button) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.duplicate_btn);
            newHolder.mapButton = (Button) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.map_btn);
            newHolder.callButton = (Button) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.call_btn);
            newHolder.step1View = (ImageView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.step_1_iv);
            newHolder.step2View = (ImageView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.step_2_iv);
            newHolder.step3View = (ImageView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.step_3_iv);
            newHolder.step4View = (ImageView) convertView.findViewById(com.quanenor.tma.lomzampt.R.id.step_4_iv);
            // Each listener captures the holder rather than a position, so it acts on whatever
            // order the row shows when tapped.
            newHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The point is built at tap time from the order's id and corporate
                        // licence; both reads use the holder's current position.
                        listener.onCancel(new GeoPoint(getItem(newHolder.position).id, getItem(newHolder.position).corporateLicence));
                    }
                }
            });
            newHolder.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMap(new GeoPoint(getItem(newHolder.position).id, getItem(newHolder.position).corporateLicence));
                    }
                }
            });
            newHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCall(new GeoPoint(getItem(newHolder.position).id, getItem(newHolder.position).corporateLicence));
                    }
                }
            });
            // Checked only when a row is inflated, so rows created earlier keep the
            // duplicate-button state they were given then.
            if (App.getInstance().isHotelModeEnabled()) {
                newHolder.duplicateButton.setVisibility(View.GONE);
            } else {
                newHolder.duplicateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDuplicate(getItem(newHolder.position));
                        }
                    }
                });
                newHolder.duplicateButton.setVisibility(View.VISIBLE);
            }
            convertView.setTag(newHolder);
        }
        OrderViewHolder holder = (OrderViewHolder) convertView.getTag();
        // recycled rows must act on the order they currently show
        holder.position = position;
        // status must not be null. Its code feeds both the label and the step strip, so the two
        // always describe the same status.
        holder.stateView.setText(getStateText(getItem(position).status.code));
        setStepStates(holder, getItem(position).status.code);
        holder.addressFromView.setText(getItem(position).toPickupPoint().toString());
        // The drop-off block is hidden when the drop-off point's text is empty. Otherwise the text
        // is set and the block is shown again, which undoes a hide left on a recycled row.
        if (getItem(position).toDropoffPoint().toString().isEmpty()) {
            holder.addressToBlock.setVisibility(View.GONE);
        } else {
            holder.addressToView.setText(getItem(position).toDropoffPoint().toString());
            holder.addressToBlock.setVisibility(View.VISIBLE);
        }
        holder.pickupDateView.setText(DateHelper.formatRelative(getContext(), getItem(position).endTime));
        // Every branch sets all three of cancel, call and map, so a recycled row never keeps
        // buttons from its previous order. Statuses 3, 5 and 11 fall to default and hide all
        // three. The map button is shown only in app mode 2.
        switch (getItem(position).status.code) {
            case 0:
            case 1:
            case 2:
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.callButton.setVisibility(View.GONE);
                holder.mapButton.setVisibility(View.GONE);
                break;
            case 4:
            case 12:
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.callButton.setVisibility(View.VISIBLE);
                holder.mapButton.setVisibility(App.getInstance().getMode() == 2 ? View.VISIBLE : View.GONE);
                break;
            case 14:
                holder.cancelButton.setVisibility(View.GONE);
                holder.callButton.setVisibility(View.VISIBLE);
                // For status 14 the map button shows only in mode 2 with a located drop-off point.
                // Both paths break, so control never falls into case 16.
                if (App.getInstance().getMode() != 2 || !getItem(position).toDropoffPoint().isLocated()) {
                    holder.mapButton.setVisibility(View.GONE);
                    break;
                } else {
                    holder.mapButton.setVisibility(View.VISIBLE);
                    break;
                }
            case 16:
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.callButton.setVisibility(View.VISIBLE);
                holder.mapButton.setVisibility(View.GONE);
                break;
            default:
                holder.callButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
                holder.mapButton.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * Codes 0 to 3 and 5 get the circle. Any other code returns 0, which setBackgroundResource
     * treats as removing the background.
     */
    private int getStepBackground(int step) {
        switch (step) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                return R.drawable.circle;
            default:
                return 0;
        }
    }

    /**
     * One holder per inflated row, kept in its tag. position is the only field rewritten on every
     * bind, and the click listeners read it to find their order.
     */
    static class OrderViewHolder {
        TextView addressFromView;
        View addressToBlock;
        TextView addressToView;
        Button callButton;
        Button cancelButton;
        Button duplicateButton;
        Button mapButton;
        TextView pickupDateView;
        ImageView step1View;
        ImageView step2View;
        ImageView step3View;
        ImageView step4View;
        TextView stateView;
        int position;

        OrderViewHolder() {
        }
    }
}
