/*
 * A remote-control screen whose buttons send Android key codes through a RemoteSender built from
 * the application object. initView binds the views, creates the sender, vibrator and Handler, then
 * gives every button a touch listener. On ACTION_DOWN a listener swaps a shared background to its
 * pressed image and vibrates for 100 ms. On ACTION_UP it sends the key and restores the
 * background: at once for the volume pair, and through a 100 ms delayed Runnable for the direction
 * pad and OK. handleBackKey is a separate entry point for the host that turns two back presses
 * within two seconds into finishing the activity and exiting the process.
 */
package com.zalletia.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;

import unnamed.RemoteSender;
import unnamed.ToastHelper;

@SuppressLint("NewApi")
public class RemoteFragment extends Fragment {
    private Button volumeDownButton;
    private Button volumeUpButton;
    private Button okButton;
    private Button upButton;
    private Button leftButton;
    private Button downButton;
    private Button rightButton;
    /**
     * Shared backgrounds: both volume buttons draw their pressed image on volumeView, and all four
     * direction buttons draw on directionView, so only one pressed image per group shows at a
     * time.
     */
    private View volumeView;
    private View directionView;
    private RemoteSender remoteSender;
    private ContextApp app;
    private Vibrator vibrator;
    /**
     * Created with no arguments in initView, so it posts to the Looper of the thread running
     * onCreateView, and the reset tasks run on that same thread.
     */
    private Handler handler;

    /**
     * One task shared by all four direction buttons, so posting it for any button replaces the
     * pending reset for the whole pad.
     */
    private Runnable directionResetTask = new Runnable() {
        @Override
        public void run() {
            directionView.setBackgroundResource(R.drawable.direction);

        }
    };
    private Runnable okResetTask = new Runnable() {

        @Override
        public void run() {
            okButton.setBackgroundResource(R.drawable.ok);
        }
    };

    /**
     * Removing before posting keeps at most one pending reset: releasing up at t=0 and left at
     * t=50 ms gives a single reset at t=150 ms, not two at 100 and 150.
     */
    private void resetDirectionBackground() {
        handler.removeCallbacks(directionResetTask);
        handler.postDelayed(directionResetTask, 100);
    }

    /**
     * OK has its own task, so releasing OK never cancels or delays a pending direction reset, and
     * the reverse holds too.
     */
    private void resetOkBackground() {
        handler.removeCallbacks(okResetTask);
        handler.postDelayed(okResetTask, 100);
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.remote_fragment, container, false);
        initView(view);
        return view;

    }

    private void initView(View remoteView) {

        volumeDownButton = (Button) remoteView.findViewById(R.id.yinliangzuo);

        volumeUpButton = (Button) remoteView.findViewById(R.id.yinliangyou);

        okButton = (Button) remoteView.findViewById(R.id.imageok);
        upButton = (Button) remoteView.findViewById(R.id.keybutton_up);
        leftButton = (Button) remoteView.findViewById(R.id.keybutton_left);
        downButton = (Button) remoteView.findViewById(R.id.keybutton_down);
        rightButton = (Button) remoteView.findViewById(R.id.keybutton_right);
        volumeView = remoteView.findViewById(R.id.yinliang);
        directionView = remoteView.findViewById(R.id.color_change);

        // Needs the fragment to be attached, as it is during onCreateView; the cast throws
        // ClassCastException if the Application is not a ContextApp.
        app = (ContextApp) getActivity().getApplication();
        remoteSender = new RemoteSender(app);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();
        // Each gesture sends its key once, on ACTION_UP; holding the button down sends nothing
        // until release.
        volumeDownButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Volume restores its background immediately on release, unlike the direction
                    // pad and OK, which wait 100 ms.
                    volumeView.setBackgroundResource(R.drawable.volume);
                    if (remoteSender != null)
                        remoteSender.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    volumeView.setBackgroundResource(R.drawable.left_volume_pressed);
                    vibrator.vibrate(100);
                }
                // Returning false leaves the Button's default touch handling in place after this
                // listener.
                return false;
            }
        });

        volumeUpButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    volumeView.setBackgroundResource(R.drawable.volume);
                    if (remoteSender != null)
                        remoteSender.sendKey(KeyEvent.KEYCODE_VOLUME_UP);

                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    volumeView.setBackgroundResource(R.drawable.right_volume_pressed);
                    vibrator.vibrate(100);
                }
                return false;
            }
        });
        upButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The delayed reset keeps the pressed image visible for 100 ms after release,
                    // so even a very short tap shows it.
                    resetDirectionBackground();
                    if (remoteSender != null)
                        remoteSender.sendKey(KeyEvent.KEYCODE_DPAD_UP);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    directionView.setBackgroundResource(R.drawable.direction_up);
                    vibrator.vibrate(100);

                }

                return false;
            }
        });
        leftButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    resetDirectionBackground();
                    if (remoteSender != null)
                        remoteSender.sendKey(KeyEvent.KEYCODE_DPAD_LEFT);

                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrator.vibrate(100);
                    directionView.setBackgroundResource(R.drawable.direction_left);
                }

                return false;
            }
        });

        downButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    resetDirectionBackground();
                    if (remoteSender != null)
                        remoteSender.sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    directionView.setBackgroundResource(R.drawable.direction_down);
                    vibrator.vibrate(100);
                }
                return false;
            }
        });

        rightButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    resetDirectionBackground();
                    if (remoteSender != null)
                        remoteSender.sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    directionView.setBackgroundResource(R.drawable.direction_right);
                    vibrator.vibrate(100);
                }
                return false;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    resetOkBackground();
                    if (remoteSender != null)
                        remoteSender.sendKey(KeyEvent.KEYCODE_ENTER);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    okButton.setBackgroundResource(R.drawable.ok_pressed);
                    vibrator.vibrate(100);
                }
                return false;
            }
        });

    }

    /**
     * Starts at 0, so the first back press is always far more than 2000 ms after it and shows the
     * prompt instead of exiting.
     */
    private long lastBackTime = 0;

    /**
     * Consumes only KEYCODE_BACK and returns true for it; every other key returns false with no
     * effect.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at t=10000 ms shows the prompt and stores 10000; a press at 11500
            // differs by 1500 ≤ 2000 and exits; a press at 12500 instead differs by 2500 and shows
            // the prompt again.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                ToastHelper.makeText(getActivity(), getResources().getString(R.string.outapp),
                        Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                getActivity().finish();
                // finish() alone would only close the activity; System.exit(0) then ends the whole
                // process.
                System.exit(0);
            }
            return true;
        }
        return false;
    }
}
