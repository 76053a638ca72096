package unnamed;

import android.content.Intent;
import android.view.MotionEvent;

import com.belnenex.ContextApp;
import com.zalletia.belnenex.service.MsgPassService;

/**
 * Sends key and touch events to the device through MsgPassService.
 */
public class RemoteSender {
    private final ContextApp app;

    public RemoteSender(ContextApp app) {
        this.app = app;
    }

    /**
     * Sends one Android key code as KEYEVENT.
     */
    public void sendKey(int keyCode) {
        send("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
    }

    /**
     * Sends the touch as MOUSEEVENT with its action and position in pixels of the touched view.
     */
    public void sendMotionEvent(MotionEvent event) {
        send("MOUSEEVENT\r\n" + event.getAction() + " " + (int) event.getX() + " "
                + (int) event.getY() + "\r\n\r\n");
    }

    private void send(String command) {
        Intent intent = new Intent(app, MsgPassService.class);
        intent.putExtra("command", command);
        app.startService(intent);
    }
}
