/*
 * Sorts small lists with three comparators and checks the resulting order of file names.
 * MediaComparator orders videos by file name, AudioComparator orders audio items by display name,
 * and FolderComparator puts the camera folder first. names() joins each item's file name with
 * single spaces.
 */
package unnamed;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MediaComparatorTest {

    @Test
    public void mediaSortByNameIgnoringCase() {
        List<VideoItem> videos = new ArrayList<>();
        for (String name : new String[]{"cherry.mp4", "Banana.mp4", "apple.mp4"})
            videos.add(new VideoItem("/sd/Movies/" + name));
        Collections.sort(videos, new MediaComparator());
        // A plain String comparison would put "Banana" first because upper case sorts before lower
        // case; this order only comes out when case is ignored.
        assertEquals("apple.mp4 Banana.mp4 cherry.mp4", names(videos));
    }

    @Test
    public void audioSortsByDisplayNameNotFileName() {
        AudioItem first = new AudioItem("/sd/Music/z.mp3");
        first.setDisplayName("Alpha");
        AudioItem second = new AudioItem("/sd/Music/a.mp3");
        second.setDisplayName("beta");
        List<AudioItem> audios = new ArrayList<>(Arrays.asList(second, first));
        Collections.sort(audios, new AudioComparator());
        // Sorting by file name would put a.mp3 first; "Alpha" before "beta" puts z.mp3 first
        // instead.
        assertEquals("z.mp3 a.mp3", names(audios));
    }

    @Test
    public void cameraFolderComesFirstThenByName() {
        List<ImageFolder> folders = new ArrayList<>();
        for (String path : new String[]{"/sd/Pictures/Trip", "/sd/Download", "/sd/DCIM/Camera", "/sd/Pictures/Album"})
            folders.add(new ImageFolder(new File(path)));
        Collections.sort(folders, new FolderComparator());
        // Camera leads even though "Album" sorts before it; the rest follow by folder name.
        assertEquals("Camera Album Download Trip", names(folders));
    }

    private static String names(List<? extends FileItem<File>> items) {
        StringBuilder sb = new StringBuilder();
        // A space is added only once the builder already holds a name, so the result has no
        // leading separator.
        for (FileItem<File> item : items) sb.append(sb.length() > 0 ? " " : "").append(item.getFile().getName());
        return sb.toString();
    }
}
