/*
 * Builds device-wide lists of image folders, audio, video and documents on background threads and
 * publishes each list through its own LiveData. Each getter creates its LiveData on its first call
 * and starts the matching load. A load submits a task to a shared thread pool; the task runs a
 * query, sorts the result and posts it, then registers one content observer for that collection.
 * All loads share one ContentResolver, which the first load sets, and one main-looper Handler,
 * which is handed to each observer. onCleared unregisters the observers, drops the Handler's
 * pending messages and shuts the pool, so no load should start after it.
 */
package unnamed;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.zalletia.utils.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MediaViewModel extends AndroidViewModel {
    /**
     * Each LiveData stays null until its getter runs. The query methods post into it, so a load
     * must not run before the matching getter has created it.
     */
    private androidx.lifecycle.MutableLiveData<List<ImageFolder>> imageFolders;
    private androidx.lifecycle.MutableLiveData<List<AudioItem>> audios;
    private androidx.lifecycle.MutableLiveData<List<VideoItem>> videos;
    private androidx.lifecycle.MutableLiveData<List<DocumentItem>> documents;

    /**
     * The application context is kept rather than a screen's, because it outlives the view model;
     * queryVideos passes it to each item's loadDetails.
     */
    private Context context;
    /**
     * Set on the calling thread before a task is submitted, so the query on the worker thread
     * finds it non-null.
     */
    private ContentResolver contentResolver;
    /**
     * Each observer stays null until the first load of its kind finishes querying; the null check
     * in the load task keeps it to one registration.
     */
    private ContentObserver imageObserver;
    private ContentObserver audioObserver;
    private ContentObserver videoObserver;
    private ContentObserver documentObserver;

    private ExecutorService executor;
    private Handler mainHandler;

    public MediaViewModel(@NonNull Application application) {
        super(application);
        context = application.getApplicationContext();
        // A cached pool gives each submitted load its own thread when none is idle, so loads of
        // different kinds can run at the same time.
        executor = Executors.newCachedThreadPool();
        // Bound to the main looper, so observer callbacks arrive on the main thread; onCleared
        // empties its queue.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * check file extension
     *
     * @param file input file
     * @return return true if supported types
     */
    private boolean isDocumentFile(File file) {
        // The name is lowercased first, so "Report.PDF" becomes "report.pdf" and still matches.
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".pdf") ||
                fileName.endsWith(".doc") || fileName.endsWith(".docx") ||
                fileName.endsWith(".xls") || fileName.endsWith(".xlsx") ||
                fileName.endsWith(".ppt") || fileName.endsWith(".pptx") ||
                fileName.endsWith(".epub");
    }

    private String mimeTypeClause(String mimeType) {
        // For "application/pdf" this yields mime_type='application/pdf', a literal clause with no
        // selection arguments.
        return String.format("%1$s='%2$s'", MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
    }

    /**
     * list document files from the Downloads and Documents directories
     */
    private List<DocumentItem> listDocumentFiles() {
        List<DocumentItem> listFile = new ArrayList<>();
        // Only the top level of these two public directories is scanned; subdirectories are
        // skipped below and never entered.
        File[] files = new File[]{
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        };
        for (File file : files) {
            if (file.exists() && file.isDirectory()) {
                File[] auxFiles = file.listFiles();
                // listFiles returns null on an I/O error, so that case is treated like an empty
                // folder.
                if (auxFiles != null && auxFiles.length >= 1) {
                    for (File auxFile : auxFiles) {
                        // check if file, file not hidden and file end with document extension
                        if (!auxFile.isDirectory() && !auxFile.getName().startsWith(".") && isDocumentFile(auxFile)) {
                            listFile.add(new DocumentItem(auxFile));
                        }
                    }
                }
            }
        }
        return listFile;
    }

    private void queryAudios() {
        Cursor cursor;
        try {
            String[] args = new String[]{
                    String.valueOf(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS))
            };
            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.DURATION + " > ?", args, null);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        // If the query threw or returned no cursor, nothing is posted and observers keep the
        // previous list, or none at all.
        if (cursor == null) return;
        List<AudioItem> audioItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            AudioItem audioItem = new AudioItem(path);
            if (!audioItem.isValid()) continue;
            audioItem.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            audioItem.setDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
            // Duplicate detection uses AudioItem's equals and a linear scan, so each row costs
            // time in proportion to the list so far.
            if (audioItems.contains(audioItem)) continue;
            // The check is case-sensitive and has no dot, so "song.ogg" is dropped but "song.OGG"
            // is kept.
            if (audioItem.getPath().endsWith("ogg")) continue;
            audioItems.add(audioItem);
        }
        if (!cursor.isClosed()) cursor.close();
        Collections.sort(audioItems, new AudioComparator());

        // postValue is used because this runs on a worker thread; if several posts land before the
        // main thread runs, only the last is delivered.
        audios.postValue(audioItems);
    }

    private void queryDocuments() {
        List<DocumentItem> fileItems = new ArrayList<>();
        // When this check is true, a direct file scan replaces the MediaStore query, and that
        // branch always reaches the sort and post below.
        if (DeviceUtil.isAndroid11OrLater()) {
            fileItems.addAll(listDocumentFiles());
        } else {
            Cursor cursor;
            Uri uri = MediaStore.Files.getContentUri("external");

            // Eight equality clauses are ORed together. The list has no epub type, though the
            // file-scan branch accepts ".epub".
            String selection = mimeTypeClause("application/msword")
                    + " OR "
                    + mimeTypeClause("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                    + " OR "
                    + mimeTypeClause("application/vnd.ms-powerpoint")
                    + " OR "
                    + mimeTypeClause("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                    + " OR "
                    + mimeTypeClause("application/mspowerpoint")
                    + " OR "
                    + mimeTypeClause("application/vnd.ms-excel")
                    + " OR "
                    + mimeTypeClause("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    + " OR "
                    + mimeTypeClause("application/pdf");

            try {
                cursor = contentResolver.query(uri, null, selection, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                cursor = null;
            }
            // Returning here skips the sort and the post, so a failed query leaves the documents
            // list unchanged.
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                DocumentItem fileItem = new DocumentItem(path);
                if (!fileItem.isValid()) continue;
                if (fileItems.contains(fileItem)) continue;
                fileItems.add(fileItem);
            }
            if (!cursor.isClosed()) cursor.close();
        }
        Collections.sort(fileItems, new MediaComparator());

        documents.postValue(fileItems);
    }

    private void queryImageFolders() {
        String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
        };
        // Only images larger than 1024 bytes are selected.
        String[] selectionArgs = new String[]{
                String.valueOf(1024)
        };
        Cursor cursor;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Images.Media.SIZE + " >?", selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        if (cursor == null) return;
        List<ImageFolder> folderList = new ArrayList<>();
        HashMap<String, ImageFolder> hashMap = new HashMap<>();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            File file = new File(path);
            // Rows whose file no longer exists on disk are dropped.
            if (!file.exists()) continue;
            File folder = file.getParentFile();
            if (!folder.exists()) continue;
            ImageItem imageItem = new ImageItem(file);
            // Images are grouped by the absolute path of their parent directory. For rows /a/x.jpg
            // then /a/y.jpg this gives one folder /a with images [x, y], and x.jpg becomes its
            // cover because it was seen first.
            if (hashMap.containsKey(folder.getAbsolutePath())) {
                ImageFolder aFolder = hashMap.get(folder.getAbsolutePath());
                ArrayList<ImageItem> imageItems = aFolder.getImages();
                imageItems.add(imageItem);
                aFolder.setImages(imageItems);
                hashMap.put(folder.getAbsolutePath(), aFolder);
            } else {
                String coverPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                ImageFolder aFolder = new ImageFolder(file.getParentFile());
                aFolder.setCoverPath(coverPath);
                aFolder.getImages().add(imageItem);
                hashMap.put(file.getParentFile().getAbsolutePath(), aFolder);
            }
        }
        if (!cursor.isClosed()) cursor.close();
        // HashMap order is unspecified, so the sort is what fixes the order of the posted folders.
        folderList.addAll(hashMap.values());
        Collections.sort(folderList, new FolderComparator());
        imageFolders.postValue(folderList);
    }

    private void queryVideos() {
        Cursor cursor;
        try {
            String[] args = new String[]{
                    String.valueOf(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS))
            };
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Video.Media.DURATION + " > ?", args, null);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        if (cursor == null) return;
        List<VideoItem> videoItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            VideoItem videoItem = new VideoItem(path);
            if (!videoItem.isValid()) continue;
            videoItem.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            videoItem.setDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
            // Details are loaded for every valid row before the duplicate check, on the worker
            // thread.
            videoItem.loadDetails(context);
            if (videoItems.contains(videoItem)) continue;
            videoItems.add(videoItem);
        }
        if (!cursor.isClosed()) cursor.close();
        Collections.sort(videoItems, new MediaComparator());

        videos.postValue(videoItems);
    }

    /**
     * Only the first call creates the LiveData and starts a load; later calls return the same
     * instance without reloading.
     */
    public androidx.lifecycle.MutableLiveData<List<ImageFolder>> getImageFolders() {
        if (imageFolders == null) {
            imageFolders = new androidx.lifecycle.MutableLiveData<>();
            loadImages();
        }
        return imageFolders;
    }

    public androidx.lifecycle.MutableLiveData<List<AudioItem>> getAudios() {
        if (audios == null) {
            audios = new androidx.lifecycle.MutableLiveData<>();
            loadAudios();
        }
        return audios;
    }

    public androidx.lifecycle.MutableLiveData<List<DocumentItem>> getDocuments() {
        if (documents == null) {
            documents = new androidx.lifecycle.MutableLiveData<>();
            loadDocuments();
        }
        return documents;
    }

    public androidx.lifecycle.MutableLiveData<List<VideoItem>> getVideos() {
        if (videos == null) {
            videos = new androidx.lifecycle.MutableLiveData<>();
            loadVideos();
        }
        return videos;
    }

    /**
     * Can be called again to refresh. Each call submits a new query, while the observer is
     * registered only once.
     */
    public void loadImages() {
        if (contentResolver == null) {
            contentResolver = getApplication().getContentResolver();
        }
        executor.execute(() -> {
            queryImageFolders();
            if (imageObserver == null) {
                imageObserver = new ImageObserver(this, mainHandler);
                // With notifyForDescendants set to true, changes to single-item URIs under the
                // collection also notify the observer.
                getApplication().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
            }
        });
    }

    public void loadAudios() {
        if (contentResolver == null) {
            contentResolver = getApplication().getContentResolver();
        }
        executor.execute(() -> {
            queryAudios();
            if (audioObserver == null) {
                audioObserver = new AudioObserver(this, mainHandler);
                getApplication().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);
            }
        });
    }

    public void loadDocuments() {
        if (contentResolver == null) {
            contentResolver = getApplication().getContentResolver();
        }
        executor.execute(() -> {
            queryDocuments();
            if (documentObserver == null) {
                documentObserver = new DocumentObserver(this, mainHandler);
                // This is the same collection URI that queryDocuments queries on the MediaStore
                // path.
                Uri uri = MediaStore.Files.getContentUri("external");
                getApplication().getContentResolver().registerContentObserver(uri, true, documentObserver);
            }
        });
    }

    public void loadVideos() {
        if (contentResolver == null) {
            contentResolver = getApplication().getContentResolver();
        }
        executor.execute(() -> {
            queryVideos();
            if (videoObserver == null) {
                videoObserver = new VideoObserver(this, mainHandler);
                getApplication().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
            }
        });
    }

    /**
     * The screen is gone for good: the observers are unregistered, changes they already posted are
     * dropped, and the executor takes no more loads.
     */
    @Override
    protected void onCleared() {
        ContentResolver resolver = getApplication().getContentResolver();
        // Kinds that were never loaded still have null observers, which are skipped.
        for (ContentObserver observer : new ContentObserver[]{imageObserver, audioObserver, videoObserver, documentObserver}) {
            if (observer != null) resolver.unregisterContentObserver(observer);
        }
        // Passing null removes every pending callback and message on this Handler, including
        // observer callbacks it has not yet run.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdown lets running queries finish, but any later execute call on the pool throws
        // RejectedExecutionException.
        executor.shutdown();
    }
}
