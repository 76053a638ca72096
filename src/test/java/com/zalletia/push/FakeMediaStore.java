package com.zalletia.push;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stands in for the host's MediaStore (authority "media") in tests: answers queries of
 * content://media/external/{images,audio,video}/media from the files a test adds,
 * with the size and duration conditions that MediaStore applies, and nothing while the app lacks
 * the storage permission. Under any other authority it stands in for a document provider and
 * names the document by the URI's last segment.
 */
public class FakeMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DURATION};
    private static final List<Object[]> ROWS = new ArrayList<>();

    /** kind: "images", "audio" or "video" (the URI segment after "external"). */
    public static void add(String kind, File file, long durationMs) {
        ROWS.add(new Object[]{kind, file, durationMs});
    }

    public static void clear() {
        ROWS.clear();
    }

    /** Writes a JPEG of random pixels (so it does not compress small). */
    public static File writeImage(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        int[] pixels = new int[width * height];
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes size random bytes. */
    public static File writeBytes(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (!uri.getAuthority().equals("media")) {
            MatrixCursor named = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            named.addRow(new Object[]{uri.getLastPathSegment()});
            return named;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return cursor;
        }
        String kind = uri.getPathSegments().get(1);
        int id = 0;
        for (Object[] row : ROWS) {
            File file = (File) row[1];
            long duration = (Long) row[2];
            if (!row[0].equals(kind)) continue;
            // "duration > ?" and "_size >?" as MediaStore would apply them
            if (selection != null && selection.startsWith(MediaStore.MediaColumns.DURATION)
                    && duration <= Long.parseLong(args[0])) continue;
            if (selection != null && selection.startsWith(MediaStore.MediaColumns.SIZE)
                    && file.length() <= Long.parseLong(args[0])) continue;
            cursor.addRow(new Object[]{++id, file.getAbsolutePath(), file.getName(), file.length(),
                    FileInfoUtil.getMimeType(file.getName()), file.lastModified() / 1000, duration});
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
