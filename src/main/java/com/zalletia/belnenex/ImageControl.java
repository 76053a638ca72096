/*
 * Shows the images of a folder, or of a push playlist, in a swipeable gallery and mirrors each
 * action on a remote display by sending text commands to MsgPassService in intents. Selecting,
 * rotating, pinching, panning and long-pressing each become a command. A slideshow thread sends
 * play and open commands every five seconds. A poller thread asks the remote for its position once
 * a second over the app's socket and shows the play button when a reply holds "@". The UI, poller
 * and play threads share the flags playing, finishing and stopRequested and the current index, and
 * worker threads change views only through uiHandler.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.model.EventCollections;
import com.zalletia.belnenex.service.MsgPassService;
import com.zalletia.push.FileInfoUtil;
import com.zalletia.push.PushFragment;
import com.belnenex.ContextApp;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.AppLog;
import unnamed.ClickGuard;
import unnamed.StorageConfig;

/**
 * Show image locate,and can full screen preview image
 */
@SuppressLint("HandlerLeak")
public class ImageControl extends Activity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener, MyGallery.ScaleOrTranslateListener {
	/**
	 * The gallery whose scaling and translating flags this activity reads and resets; see
	 * MyGallery.
	 */
	private MyGallery gallery;
	private ImageAdapter imageAdapter;
	private AlwaysMarqueeTextView titleView;
	private LinearLayout leftButton, upturnButton, rightButton, playButton,
			stopButton, closeButton;
	private ContextApp appContext;
	/**
	 * Absolute paths of the images on either side of the current one, sent with each Openfile
	 * command; "" at either end of the list.
	 */
	private String nextPath = "", prevPath = "";
	/**
	 * pollerThread runs PositionPoller and playThread runs the slideshow loop; a play thread stops
	 * itself once this field points to a newer one.
	 */
	private Thread pollerThread, playThread;
	/**
	 * Shared by the UI, poller and play threads: playing keeps the slideshow going, finishing ends
	 * both loops, and stopRequested, set by a new selection, stops the slideshow on its next pass.
	 */
	private boolean playing, finishing, stopRequested;
	/**
	 * Index into imageAdapter.files of the shown image, moved by selection and by message 2 during
	 * the slideshow.
	 */
	private int currentIndex;
	/**
	 * Last raw reply from readCurrentPos, or null when there was no socket.
	 */
	private String currentPos;
	/**
	 * Lets the first selection open its file at once instead of after the 550 ms delay used for
	 * later ones.
	 */
	private boolean firstSelection = true;
	/**
	 * Read from the launching intent; when true, finish closes the app socket and the adapter
	 * lists the folder even while push audio plays.
	 */
	private boolean needCloseSocket;
	/**
	 * Weak only; getView's local bitmap variable keeps the bitmap alive until it is handed to the
	 * image view.
	 */
	private WeakReference<Bitmap> finalref;
	private BitmapHelper decoder;
	/**
	 * Becomes true the first time the poller sees "@" and is not cleared in this class; after
	 * that, rotations and selections also restore the play button.
	 */
	private boolean hasAtSign;
	private boolean busy = false;
	/**
	 * Cleared when play is pressed, so later polls ignore "@"; nothing here sets it back.
	 */
	private boolean autoPollEnabled = true;
	/**
	 * Prefix removed from paths when building cache names, and the cache root on SDK 29 and below.
	 */
	private String sdCardPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	/**
	 * Bound to the main looper so worker threads can change views through it: 2 advances the
	 * slideshow, 3 opens the current file remotely, 1 hides stop and shows play, 4 only shows
	 * play.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// With three files, index 2 wraps to 0 and index 1 becomes 2; a negative index is left
			// unchanged.
			case 2:
				if (currentIndex == imageAdapter.files.size() - 1) {// last
																	// picture
					currentIndex = 0;
				} else {
					if (currentIndex < imageAdapter.files.size() - 1
							&& currentIndex >= 0) {
						currentIndex++;
					}
				}
				// Neighbours for the new index: at index 2 of three files, prevPath is the second
				// file and nextPath is "".
				if (currentIndex > 0) {
					File f = (File) imageAdapter.getItem(currentIndex - 1);
					prevPath = f.getAbsolutePath();
				} else
					prevPath = "";
				if (currentIndex < imageAdapter.files.size() - 1) {
					File f = (File) imageAdapter.getItem(currentIndex + 1);
					nextPath = f.getAbsolutePath();
				} else
					nextPath = "";
				File f = (File) imageAdapter.getItem(currentIndex);
				titleView.setText(f.getName());
				// Redraws the gallery so getView, which shows files[currentIndex] while playing,
				// picks up the new image.
				imageAdapter.notifyDataSetChanged();
				break;
			case 3:
				// Posted by onItemSelected, so the index is the latest selection.
				File file = (File) imageAdapter.getItem(currentIndex);
				titleView.setText(file.getName());
				openFile(file);
				break;
			// Falls through on purpose: message 1 hides stop and then also shows play.
			case 1:
				stopButton.setVisibility(View.GONE);
			case 4:
				playButton.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Degree is 90, 180 or 270, as set in onClick.
	 */
	private void sendRotate(int degree) {
		sendToService("ImageControl\r\nrotate " + degree + "\r\n\r\n");
	}

