/*
 * An image button that can stand for one remote key and draws a single-line text label over its
 * image. When the RemoteButton styleable gives a remoteKey name, the constructor resolves it to a
 * KeyCode and installs a touch listener. On each press and release, that listener looks up the
 * hosting Context and forwards the key to it if the Context implements KeyCodeListener. The label
 * lives in a LinearLayout that is never added to the view tree. onDraw measures that layout to the
 * button's exact size, lays it out and draws it onto the button's canvas each time.
 */
package com.zalletia.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.zalletia.remote.key.RemoteKey;

public class KeyCodeButton extends ImageButton {
    private boolean pressed;
    /**
     * Null when the remoteKey attribute is absent; in that case no touch listener is installed, so
     * KeyCodeListener callbacks from this class never receive null.
     */
    private final RemoteKey.KeyCode keyCode;
    private LinearLayout container;
    private TextView label;

    public KeyCodeButton(Context context) {
        // Without attributes there is no key code, but the label is made as for a layout button.
        this(context, null);
    }

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.RemoteButton);
        try {
            // The remoteKey attribute is read as a KeyCode constant name. valueOf
            // throws IllegalArgumentException if no constant has that exact name.
            CharSequence keyCodeStr = ta.getString(R.styleable.RemoteButton_remoteKey);
            if (keyCodeStr != null) {
                keyCode = RemoteKey.KeyCode.valueOf(keyCodeStr.toString());
                // Only a button with a resolved key code reports touches; a button without one
                // behaves as a plain ImageButton.
                attachTouchListener();
            } else {
                keyCode = null;
            }
        } finally {
            ta.recycle();
        }
        applyScaleType();

        // The container has no parent and is never attached to a window; it exists only so onDraw
        // can reuse LinearLayout's centring.
        container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER);
        label = new TextView(context);
        label.setSingleLine();
        label.setVisibility(View.VISIBLE);

        // Padding is in raw pixels: 30 px on the left and right narrows the area the label is
        // centred in.
        container.setPadding(30, 0, 30, 0);
        container.addView(label);

    }

    private void attachTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener is read from the Context on every touch, so if the Context does not
                // implement KeyCodeListener the event is passed over and nothing is reported.
                Context context = getContext();
                if (context instanceof KeyCodeListener) {
                    KeyCodeListener listener = (KeyCodeListener) context;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            listener.onKeyDown(keyCode);
                            break;
                        case MotionEvent.ACTION_UP:
                            listener.onKeyUp(keyCode);
                            break;
                    }
                }
                // Returning false lets ImageButton's own touch handling run after this, so pressed
                // state and click listeners still work.
                return false;
            }
        });
    }

    private void applyScaleType() {
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setText(int resId) {
        label.setText(resId);
        // The label's parent chain does not reach this button, so its own invalidation cannot
        // trigger a redraw here; the button must be invalidated explicitly.
        invalidate();
    }

    public void setText(String text) {
        label.setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The label is drawn centred over the image.
        container.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        // Measuring with EXACTLY forces the container to the button's full size, so Gravity.CENTER
        // places the label in the middle of the button rather than at its top left.
        container.layout(0, 0, getWidth(), getHeight());
        container.draw(canvas);
    }

    /**
     * Implemented by the Context hosting the button, which receives onKeyDown on ACTION_DOWN and
     * onKeyUp on ACTION_UP.
     */
    public interface KeyCodeListener {
        void onKeyDown(RemoteKey.KeyCode keyCode);

        void onKeyUp(RemoteKey.KeyCode keyCode);
    }
}
