/*
 * Decodes image files into bitmaps, shrinking large ones toward a target size, and writes JPEG or
 * PNG copies into cache folders under a storage root. One lazily created instance holds the first
 * Context and its ContentResolver. On API 30 and later decodeScaled opens files through that
 * resolver, otherwise it decodes straight from the path. The three cache methods name the copy
 * after the source path, skip work when that copy exists, decode through decodeScaled or
 * decodeBitmap, compress at quality 85, recycle the bitmap and delete a partly written copy on
 * failure.
 */
package com.zalletia.belnenex;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import unnamed.StorageConfig;

public class BitmapHelper {
    private Context context;
    /**
     * Created on the first getInstance call; later calls return it and ignore their Context
     * argument.
     */
    private static BitmapHelper instance;
    private final boolean isScopedStorage;
    private ContentResolver contentResolver;
    private BitmapHelper(Context context) {
        this.context=context;
        this.isScopedStorage = Build.VERSION.SDK_INT>=30;
        contentResolver=context.getContentResolver();
    }

    public static BitmapHelper getInstance(Context context){
        if (instance==null){
            instance=new BitmapHelper(context);
        }
        return instance;
    }

    /**
     * Read once when the class loads; the cache methods strip this prefix from source paths, and
     * cacheOriginal also writes under it.
     */
    private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * decode bitmap with a file path.
     *
     * @param path file path
     * @return decoded bitmap
     */
    public Bitmap decodeBitmap(String path) {
        // Uses a 480 by 320 target, so cacheOriginal stores this reduced size for large files.
        return decodeScaled(path, 480, 320);
    }

