/*
 * Makes a ListView size itself to its rows. Whenever the item count changes, the next draw
 * measures every row and sets the layout height to their sum plus dividers, capped at maxHeight.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ExpandedListView extends ListView {

	private int lastItemCount=0;
	/**
	 * Height cap used until setMaxHeight is first called.
	 */
	private int maxHeight = 2000; // default

	boolean maxHeightSet=false;

	public ExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs an adapter and layout params. It sums every row measured without constraints, adds
	 * count + 10 when there are rows and count - 1 dividers. Three 50 px rows with 2 px dividers
	 * give 150 + 13 + 4 = 167, then the cap applies.
	 */
	public void updateHeight() {
	    ListAdapter adapter = this.getAdapter();
	    int height = 0;
	    
	    for (int i = 0; i < adapter.getCount(); i++) {
	        View item = adapter.getView(i, null, this);
	        item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	        height += item.getMeasuredHeight();
	    }
	    
	    if (adapter.getCount() > 0) {
	        height += (adapter.getCount() + 10);
        }
	    height += Math.max(adapter.getCount() - 1, 0) * getDividerHeight();
	    if (height > maxHeight) {
	        height = maxHeight;
	    }
	    
	    ViewGroup.LayoutParams params = this.getLayoutParams();
	    params.height = height;
	    this.setLayoutParams(params);
	    
	    this.requestLayout();
	    
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    // Recomputed only when the count changed since the last draw, because new layout params
	    // request another layout and draw; without the check every draw would resize again.
	    if (this.getCount() != lastItemCount) {
	        lastItemCount = this.getCount();
	        updateHeight();
	    }
	    super.onDraw(canvas);
	}
	
	/**
	 * Only the first call takes effect; later values are ignored.
	 */
	public void setMaxHeight(int h) {
	    if (maxHeightSet) return;
	    maxHeight = h;
	    maxHeightSet = true;
	}
}
