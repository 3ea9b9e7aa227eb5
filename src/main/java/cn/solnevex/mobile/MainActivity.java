/*
 * Capacitor host activity that registers the MobileBridge plugin and keeps the screen on while
 * either of two independent wake requests is set.
 */
package cn.solnevex.mobile;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private boolean taskWake;

    private boolean rendererWake;

    @Override
    public void onCreate(final Bundle saved) {

        // Registered before super.onCreate, so the bridge is built with the plugin.
        registerPlugin(MobileBridge.class);

        super.onCreate(saved);

    }

    void setTaskWake(final boolean enabled) {

        taskWake = enabled;

        refreshWakeFlag();

    }

    /**
     * The change is posted to the UI thread before the window flags are touched; setTaskWake does
     * it on the caller's thread.
     */
    void setRendererWake(final boolean enabled) {

        runOnUiThread(() -> {

            rendererWake = enabled;

            refreshWakeFlag();

        });

    }

    private void refreshWakeFlag() {

        // The flag is cleared whenever the activity is ending, even if a request is still set.
        if (isFinishing() ||

            isDestroyed() ||

            !taskWake && !rendererWake) {

            getWindow().clearFlags(

                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            return;

        }

        getWindow().addFlags(

            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onDestroy() {

        rendererWake = false;

        taskWake = false;

        refreshWakeFlag();

        super.onDestroy();

    }

}
