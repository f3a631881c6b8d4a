/*
 * Lists saved payment cards, each row showing a card-type icon and the prefixed card number.
 * getView picks the icon through getCardIcon from the card's code and hides the row's error block
 * on each bind, so fresh and recycled rows are bound the same way.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.CardInfo;
import com.quanenor.tma.lomzampt.R;

import java.util.List;

public class PaymentCardAdapter extends ArrayAdapter<CardInfo> {
    private Context context;

    public PaymentCardAdapter(Context context, List<CardInfo> objects) {
        super(context, R.layout.adapter_payment_card, objects);
        this.context = context;
    }

    /**
     * Returns the drawable for the three known codes "VI", "MC" and "MD", and null for any other
     * code; the code must not be null, since switching on a null String throws
     * NullPointerException.
     */
    private Drawable getCardIcon(String cardCode) {
        switch (cardCode) {
            case "VI":
                return context.getResources().getDrawable(R.drawable.ic_card_vi);
            case "MC":
                return context.getResources().getDrawable(R.drawable.ic_card_mc);
            case "MD":
                return context.getResources().getDrawable(R.drawable.ic_card_md);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_payment_card, parent, false);

            holder = new CardViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.card_icon_iv);
            holder.numberText = (TextView) convertView.findViewById(R.id.card_number_tv);
            holder.errorBlock = convertView.findViewById(R.id.error_block);
            convertView.setTag(holder);
        } else {
            holder = (CardViewHolder) convertView.getTag();
        }

        Drawable icon = getCardIcon(getItem(position).code);
        // With no icon the ImageView is cleared, so a recycled row shows no earlier card's icon.
        if (icon != null) {
            holder.iconView.setImageDrawable(icon);
        } else {
            holder.iconView.setImageDrawable(null);
        }

        // The number text is the localized prefix followed directly by the card's pan, with no
        // separator added here.
        holder.numberText.setText(context.getString(R.string.card_number_prefix) + getItem(position).pan);
        // The error block is hidden on every bind, so it never stays visible on a recycled row.
        holder.errorBlock.setVisibility(View.GONE);

        return convertView;
    }

    static class CardViewHolder {
        ImageView iconView;
        TextView numberText;
        View errorBlock;
    }
}
