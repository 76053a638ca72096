package unnamed;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.zalletia.belnenex.TouchHandler;

/**
 * Mouse tab: moves on the touch pad go to the device as MOUSEEVENTs; its key buttons report to
 * the hosting activity.
 */
public class MouseFragment extends Fragment {

    /**
     * Time of the last back press that showed the exit toast.
     */
    private long lastBackTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mouse_fragment, container, false);
        ContextApp app = (ContextApp) requireActivity().getApplication();
        new TouchHandler(view.findViewById(R.id.touch_pad), new RemoteSender(app));
        return view;
    }

    /**
     * Back twice within 2000 ms ends the app, as on the remote tab.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                ToastHelper.makeText(getActivity(), getResources().getString(R.string.outapp),
                        Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                getActivity().finish();
                System.exit(0);
            }
            return true;
        }
        return false;
    }
}
