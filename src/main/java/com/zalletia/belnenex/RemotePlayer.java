/*
 * Plays media on a remote device through short text commands and mirrors that device's playback
 * state on this screen. Commands such as open, play, pause, seek and volume are strings that end
 * in a blank line, and they are handed to MsgPassService as intent extras. A background thread
 * asks the socket shared through the application object for playing info about once a second and
 * parses the numbers into fields. It then posts message codes to syncHandler, which updates the
 * bars and labels on the main thread, moves along the playlist when a track ends and closes the
 * screen when the device goes idle. onCreate must set contextApp and titleView before initViews,
 * because initViews starts the polling thread that uses them.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.belnenex.model.EventCollections;
import com.zalletia.belnenex.service.MsgPassService;
import com.zalletia.push.FileInfoUtil;
import com.zalletia.push.PushFragment;
import com.belnenex.ContextApp;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.AppLog;
import unnamed.ClickGuard;
import unnamed.PlaybackState;
import unnamed.ToastHelper;

@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final int STEP = 1;
	private static final int DELAY_MS = 550;
	/**
	 * Play modes, which cyclePlayMode steps through in the order 0, 1, 2 and then back to 0.
	 */
	private static final int MODE_SINGLE = 0;
	private static final int MODE_LOOP = 1;
	private static final int MODE_RANDOM = 2;
	private WifiManager.WifiLock wifiLock;
	private TextView titleView;
	private ImageButton backButton;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton rewindButton;
	private ImageButton fastForwardButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton loopOneButton;
	private ImageButton loopButton;
	private ImageButton randomButton;
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;
	/**
	 * Last position in milliseconds from the poll. Negative values are status codes that
	 * syncHandler code 0 reads, and rewind and fast forward step 5000 ms from this value.
	 */
	private int currentPosition;
	private int currentIndex;
	private int volume;
	/**
	 * Time of the last handled click. onItemClick ignores list taps that come within 600 ms of it.
	 */
	private long lastClickTime;
	private SeekBar volumeSeekBar;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int volumeMax;
	private int lastDuration;
	private int duration;
	/**
	 * Counts consecutive polls that reported a duration of -1. The sixth one in a row ends the
	 * activity.
	 */
	private int idleCount;
	private Thread pollThread;
	private int playMode = MODE_LOOP;// 播放模式，0单曲，1循环，2随机
	/**
	 * Read from the "needCloseSocket" intent extra. When true, finish closes the shared socket,
	 * and the adapter always builds its list from the file's folder.
	 */
	private boolean needCloseSocketOnExit;
	/**
	 * Integers parsed from the latest reply, in the order duration, position, volume, maximum
	 * volume and an optional playing flag. Only the polling thread touches this list.
	 */
	private List<String> playingInfoValues = new ArrayList<String>();

	private ContextApp contextApp;

	private ListView playList;
	/**
	 * Set whenever a track is opened from the list or with previous and next.
	 */
	protected volatile boolean fileChanged;
	private boolean progressSyncEnabled = true;// 用户拖动进度条时暂停同步
	private boolean isPlaying;
	/**
	 * Volatile because the main thread writes it and the polling loop reads it.
	 */
	private volatile boolean stopRequested;
	private PlayListAdapter playListAdapter;

	/**
	 * Resets duration to 0 and posts code 1 so the volume bar is refreshed, then sends
	 * "Openfile\r\nOpen <encoded path> <mime type>\r\n\r\n".
	 */
	private void openFile(File file) {
		duration = 0;
		syncHandler.sendEmptyMessage(1);
		String filePath = file.getAbsolutePath();
		String commandString = "Openfile\r\n" + "Open "
				+ URLHelper.encodePath(filePath) + " "
				+ FileInfoUtil.getMimeType(filePath) + "\r\n\r\n";
		sendCommand(commandString);
	}

	private void sendMediaControl(String mediaCommand) {
		// For example, sendMediaControl("pause") sends "MediaControl\r\npause \r\n\r\n".
		String commandString = "MediaControl\r\n" + mediaCommand + " \r\n\r\n";
		sendCommand(commandString);
	}

	/**
	 * 循环改变播放模式
	 */
	private void cyclePlayMode() {
		// Wraps after the random mode, so 2 goes back to 0. Each change updates the button images
		// and shows a toast naming the new mode.
		playMode++;
		if (playMode > MODE_RANDOM) {
			playMode = MODE_SINGLE;
		}

		switch (playMode) {
		case MODE_SINGLE:
			randomButton.setImageResource(com.appotronics.appofly.R.drawable.button_random_off);
			loopButton.setImageResource(com.appotronics.appofly.R.drawable.button_single_on);
			ToastHelper.makeText(getApplicationContext(),
					getResources().getString(com.appotronics.appofly.R.string.keep), Toast.LENGTH_SHORT)
					.show();
			break;

		case MODE_LOOP:
			loopButton.setImageResource(com.appotronics.appofly.R.drawable.button_order_on);
			ToastHelper
					.makeText(getApplicationContext(),
							getResources().getString(com.appotronics.appofly.R.string.goon),
							Toast.LENGTH_SHORT).show();
			break;

		case MODE_RANDOM:
			ToastHelper.makeText(getApplicationContext(),
					getResources().getString(com.appotronics.appofly.R.string.random),
					Toast.LENGTH_SHORT).show();
			loopButton.setImageResource(com.appotronics.appofly.R.drawable.button_order_off);
			randomButton.setImageResource(com.appotronics.appofly.R.drawable.button_random_on);
			break;

		default:
			break;
		}
	}

	/**
	 * 跳转播放位置
	 * 
	 * @param newPosition
	 *            要跳转的位置
	 */
	private void seekTo(int newPosition) {
		// The position is in milliseconds, the same unit as the progress bar, whose maximum is set
		// to the duration.
		sendCommand("MediaControl\r\n" + "seekTo " + newPosition + "\r\n\r\n");
	}

	/**
	 * 发送命令
	 * 
	 * @param commandStr
	 *            要发送的命令字符串
	 */
	private void sendCommand(String commandStr) {
		// Each command goes out as the "command" extra of an intent to MsgPassService. This
		// activity writes only the info queries to the socket itself.
		Intent msgIntent = new Intent(this, MsgPassService.class);
		msgIntent.putExtra("command", commandStr);
		startService(msgIntent);
	}

	/**
	 * 获取当前播放文件的位置
	 * 
	 * @return 当前播放文件的位置（毫秒）
	 */
	private int getCurrentPosition() {
		// Writes the query straight to the shared socket and reads one reply of up to 10 bytes as
		// a decimal integer. It returns 0 when there is no socket or when anything fails.
		int currentPos = 0;
		if (contextApp.getSocket() != null) {
			try {
				String command = "MediaControl\r\n" + "getCurrentPos"
						+ " \r\n\r\n";
				contextApp.getSocket().getOutputStream().write(command.getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] data = new byte[10];

				int readLength = contextApp.getSocket().getInputStream().read(data);
				currentPos = Integer.valueOf(new String(data, 0, readLength));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentPos;
	}

	/**
	 * 设置STB的音量
	 * 
	 * @param newProgress
	 *            音量
	 */
	private void setVolume(int newProgress) {
		sendCommand("MediaControl\r\nsetVolume " + newProgress + "\r\n\r\n");
	}

	/**
	 * Reuses timeBuilder, which timeFormatter appends to, so it is cleared first. For example,
	 * 3725000 ms is 3725 s, which gives "01:02:05", while 65000 ms gives "01:05".
	 */
	private String formatTime(int millis) {
		int totalSeconds = millis / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours,
				minutes, seconds).toString() : timeFormatter.format(
				"%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * 启动更新状态栏的线程，发送命令到STB，每秒钟一次，获得当前载入文件的播放进度
	 */
	private void startStatusPolling() {
		// The thread is only created here, and initViews starts it.
		pollThread = new Thread(new Runnable() {
			public void run() {
				// This fallback is what gets restored if reading the current timeout fails.
				int oldSocketTimeout = 3000;
				if (contextApp.getSocket() != null) {
					try {
						oldSocketTimeout = contextApp.getSocket().getSoTimeout();
						contextApp.getSocket().setSoTimeout(500);
						// Old bytes are discarded with a short timeout before polling starts, so
						// that the first reply read matches the first query. The previous timeout
						// is put back afterwards.
						drainSocket();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				if (contextApp.getSocket() != null) {
					try {
						contextApp.getSocket().setSoTimeout(oldSocketTimeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

				while (stopRequested == false) {
					try {
						// Sleeps about a second each round and skips the query while the user is
						// dragging the progress bar.
						Thread.sleep(950);
						if (!progressSyncEnabled) {
							continue;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
					try {
						String infoList = getPlayingInfoMsg();
						playingInfoValues.clear();
						if (infoList != null) {
							// Every signed integer is taken in order, whatever separates them. A
							// reply of "1000 250 7 15 1" gives duration 1000, position 250, volume
							// 7, maximum 15 and playing.
							Pattern p = Pattern.compile("-?\\d+");
							Matcher m = p.matcher(infoList);
							PlaybackState.matchIndex = 0;
							while (m.find()) {
								playingInfoValues.add(m.group(0));
							}
							// resolve playing info
							if (playingInfoValues.size() >= 4) {
								duration = Integer
										.valueOf(playingInfoValues.get(0));
								currentPosition = Integer
										.valueOf(playingInfoValues.get(1));
								// An empty reply yields no numbers and skips this whole block, so
								// it counts neither as idle nor as active.
								if (duration == -1) {
									idleCount += 1;
								} else {
									idleCount = 0;
								}
								if (idleCount > 5) {
									finish();
								}

								// Code 1 is posted only when the volume changes, and
								// removeMessages drops a pending code 1 so the refreshes do not
								// pile up.
								if (volume != Integer
										.valueOf(playingInfoValues.get(2))) {
									volume = Integer
											.valueOf(playingInfoValues.get(2));
									syncHandler.removeMessages(1);
									syncHandler.sendEmptyMessage(1);
								}

								volumeMax = Integer.valueOf(playingInfoValues
										.get(3));

								// The fifth number is the playing flag, where 1 means playing and
								// any other value means paused.
								if (playingInfoValues.size() >= 5) {
									if (Integer.valueOf(playingInfoValues
											.get(4)) == 1) {
										isPlaying = true;
									} else {
										isPlaying = false;
									}
									syncHandler.sendEmptyMessage(2);
								}

								// Posted after each parse that yields at least four numbers, so
								// that case 0 reads the new position.
								syncHandler.sendEmptyMessage(0);
							}
						}
					} catch (Exception e) {
					}
				}

			}

		});
	}

	/**
	 * Finds the views and wires up their listeners. It asks for the first volume and duration
	 * refresh after one second, then creates and starts the polling thread.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.back);
		backButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.play);
		playButton.setOnClickListener(this);
		totalTimeView = (TextView) findViewById(com.appotronics.appofly.R.id.time);
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
		rewindButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.rew);
		rewindButton.setOnClickListener(this);
		fastForwardButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.ffwd);
		fastForwardButton.setOnClickListener(this);
		prevButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.next);
		nextButton.setOnClickListener(this);
		playList = (ListView) findViewById(com.appotronics.appofly.R.id.listmusic);
		loopOneButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);
		loopButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.music_loop);
		loopButton.setOnClickListener(this);
		randomButton = (ImageButton) findViewById(com.appotronics.appofly.R.id.music_random);
		randomButton.setOnClickListener(this);
		playList.setOnItemClickListener(this);

		volumeSeekBar = (SeekBar) findViewById(com.appotronics.appofly.R.id.volumn_progress);
		volumeSeekBar.setProgress(0);
		progressSeekBar = (SeekBar) findViewById(com.appotronics.appofly.R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);
		syncHandler.sendEmptyMessageDelayed(1, 1000);
		// The volume is sent only when the finger is lifted, not on every change.
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setVolume(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		progressSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// After the seek, the pause icon is shown and syncing resumes 1.2 s later.
						// Until then the poll skips its queries, so an old position cannot pull
						// the bar back.
						seekTo(seekBar.getProgress());
						syncHandler.sendEmptyMessage(3);// 先显示暂停的图标
						syncHandler
								.sendEmptyMessageDelayed(4, 1200);// 1.2秒后恢复进度同步
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// This stops the poll from querying and overwriting the bar while the user
						// drags it.
						progressSyncEnabled = false;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		startStatusPolling();
		pollThread.start();
		syncHandler.sendEmptyMessageDelayed(2, 1000);
	}

	/**
	 * 上一首
	 * 
	 */
	private void playPrevious() {
		// In single mode the same track is reopened. In random mode any index may be picked,
		// including the current one, when the list has more than one file. In loop mode the index
		// steps back one but does not wrap, so index 3 goes to 2 and index 0 stays at 0.
		if (playMode == MODE_SINGLE) {
			currentIndex = currentIndex;
		} else if (playMode == MODE_RANDOM) {
			Random r = new Random();
			if (playListAdapter.files.size() > 1) {
				currentIndex = r.nextInt(playListAdapter.files.size());
			}
		} else {
			if (currentIndex > playListAdapter.files.size() - 1) {
				currentIndex = currentIndex;
			} else if (currentIndex < 1) {
				currentIndex = currentIndex;
			} else {
				currentIndex = currentIndex - 1;
			}
		}

		// This needs playListAdapter, which exists only for audio files. The previous and next
		// buttons are hidden for video.
		File file = (File) playListAdapter.getItem(currentIndex);
		openFile(file);
		titleView.setText(file.getName());
		playListAdapter.notifyDataSetChanged();
		fileChanged = true;
	}

	/**
	 * Same as playPrevious, except that loop mode wraps around. With 4 files, index 1 goes to 2
	 * and index 3 goes to 0.
	 */
	private void playNext() {
		if (playMode == MODE_SINGLE) {
			currentIndex = currentIndex;
		} else if (playMode == MODE_RANDOM) {
			Random r = new Random();
			if (playListAdapter.files.size() > 1) {
				currentIndex = r.nextInt(playListAdapter.files.size());
			}
		} else {
			if (currentIndex == playListAdapter.files.size() - 1) {
				currentIndex = 0;
			} else if (currentIndex < playListAdapter.files.size() - 1
					&& currentIndex >= 0) {
				currentIndex = currentIndex + 1;
			} else {
				currentIndex = currentIndex;
			}
		}

		File file = (File) playListAdapter.getItem(currentIndex);
		openFile(file);
		titleView.setText(file.getName());
		playListAdapter.notifyDataSetChanged();
		fileChanged = true;
	}

	private void stopStatusPolling() {
		if (pollThread != null && pollThread.isAlive()) {
			// Interrupting only cuts the current sleep short. The loop catches
			// InterruptedException and continues, so it ends only when stopRequested is set in
			// finish() or onDestroy().
			pollThread.interrupt();
			pollThread = null;
		}
	}

	/**
	 * Reads until a read times out or the stream ends. The timeout's IOException is the expected
	 * way out of the loop and is swallowed.
	 */
	void drainSocket() {
		if (contextApp.getSocket() != null) {
			byte[] data = new byte[1024];
			try {
				while (true) {
					contextApp.getSocket().setSoTimeout(500);
					if (contextApp.getSocket().getInputStream().read(data) < 0) {
						break;
					}
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 手动控制音量大小时发送KEYEVENT命令
	 * 
	 * @param keyCode
	 *            UP或DOWN
	 */
	public void sendKeyEvent(int keyCode) {
		// The key code is sent as a decimal number, for example 24 for KEYCODE_VOLUME_UP.
		String commandString = "KEYEVENT\r\n" + keyCode + "\r\n\r\n";
		sendCommand(commandString);

	}

	/**
	 * Any event carrying the default mark closes the player. The subscription runs from onCreate
	 * to onDestroy.
	 */
	@Subscribe
	public void eventRecv(EventCollections eventCollections) {
		if (eventCollections.getEventMark() == EventCollections.defaultMark) {
			finish();
		}
	}

	@Override
	public void finish() {
		// A release of an already released lock throws, and that exception is ignored here.
		try {
			wifiLock.release();
		} catch (Exception e) {
		}

		// Tells the device to finish, waits 200 ms and tells it again before stopping the poll
		// loop.
		sendMediaControl("finish");
		stopRequested = true;
		try {
			Thread.sleep(200);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendMediaControl("finish");
		stopRequested = true;
		// The socket is closed only when the intent asked for it.
		if (needCloseSocketOnExit && contextApp.getSocket() != null) {
			try {
				contextApp.getSocket().getInputStream().close();
				contextApp.getSocket().getOutputStream().close();
				contextApp.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.finish();
	}

	/**
	 * Writes the query straight to the shared socket, not through the service, and takes one read
	 * of up to 256 bytes as the whole reply. It returns "" when nothing was read, and null when
	 * there is no socket or the exchange fails.
	 */
	public String getPlayingInfoMsg() {
		if (contextApp.getSocket() != null) {
			try {
				String command = "MediaControl\r\n" + "getPlayingInfo"
						+ " \r\n\r\n";
				contextApp.getSocket().getOutputStream().write(command.getBytes());
				contextApp.getSocket().getOutputStream().flush();
				byte[] data = new byte[256];
				int readLen = contextApp.getSocket().getInputStream().read(data);
				if (readLen < 1) {
					return "";
				} else {
					return new String(data, 0, readLen);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// Clicks that ClickGuard reports as too fast are dropped.
		if (ClickGuard.isFastClick()) {
			return;
		}
		String commandString;
		switch (v.getId()) {
		case com.appotronics.appofly.R.id.back:
			finish();
			return;
		case com.appotronics.appofly.R.id.rew:
			// The target is relative to the last polled position, so 12000 ms becomes a seek to
			// 7000.
			commandString = "MediaControl\r\n" + "seekTo "
					+ (currentPosition - 5000) + "\r\n\r\n";
			sendCommand(commandString);
			break;
		case com.appotronics.appofly.R.id.ffwd:
			commandString = "MediaControl\r\n" + "seekTo "
					+ (currentPosition + 5000) + "\r\n\r\n";
			sendCommand(commandString);
			break;
		case com.appotronics.appofly.R.id.prev:
			playPrevious();
			break;
		case com.appotronics.appofly.R.id.next:
			playNext();
			break;
		case com.appotronics.appofly.R.id.play:
			// Play and pause swap their icons at once instead of waiting for the next poll.
			sendMediaControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			return;
		case com.appotronics.appofly.R.id.pause:
			sendMediaControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			return;
		case com.appotronics.appofly.R.id.music_loop_one:
		case com.appotronics.appofly.R.id.music_loop:
		case com.appotronics.appofly.R.id.music_random:
			cyclePlayMode();
			return;

		default:
			return;
		}
		// Only the cases that break reach this line (rewind, fast forward, previous and next), and
		// the time stored here is what onItemClick checks against.
		lastClickTime = System.currentTimeMillis();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager manager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// The lock is held for the life of the activity and released in finish() or onDestroy().
		wifiLock = manager.createWifiLock("remote player");
		wifiLock.acquire();

		this.setContentView(com.appotronics.appofly.R.layout.remoteplayer);
		contextApp = (ContextApp) getApplication();

		File file = contextApp.getCurrentFile();
		needCloseSocketOnExit = getIntent().getBooleanExtra("needCloseSocket",
				false);
		titleView = (TextView) findViewById(com.appotronics.appofly.R.id.musictitle);
		if (file != null) {
			titleView.setText(file.getName());
		}
		initViews();
		// The playlist is built only for audio MIME types. indexOfFile returns 0 when the file is
		// not in the list.
		if (file != null
				&& FileInfoUtil.getMimeType(file.getName()).contains("audio")) {
			playListAdapter = new PlayListAdapter(this);
			playList.setAdapter(playListAdapter);
			// When the push screen is already playing audio, the list scrolls back to where that
			// screen left it.
			if (PushFragment.isAudioPlaying) {
				playList.setSelection(PushFragment.lastScrollPosition);
			}
			currentIndex = playListAdapter.indexOfFile(file);
		}
		lastClickTime = System.currentTimeMillis();
		// For video, the playlist and all track and mode controls are hidden.
		if (file != null
				&& FileInfoUtil.getMimeType(file.getName()).contains("video")) {// video
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			playList.setVisibility(View.GONE);
		}
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		// A destroy without finish() (a rotation) ends the polling and releases the lock too.
		stopRequested = true;
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		stopStatusPolling();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap within 600 ms of the last click is ignored, but the time is still refreshed, so a
		// run of quick taps keeps being ignored.
		if (System.currentTimeMillis() - lastClickTime > 600) {
			currentIndex = position;
			File file = (File) playListAdapter.getItem(position);
			playListAdapter.notifyDataSetChanged();
			openFile(file);
			AppLog.log("on item click,open file now");
			titleView.setText(file.getName());
			fileChanged = true;
		}
		lastClickTime = System.currentTimeMillis();
	}

	/**
	 * Runs on the main thread and applies the fields the poll writes. Code 0 handles the position,
	 * 1 the volume bar, 2 the duration, 3 shows the pause icon and 4 resumes syncing.
	 */
	private Handler syncHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Position codes: above 0 a normal position, -2 track ended, -4 go to previous (both
			// only with the audio playlist), -3 and -1 idle. 0 and any other value are ignored.
			case 0:
				// A position of 0 falls through to the final else branch, so the bar is left as it
				// is.
				if (currentPosition > 0) {
					progressSeekBar.setProgress(currentPosition);
					currentTimeView = (TextView) findViewById(com.appotronics.appofly.R.id.time_current);
					currentTimeView.setText(formatTime(currentPosition));
				} else if (currentPosition == -2 && playListAdapter != null) {
					if (playMode == MODE_LOOP) {
						playNext();
					} else {
						if (playMode == MODE_RANDOM) {
							Random r = new Random();
							if (playListAdapter.files.size() > 1) {
								currentIndex = r.nextInt(playListAdapter.files
										.size());
							}
						}
						File file = (File) playListAdapter
								.getItem(currentIndex);
						openFile(file);
						titleView.setText(file.getName());
						playListAdapter.notifyDataSetChanged();
					}
				} else if (currentPosition == -4 && playListAdapter != null) {
					playPrevious();
				} else if (currentPosition == -3 || currentPosition == -1) {
					// The first idle report records the time. That time is cleared only after a
					// position, an end-of-track or a go-to-previous report, so a run of idle
					// reports measures from its start.
					if (idleStartTime == -1) {
						idleStartTime = System.currentTimeMillis();
					}
					// 播放中短暂停顿时不退出
					if (System.currentTimeMillis() - idleStartTime < 2000
							&& isPlaying || currentPosition != -1) {
						break;
					}
					RemotePlayer.this.finish();
					break;
				} else {
					break;
				}
				idleStartTime = -1;
				break;
			case 1:
				// The volume is applied after the maximum so that the progress fits the new range.
				volumeSeekBar.setMax(volumeMax);
				volumeSeekBar.setProgress(volume);
				break;
			case 2:
				// The bar's maximum is set to the duration in milliseconds, so bar progress and
				// seekTo use the same unit. A duration of 0 or -1 leaves the bar unchanged.
				if (lastDuration != duration && duration > 0) {
					progressSeekBar.setMax(duration);
					totalTimeView.setText(formatTime(duration));
				}
				break;
			case 3:
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				break;
			case 4:
				progressSyncEnabled = true;
				break;
			default:
				break;
			}
		}
	};
	/**
	 * -1 means no idle period is being timed.
	 */
	private long idleStartTime = -1L;

	/**
	 * Builds its list of files once, when it is constructed, and marks the row at currentIndex as
	 * playing.
	 */
	class PlayListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<File> files;

		public PlayListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			files = new ArrayList<File>();
			File file = contextApp.getCurrentFile();
			if (file != null) {
				// Reuses the push screen's playlist when it is already playing audio and the
				// socket is not owned here. Otherwise it takes every audio file in the current
				// file's folder, in listFiles order, or only the file itself when the folder
				// listing is null or empty.
				if (PushFragment.isAudioPlaying && !needCloseSocketOnExit) {
					files.addAll(PushFragment.playlist);
				} else {
					if (file.getParentFile().listFiles() != null
							&& file.getParentFile().listFiles().length > 0) {
						File[] listFiles = file.getParentFile().listFiles();
						for (int i = 0; i < listFiles.length; i++) {
							if (FileInfoUtil.getMimeType(
									listFiles[i].getAbsolutePath())
									.contains("audio")) {
								files.add(listFiles[i]);
							}
						}
					} else {
						files.add(file);
					}
				}

			}
		}

		/**
		 * File.equals compares paths. When the file is not found, the result is 0, so the first
		 * row counts as playing.
		 */
		public int indexOfFile(File file) {
			if (file != null) {
				for (int i = 0; i < files.size(); i++) {
					if (file.equals(files.get(i))) {
						return i;
					}
				}
			}

			return 0;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder kept in the view's tag. Because the playing
			// marker depends on currentIndex, each index change calls notifyDataSetChanged to
			// redraw it.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(com.appotronics.appofly.R.layout.play_item, null);
				viewHolder = new ViewHolder();
				viewHolder.iconView = (ImageView) convertView
						.findViewById(com.appotronics.appofly.R.id.playicon);
				viewHolder.nameView = (TextView) convertView
						.findViewById(com.appotronics.appofly.R.id.playname);
				convertView.setTag(viewHolder);
				viewHolder.playingIconView = (ImageView) convertView
						.findViewById(com.appotronics.appofly.R.id.playing_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (currentIndex == position) {
				viewHolder.playingIconView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.playingIconView.setVisibility(View.GONE);
			}

			String lowerCaseName = files.get(position).getName().toLowerCase();
			// Files that are not audio get resource 0, which leaves the icon empty.
			int iconRes = FileInfoUtil.getMimeType(lowerCaseName).contains("audio")
					? com.appotronics.appofly.R.drawable.audio_x_generic : 0;
			viewHolder.nameView.setText(files.get(position).getName());
			viewHolder.iconView.setImageResource(iconRes);
			viewHolder.playingIconView.setId(com.appotronics.appofly.R.id.playing_icon);
			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			ImageView iconView;
			ImageView playingIconView;
		}

	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		int remoteKeyCode;
		if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// The remote gets the key itself, and the next poll brings back its actual volume.
			remoteKeyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
			volume -= 1;
			if (volume <= 0) {
				volume = 0;
			}
		} else if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
			remoteKeyCode = KeyEvent.KEYCODE_VOLUME_UP;
			volume += 1;
			if (volume > volumeMax) {
				volume = volumeMax;
			}

		} else {
			return super.onKeyDown(keycode, event);
		}
		volumeSeekBar.setProgress(volume);
		sendKeyEvent(remoteKeyCode);
		return true;
	}
}
