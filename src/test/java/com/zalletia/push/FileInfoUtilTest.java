/*
 * Checks that FileInfoUtil.getMimeType maps a path or bare name to a MIME type by its last
 * extension, and that every extension in a fixed list maps to a type of the expected top-level
 * kind.
 */
package com.zalletia.push;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FileInfoUtilTest {

    @Test
    public void typeFollowsTheExtensionOfTheName() {
        // The upper-case JPG still maps to image/jpeg, so the extension is matched without regard
        // to case.
        assertEquals("image/jpeg", FileInfoUtil.getMimeType("/sd/DCIM/Camera/IMG_1.JPG"));
        assertEquals("audio/mpeg", FileInfoUtil.getMimeType("/sd/Music/a song.mp3"));
        assertEquals("video/x-matroska", FileInfoUtil.getMimeType("film.mkv"));
        // Only the part after the last dot counts, so "report.v2.pdf" is a PDF.
        assertEquals("application/pdf", FileInfoUtil.getMimeType("/sd/Download/report.v2.pdf"));
        assertEquals("application/vnd.openxmlformats-officedocument.presentationml.presentation",
                FileInfoUtil.getMimeType("/sd/talk.pptx"));
        // a dot in a folder name is no extension; unknown types are never null
        assertEquals("application/octet-stream", FileInfoUtil.getMimeType("/sd/my.music/README"));
        assertEquals("application/octet-stream", FileInfoUtil.getMimeType("/sd/data.xyz"));
    }

    @Test
    public void everyExtensionTheAppListsHasItsKind() {
        String kinds = "png:image bmp:image jpg:image jpeg:image webp:image aac:audio ape:audio flac:audio "
                + "m4a:audio mp3:audio ogg:audio mp4:video mkv:video 3gp:video 3gpp:video flv:video mov:video "
                + "rmvb:video pdf:application doc:application docx:application xls:application "
                + "xlsx:application ppt:application pptx:application epub:application apk:application";
        for (String pair : kinds.split(" ")) {
            // Prefixing "x." turns each extension into a minimal file name.
            String type = FileInfoUtil.getMimeType("x." + pair.split(":")[0]);
            // The pair is the failure message, so a failing assertion names the extension; the
            // type must begin with the kind plus "/" and must not be the octet-stream fallback.
            assertTrue(pair, type.startsWith(pair.split(":")[1] + "/") && !type.endsWith("octet-stream"));
        }
    }
}
