/*
 * Fills rows from R.layout.item_document with each document's icon, file name and size as
 * DocumentItem supplies them.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appotronics.appofly.R;

/**
 * List of documents: type icon, file name and size.
 */
public class DocListAdapter extends ItemListAdapter<DocumentItem> {

    public DocListAdapter(Context context) {
        super(context, R.layout.item_document);
    }

    /**
     * The size text is formatted with the adapter's context, which is kept by the base class.
     */
    @Override
    protected void bind(View row, DocumentItem doc) {
        ((ImageView) row.findViewById(R.id.iv_doc_icon)).setImageResource(doc.getIconRes());
        ((TextView) row.findViewById(R.id.tv_doc_name)).setText(doc.getFile().getName());
        ((TextView) row.findViewById(R.id.tv_doc_size)).setText(doc.getFormattedSize(context));
    }
}