	/**
	 * prevPath and nextPath must already match the current index, since they travel in the same
	 * command.
	 */
	private void openFile(File file) {
		String cpath = Build.VERSION.SDK_INT > 29 ? StorageConfig.storageRoot
				: sdCardPath;
		// Cache name is the path relative to external storage with each "/" turned into "$" and
		// "DCIM$Camera" lowercased, so <storage>/DCIM/Camera/a.jpg becomes
		// .esharecache/720p/$dcim$camera$a.jpg under cpath.
		String absolutePath = cpath
				+ "/.esharecache/720p/"
				+ file.getAbsolutePath().replace(sdCardPath, "")
						.replace("/", "$")
						.replace("DCIM$Camera", "dcim$camera");
		File cachedFile = new File(absolutePath);
		// With a cached copy, both the app's current file and the sent path point at it; otherwise
		// the original path is sent and the decoder is asked to build the 720p copy.
		if (cachedFile.exists()) {
			appContext.setCurrentFile(cachedFile);
			file = cachedFile;
		} else {
			decoder.cacheAt720p(file);
		}

		String fName = file.getAbsolutePath();
		AppLog.info("fName:: " + fName);
		// Layout: "Openfile", then "Open" with the encoded path, its MIME type and the encoded
		// previous and next paths, closed by a blank line.
		sendToService("Openfile\r\n" + "Open " + URLHelper.encodePath(fName) + " "
				+ FileInfoUtil.getMimeType(fName) + " " + URLHelper.encodePath(prevPath)
				+ " " + URLHelper.encodePath(nextPath) + "\r\n\r\n");
	}

	private void sendCommand(String s) {
		sendToService("ImageControl\r\n" + s + " " + "\r\n\r\n");
	}

	/**
	 * Uses the socket directly, not MsgPassService: writes an imagecurrentpos request and returns
	 * a single read of at most 2048 bytes, so a longer reply is split across calls. Returns null
	 * without writing when the app has no socket.
	 */
	private String readCurrentPos() throws IOException {
		String currentPos = null;
		if (appContext.getSocket() != null) {
			appContext.getSocket().getOutputStream()
					.write(("ImageControl\r\nimagecurrentpos" + " " + "\r\n\r\n").getBytes());
			appContext.getSocket().getOutputStream().flush();
			byte[] buffer = new byte[2048];
			int len = appContext.getSocket().getInputStream().read(buffer);
			currentPos = new String(buffer, 0, len);
			AppLog.debug("currentPos==" + currentPos + "  ,len===" + len);
		}
		return currentPos;
	}

