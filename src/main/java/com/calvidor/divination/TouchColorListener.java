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
        // On ACTION_DOWN the text turns dark red while pressed.
        case MotionEvent.ACTION_DOWN:
            ((TextView)view).setTextColor(0xff8b0000);
            break;

        // ACTION_UP and ACTION_CANCEL restore 0xffffe4e1, the colour styleButton sets.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            ((TextView)view).setTextColor(0xffffe4e1);
            break;

        case MotionEvent.ACTION_MOVE:
        default:
            break;
        }
        // Returning false lets the button's click listener still fire.
        return false;
    }
}
