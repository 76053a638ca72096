/*
 * Controls playback on the peer behind the application's shared socket. Commands go out through
 * MsgPassService as text blocks, while a background thread polls the socket directly for playback
 * state. The poll thread started in initViews first drains stale input. Then every 750 ms it sends
 * getPlayingInfo, parses the numbers into the duration, position and volume fields, and posts
 * messages to the main-thread handler. That handler updates the seek bar and labels, or finishes
 * or advances the playlist on certain negative positions. Buttons, volume keys and seek-bar drags
 * send commands; finish stops polling and, unless background play was chosen, tells the player to
 * finish.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.model.EventCollections;
import com.zalletia.belnenex.service.MsgPassService;
import com.zalletia.push.FileInfoUtil;
import com.zalletia.push.PushFragment;
import com.belnenex.ContextApp;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.PlaybackState;

public class VideoPlayActivity extends Activity implements View.OnClickListener {
    /**
     * Minimum milliseconds between accepted previous, next and pause clicks, measured from
     * lastClickTime; the play button checks 500 instead.
     */
    private static final int CLICK_INTERVAL = 550;
    /**
     * Set by the first report of position -3 and cleared either by message 3 five seconds later or
     * after advancing; a second -3 report while it is set advances the playlist.
     */
    private boolean hideScheduled;
    /**
     * formatter writes into this builder; formatTime empties it before each use, so a returned
     * string must be taken before the next call.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    /**
     * Position of the current item in playlist, or -1 when the opened file is not in it; from -1,
     * playNext goes to 0 and playPrevious wraps to the last item.
     */
    private int currentIndex;
    private long lastClickTime;
    private boolean isPlaying;
    /**
     * Volatile because the poll thread checks it on every loop, while finish and onDestroy set it
     * on the main thread.
     */
    private volatile boolean stopped;
    protected volatile boolean fileChanged;
    private WifiManager.WifiLock wifiLock;
    private Vibrator vibrator;
    private ContextApp app;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton volUpButton;
    private ImageButton volDownButton;
    private ImageButton lastItemButton;
    private ImageButton nextItemButton;
    private ImageButton backButton;
    private LinearLayout backLayout;
    private SeekBar seekBar;
    /**
     * Last position reported by the player, in milliseconds; only positive values move the seek
     * bar, while -1 and -3 make the handler finish or advance.
     */
    private int currentPosition;
    private TextView currentTimeView;
    private TextView durationView;
    private TextView statusView;
    private TextView titleView;
    private TextView playInBackgroundView;
    private int duration;
    private int previousDuration;
    private Thread pollThread;
    /**
     * Taken from the "needCloseSocket" intent extra; when true, finish closes the shared socket
     * after closing the screen.
     */
    private boolean closeSocketOnFinish;
    private int volumeMax;
    private int volume;
    /**
     * Numbers pulled from the latest getPlayingInfo reply; the poll thread clears and refills it
     * every cycle.
     */
    private List<String> playingInfoValues = new ArrayList<>();
    /**
     * Cleared while the user drags the seek bar so polling does not move the thumb under the
     * finger, and set again once the seek has been sent.
     */
    private boolean updateEnabled = true;
    /**
     * Set by the play-in-background view; finish then skips the finish command, so the player is
     * left running.
     */
    private boolean playInBackground = false;
    /**
     * Shared list from PushFragment, or null for online video; when it is null, previous, next and
     * end-of-media advancing all do nothing.
     */
    private List<File> playlist = null;
    private boolean isOnline = false;
    /**
     * Bound to the main looper so the poll thread can hand results over for view updates: message
     * 0 applies currentPosition, 2 applies duration, 3 clears hideScheduled and 4 shows the pause
     * button.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 0) {
                // Example: currentPosition 65000 sets the seek bar to 65000 and the time label to
                // "01:05".
                if (VideoPlayActivity.this.currentPosition > 0) {
                    VideoPlayActivity.this.seekBar.setProgress(VideoPlayActivity.this.currentPosition);
                    VideoPlayActivity.this.currentTimeView.setText(VideoPlayActivity.this.formatTime(VideoPlayActivity.this.currentPosition));
                    return;
                } else if (VideoPlayActivity.this.currentPosition == -4) {
                    return;
                } else {
                    if (VideoPlayActivity.this.currentPosition == -1) {
                        VideoPlayActivity.this.finish();
                        return;
                    } else if (VideoPlayActivity.this.currentPosition != -3) {
                        return;
                    } else {
                        // first end report waits 5 s; a second one within that time moves on
                        if (!VideoPlayActivity.this.hideScheduled) {
                            VideoPlayActivity.this.hideScheduled = true;
                            sendEmptyMessageDelayed(3, 5000L);
                            return;
                        }
                        // With no playlist to advance, the screen closes instead.
                        if (!VideoPlayActivity.this.playNext()) {
                            VideoPlayActivity.this.finish();
                        }
                        // Cleared so the next -3 report opens a fresh 5 s window; the message 3
                        // already queued still arrives later and clears the flag again.
                        VideoPlayActivity.this.hideScheduled = false;
                    }
                }
            } else if (what != 1) {
                if (what != 2) {
                    if (what == 3) {
                        VideoPlayActivity.this.hideScheduled = false;
                        return;
                    } else if (what != 4) {
                        return;
                    } else {
                        VideoPlayActivity.this.playButton.setVisibility(View.GONE);
                        VideoPlayActivity.this.pauseButton.setVisibility(View.VISIBLE);
                        return;
                    }
                } else if (VideoPlayActivity.this.previousDuration == VideoPlayActivity.this.duration || VideoPlayActivity.this.duration <= 0) {
                    return;
                } else {
                    VideoPlayActivity.this.seekBar.setMax(VideoPlayActivity.this.duration);
                    VideoPlayActivity.this.durationView.setText(VideoPlayActivity.this.formatTime(VideoPlayActivity.this.duration));
                    return;
                }
            }
        }
    };

    /**
     * Zeroes duration before the new file reports its own, then sends an Openfile block made of a
     * header line, the Open line with the encoded path and MIME type, and a blank line, all
     * CRLF-terminated.
     */
    private void openFile(File file) {
        this.duration = 0;
        this.handler.sendEmptyMessage(1);
        String absolutePath = file.getAbsolutePath();
        sendToService("Openfile\r\nOpen " + URLHelper.encodePath(absolutePath) + " " + FileInfoUtil.getMimeType(absolutePath) + "\r\n\r\n");
    }

    private void sendMediaControl(String command) {
        sendToService("MediaControl\r\n" + command + " \r\n\r\n");
    }

    private void sendVolumeKey(boolean up) {
        sendKeyEvent(up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    /**
     * Sends getCurrentPos on the socket and parses one read of at most 10 bytes as an integer; no
     * socket, an I/O error or text that is not a number yields 0.
     */
    private int queryCurrentPos() {
        int position = 0;
        Socket socket = this.app.getSocket();
        byte[] buffer = new byte[10];
        if (socket == null) {
            return 0;
        }
        try {
            this.app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentPos \r\n\r\n".getBytes());
            this.app.getSocket().getOutputStream().flush();
            // A read returning -1 makes the String constructor throw, which the catch turns into a
            // result of 0.
            position = Integer.valueOf(new String(buffer, 0, this.app.getSocket().getInputStream().read(buffer))).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    private void seekTo(int position) {
        sendToService("MediaControl\r\n" + ("seekTo " + position) + "\r\n\r\n");
    }

    private void sendToService(String command) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", command);
        startService(intent);
    }

    /**
     * Sends getCurrentPosition and scans one read of up to 512 bytes for labelled fields. Example:
     * "CurrentPosition:1200 MediaDuration:90000" returns 1200, stores duration 90000 and posts
     * message 2; fields that are missing are left as they were.
     */
    private int syncPlaybackStatus() {
        Socket socket = this.app.getSocket();
        byte[] buffer = new byte[512];
        int position = 0;
        if (socket != null) {
            try {
                this.app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentPosition \r\n\r\n".getBytes());
                this.app.getSocket().getOutputStream().flush();
                String response = new String(buffer, 0, this.app.getSocket().getInputStream().read(buffer));
                Matcher positionMatcher = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(response);
                if (positionMatcher.find()) {
                    position = Integer.valueOf(positionMatcher.group(1)).intValue();
                }
                Matcher volumeMatcher = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(response);
                if (volumeMatcher.find()) {
                    this.volume = Integer.valueOf(volumeMatcher.group(1)).intValue();
                    this.volumeMax = Integer.valueOf(volumeMatcher.group(2)).intValue();
                    this.handler.sendEmptyMessage(1);
                }
                Matcher durationMatcher = Pattern.compile("MediaDuration:(\\d+)").matcher(response);
                if (durationMatcher.find()) {
                    this.duration = Integer.valueOf(durationMatcher.group(1)).intValue();
                    this.handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return position;
    }

    /**
     * Example: 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "01:02:05"; 65000 ms
     * gives "01:05". The result shares one builder, so call this only from the main thread, as the
     * handler does.
     */
    private String formatTime(int millis) {
        int totalSeconds = millis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        this.formatBuilder.setLength(0);
        return (hours > 0 ? this.formatter.format("%02d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)) : this.formatter.format("%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds))).toString();
    }

    private int queryDuration() {
        int result = 0;
        Socket socket = this.app.getSocket();
        byte[] buffer = new byte[10];
        if (socket == null) {
            return 0;
        }
        try {
            this.app.getSocket().getOutputStream().write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
            this.app.getSocket().getOutputStream().flush();
            result = Integer.valueOf(new String(buffer, 0, this.app.getSocket().getInputStream().read(buffer))).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like syncPlaybackStatus but sends getMediaDuration and reads up to 1024 bytes. Here
     * the position is stored and posted as message 0, and the duration is only returned.
     */
    private int fetchMediaInfo() {
        Socket socket = this.app.getSocket();
        byte[] buffer = new byte[1024];
        int mediaDuration = 0;
        if (socket != null) {
            try {
                this.app.getSocket().getOutputStream().write("MediaControl\r\ngetMediaDuration \r\n\r\n".getBytes());
                this.app.getSocket().getOutputStream().flush();
                String response = new String(buffer, 0, this.app.getSocket().getInputStream().read(buffer));
                Matcher positionMatcher = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(response);
                if (positionMatcher.find()) {
                    this.currentPosition = Integer.valueOf(positionMatcher.group(1)).intValue();
                    this.handler.sendEmptyMessage(0);
                }
                Matcher volumeMatcher = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(response);
                if (volumeMatcher.find()) {
                    this.volume = Integer.valueOf(volumeMatcher.group(1)).intValue();
                    this.volumeMax = Integer.valueOf(volumeMatcher.group(2)).intValue();
                    this.handler.sendEmptyMessage(1);
                }
                Matcher durationMatcher = Pattern.compile("MediaDuration:(\\d+)").matcher(response);
                if (durationMatcher.find()) {
                    mediaDuration = Integer.valueOf(durationMatcher.group(1)).intValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mediaDuration;
    }

    /**
     * Returns the number after "version:" in the serverinfo reply, or 23 when there is no socket,
     * no match or an IOException.
     */
    private int queryServerVersion() {
        Socket socket = this.app.getSocket();
        byte[] buffer = new byte[1024];
        int version = 23;
        if (socket != null) {
            try {
                this.app.getSocket().getOutputStream().write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
                this.app.getSocket().getOutputStream().flush();
                String response = new String(buffer, 0, this.app.getSocket().getInputStream().read(buffer));
                Matcher matcher = Pattern.compile("version:(\\d+)").matcher(response);
                if (matcher.find()) {
                    version = Integer.valueOf(matcher.group(1)).intValue();
                }
            } catch (IOException ignored) {
            }
        }
        return version;
    }

    private void initViews() {
        this.pauseButton = (ImageButton) findViewById(R.id.ibutn_pause);
        this.pauseButton.setOnClickListener(this);
        this.playButton = (ImageButton) findViewById(R.id.ibutn_play);
        this.playButton.setOnClickListener(this);
        this.formatBuilder = new StringBuilder();
        this.formatter = new Formatter(this.formatBuilder, Locale.getDefault());
        this.lastItemButton = (ImageButton) findViewById(R.id.ibutn_lastitem);
        this.lastItemButton.setOnClickListener(this);
        this.nextItemButton = (ImageButton) findViewById(R.id.ibutn_nextitem);
        this.nextItemButton.setOnClickListener(this);
        this.volUpButton = (ImageButton) findViewById(R.id.ibutn_volup);
        this.volUpButton.setOnClickListener(this);
        this.volDownButton = (ImageButton) findViewById(R.id.ibutn_voldown);
        this.volDownButton.setOnClickListener(this);
        this.backButton = (ImageButton) findViewById(R.id.video_back);
        this.backButton.setOnClickListener(this);
        this.backLayout = (LinearLayout) findViewById(R.id.ll_videoback);
        this.backLayout.setOnClickListener(this);
        this.playInBackgroundView = (TextView) findViewById(R.id.playinbackground);
        this.playInBackgroundView.setOnClickListener(this);
        this.currentTimeView = (TextView) findViewById(R.id.tv_current);
        this.durationView = (TextView) findViewById(R.id.tv_max);
        this.seekBar = (SeekBar) findViewById(R.id.sb_duration);
        this.seekBar.setProgress(0);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops writing the position while the thumb is being dragged.
                VideoPlayActivity.this.updateEnabled = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek-bar maximum is set from duration, so the progress is sent as a position
                // in milliseconds; message 4 then shows the pause button.
                VideoPlayActivity.this.seekTo(seekBar.getProgress());
                VideoPlayActivity.this.updateEnabled = true;
                VideoPlayActivity.this.handler.sendEmptyMessage(4);
            }
        });
        // Before polling, the thread drains replies left on the socket using a 500 ms timeout, so
        // that the first poll reads its own answer. It then restores the earlier timeout, or 3000
        // if the earlier one could not be read.
        this.pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int soTimeout = 3000;
                if (VideoPlayActivity.this.app.getSocket() != null) {
                    try {
                        soTimeout = VideoPlayActivity.this.app.getSocket().getSoTimeout();
                        VideoPlayActivity.this.app.getSocket().setSoTimeout(500);
                        VideoPlayActivity.this.drainSocket();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
                if (VideoPlayActivity.this.app.getSocket() != null) {
                    try {
                        VideoPlayActivity.this.app.getSocket().setSoTimeout(soTimeout);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
                while (!VideoPlayActivity.this.stopped) {
                    try {
                        // An interrupt is only logged; the loop keeps running until stopped is
                        // set.
                        Thread.sleep(750L);
                        if (VideoPlayActivity.this.updateEnabled) {
                            try {
                                String playingInfoMsg = VideoPlayActivity.this.getPlayingInfoMsg();
                                // Cleared before parsing so that numbers from an earlier reply
                                // never mix with the new ones.
                                VideoPlayActivity.this.playingInfoValues.clear();
                                if (!TextUtils.isEmpty(playingInfoMsg)) {
                                    PlaybackState.noReplyCount = 0;
                                    // Takes every signed integer in order and ignores any labels.
                                    // Example: "120000,3000,5,15,1" gives duration 120000,
                                    // position 3000, volume 5 of 15 and playing. A malformed
                                    // number or socket error drops the whole cycle silently.
                                    Matcher matcher = Pattern.compile("-?\\d+").matcher(playingInfoMsg);
                                    while (matcher.find()) {
                                        VideoPlayActivity.this.playingInfoValues.add(matcher.group(0));
                                    }
                                    // duration, position, volume, max volume, optional playing flag
                                    if (VideoPlayActivity.this.playingInfoValues.size() >= 4) {
                                        VideoPlayActivity.this.duration = Integer.valueOf(VideoPlayActivity.this.playingInfoValues.get(0)).intValue();
                                        VideoPlayActivity.this.currentPosition = Integer.valueOf(VideoPlayActivity.this.playingInfoValues.get(1)).intValue();
                                        VideoPlayActivity.this.volume = Integer.valueOf(VideoPlayActivity.this.playingInfoValues.get(2)).intValue();
                                        VideoPlayActivity.this.volumeMax = Integer.valueOf(VideoPlayActivity.this.playingInfoValues.get(3)).intValue();
                                        if (VideoPlayActivity.this.playingInfoValues.size() >= 5) {
                                            if (Integer.valueOf(VideoPlayActivity.this.playingInfoValues.get(4)).intValue() == 1) {
                                                VideoPlayActivity.this.isPlaying = true;
                                            } else {
                                                VideoPlayActivity.this.isPlaying = false;
                                            }
                                            // Message 2 goes out only when a fifth value exists,
                                            // so a four-value reply updates the position but not
                                            // the duration label.
                                            VideoPlayActivity.this.handler.sendEmptyMessage(2);
                                        }
                                        VideoPlayActivity.this.handler.sendEmptyMessage(0);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        this.pollThread.start();
        this.handler.sendEmptyMessageDelayed(2, 1000L);
    }

    /**
     * Returns false and changes nothing when the playlist is null or empty; otherwise it opens the
     * new item and resets the labels and seek bar to zero until polling reports again.
     */
    private boolean playPrevious() {
        if (this.playlist != null && this.playlist.size() > 0) {
            // Example: index 0 in a 3-item list becomes -1 and wraps to 2.
            this.currentIndex--;
            if (this.currentIndex < 0) {
                this.currentIndex = this.playlist.size() - 1;
            }
            File file = this.playlist.get(this.currentIndex);
            openFile(file);
            this.titleView.setText(file.getName());
            this.currentTimeView.setText("00:00");
            this.durationView.setText("00:00");
            this.seekBar.setProgress(0);
            this.fileChanged = true;
            return true;
        }
        return false;
    }

    private boolean playNext() {
        if (this.playlist != null && this.playlist.size() > 0) {
            // Example: index 2 in a 3-item list becomes 3 and wraps to 0.
            this.currentIndex++;
            if (this.currentIndex >= this.playlist.size()) {
                this.currentIndex = 0;
            }
            File file = this.playlist.get(this.currentIndex);
            openFile(file);
            this.titleView.setText(file.getName());
            this.currentTimeView.setText("00:00");
            this.durationView.setText("00:00");
            this.seekBar.setProgress(0);
            this.fileChanged = true;
            return true;
        }
        return false;
    }

    // reads and discards pending input until a read times out or fails, or the stream ends
    void drainSocket() {
        // Leaves the socket timeout at 500 ms when it returns, so callers must restore their own
        // value, as the poll thread does.
        if (this.app.getSocket() != null) {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    this.app.getSocket().setSoTimeout(500);
                    if (this.app.getSocket().getInputStream().read(buffer) < 0) {
                        return;
                    }
                } catch (IOException ignored) {
                    return;
                }
            }
        }
    }

    /**
     * Sends the Android key code as decimal text, for example 24 for volume up.
     */
    public void sendKeyEvent(int keyCode) {
        sendToService("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
    }

    @Subscribe
    public void eventRecv(EventCollections eventCollections) {
        if (eventCollections.getEventMark() == EventCollections.defaultMark) {
            finish();
        }
    }

    @Override
    public void finish() {
        try {
            this.wifiLock.release();
        } catch (Exception ignored) {
        }
        if (!this.playInBackground) {
            sendMediaControl("finish");
        }
        this.stopped = true;
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!this.playInBackground) {
            sendMediaControl("finish");
        }
        this.stopped = true;
        super.finish();
        // Closes the streams and then the application's shared socket, but only when the launching
        // intent asked for it; later users of app.getSocket() receive this closed socket.
        if (this.closeSocketOnFinish && this.app.getSocket() != null) {
            try {
                this.app.getSocket().getInputStream().close();
                this.app.getSocket().getOutputStream().close();
                this.app.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there is no socket or the exchange throws, "" when the read gets no bytes,
     * and otherwise the text of one read of up to 256 bytes. The poll thread treats null and ""
     * alike, as no data.
     */
    public String getPlayingInfoMsg() {
        if (this.app.getSocket() != null) {
            byte[] buffer = new byte[256];
            int read = 0;
            try {
                this.app.getSocket().getOutputStream().write("MediaControl\r\ngetPlayingInfo \r\n\r\n".getBytes());
                this.app.getSocket().getOutputStream().flush();
                read = this.app.getSocket().getInputStream().read(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return read < 1 ? "" : new String(buffer, 0, read);
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.ll_videoback) {
            if (id != R.id.playinbackground) {
                if (id != R.id.video_back) {
                    switch (id) {
                        case R.id.ibutn_lastitem:
                            if (System.currentTimeMillis() - this.lastClickTime > CLICK_INTERVAL) {
                                playPrevious();
                                this.vibrator.vibrate(100L);
                                break;
                            }
                            break;
                        case R.id.ibutn_nextitem:
                            if (System.currentTimeMillis() - this.lastClickTime > CLICK_INTERVAL) {
                                playNext();
                                this.vibrator.vibrate(100L);
                                break;
                            }
                            break;
                        case R.id.ibutn_pause:
                            if (System.currentTimeMillis() - this.lastClickTime > CLICK_INTERVAL) {
                                sendMediaControl("pause");
                                this.playButton.setVisibility(View.VISIBLE);
                                this.pauseButton.setVisibility(View.GONE);
                                this.vibrator.vibrate(100L);
                                break;
                            }
                            break;
                        case R.id.ibutn_play:
                            // Play checks 500 ms rather than CLICK_INTERVAL.
                            if (System.currentTimeMillis() - this.lastClickTime > 500) {
                                sendMediaControl("play");
                                this.playButton.setVisibility(View.GONE);
                                this.pauseButton.setVisibility(View.VISIBLE);
                                this.vibrator.vibrate(100L);
                                break;
                            }
                            break;
                        case R.id.ibutn_voldown:
                            sendVolumeKey(false);
                            this.vibrator.vibrate(100L);
                            break;
                        case R.id.ibutn_volup:
                            sendVolumeKey(true);
                            this.vibrator.vibrate(100L);
                            break;
                        default:
                            return;
                    }
                    this.lastClickTime = System.currentTimeMillis();
                    return;
                }
            } else {
                this.playInBackground = true;
            }
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The lock is held for the whole life of the screen and released in finish or onDestroy.
        this.wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("remote player video");
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.wifiLock.acquire();
        setContentView(R.layout.remoteplayer_video);
        // app must be set before initViews, whose poll thread reads app.getSocket() as soon as it
        // starts.
        this.app = (ContextApp) getApplication();
        File file = this.app.getCurrentFile();
        this.closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
        this.titleView = (TextView) findViewById(R.id.videotitle);
        if (file != null) {
            this.titleView.setText(file.getName());
        }
        initViews();
        this.playlist = PushFragment.playlist;
        if (this.playlist != null) {
            // currentIndex comes from where the application's current file sits in the shared
            // playlist.
            this.currentIndex = this.playlist.indexOf(file);
        }
        this.isOnline = getIntent().getBooleanExtra("online_video", false);
        // For online video the title comes from the intent, and the playlist is dropped so that
        // previous, next and end-of-media advancing do nothing.
        if (this.isOnline) {
            this.titleView.setText(getIntent().getStringExtra("Title"));
            this.playlist = null;
        }
        this.lastClickTime = System.currentTimeMillis();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // a destroy without finish() (a rotation) ends the polling and releases the lock too
        this.stopped = true;
        // Checked because finish may already have released the lock.
        if (this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }
}
