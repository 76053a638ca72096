/*
 * Shows the name and size of the file the device is saving, then closes on its back button or on
 * an EventBus event carrying the default mark. The path arrives in the "saveFile" intent extra.
 * The activity is registered on the bus for as long as it lives.
 */
package com.zalletia.push;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.model.EventCollections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;

/**
 * Shown after "Savefile": names the file (and its size) that the device is saving. Closes on its
 * back control or when the connection is lost.
 */
public class CopyFileActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copy_file);
        // The extra is a path. If nothing exists there, File.length() gives 0, so the size reads
        // as zero.
        File file = new File(getIntent().getStringExtra("saveFile"));
        ((TextView) findViewById(R.id.tv_copy_file_name)).setText(file.getName());
        ((TextView) findViewById(R.id.tv_copy_file_size))
                .setText(Formatter.formatFileSize(this, file.length()));
        findViewById(R.id.btn_copy_back).setOnClickListener(this);
        // Registering last means every view is set up before an event can arrive. It is paired
        // with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void eventRecv(EventCollections event) {
        // Events with any other mark are ignored.
        if (event.getEventMark() == EventCollections.defaultMark)
            finish();
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