    /**
     * This function takes an image path and the desired width/height,
     * decodes it and returns the bitmap, scaled down when the file is larger than 640 KB
     *
     * @param path        The image path
     * @param scaleWidth  The desired width
     * @param scaleHeight The desired height
     * @return the decoded bitmap
     */
    public Bitmap decodeScaled(String path, int scaleWidth, int scaleHeight) {
        final int MAX_FILE_SIZE = 640 * 1024;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        Bitmap bm;
        // The scoped path opens a file Uri through the resolver; if opening fails, the stack trace
        // is printed and decoding goes on with a null stream.
        if (isScopedStorage) {
            InputStream is = null;
            try {
                is = contentResolver.openInputStream(Uri.fromFile(new File(path)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            bm = BitmapFactory.decodeStream(is,null, opt);
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            bm = BitmapFactory.decodeFile(path, opt);
        }

        int height = opt.outHeight; // 得到图片的实际高度
        int width = opt.outWidth; // 得到图片的实际宽度
        // Integer division truncates each ratio; e.g. a 4000 by 3000 image with a 1920 by 1080
        // target gives widthRatio 4000/1920 = 2 and heightRatio 3000/1080 = 2.
        int heightRatio = (int) Math.ceil(height / scaleHeight);
        int widthRatio = (int) Math.ceil(width / scaleWidth);

        int bWidth = 1;
        int bHeight = 1;

        // The larger ratio divides both sides to keep the aspect ratio, so the example becomes
        // 2000 by 1500; when neither ratio exceeds 1 the original size is kept.
        if (heightRatio > 1 || widthRatio > 1) {
            bWidth = Math.max(heightRatio, widthRatio);
            bHeight = bWidth;
            bWidth = width / bWidth;
            bHeight = height / bHeight;
        } else {
            bWidth = width;
            bHeight = height;
        }

        // 创建一个 bWidth * bHeight的Bitmap
        File f = new File(path);

        // A file that did not decode has no bitmap to scale.
        if (bm != null && f.length() > MAX_FILE_SIZE) {
            // Only files over 655,360 bytes are resized; smaller files return the full decoded
            // bitmap whatever its pixel size.
            bm = Bitmap.createScaledBitmap(bm, bWidth, bHeight, true);

        }

        return bm;
    }

    /**
     * Above API 29 the folder sits under StorageConfig.storageRoot, but the name still strips
     * storageRoot; e.g. storageRoot + "/DCIM/a.jpg" is cached as "$DCIM$a.jpg" in
     * .esharecache/1080p.
     */
    public void cacheAt1080p(File file){
        String root;
        if (Build.VERSION.SDK_INT>29){
            root= StorageConfig.storageRoot;
        }else {
            root= storageRoot;
        }
        File cF = new File(root + "/.esharecache/1080p/");
        if (!cF.exists()) cF.mkdirs();
        File cachedFile = new File(root + "/.esharecache/1080p/" +
                file.getAbsolutePath().replace(storageRoot,"").replace("/","$"));
        // An existing copy is never refreshed, even if the source has changed since.
        if (cachedFile.exists()) return;
        Bitmap bitmap = null;
        bitmap=this.decodeScaled(file.getAbsolutePath(),1920,1080);
        file.getName().toLowerCase();
        try {
            // Output is JPEG here whatever the source format.
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if(bitmap!=null && format!=null){
                FileOutputStream fos = new FileOutputStream(cachedFile);
                try {
                    bitmap.compress(format, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            if(bitmap!=null && !bitmap.isRecycled()){
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            // Any exception, including one from writing or closing the stream, deletes the
            // possibly partial copy so the exists check above does not treat it as done.
            cachedFile.delete();
            e.printStackTrace();
        }
    }


	/**
	 * Two passes: the first, with inJustDecodeBounds, reads only the size; the second decodes with
	 * a sample size from integer ratios to 1920 by 1280. E.g. 4000 by 3000 gives 4000/1920 = 2 and
	 * 3000/1280 = 2, so inSampleSize is 2; ratios of 1 or less keep 1.
	 */
	public Bitmap decodeSampled(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 1;
		BitmapFactory.decodeFile(path, opt);
		int outHeight = opt.outHeight; // 得到图片的实际高度
		int outWidth = opt.outWidth; // 得到图片的实际宽度
		
		int heightScale = (int)Math.ceil(outHeight/1280);
		int widthScale = (int)Math.ceil(outWidth/1920);
		
		int finalScale = 1;
		if (heightScale>1||widthScale>1){
			finalScale = (heightScale>widthScale)?heightScale : widthScale;
			
		}
		
		opt.inSampleSize = finalScale;
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opt);
	}

    /**
     * Writes under storageRoot with no API check, directly in .esharecache; a name ending in
     * anything but jpg, jpeg or png is decoded but nothing is written.
     */
    public void cacheOriginal(File file){
        File cF = new File(storageRoot + "/.esharecache/");
        if (!cF.exists()) cF.mkdirs();
        File cachedFile = new File(storageRoot + "/.esharecache/" +
                file.getAbsolutePath().replace(storageRoot,"").replace("/","$"));
        if (cachedFile.exists()) return;
        Bitmap bitmap = null;
        bitmap=this.decodeBitmap(file.getAbsolutePath());
        String fileName = file.getName().toLowerCase();
        Bitmap.CompressFormat format=null;
        try {
            // Matching uses the lowercased name's ending, so PHOTO.JPG counts as JPEG.
            if(fileName.endsWith("jpg") || fileName.endsWith("jpeg")){
                format = Bitmap.CompressFormat.JPEG;
            }else if(fileName.endsWith("png")){
                format = Bitmap.CompressFormat.PNG;
            }
            if(bitmap!=null && format!=null){
                FileOutputStream fos = new FileOutputStream(cachedFile);
                try {
                    bitmap.compress(format, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            // The bitmap is not returned, so it is recycled right after writing to free its pixel
            // memory.
            if(bitmap!=null && !bitmap.isRecycled()){
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            cachedFile.delete();
            e.printStackTrace();
        }
    }


    /**
     * Same steps as cacheAt1080p with a 1280 by 720 target and the 720p folder.
     */
    public void cacheAt720p(File file) {
        String root;
        if (Build.VERSION.SDK_INT>29){
            root= StorageConfig.storageRoot;
        }else {
            root= storageRoot;
        }
        File cF = new File(root + "/.esharecache/720p/");
        if (!cF.exists()) cF.mkdirs();
        File cachedFile = new File(root + "/.esharecache/720p/" +
                file.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
        if (cachedFile.exists()) return;
        Bitmap bitmap = null;
        bitmap = this.decodeScaled(file.getAbsolutePath(), 1280, 720);
        file.getName().toLowerCase(Locale.ENGLISH);
        try {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (bitmap != null && format != null) {
                FileOutputStream fos = new FileOutputStream(cachedFile);
                try {
                    bitmap.compress(format, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            cachedFile.delete();
            e.printStackTrace();
        }
    }
}
