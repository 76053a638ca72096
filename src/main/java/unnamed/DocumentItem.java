/*
 * Wraps a File as a list entry. The constructor snapshots the name, size and directory flag and
 * picks an icon resource from the file extension. Selection, order and enabled state are mutable
 * flags set by callers afterwards, and getFormattedSize turns the captured size into display text.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;

import com.appotronics.appofly.R;
import com.zalletia.utils.FileUtil;

import java.io.File;

public class DocumentItem extends FileItem {
    private String name;
    /**
     * Final, so it is fixed by the extension switch in the constructor and never follows later
     * changes to the directory flag.
     */
    private final int iconRes;
    private boolean selected;
    private int order;
    private boolean directory; //isDirectory
    /**
     * Captured once, so getFormattedSize does not reflect later changes to the file.
     */
    private final long length;
    private boolean enabled = true;

    public DocumentItem(File f) {
        super(f);

        name = f.getName();
        length = f.length();
        directory = f.isDirectory();
        // A null extension would make the string switch below throw NullPointerException.
        String ext =  FileUtil.getFileExtension(f);

        switch (ext) {
            // office
            case "docx":
            case "doc":
                iconRes = R.drawable.doc;
                break;
            case "pptx":
            case "ppt":
                iconRes = R.drawable.ppt;
                break;
            case "xlsx":
            case "xls":
                iconRes = R.drawable.xls;
                break;
            // txt
            case "txt":
                iconRes = R.drawable.txt;
                break;
            // pdf
            case "pdf":
                iconRes = R.drawable.pdf;
                break;
            // audio
            case "aac":
            case "ape":
            case "flac":
            case "m4a":
            case "mp3":
                iconRes = R.drawable.audio_x_generic;
                break;
            // image
            case "png":
            case "bmp":
            case "jpg":
            case "jpeg":
            case "webp":
                iconRes = R.drawable.image_thumb;
                break;
            // video
            case "mp4":
            case "mkv":
            case "3gp":
            case "3gpp":
            case "flv":
            case "mov":
            case "rmvb":
                iconRes = R.drawable.video_x_generic;
                break;
            // default or dir
            default:
                // Only unrecognized extensions reach here, so a directory named "x.pdf" still gets
                // the pdf icon, and a "zip" file gets the text icon.
                if (f.isDirectory()) {
                    iconRes = R.drawable.inode_directory;
                } else {
                    iconRes = R.drawable.txt;
                }
                break;
        }
    }
    public DocumentItem(String path) {
        this(new File(path));
    }


    public String getFormattedSize(Context context) {
        // Formats the size captured at construction using the context's locale.
        return Formatter.formatFileSize(context, length);
    }
    public void setOrder(int i) {
        order = i;
    }
    /**
     * Changes only the flag; iconRes keeps the icon chosen in the constructor.
     */
    public void setDirectory(boolean yes) {
        directory = yes;
    }
    /**
     * Holds nothing to free in this class.
     */
    public void release(Context context) {
    }
    public void setSelected(boolean stat) { selected = stat; }
    public void setEnabled(boolean stat) { enabled = stat; }
    public String getName() { return name; }
    public int getOrder() { return order; }
    public int getIconRes() { return iconRes; }
    public boolean isDirectory() { return directory; }
    public boolean isSelected() { return selected; }
    public boolean isEnabled() { return enabled; }

    @Override
    public String toString() {
        // file is the field inherited from FileItem.
        return "DocumentItem <"+file+" - "+name+">";
    }
}
