package app.relay

import android.view.MotionEvent
import android.view.View

/** Consumes, and so drops, touches that arrive while another window obscures the view. */
class TouchGuard : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent) = event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0
}
