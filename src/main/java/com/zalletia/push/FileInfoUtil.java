/*
 * Maps a path to a MIME type by the extension of its last name segment, matching
 * case-insensitively against a fixed table. Anything unknown falls back to a generic binary type.
 * The table is filled once when the class loads and is only read after that.
 */
package com.zalletia.push;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types by file extension, for the open and save commands and for the web server.
 */
public class FileInfoUtil {
    private static final String DEFAULT_TYPE = "application/octet-stream";
    private static final HashMap<String, String> TYPES = new HashMap<>();

    static {
        // images
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        // audio
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("aac", "audio/aac");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("flac", "audio/flac");
        TYPES.put("ape", "audio/x-ape");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("wav", "audio/x-wav");
        // video
        TYPES.put("mp4", "video/mp4");
        TYPES.put("mkv", "video/x-matroska");
        TYPES.put("3gp", "video/3gpp");
        // Both spellings of the extension map to the same type.
        TYPES.put("3gpp", "video/3gpp");
        TYPES.put("flv", "video/x-flv");
        TYPES.put("mov", "video/quicktime");
        TYPES.put("rmvb", "video/vnd.rn-realvideo");
        TYPES.put("avi", "video/x-msvideo");
        // documents
        TYPES.put("pdf", "application/pdf");
        TYPES.put("doc", "application/msword");
        TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        TYPES.put("xls", "application/vnd.ms-excel");
        TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        TYPES.put("ppt", "application/vnd.ms-powerpoint");
        TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        TYPES.put("epub", "application/epub+zip");
        TYPES.put("txt", "text/plain");
        TYPES.put("apk", "application/vnd.android.package-archive");
    }

    private FileInfoUtil() {
    }

    /**
     * The type of the file's extension, ignoring case; application/octet-stream for a name with
     * no known extension. Never null.
     */
    public static String getMimeType(String path) {
        // Only the text after the last '/' is examined, so a dot in a folder name never counts. A
        // path with no '/' gives -1 + 1 = 0, which keeps the whole string. The English locale
        // keeps lowercasing the same on every device locale. Example: "/sdcard/Movies/Trip.MKV"
        // becomes "trip.mkv".
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ENGLISH);
        int dot = name.lastIndexOf('.');
        // Only the last extension is used: "trip.mkv" gives "mkv" and so "video/x-matroska".
        // "a.tar.gz" gives "gz", which is not in the table. "file." gives an empty key. Both of
        // those return the default.
        String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1));
        return type == null ? DEFAULT_TYPE : type;
    }
}