	/**
	 * Each command text built in this class ends with "\r\n\r\n" and leaves as the "command" extra
	 * of a startService intent.
	 */
	private void sendToService(String msg) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", msg);
		startService(intent);
	}

	/**
	 * Initialize the view and set listener
	 */
	private void initViews() {
		titleView = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		File selectedFile = appContext.getCurrentFile();
		if (selectedFile != null)
			titleView.setText(selectedFile.getName());
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		leftButton = (LinearLayout) findViewById(R.id.l_left);
		leftButton.setOnClickListener(this);
		upturnButton = (LinearLayout) findViewById(R.id.l_upturn);
		upturnButton.setOnClickListener(this);
		rightButton = (LinearLayout) findViewById(R.id.l_right);
		rightButton.setOnClickListener(this);
		playButton = (LinearLayout) findViewById(R.id.l_play);
		playButton.setOnClickListener(this);
		stopButton = (LinearLayout) findViewById(R.id.l_stop);
		stopButton.setOnClickListener(this);
		closeButton = (LinearLayout) findViewById(R.id.ll_close);
		closeButton.setOnClickListener(this);
		stopButton.setVisibility(View.GONE);

		// The adapter reads the current file and needCloseSocket, so both must be set before
		// initViews runs.
		imageAdapter = new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		// indexOf gives 0 for a file not in the list, so the gallery then starts at the first
		// image.
		int position = imageAdapter.indexOf(selectedFile);
		gallery.setSelection(position);
		// The first poller; play starts another only after this one has ended.
		pollerThread = new Thread(new PositionPoller());
		pollerThread.start();
	}

	/**
	 * Polls once a second until finishing is set; with auto polling on, a reply holding "@" shows
	 * the play button and ends the poller unless a slideshow runs.
	 */
	private class PositionPoller implements Runnable {
		@Override
		public void run() {
			// Counts failures over the whole run without reset, so the sixth exception of any kind
			// ends the loop, an interrupted sleep included.
			int attempts = 0;
			while (!finishing) {
				try {
					currentPos = readCurrentPos();
					if (autoPollEnabled
							&& currentPos != null
							&& currentPos.contains("@")) {
						hasAtSign = true;
						uiHandler.sendEmptyMessage(4);
						if (!playing)
							return;
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					// 尝试最多5次后退出,避免死循环
					if (++attempts > 5)
						break;
				}
			}
		}
	}

	private void sendScale(float scale, float translateX, float translateY) {
		sendToService("ImageControl\r\n" + "scale" + " " + scale + " "
				+ translateX + " " + translateY + "\r\n\r\n");
	}

	/**
	 * Opened by a long press; only confirming sends the theme command, and nothing is shown once
	 * the activity is finishing.
	 */
	private void showDesktopDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder
				.setIcon(R.drawable.dialog_warning)
				.setTitle(R.string.tips)
				.setMessage(String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendCommand("theme");
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		AlertDialog dialog = dialogBuilder.create();
		if (!isFinishing())
			dialog.show();
	}

	private void sendTranslate(float scale, float translateX, float translateY) {
		sendToService("ImageControl\r\n" + "translate" + " " + scale + " "
				+ translateX + " " + translateY + "\r\n\r\n");
	}

	@Override
	public void onDesktopRequest() {
		showDesktopDialog();
	}

	@Override
	public void onTranslate(float scale, float translateX, float translateY) {
		sendTranslate(scale, translateX, translateY);
	}

	@Override
	public void onScrollEnd(Boolean isScaling) {
		// MyGallery calls this on every two-finger move, so pinching restores the play button; the
		// slideshow itself stops through gallery.scaling.
		uiHandler.sendEmptyMessage(1);
	}

	@Override
	public void onScale(float scale, float translateX, float translateY) {
		sendScale(scale, translateX, translateY);
	}

	@Subscribe
	public void eventRecv(EventCollections event) {
		// Receives events between onCreate's register and onDestroy's unregister; only the default
		// mark closes the screen.
		if (event.getEventMark() == EventCollections.defaultMark)
			finish();
	}

	@Override
	public void finish() {
		// Set first so the poller and play loops stop; finish goes out twice, 100 ms apart, with
		// the sleep on the calling thread.
		finishing = true;
		sendCommand("finish");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCommand("finish");
		playing = false;
		super.finish();
		// Errors while closing are ignored.
		if (needCloseSocket) {
			Socket socket = appContext.getSocket();
			if (socket != null) {
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
					socket.close();
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat clicks are dropped before any flag changes.
		if (ClickGuard.isFastClick())
			return;
		int degree = 0;
		switch (v.getId()) {
		// Each rotate button stops the slideshow; the rotation itself happens after the switch.
		case R.id.l_left:// left button click
			degree = 270;
			playing = false;
			if (hasAtSign)
				uiHandler.sendEmptyMessage(1);
			break;
		case R.id.l_upturn:
			degree = 180;
			playing = false;
			if (hasAtSign)
				uiHandler.sendEmptyMessage(1);
			break;
		case R.id.l_right:
			degree = 90;
			playing = false;
			if (hasAtSign)
				uiHandler.sendEmptyMessage(1);
			break;
		case R.id.l_play:
			// Turns off the "@" check in the poller, which may still be the one started in
			// initViews.
			autoPollEnabled = false;
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			playing = true;
			// One poller at a time: a new one only once the last has ended.
			if (!pollerThread.isAlive()) {
				pollerThread = new Thread(new PositionPoller());
				pollerThread.start();
			}
			// Cleared so an earlier pinch does not end the new slideshow on its first pass and
			// getView shows the playing index.
			gallery.translating = false;
			gallery.scaling = false;
			stopRequested = false;
			playThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A thread left asleep by stop ends here once a newer play has started.
					while (playing && playThread == Thread.currentThread()) {
						// A pinch or a new selection ends the slideshow and restores the play
						// button.
						if (gallery.scaling || stopRequested) {
							uiHandler.sendEmptyMessage(1);
							playing = false;
							break;
						}
						try {
							sendCommand("play");
							// The index moves later on the UI thread, while the lines below pick
							// the next file from currentIndex as it stands now.
							uiHandler.sendEmptyMessage(2);
							File f = null;
							// The file after the current one, or the first after the last: with
							// three files and index 2 that is files[0].
							if (currentIndex < imageAdapter.files.size() - 1) {
								f = (File) imageAdapter.getItem(currentIndex + 1);
							} else if (currentIndex == imageAdapter.files.size() - 1) {
								// last picture
								f = (File) imageAdapter.getItem(0);
							}
							AppLog.debug("absolute path---" + f.getAbsolutePath()
									+ "  ,currentPos---" + currentPos);
							// A missing file is skipped but still costs the full five-second wait.
							if (f.exists())
								openFile(f);
							AppLog.info("play thread sleep 5 sc----");
							Thread.sleep(5000);
							// Checked only after the sleep, so the thread can outlive the screen
							// by up to five seconds.
							if (finishing) {
								sendCommand("finish");
								break;
							}
						} catch (InterruptedException e) {
							AppLog.info("play thread exception>>>>");
							e.printStackTrace();
						}

					}
				}
			});
			playThread.start();
			break;
		case R.id.l_stop:
			// The play thread sees this at its next check and exits.
			playing = false;
			uiHandler.sendEmptyMessage(1);
			break;
		case R.id.ll_close:
			finish();
			break;
		default:
			break;
		}
		// Only rotate buttons set degree, so play, stop and close never send a rotate.
		if (degree > 0) {
			View selectedView = gallery.getSelectedView();
			// The local view turns first, then the same angle goes to the remote.
			if (selectedView instanceof MyImageView) {
				((MyImageView) selectedView).rotateImage(degree);
			}
			sendRotate(degree);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		appContext = (ContextApp) getApplication();
		// Must be read before initViews, whose adapter decides from it what to list.
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		if (appContext.getCurrentFile() == null) {
			finish();
		}
		initViews();
		decoder = BitmapHelper.getInstance(this);
		EventBus.getDefault().register(this);

	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Any selection stops a running slideshow.
		stopRequested = true;
		playing = false;
		currentIndex = position;
		if (hasAtSign)
			uiHandler.sendEmptyMessage(1);
		if (position > 0) {
			File fle = (File) imageAdapter.getItem(position - 1);
			prevPath = fle.getAbsolutePath();
		} else {
			prevPath = "";
		}
		if (position < imageAdapter.files.size() - 1) {
			File fle = (File) imageAdapter.getItem(position + 1);
			nextPath = fle.getAbsolutePath();
		} else {
			nextPath = "";
		}
		// The first selection opens at once; later ones drop a pending message 3 and wait 550 ms,
		// so swiping quickly past three images opens only the last.
		if (firstSelection) {
			firstSelection = false;
			uiHandler.sendEmptyMessage(3);
		} else {
			uiHandler.removeMessages(3);
			uiHandler.sendEmptyMessageDelayed(3, 550);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	// Image Adapter
	private class ImageAdapter extends BaseAdapter {
		/**
		 * Filled once in the constructor; getView, the handler and the play thread index into it.
		 */
		private List<File> files = new ArrayList<File>();
		private Context context;

		/**
		 * Collects the push playlist, or the image files in the directory of
		 * the selected file.
		 */
		public ImageAdapter(Context context) {
			this.context = context;
			File selectedFile = appContext.getCurrentFile();
			if (selectedFile != null) {
				// The folder is listed when the socket is to be closed or no push audio plays;
				// otherwise the push playlist is copied.
				if (needCloseSocket || !PushFragment.isAudioPlaying) {
					// An empty or unlistable folder yields just the selected file; File.listFiles
					// guarantees no order, so gallery order follows the file system.
					if (selectedFile.getParentFile().listFiles() != null
							&& selectedFile.getParentFile().listFiles().length > 0) {
						File[] dirFiles = selectedFile.getParentFile()
								.listFiles();
						for (File file : dirFiles) {
							String mimetype = FileInfoUtil.getMimeType(file
									.getAbsolutePath());
							// Keeps only files whose MIME type contains "image".
							if (mimetype.contains("image")) {
								files.add(file);
							}
						}
					} else {
						files.add(selectedFile);
					}
				} else {
					files.addAll(PushFragment.playlist);
				}

			}
		}

		/**
		 * Matches by equals; 0 for a null or absent file.
		 */
		public int indexOf(File file) {
			if (file != null) {
				for (int i = 0; i < files.size(); i++) {
					if (file.equals(files.get(i)))
						return i;
				}
			}
			return 0;
		}

		public int getCount() {
			return files == null ? 0 : files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			File path = null;
			// While playing, every position shows files[currentIndex] unless a pan is under way;
			// the flag is cleared on every call.
			if (playing) {
				path = files.get(currentIndex);
				if (gallery.translating) {
					path = files.get(position);
				}
			} else {
				path = files.get(position);
			}
			gallery.translating = false;
			String cpath = Build.VERSION.SDK_INT > 29 ? StorageConfig.storageRoot
					: sdCardPath;
			File cachedFile = new File(cpath
					+ "/.esharecache/720p/"
					+ path.getAbsolutePath().replace(sdCardPath, "")
							.replace("/", "$"));
			// Uses the 720p cache copy when one exists.
			if (cachedFile.exists()) {
				path = cachedFile;
			}

			AppLog.debug("outfile name=====" + cachedFile.getName() + " , path==="
					+ cachedFile.getAbsolutePath());
			// Decodes on each call, recycled views included.
			Bitmap bitmap = decoder.decodeSampled(path.getAbsolutePath());
			finalref = new WeakReference<Bitmap>(bitmap);
			MyImageView imageView;
			if (convertView == null) {
				imageView = new MyImageView(context);
				// The view is its own tag, so a recycled convertView is cast back from its tag.
				imageView.setTag(imageView);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			} else {
				imageView = (MyImageView) convertView.getTag();
			}
			imageView.setImageBitmap(finalref.get());
			return imageView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
