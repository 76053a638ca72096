/*
 * Copies data behind a content Uri into StorageConfig.saveDirectory, naming the file after the
 * provider's display name, and reports the outcome through FileCallback. saveUriToFile resolves
 * the name and opens the input stream on the caller's thread, then hands the stream to
 * writeStreamToFile, which copies it on a new thread. An open failure calls onError synchronously
 * on the caller's thread, while copy results arrive later on the worker thread. Separately,
 * copyFile does a blocking file-to-file copy, and the remaining helpers give a lowercase extension
 * and request a media scan.
 */
package com.zalletia.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StorageConfig;

public class FileUtil {
    private final static String logTag = "c";
    /*
    *  获取文件扩展名
    * */
    public static String getFileExtension(File f) {
        // Lowercased, and only the text after the last dot is kept: "Photo.JPG" gives "jpg",
        // "a.tar.gz" gives "gz", and "README" or "name." gives "".
        String name = f.getName().toLowerCase();
        if (!name.contains(".")) {
            return "";
        }
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public static void saveUriToFile(Context context, Uri uri, FileCallback fileCallback) {
        // 创建默认的文件名
        String fileName = "default_file_name";
        // If the query returns null or has no rows, the calls below throw, the catch logs it, and
        // fileName keeps its default value.
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            /*
             * Get the column indexes of the data in the Cursor,
             * move to the first row in the Cursor, get the data,
             * and display it.
             */
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            returnCursor.moveToFirst();
            fileName = returnCursor.getString(nameIndex);
            Log.d(logTag, "file name : " + fileName);
        } catch (Exception e) {
            Log.e(logTag, "error: " + e);
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        // Keeps only the last path segment, so a provider name like "../../x.txt" becomes "x.txt"
        // and stays inside saveDirectory. Null, empty, "." and ".." become the default name.
        fileName = toBaseFileName(fileName);
        String fullPathFileName = String.format(StorageConfig.saveDirectory + "/%s", fileName);
        File destFile = new File(fullPathFileName);

        try {
            // A missing or unreadable Uri throws here, before any thread starts, so onError runs
            // synchronously on the caller's thread.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            writeStreamToFile(inputStream, destFile, fileCallback);
        } catch (FileNotFoundException | SecurityException e) {
            e.printStackTrace();
            fileCallback.onError(e);
        }
    }
    /**
     * File.getName() keeps only the text after the last separator, so a name with directories
     * keeps just its final part.
     */
    private static String toBaseFileName(String name) {
        if (name == null) {
            return "default_file_name";
        }
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return "default_file_name";
        }
        return base;
    }

    /*
    *  通知系统扫描文件
    * */
    public static void scanMediaFile(Context context, File destFile) {
        // Asks the media scanner to index destFile so it becomes visible to media queries.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(destFile);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /*
    *  数据流写入文件
    * */
    private static void writeStreamToFile(InputStream stream, File destinationFile, FileCallback fileCallback) {
        // A new thread for each call; both callbacks run on that thread, so any UI work inside
        // them must be posted to the main thread.
        new Thread(() -> {
            FileOutputStream output = null;
            Exception error = null;
            try {
                // An existing file with the same name is replaced, so saving two Uris with the
                // same display name keeps only the later one.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
                output = new FileOutputStream(destinationFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = stream.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                }
            } catch (Exception ex) {
                error = ex;
                ex.printStackTrace();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    // The input stream is closed here, so it belongs to this method once passed
                    // in; a close failure is only logged and never reaches the callback.
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reported only after both streams are closed, so onSuccess always sees a fully
            // written file; any exception during open, read or write instead goes to onError.
            if (error == null) {
                fileCallback.onSuccess(destinationFile);
            } else {
                fileCallback.onError(error);
            }
        }).start();
    }

    /*
    *  拷贝文件
    * */
    public static boolean copyFile(File sourceFile, File targetFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exactly one method is called per saveUriToFile call, on the thread described where it is
     * invoked.
     */
    public interface FileCallback {
        void onSuccess(File file);
        void onError(Exception e);
    }
}
