package com.calvidor.divination;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public final class TouchColorListener
    implements View.OnTouchListener
{
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        switch(motionevent.getAction())
        {
        // 0 is ACTION_DOWN: the text turns dark red while pressed.
        case 0:
            ((TextView)view).setTextColor(0xff8b0000);
            break;

        // ACTION_UP and ACTION_CANCEL restore 0xffffe4e1 (-6943), the colour styleButton sets.
        case 1:
        case 3:
            ((TextView)view).setTextColor(-6943);
            break;

        case 2:
        default:
            break;
        }
        // Returning false lets the button's click listener still fire.
        return false;
    }
}
