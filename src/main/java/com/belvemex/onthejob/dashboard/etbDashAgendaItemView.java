/*
 * Row view for the agenda list that, after its children are drawn, fills its whole area with the
 * colour from its AgendaAdapter.Tag. When there is no tag or the colour is 0, nothing extra is
 * drawn.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class etbDashAgendaItemView extends RelativeLayout {

	Paint paint = new Paint();
	
	public etbDashAgendaItemView(Context context) {
		super(context);
	}

	public etbDashAgendaItemView(Context context, AttributeSet attrs){
		super(context, attrs);
	}	

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		AgendaAdapter.Tag tag = (AgendaAdapter.Tag) getTag();
		if (tag != null && tag.color != 0) {
			paint.setColor(tag.color);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
		
	}
	
	
	
}
