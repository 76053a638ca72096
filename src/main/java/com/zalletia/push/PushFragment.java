/*
 * Lets the user browse local images grouped by folder, audio, video, documents and plain
 * directories. A chosen file is opened in a player or viewer activity, or saved, and a text
 * command for it is also sent to MsgPassService. onCreateView binds the views, subscribes to
 * MediaViewModel and wires the tab listeners. Loading starts only once StoragePermissionHelper
 * finds the read permission granted and calls loadFiles. Observers and tab clicks update the
 * per-mode lists and currentMode, then post a handler message whose code equals that mode, and the
 * handler swaps the visible list or grid and its adapter.
 */
package com.zalletia.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.ImageControl;
import com.zalletia.belnenex.RemotePlayer;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.VideoPlayActivity;
import com.zalletia.belnenex.service.MsgPassService;
import com.zalletia.utils.DeviceUtil;
import com.zalletia.utils.FileUtil;
import com.zalletia.utils.StorageUtil;
import com.belnenex.ContextApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppLog;
import unnamed.AudioItem;
import unnamed.AudioListAdapter;
import unnamed.ClickGuard;
import unnamed.DocListAdapter;
import unnamed.DocumentItem;
import unnamed.FileItem;
import unnamed.FileListAdapter;
import unnamed.ImageFolder;
import unnamed.ImageFolderAdapter;
import unnamed.ImageGridAdapter;
import unnamed.ImageItem;
import unnamed.MediaComparator;
import unnamed.MediaFileSearcher;
import unnamed.MediaViewModel;
import unnamed.ToastHelper;
import unnamed.VideoGridAdapter;
import unnamed.VideoItem;

import permissions.dispatcher.NeedsPermission;

/**
 * Media browser screen. Browses local files by mode
 * (folders / images / audio / video / docs) and sends commands for the
 * selected file through {@link com.zalletia.belnenex.service.MsgPassService}.
 */
