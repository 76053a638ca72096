/*
 * Forwards touches from one view to a RemoteSender. It first notifies an optional down/up listener
 * and an optional filter, then limits how often move events are sent. The constructor attaches
 * itself as the view's touch listener, and both setters may be called at any time. Every event is
 * consumed.
 */
package com.zalletia.belnenex;

import android.view.MotionEvent;
import android.view.View;

import unnamed.RemoteSender;

public final class TouchHandler implements View.OnTouchListener {
    private RemoteSender eventSink;
    /**
     * Starts at 0, so the first move is always sent. Example: a down at 1000 ms is sent; a move at
     * 1015 is dropped (15); a move at 1021 is sent (21 > 20); a move at 1041 is dropped (exactly
     * 20).
     */
    private long lastEventTime;
    private TouchUpEventInterfaces touchUpListener;
    private TransferPosionFilter transferFilter;
    private RemoteSender unusedSink;

    public interface TouchUpEventInterfaces {
        void onTouchDown();

        void onTouchUp();
    }

    public interface TransferPosionFilter {
        void filterEvent(MotionEvent motionEvent);
    }

    /**
     * With a null view no listener is attached. remoteSender must not be null, because onTouch
     * calls it on every event.
     */
    public TouchHandler(View view, RemoteSender remoteSender) {
        this.eventSink = remoteSender;
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.touchUpListener != null) {
            // getAction() is compared directly, so secondary-pointer events, which carry a pointer
            // index, match neither case.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    this.touchUpListener.onTouchUp();
                    break;
                case MotionEvent.ACTION_DOWN:
                    this.touchUpListener.onTouchDown();
                    break;
            }
        }
        // The filter gets the same event object before it is forwarded, so it always runs ahead of
        // the send.
        if (this.transferFilter != null) {
            this.transferFilter.filterEvent(motionEvent);
        }
        // Throttle moves forwarded to the remote side
        if (motionEvent.getAction() != MotionEvent.ACTION_MOVE
                || motionEvent.getEventTime() - this.lastEventTime > 20) {
            // lastEventTime holds the time of the last forwarded event, so a move comes at most
            // every 20 ms; down, up and the other actions always go.
            this.eventSink.sendMotionEvent(motionEvent);
            this.lastEventTime = motionEvent.getEventTime();
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    public void setTouchInterface(TouchUpEventInterfaces touchUpEventInterfaces) {
        this.touchUpListener = touchUpEventInterfaces;
    }

    public void setTransferPosionFilter(TransferPosionFilter transferPosionFilter) {
        this.transferFilter = transferPosionFilter;
    }
}
