/*
 * Compares a remote update descriptor with the installed version code of a given package and, if
 * the remote one is newer, leads the user through download and install. checkForUpdate fetches and
 * parses the descriptor on a worker thread, then posts MSG_SHOW_DIALOG to a Handler that runs on
 * the constructing thread's looper. Accepting the update opens a progress dialog and starts
 * DownloadThread, which streams the APK into a download folder on external storage and posts
 * progress and install messages back. The worker threads and the UI share updateInfo, savePath,
 * progress and cancelled, and updateInfo must be parsed before any dialog or download reads it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.appotronics.appofly.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AppUpdater {
    private Activity activity;
    private String url;
    private String packageName;

	private String savePath;
	private int progress;
	/**
	 * Set by the cancel button on the UI thread and checked by the download loop after each chunk
	 * is written; nothing resets it to false.
	 */
	private boolean cancelled = false;
	private Dialog progressDialog;
	private ProgressBar progressBar;

	/**
	 * Parsed descriptor; the code reads the keys version, versionName, detail, url and name.
	 */
	HashMap<String, String> updateInfo;

    // 消息处理
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_INSTALL = 2;
	private static final int MSG_SHOW_DIALOG = 3;
	/**
	 * Built with the no-argument constructor, so messages posted from worker threads are handled
	 * on the looper of the thread that created this object.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 正在下载
				case MSG_PROGRESS:
					// Drops progress updates once the activity is finishing.
					if (activity.isFinishing()) return;
					if (progressBar != null) progressBar.setProgress(progress);
					break;
				// 下载 安装APK
				case MSG_INSTALL:
					// 安装 APK
					installApk();
					break;
				case MSG_SHOW_DIALOG:
					try {
						if (!activity.isFinishing()) {
							showUpdateDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The context is cast to Activity, so any other Context type throws ClassCastException here.
	 */
	public AppUpdater(Context context, String url, String packageName) {
	    this.activity = (Activity) context;
        this.url = url;
        this.packageName = packageName;
    }

    private int getLocalVersionCode(Context ctx) {
		int versionCode = 0;
		try {
			// Leaves 0 if the package is not installed, so any positive server version then counts
			// as newer.
			versionCode = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

    private void startDownload() {
		new DownloadThread().start();
	}

	private void installApk() {
		// savePath is only assigned by DownloadThread, so this depends on MSG_INSTALL being posted
		// after the download has set it.
		File apkfile = new File(savePath, updateInfo.get("name"));
		if (!apkfile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From Android 7 a file URI may not leave the app: the installer gets a content URI
		Uri apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkfile)
				: Uri.parse("file://" + apkfile.toString());
		intent.setDataAndType(apkUri,
				"application/vnd.android.package-archive");
		// Lets the installer read the content URI handed to it.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}

    /**
     * Returns false on any failure: connection error, parse error, a null map, or a missing or
     * non-numeric version. For example, local 12 with server "13" gives true, while "12" gives
     * false.
     */
    private boolean isUpdateAvailable() {
		InputStream inputStream = null;
		
		int localVersion = getLocalVersionCode(activity);

		try {
			URL remoteUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) remoteUrl
					.openConnection();
			conn.connect();
			inputStream = conn.getInputStream();
		} catch (IOException e) {
			return false;
		}

		UpdateInfoParser updateinfoparser = new UpdateInfoParser();
		try {
			updateInfo = updateinfoparser.parse(inputStream);
			inputStream.close();
		} catch (Exception e2) {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
			return false;
		}

		if (null != updateInfo) {
			try {
				// Integer.valueOf(null) also throws NumberFormatException, so a missing version
				// key lands in the catch.
				int serverVersion = Integer.valueOf(updateInfo.get("version"));
				if (serverVersion > localVersion) {
					return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}

		} else {
			return false;
		}
	}

    // 进度条对话框
	private void showProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.soft_updating);
		final LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);

		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelled = true;
					}
				});

        progressDialog = builder.create();
        // With outside touches off, only the cancel button or the end of DownloadThread closes the
        // dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
		// The download starts after the view is inflated, so progressBar already exists when the
		// first MSG_PROGRESS arrives.
		startDownload();
	}

    // 升级对话框
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The title is the update-title string, a space, then the server's versionName.
		builder.setTitle(activity.getString(R.string.soft_update_title) + ' '
				+ updateInfo.get("versionName"));

		String message = updateInfo.get("detail");
		builder.setMessage(message);

		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    dialog.dismiss();
					    try {
					        if (!activity.isFinishing()) {
					            showProgressDialog();
					        }
					    } catch (Exception e) {
					        e.printStackTrace();
					    }
					}
				});

		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog noticeDialog = builder.create();
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.show();
	}

	// 下载线程
	private class DownloadThread extends Thread {
		@Override
		public void run() {
			try {
				// When storage is not mounted nothing is downloaded and the progress dialog is
				// simply dismissed below.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					savePath = sdpath + "download";
					URL url = new URL(updateInfo.get("url"));
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(savePath, updateInfo.get("name"));
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte buf[] = new byte[1024];
					do {
						int numread = is.read(buf);
						count += numread;
						// Percentage of the reported content length: 512000 of 1024000 bytes gives
						// 50.
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendEmptyMessage(MSG_PROGRESS);
						// At end of stream read returns -1; that pass still posts progress, then
						// requests install and leaves before writing anything.
						if (numread <= 0) {
							// 下载完成
							handler.sendEmptyMessage(MSG_INSTALL);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelled);// 点击取消就停止下载.

					fos.close();
					is.close();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after completion, cancellation, an I/O error or unmounted storage alike.
			progressDialog.dismiss();
		}
	};
	
	public void checkForUpdate() {
		// The network check runs off the calling thread, and nothing is shown unless a newer
		// version is found.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (isUpdateAvailable()) {
					handler.sendEmptyMessage(MSG_SHOW_DIALOG);
				}
			}
		}).start();
	}
}