@SuppressLint("NewApi")
@Keep
public class PushFragment extends Fragment implements
        OnClickListener,
        OnItemClickListener,
        OnScrollListener,
        OnItemLongClickListener,
        MediaFileSearcher.SearchListener {
    public static ExecutorService threadPool;//全局线程池
    public static volatile int activeTaskCount;
    public static boolean isAudioPlaying = false;//标志音乐是否正在播放
    /**
     * Rebuilt by playFile and openImage just before a player or viewer activity starts, holding
     * the current audio, video or image list in display order.
     */
    public static List<File> playlist = new ArrayList<>();
    /**
     * Set from onScrollStateChanged to the file list's first visible row each time scrolling comes
     * to rest.
     */
    public static int lastScrollPosition = 0;
    private final static String[] cameraDirs = new String[]{Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera", Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera"};
    private static final HashSet<String> scannedPaths = new HashSet<String>();
    private ProgressDialog loadingDialog;
    private ProgressDialog pendingDialog;
    /**
     * Obtained in observeMedia, so loadFiles, which calls it, must not run before onCreateView.
     */
    private MediaViewModel mediaViewModel;
    /**
     * Searcher singleton fetched on the first loadFiles call; showDocs, loadDirectory,
     * openParentDirectory and back handling all assume it is already set.
     */
    private MediaFileSearcher fileManager;
    /**
     * Root directories, fetched once on the first loadFiles call and kept for the fragment's life.
     */
    private ArrayList<File> rootFiles;
    /**
     * Registered only on Android 11 and later; on older versions it stays null and the picker
     * button gets no click listener.
     */
    private ActivityResultLauncher<String[]> docsPicker;
    private boolean isLoadingFiles;
    /**
     * view items
     */
    private LinearLayout imagesTab;
    private LinearLayout audioTab;
    private LinearLayout videoTab;
    private LinearLayout docsTab;
    /**
     * One list view shared by directory, audio and document modes; the handler swaps its adapter
     * per mode.
     */
    private ListView fileList;
    private FileListAdapter fileListAdapter;
    private ImageGridAdapter imageGridAdapter;
    /**
     * Takes turns with imageGridAdapter on imageGrid: two columns for folders, three for the
     * images of an open folder.
     */
    private ImageFolderAdapter folderGridAdapter;
    private AudioListAdapter audioListAdapter;
    private VideoGridAdapter videoGridAdapter;
    private DocListAdapter docListAdapter;
    /**
     * data for view
     */
    private String currentPath;
    private RelativeLayout docsPickContainer;
    private Button docsPickerButton;

    private List<File> selectedFiles = new ArrayList<File>();
    private Vector<File> pendingFiles = new Vector<File>();
    private boolean isViewCreated;

    /**
     * data/status
     */
    private int currentColumns = 1;
    private long lastBackPressTime = 0;
    private List<File> browsedFiles = new ArrayList<File>();
    final Context hostContext = this.getActivity();
    /**
     * Starts in folder mode, which matches the images tab that setTabClickListeners marks as
     * selected.
     */
    private int currentMode = 2;
    /**
     * Mode values double as handler message codes: NONE 1, FOLDERS 2, IMAGES 3, AUDIO 4, VIDEO 5,
     * DOCS 6. The two loading messages below work out to 7 and 8, so all codes stay distinct from
     * each other and from the 0 used for device search.
     */
    private final int MODE_NONE = 1;
    private final int MODE_FOLDERS = 2;
    private final int MODE_IMAGES = MODE_NONE + 2;
    private final int MODE_AUDIO = MODE_NONE + 3;
    private final int MODE_VIDEO = MODE_NONE + 4;
    private final int MODE_DOCS = MODE_NONE + 5;

    private ContextApp appContext;
    private GridView imageGrid;
    private GridView videoGrid;
    private final int MSG_SHOW_LOADING = MODE_NONE + 6;
    private final int MSG_HIDE_LOADING = MODE_NONE + 7;
    private View rootView;
    /**
     * Filled by loadDirectory, showDocs and back navigation from an open folder; in directory mode
     * back handling reads its first entry.
     */
    private ArrayList<File> currentFiles = new ArrayList<File>();
    /**
     * getFileAt indexes these mode lists by the clicked position, so each list must match what its
     * adapter is showing.
     */
    private ArrayList<ImageFolder> imageFolders = new ArrayList<ImageFolder>();
    private ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    private ArrayList<AudioItem> audios = new ArrayList<AudioItem>();
    private ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
    private ArrayList<DocumentItem> docs = new ArrayList<DocumentItem>();

    public PushFragment() {

    }

    /**
     * The first press, or any press more than 2000 ms after the recorded one, shows the exit toast
     * and records the time; a press within 2000 ms finishes the host activity. For example,
     * presses at 10000 and 11500 ms exit, while presses at 10000 and 12500 ms only show the toast
     * twice.
     */
    private void handleBackPress() {//两次返回才退出
        AppLog.debug("OnKeyBackAction ");
        long currentTime = System.currentTimeMillis();
        Activity parentContext = getActivity();
        if (currentTime - lastBackPressTime > 2000) {
            Toast toast = ToastHelper.makeText(parentContext, getResources().getString(R.string.outapp),
                    Toast.LENGTH_SHORT);
            toast.show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            parentContext.finish();
        }
    }

    //Hide the loading dialog
    private void dismissLoading() {
        // Sets the dialog to null, also when it was cancelled, so the next showLoading builds a
        // fresh one. While it stays non-null, showLoading does nothing.
        if (loadingDialog != null && !getActivity().isFinishing()
                && loadingDialog.isShowing()) {

            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    //关注媒体数据源的变化
    private void observeMedia() {
        // Scoped to this fragment and built with the application factory, so the view model and
        // its loaded lists last as long as the fragment, across view recreation.
        mediaViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication())).get(MediaViewModel.class);
        // Observers are bound to the view lifecycle and stop firing once the view is destroyed.
        // Each one replaces its list wholesale and redraws only while the user is in that mode.
        mediaViewModel.getImageFolders().observe(getViewLifecycleOwner(), loadedFolders -> {
            imageFolders.clear();
            imageFolders.addAll(loadedFolders);
            // The folder grid is redrawn only in folder mode; while a folder is open (images mode)
            // its image list is left as it is.
            if (currentMode != MODE_IMAGES && currentMode == MODE_FOLDERS) {
                showImageFolders();
            }
        });
        mediaViewModel.getAudios().observe(getViewLifecycleOwner(), loadedAudios -> {
            audios.clear();
            audios.addAll(loadedAudios);
            if (currentMode == MODE_AUDIO)
                showAudios();
        });

        mediaViewModel.getVideos().observe(getViewLifecycleOwner(), loadedVideos -> {
            videos.clear();
            videos.addAll(loadedVideos);
            if (currentMode == MODE_VIDEO) {
                showVideos();
            }

        });
        mediaViewModel.getDocuments().observe(getViewLifecycleOwner(), loadedDocs -> {
            docs.clear();
            docs.addAll(loadedDocs);
            if (currentMode == MODE_DOCS) {
                showDocs();
            }
        });
    }

    /**
     * The audio and document adapters are created now but attached to fileList only when their
     * mode is shown.
     */
    private void bindViews(){
        imagesTab = (LinearLayout) rootView.findViewById(R.id.layout_image1);
        audioTab = (LinearLayout) rootView.findViewById(R.id.layout_image0);
        videoTab = (LinearLayout) rootView.findViewById(R.id.layout_image2);
        docsTab = (LinearLayout) rootView.findViewById(R.id.layout_image3);
        fileList = (ListView) rootView.findViewById(R.id.file_list);
        fileList.setClickable(true);
        fileListAdapter = new FileListAdapter(requireContext());
        audioListAdapter = new AudioListAdapter(requireContext());
        docListAdapter = new DocListAdapter(requireContext());
        fileList.setAdapter(fileListAdapter);
        fileList.setOnItemClickListener(this);
        fileList.setOnScrollListener(this);
        fileList.setOnItemLongClickListener(this);

        imageGrid = (GridView) rootView.findViewById(R.id.gridview);
        imageGridAdapter = new ImageGridAdapter(requireContext());
        folderGridAdapter = new ImageFolderAdapter(requireContext());
        imageGrid.setOnItemClickListener(this);
        imageGrid.setOnItemLongClickListener(this);
        imageGrid.setAdapter(imageGridAdapter);
        //视频
        videoGrid = (GridView) rootView
                .findViewById(R.id.gridview_video);
        videoGridAdapter = new VideoGridAdapter(requireContext());
        videoGrid.setOnItemClickListener(this);
        videoGrid.setOnItemLongClickListener(this);
        videoGrid.setAdapter(videoGridAdapter);
        docsPickerButton = (Button) rootView.findViewById(R.id.btn_main_docs_picker);
        docsPickContainer = (RelativeLayout) rootView.findViewById(R.id.rl_docs_pick_container);
        // The picker button and the OpenDocument launcher exist only on Android 11 and later. The
        // result callback passes the chosen Uri to saveAndOpenUri, or null if the picker was
        // cancelled.
        if (DeviceUtil.isAndroid11OrLater()) {
            docsPickerButton.setOnClickListener(this);
            docsPicker = registerForActivityResult(
                    new ActivityResultContracts.OpenDocument(),
                    uri ->
                            saveAndOpenUri(uri));
        }
    }

    private void clearTabSelection() {
        audioTab.setSelected(false);
        videoTab.setSelected(false);
        imagesTab.setSelected(false);
        docsTab.setSelected(false);
    }
    /**
     * Only sets the mode and posts the redraw; the audio list is already kept current by its
     * observer.
     */
    private void showAudios(){
        currentMode = MODE_AUDIO;
        handler.sendEmptyMessage(MODE_AUDIO);
        AppLog.debug("show audios " + currentFiles.size());
    }
    /**
     * Also copies the searcher's document files into currentFiles, while the handler draws the
     * docs list from docs.
     */
    private void showDocs(){
        currentMode = MODE_DOCS;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getDocumentFiles());
        handler.sendEmptyMessage(MODE_DOCS);
    }
    /**
     * Cancelable and indeterminate. If the activity is finishing, the dialog is built but not
     * shown, and the field stays set, so later calls show nothing until dismissLoading clears it.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(
                    requireContext());
            loadingDialog
                    .setMessage(getString(R.string.belnenex_loading_docs));
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            if (!getActivity().isFinishing()) {
                loadingDialog.show();
            }
        }
    }
    //显示图片文件夹
    private void showImageFolders() {
        currentMode = MODE_FOLDERS;
        handler.sendEmptyMessage(MODE_FOLDERS);
    }
    //图片模式
    private void showImages() {
        currentMode = MODE_IMAGES;
        handler.sendEmptyMessage(MODE_IMAGES);
    }

    //显示视频
    private void showVideos() {
        currentMode = MODE_VIDEO;
        handler.sendEmptyMessage(MODE_VIDEO);
    }
    //停止加载文件
    private void stopFileLoading() {
        // stopSearch is skipped if loadFiles has not yet created the searcher.
        if (fileManager != null) {
            fileManager.stopSearch();
        }
    }
    //更新tab选择指示
    private void updateTabState() {
        // All tabs are cleared and the picker container hidden before the tab for currentMode is
        // marked. Folders and images both select the images tab, directory mode selects the docs
        // tab, and the picker container shows only in docs mode on Android 11 and later.
        clearTabSelection();
        docsPickContainer.setVisibility(View.GONE);
        if (currentMode == MODE_AUDIO) {
            audioTab.setSelected(true);
        }
        if (currentMode == MODE_VIDEO) {
            videoTab.setSelected(true);
        }
        if (currentMode == MODE_DOCS) {
            docsTab.setSelected(true);
            if (DeviceUtil.isAndroid11OrLater()) {
                docsPickContainer.setVisibility(View.VISIBLE);
            }
        }
        if (currentMode == MODE_IMAGES || currentMode == MODE_FOLDERS) {
            imagesTab.setSelected(true);
        }
        if (currentMode == MODE_NONE) {
            docsTab.setSelected(true);
        }

    }
    private void playFile(int pos,File file){
        // A file that no longer exists is ignored without feedback. Every non-image file gets an
        // open command sent to the service before the local screen starts, and images get none.
        // The audio player receives the audio list and the clicked position only when the click
        // came from audio mode, and the video player receives the video list only in video mode;
        // otherwise playlist stays empty. A MIME type matching none of the three branches starts
        // no activity.
        if (!file.exists()) {
            return;
        }

        appContext.setCurrentFile(file);

        String mime = FileInfoUtil.getMimeType(file.getAbsolutePath());
        if (!mime.contains("image")) {
            sendOpenCommand(file);
        }
        playlist.clear();
        Intent intent = null;
        if (mime.contains("audio")) {
            isAudioPlaying = true;
            intent = new Intent(requireContext(), RemotePlayer.class);
            if (currentMode == MODE_AUDIO) {
                for (FileItem<File> items : audios) {
                    playlist.add(items.getFile());
                }
                intent.putExtra("hasmedia", true);
                intent.putExtra("musicPosition", pos);
            }
        } else if (mime.contains("video")) {
            intent = new Intent(requireContext(), VideoPlayActivity.class);
            if (currentMode == MODE_VIDEO) {
                for (FileItem<File> items : videos) {
                    playlist.add(items.getFile());
                }
                intent.putExtra("hasmedia", true);
            }

        } else if (mime.contains("image")) {
            intent = new Intent(requireContext(), ImageControl.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
    private void confirmSave(File file){
        // The dialog can't be dismissed by back or an outside touch. Yes sends the save command
        // and then opens CopyFileActivity with the file's path under "saveFile"; Cancel only
        // closes the dialog.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
                getActivity());
        AlertDialog alertDlg;
        dlgBuilder
                .setTitle(R.string.tips)
                .setMessage(
                        getString(R.string.save_file) + " "  + file.getName() + "?")
                .setCancelable(false).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        sendSaveCommand(file);
                        Intent intent = new Intent(
                                getActivity(),
                                CopyFileActivity.class);
                        intent.putExtra("saveFile", file.getPath());
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.cancel();
                    }
                });
        alertDlg = dlgBuilder.create();
        if (!getActivity().isFinishing()) {
            alertDlg.show();
        }
    }
    /**
     * 将选择的文件保存到本地并打开
     *
     * @param uri
     *            选择的文件uri
     */
    private void saveAndOpenUri(Uri uri) {
        // A null Uri means the picker was cancelled. Otherwise the button stays disabled and the
        // loading dialog up until FileUtil reports a result. Both outcomes post MSG_HIDE_LOADING,
        // which re-enables the button, and on success the copied file is opened like a tapped file
        // at position 0.
        if (uri == null) {
            return;
        }
        docsPickerButton.setEnabled(false);
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
        FileUtil.saveUriToFile(requireContext(), uri, new FileUtil.FileCallback(){
            @Override
            public void onSuccess(File file) {
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                playFile(0,file);
            }
            @Override
            public void onError(Exception e) {
                Log.e("jdoe","save file error="+e.getMessage());
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
            }
        });

    }

    //判断是否是锁文件
    private boolean isLockFile(File f) {
        // Matches only a file whose whole name is ".#", in any case; such an entry makes a click
        // or back press move to the parent directory instead.
        if (f.getName().equalsIgnoreCase(".#")) {
            return true;
        }
        return false;
    }

    //进入父目录
    private void openParentDirectory(File f) {
        f = f.getParentFile();
        // The parent is only loaded when fileManager.isStorageRoot(parent) is false.
        if (!fileManager.isStorageRoot(f)) {
            loadDirectory(f);
        }
    }

    //通过服务发送指令
    private void sendServiceCommand(String commandStr) {
        // Each command is its own startService call, with the text carried in the "command" extra;
        // what happens next depends on MsgPassService.
        Intent service_invoke_intent = new Intent(getActivity(),MsgPassService.class);
        service_invoke_intent.putExtra("command", commandStr);
        getActivity().startService(service_invoke_intent);
    }

    //发送打开文件命令给服务器
    private void sendOpenCommand(File file) {
        String path = file.getAbsolutePath();
        String mime = FileInfoUtil.getMimeType(path);
        // The message is "Openfile", then "Open <path from URLHelper.encodePath> <mime>", with CRLF line
        // ends and a blank line closing the command.
        String command = "Openfile" + "\r\n"
                + "Open " + URLHelper.encodePath(path) + " " + mime
                + "\r\n\r\n";
        sendServiceCommand(command);
    }

    //切换模式
    private void switchMode(int mode) {
        // The mode is stored before the access check, so when permission has to be requested
        // first, the redraw that follows loading still shows the chosen mode. Without access, the
        // helper requests READ_EXTERNAL_STORAGE and calls loadFiles once it is granted.
        currentMode = mode;
        if(StorageUtil.hasStorageAccess(requireContext())){
            switch (mode){
                case MODE_AUDIO:
                    showAudios();
                    break;
                case MODE_FOLDERS:
                    showImageFolders();
                    break;
                case MODE_DOCS:
                    showDocs();
                    break;
                case MODE_VIDEO:
                    showVideos();
                    break;
                default:
            }
        }else{
            StoragePermissionHelper.requestStoragePermission(this);
        }
    }
    //展示图片文件夹中的图片
    private void openImage(File file)
    {
        // 缓存当前图片
        appContext.setCurrentFile(file);
        // The viewer receives the whole open folder in the MediaComparator order set when the
        // folder was opened, and appContext records which file was tapped.
        playlist.clear();
        for (FileItem<File> items : images)
        {
            playlist.add(items.getFile());
        }
        Intent intent = new Intent(requireContext(),ImageControl.class);
        intent.putExtra("hasmedia", true);
        startActivity(intent);
    }
    //获取从file数组中获取当前要操作的元素(只有image,video,audio和docs)
    private File getFileAt(int position){
        // Returns null in folder and directory modes, and callers treat null as nothing to act on.
        // In the other modes the position must be a valid index into that mode's list, or
        // ArrayList.get throws.
        File file = null;
        switch (currentMode) {
            case MODE_IMAGES:
                ImageItem mediaItem = images.get(position);
                file = mediaItem.getFile();
                break;
            case MODE_AUDIO:
                AudioItem  fileAudio = audios.get(position);
                file = fileAudio.getFile();
                break;
            case MODE_VIDEO:
                VideoItem videoItem = videos.get(position);
                file = videoItem.getFile();
                break;
            case MODE_DOCS:
                DocumentItem docItem = docs.get(position);
                file = docItem.getFile();
                break;
            default:
                break;
        }
        return file;
    }
    //发送指令保存文件
    private void sendSaveCommand(File file) {
        String path = file.getAbsolutePath();
        String mime = FileInfoUtil.getMimeType(path);
        // Uses the same line format as sendOpenCommand, with "Savefile" and "Save" in place of the
        // open words.
        String command = "Savefile" + "\r\n"
                + "Save " + URLHelper.encodePath(path) + " " + mime
                + "\r\n\r\n";
        sendServiceCommand(command);
    }
    //加载目录
    private void loadDirectory(File f) {
        // Directory mode is marked here; back handling relies on it, together with currentFiles,
        // to walk up the tree.
        currentMode = MODE_NONE;
        currentFiles.clear();
        currentFiles.addAll(fileManager.listVisibleFiles(f));
        handler.sendEmptyMessage(MODE_NONE);
    }

    //异步加载文件
    // call loadFiles requires permission READ_EXTERNAL_STORAGE
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void loadFiles() {
        // The searcher is fetched once. On later calls, isSearching() returning true returns before anything
        // is reloaded.
        if (fileManager == null) {
            fileManager = MediaFileSearcher
                    .getInstance(requireContext());
        }else if(fileManager.isSearching()){
            return;
        }
        if (rootFiles == null) {
            rootFiles = fileManager.getRootDirs();
        }
        // Results arrive through the observers set up in observeMedia, which redraw whichever list
        // matches currentMode.
        mediaViewModel.loadImages();
        mediaViewModel.loadAudios();
        mediaViewModel.loadVideos();
        // loadDocuments() is only requested below Android 11. On 11 and later the docs tab shows the picker
        // button instead.
        if (!DeviceUtil.isAndroid11OrLater()) {
            mediaViewModel.loadDocuments();
        }
        updateTabState();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    if (pendingDialog != null && !getActivity().isFinishing()) {
                        pendingDialog.dismiss();
                    }
                    // On models whose name contains "9300", FindDeviceActivity is only started
                    // when appContext.getSocket() is null. Other models always start it, with request code
                    // 10.
                    if (Build.MODEL != null && Build.MODEL.contains("9300")) {
                        if (appContext.getSocket() == null) {
                            startActivityForResult(new Intent(getActivity(), FindDeviceActivity.class), 10);
                        } else {
                            return;
                        }

                    } else {
                        startActivityForResult(new Intent(getActivity(), FindDeviceActivity.class), 10);
                    }

                    break;
                case MODE_FOLDERS:
                    videoGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.GONE);
                    imageGrid.setVisibility(View.VISIBLE);
                    imageGrid.setNumColumns(2);
                    imageGrid.setAdapter(folderGridAdapter);
                    folderGridAdapter.setData(imageFolders);
                    break;
                case MODE_IMAGES:
                    videoGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.GONE);
                    imageGrid.setVisibility(View.VISIBLE);
                    imageGrid.setNumColumns(3);
                    imageGrid.setAdapter(imageGridAdapter);
                    imageGridAdapter.setData(images);
                    break;
                case MODE_AUDIO:
                    videoGrid.setVisibility(View.GONE);
                    imageGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    fileList.setAdapter(audioListAdapter);
                    audioListAdapter.setData(audios);
                    break;
                case MODE_VIDEO:
                    imageGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.VISIBLE);
                    videoGrid.setNumColumns(3);
                    // videoGrid keeps the adapter set in bindViews, so only its data is replaced.
                    videoGridAdapter.setData(videos);
                    break;
                case MODE_DOCS:
                    videoGrid.setVisibility(View.GONE);
                    imageGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    fileList.setAdapter(docListAdapter);
                    docListAdapter.setData(docs);
                    break;
                case MSG_SHOW_LOADING:
                    showLoading();
                    break;
                case MSG_HIDE_LOADING:
                    // The picker button is re-enabled before the dialog is dismissed, whether the
                    // save succeeded or failed.
                    docsPickerButton.setEnabled(true);
                    dismissLoading();
            }
        }
    };

    //设置标签点击事件
    public void setTabClickListeners() {
        audioTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        imagesTab.setOnClickListener(this);
        docsTab.setOnClickListener(this);
        imagesTab.setSelected(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

        // 应用上下文
        appContext=(ContextApp) getActivity().getApplication();
        // A single-worker pool, kept in a static field and replaced each time the view is created;
        // the one it replaces is shut down.
        if (PushFragment.threadPool != null) PushFragment.threadPool.shutdown();
        PushFragment.threadPool= Executors.newFixedThreadPool(1);
        rootView = inflater.inflate(R.layout.push_fragment, container, false);
        // Views are bound first because the observers and tab listeners set up next use them.
        bindViews();
        observeMedia();
        setTabClickListeners();
        return rootView;
    }

    @Override
    public void onProgress() {
        // Called by MediaFileSearcher as a search makes progress; it redraws the list for the
        // current mode. Images mode and directory mode are not redrawn.
        switch (currentMode) {
            case MODE_FOLDERS:
                showImageFolders();
                break;
            case MODE_IMAGES:
                break;
            case MODE_AUDIO:
                showAudios();
                break;
            case MODE_VIDEO:
                showVideos();
                break;
            case MODE_DOCS:
                showDocs();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                         String[] permissions,
                         int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the helper's own request code is acted on, and only a grant of every requested
        // permission triggers loadFiles.
        StoragePermissionHelper.onStoragePermissionResult(
                this, requestCode, grantResults);
    }

    //拦截按键信息
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        // Consumes every back key by returning true; any other key returns false and is passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentMode == MODE_IMAGES) {//图片模式返回到图片文件夹
                currentMode = MODE_FOLDERS;
                // Leaving an open folder redraws the folder grid from imageFolders, while
                // currentFiles is refilled with the searcher's folder list.
                currentFiles.clear();
                currentFiles.addAll(fileManager.getImageFolders());
                handler.sendEmptyMessage(MODE_FOLDERS);
            } else {
                // 如果当前路径是锁文件的话则返回上一级目录
                if (currentMode == MODE_NONE ) {
                    // An empty directory listing goes straight to the exit prompt. When the first
                    // entry is a ".#" file, back moves to its parent instead, and every other case
                    // in any mode falls through to the two-press exit.
                    if (currentFiles.size() < 1) {
                        handleBackPress();
                        return true;
                    }
                    File f = currentFiles.get(0);
                    if (f!=null && isLockFile(f)) {
                        openParentDirectory(f);
                        return true;
                    }
                }//其余的直接退出APP
                handleBackPress();
            }
            return true;
        }
        return false;
    }

    //列表单击事件
    public void onItemClicked(final int position) {
        if(ClickGuard.isFastClick()){//防止快速点击
            return;
        }
        // The position is resolved against the list for currentMode: directories open in place,
        // ".#" entries move up a level, and any other file is played.
        File f = getFileAt(position);
        if(f == null){
            Log.e("belnenex","cant get file!!!");
            return;
        }
        AppLog.debug("onclick " + f.getAbsolutePath() +" " + position);
        if (isLockFile(f)) {
            openParentDirectory(f);
            return;
        }

        if (f.isDirectory()) {
            loadDirectory(f);

        } else
        {
            playFile(position,f);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Halts any running search; onResume can start loading again through the permission
        // helper.
        stopFileLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When access is reported, the helper checks again: with READ_EXTERNAL_STORAGE held it
        // calls loadFiles, otherwise it requests the permission.
        if(StorageUtil.hasStorageAccess(getActivity())){
            StoragePermissionHelper.requestStoragePermission(this);
        }
    }

    // implements view.OnCLickListener start
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
            return;
        }

        // Tab ids map as follows: layout_image0 to audio, layout_image1 to folders, layout_image2
        // to video and layout_image3 to docs, each passed through switchMode.
        switch (v.getId()) {
            case R.id.layout_image0:
                switchMode(MODE_AUDIO);
                break;
            case R.id.layout_image1:
                switchMode(MODE_FOLDERS);
                break;
            case R.id.layout_image2:
                switchMode(MODE_VIDEO);
                break;
            case R.id.layout_image3:
                switchMode(MODE_DOCS);
                break;
            case R.id.btn_main_docs_picker:
                // The system document picker is limited to the listed word-processing,
                // presentation, spreadsheet and PDF MIME types, and its result arrives in
                // saveAndOpenUri.
                String[] mimeTypes = {
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/mspowerpoint",
                        "application/vnd.ms-powerpoint",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "application/pdf"
                };
                this.docsPicker.launch(mimeTypes);
                break;
        }
        // Runs after every tap that passes the fast-click check, the picker button included, so
        // the highlight follows currentMode.
        updateTabState();
    }
    // implements view.OnCLickListener End

    // implements AdapterView.OnItemClickListener start
    @Override
    public void onItemClick(android.widget.AdapterView<?> parent,
                                   View view, int position, long id) {

        // The file list and video grid resolve the position through getFileAt, while a tap on the
        // image grid is read according to whether the folder grid or an open folder is showing.
        switch (parent.getId()) {
            case R.id.file_list:
            case R.id.gridview_video:
                onItemClicked(position);
                break;
            case R.id.gridview:
                if(currentMode == MODE_FOLDERS){
                    ImageFolder folder = (ImageFolder)folderGridAdapter.getItem(position);
                    File selected = folder.getFile();
                    // Opening a folder copies its images, sorts them with MediaComparator and
                    // switches to the three-column grid. A service in this package is then started
                    // with the folder path under "dir".
                    images.clear();
                    images.addAll(folder.getImages());
                    Collections.sort(images,new MediaComparator());
                    showImages();
                    Intent startService = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
                    startService.setPackage(requireContext().getPackageName());
                    startService.putExtra("dir", selected.getAbsolutePath());
                    getActivity().startService(startService);
                }else if(currentMode == MODE_IMAGES){
                    ImageItem imgItem = (ImageItem) imageGridAdapter.getItem(position);
                    openImage(imgItem.getFile());
                }
                break;
            default:
                break;
        }

    }
    // implements AdapterView.OnItemClickListener End


    //  implements  listView scroll onscrollListener start
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                                int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            lastScrollPosition = fileList.getFirstVisiblePosition();
        }
    }
    // implements listView scroll onscrollListener end

    // implements AdapterView.OnItemLongClickListener  Start

    @Override
    public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view,
                                          int position, long id) {
        // Offers to save the pressed file; returning false when there is no file leaves the long
        // press unconsumed.
        File file=getFileAt(position);
        if(file==null){
            return false;
        }
        confirmSave(file);
        return true;
    }
    // implements AdapterView.OnItemLongClickListener  END
}
