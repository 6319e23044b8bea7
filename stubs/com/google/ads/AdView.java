/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: a plain view with the
 * layout constructor that shows no ad, so that the app's layout and code run without the service.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
