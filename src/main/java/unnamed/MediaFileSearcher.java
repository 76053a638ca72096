/*
 * Scans the storage roots on a background thread and sorts every file it meets into image folders,
 * audio, video, documents or APKs. The walk goes depth first and skips some directory names, and
 * the lists are sorted once the walk is done. A single shared instance holds the result lists, and
 * the getters hand out those same lists, not copies. Calls to startSearch replace any running
 * scan, and the listener hears progress through a Handler at most about once a second, plus once
 * at the end. listVisibleFiles separately lists one directory for browsing.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalletia.push.FileInfoUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MediaFileSearcher
{
	/**
	 * onProgress runs on the Handler's thread, never on the scan thread.
	 */
	public interface SearchListener
	{
		void onProgress();

	}

	/**
	 * volatile is needed for the double-checked locking in getInstance.
	 */
	private static volatile MediaFileSearcher instance;

	private ArrayList <File> storageRoots; 
	/**
	 * These are compile-time constants, which is what lets them serve as case labels in the
	 * comparators.
	 */
	private final int sortByName=1;
	private final int sortByTime=2;
	private final int sortBySize=3;
	private SearchListener listener;
	private SearchThread searchThread = null;
	private ArrayList <File> imageFolders = new ArrayList <File> ();
	/**
	 * Keyed by the parent path string from getParent(), so getFolderImages only finds a folder
	 * whose getPath() gives exactly the same string.
	 */
	private HashMap <String,ArrayList<File>> folderImages=new HashMap <String,ArrayList<File>> ();
	private String cameraPath="/DCIM/Camera";
	
	

	public MediaFileSearcher(Context context)
	{
		storageRoots=StorageConfig.getStorageRoots(context);
	}

	/**
	 * The context is only used on the first call; later calls ignore it.
	 */
	public static MediaFileSearcher getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (MediaFileSearcher.class)
			{
				if (instance == null)
				{
					instance = new MediaFileSearcher(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Directories come before files, then entries are ordered by type; any exception while sorting
	 * is printed and swallowed.
	 */
	private void sortFiles(List <File> fileList, final int type)
	{
		try
		{
			Collections.sort(fileList, new Comparator <File>() {
					@Override
					public int compare(File p1, File p2)
					{
						if (p1.isDirectory() && p2.isFile())
							return -1;

						if (p1.isFile() && p2.isDirectory())
							return 1;

						switch (type)
						{
							case sortByName:
								return Collator.getInstance(Locale.ENGLISH).compare(p1.getName(), p2.getName());
							case sortBySize: 
								
								long l=p1.getTotalSpace()- p2.getTotalSpace();
								if(l<=0)
									return 0;
								else return 1;
							 
							case sortByTime:
								// Newest first: with p1 modified at 200 and p2 at 100,
								// Long.compare(100, 200) is -1, so p1 comes first.
								return Long.compare(p2.lastModified(), p1.lastModified());
							default:
								return 0;
						}
					}
				});
		}
		catch (Exception e)
		{e.printStackTrace();}
	}

	private long lastNotifyTime=0;
	/**
	 * With the last send at 5000 ms, a call at 5800 is dropped and a call at 6001 sends; finish
	 * always sends.
	 */
	private void notifyProgress(boolean finish)
	{if(System.currentTimeMillis()-lastNotifyTime>1000||finish){
		handler.sendEmptyMessage(1);
		lastNotifyTime=System.currentTimeMillis();}
	}
	/**
	 * Built during construction, so the no-argument Handler binds to the looper of the thread that
	 * created the searcher.
	 */
	private Handler handler =new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
				if(listener!=null)
					listener.onProgress();
			}
		}
	};
	private boolean isApk(File file)
	{
		if (file.getAbsolutePath().toLowerCase().endsWith(".apk"))
			return true;
		return false;
	}
	/**
	 * Any name starting with a dot is ignored; the other names match case-insensitively. Only
	 * directory names are tested here.
	 */
	private boolean isIgnoredName(String name)
	{
		if (name.equals(".") || name.equals("..")||name.equalsIgnoreCase("Android")||
			name.equalsIgnoreCase("LOST.DIR")||name.equalsIgnoreCase("tencentmapsdk")||name.equalsIgnoreCase("taobao")
			||name.equalsIgnoreCase("alipay")||name.equalsIgnoreCase("navione")||name.equalsIgnoreCase("picstore") 
			||name.equalsIgnoreCase("qzone")||name.equalsIgnoreCase("__MACOSX")||name.equalsIgnoreCase("brut.googlemaps")
			||name.startsWith("."))
			return true;
		return false;
	}
	/**
	 * Works like sortFiles, but folders whose path contains cameraPath anywhere go ahead of all
	 * the others, and names use a Chinese collator.
	 */
	private void sortFolders(List <File> fileList, final int type)
	{
		try
		{
			Collections.sort(fileList, new Comparator <File>() {
					@Override
					public int compare(File p1, File p2)
					{
						if (p1.isDirectory() && p2.isFile())
							return -1;

						if (p1.isFile() && p2.isDirectory())
							return 1;

						if(p1.getAbsolutePath().contains(cameraPath)&&!p2.getAbsolutePath().contains(cameraPath))
							return -1;
						if(p2.getAbsolutePath().contains(cameraPath)&&!p1.getAbsolutePath().contains(cameraPath))
							return 1;

						switch (type)
						{
							case sortByName:
								return Collator.getInstance(Locale.CHINA).compare(p1.getName(), p2.getName());
							case sortBySize:  

								long l=p1.getTotalSpace()- p2.getTotalSpace();
								if(l<=0)
									return 0;
								else return 1;

							case sortByTime:
								return Long.compare(p2.lastModified(), p1.lastModified());
							default:
								return 0;
						}
					}
				});
		}
		catch (Exception e)
		{e.printStackTrace();}
	}
	/**
	 * The MIME type comes from FileInfoUtil, and only its prefix is checked.
	 */
	private boolean isAudio(File file)
	{
		String type = FileInfoUtil.getMimeType(file.getAbsolutePath());
		if(type.startsWith("audio/"))	
			return true;
		return false;
	}

	/**
	 * Matched by extension after lowercasing, so "A.PDF" counts.
	 */
	private boolean isDocument(File file)
	{
		String name = file.getName().toLowerCase();
		if (name.endsWith(".pdf")|| name.endsWith(".doc")|| name.endsWith(".docx")
			|| name.endsWith(".xls")||name.endsWith(".xlsx")|| name.endsWith(".ppt")|| name.endsWith(".pptx")||name.endsWith(".epub"))													 
			return true;

		return false;
	}

	public boolean isImage(File file)
	{
		String type = FileInfoUtil.getMimeType(file.getAbsolutePath());
		if(type.startsWith("image/"))	
			return true;

		return false;
	}

	private boolean isVideo(File file)
	{
		String type = FileInfoUtil.getMimeType(file.getAbsolutePath());
		if(type.startsWith("video/"))	
			return true;

		return false;
	}

	private List <File> audioFiles=new ArrayList<File>();
	private List <File> videoFiles=new ArrayList<File>();
	private List <File> documentFiles=new ArrayList<File>();
	private List <File> apkFiles=new ArrayList<File>();
	/**
	 * Each directory's images are gathered in a local list and stored only if at least one was
	 * found; subdirectories are scanned fully before the next sibling.
	 */
	private void scanDirectory(File dir)
	{
		// listFiles gives null when the directory can't be read.
		File[] fs = dir.listFiles();
		ArrayList <File> tmpImageFiles=new ArrayList<File>();
		File lastImage=null;
		
		if(fs==null) {
			AppLog.debug("listFiles fs is null!!!");
			return;
		}
		
		for (File f:fs){
			if(!running) break;
			if (f.isDirectory())
			{
				if(isIgnoredName(f.getName()))continue;
				scanDirectory(f);
			}
			else
			{
				// This check sits outside the else-if chain and runs before the path test below,
				// so documents are recorded even in folders whose scan stops there.
				if (isDocument(f))
					this.documentFiles.add(f);
				// stop scanning this folder at the first file under /tencent/
				if(f.getAbsolutePath().contains("/tencent/"))
				{	return;}
				// The first match wins, in the order image, audio, video, APK.
				if (isImage(f))
				{
					tmpImageFiles.add(f);
					lastImage=f;
				}
				else if (isAudio(f))
				{
					AppLog.debug("isaduio "+f.getName());
					this.audioFiles.add(f);
				}
				else if (isVideo(f))
				{
					AppLog.debug("isvideo "+f.getName());
					this.videoFiles.add(f);
				}
				else if (isApk(f))
				{
					this.apkFiles.add(f);
				}
			}
			// Called for every entry, directories included, but the throttle limits the messages
			// actually sent.
			notifyProgress(false);
		}
		// Images are sorted newest first; the folder itself is sorted later in run.
		if(lastImage!=null){
			imageFolders.add(lastImage.getParentFile());
			sortFiles(tmpImageFiles,sortByTime);
			folderImages.put(lastImage.getParent(),tmpImageFiles);
		}
	}
	/**
	 * Even when stopped early, the thread still sorts whatever it collected and sends the final
	 * notify.
	 */
	class SearchThread extends Thread 
	{

		@Override
		public void run()
		{
			AppLog.info("search start");

			for(File rootFile:storageRoots)
			{
				AppLog.info("rootFiles path="+rootFile.getAbsolutePath());
				scanDirectory(rootFile);
			}
			sortFolders(imageFolders, sortByTime);
			sortFiles(audioFiles, sortByName);
			sortFiles(videoFiles, sortByName);
			sortFiles(documentFiles, sortByName);
			sortFiles(apkFiles, sortByName);

			// Cleared before the final notify, so the listener sees isSearching() false at the
			// end.
			running=false;
			notifyProgress(true);
			AppLog.debug("search over");
		}

	}

	/**
	 * The lists are cleared in place, so lists held by callers are emptied too.
	 */
	public void clearResults()
	{
		imageFolders.clear();
		folderImages.clear();
		documentFiles.clear();
		videoFiles.clear();
		audioFiles.clear();
		apkFiles.clear();
	}

	public void startSearch(SearchListener listener)
	{
		// A scan still running is stopped and waited for, so no two threads fill the lists. The
		// lists are cleared in place, so lists handed out earlier by the getters are emptied as well.
		SearchThread previous = searchThread;
		stopSearch();
		if (previous != null)
			try { previous.join(); } catch (InterruptedException e) { }
		clearResults();
		this.listener = listener;
		// Set before start() so that isSearching() is true at once.
		running = true;
		searchThread = new SearchThread();
		searchThread.start();
	}

	/**
	 * volatile so the scan thread sees stopSearch's write and leaves its loop.
	 */
	private volatile boolean running=false;
	public boolean isSearching()
	{
		return running&&searchThread != null;
	}
	
	/**
	 * Only raises the stop flag; the thread ends on its own after its next entry check.
	 */
	public void stopSearch()
	{
		if (searchThread != null)
		{running=false;
			searchThread = null;
		}
	}

	public ArrayList <File> getImageFolders()
	{
		return imageFolders;
	}

	/**
	 * Returns null for a folder that holds no images from the last scan.
	 */
	public ArrayList<File> getFolderImages(File file)
	{
		return folderImages.get(file.getPath());
	}

	public List <File> getAudioFiles()
	{
		return audioFiles;
	}

	public List <File> getVideoFiles()
	{
		return videoFiles;
	}

	public List <File> getDocumentFiles()
	{
		return documentFiles;
	}

	public List <File> getApkFiles()
	{
		return apkFiles;
	}

	public ArrayList <File> getRootDirs()
	{
		return storageRoots;
	}

	public boolean isStorageRoot(File file)
	{
		// With several roots, a file counts as a root when it is the parent of one of them (roots
		// /storage/a and /storage/b make /storage a root); with a single root it must equal that
		// root.
		if(storageRoots.size()>1){
		for(File f:storageRoots)
		{
			if(f.getParentFile().getAbsolutePath().equals(file.getAbsolutePath())) 
				return true;
		}}else{
			for(File f:storageRoots)
			{
				if(f.getAbsolutePath().equals(file.getAbsolutePath())) 
					return true;
			}
		}
		return false;

	}
	private final int sortMode=sortByName;
	/**
	 * Hidden entries and APKs are left out. For a directory that is not a root, a ".#" entry under
	 * the parent path is added too; it doesn't exist on disk, so the directory/file split leaves
	 * it alone and it is placed by name.
	 */
	public ArrayList <File> listVisibleFiles(File file){
		ArrayList <File> visibleFiles=new ArrayList<File>();
		if(!isStorageRoot(file))
			visibleFiles.add(new File(file.getParent()+"/.#"));
		File[] fs = file.listFiles();
		if (fs != null)
		{
			for (File f:fs)
			{
				if (f.getName().startsWith(".")||isApk(f)) 
					continue;

				visibleFiles.add(f);
			}
		}
		sortFiles(visibleFiles, sortMode);
		return visibleFiles;
	}
}
