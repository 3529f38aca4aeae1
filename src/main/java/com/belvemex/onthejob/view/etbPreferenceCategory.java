/*
 * Preference category header whose title text colour is set on every bind.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belvemex.onthejob.R;

public class etbPreferenceCategory extends PreferenceCategory
{
    /**
     * Kept from the constructor because onBindView needs it to resolve the colour resource.
     */
    private Context context;

    public etbPreferenceCategory(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public etbPreferenceCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public etbPreferenceCategory(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        // API 11 and later use the app's header text colour; older versions use the platform
        // black.
        int textColorId = (Build.VERSION.SDK_INT >= 11 ? R.color.etbScreenHeaderTextColor : android.R.color.black);
        titleView.setTextColor(context.getResources().getColor(textColorId));
    }
}
