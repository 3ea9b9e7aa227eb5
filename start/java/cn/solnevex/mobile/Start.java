/*
 * The start: MainActivity set up under Robolectric, with WebLayer playing the page. It sends the
 * calls given in -Dcalls (method name, then JSON options, repeated) through the Capacitor bridge
 * and prints each answer and event the bridge sends back. -Dpick gives the files (comma
 * separated) that pickers, the camera and the save dialog answer with; -Dgrant the permissions
 * (comma separated, e.g. android.permission.RECORD_AUDIO) the user has granted. In the options,
 * $last stands for the last managed file id the bridge answered with.
 */
package cn.solnevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {

        String grant = System.getProperty("grant", "");
        if (!grant.isEmpty()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.split(","));
        }
        WebLayer web = new WebLayer();
        for (String path : System.getProperty("pick", "").split(",")) {
            if (!path.isEmpty()) {
                web.picks.add(new File(path));
            }
        }
        JSONTokener calls = new JSONTokener(System.getProperty("calls", ""));
        int printed = 0;
        String last = "";
        while (calls.more()) {
            String method = calls.nextValue().toString();
            JSONObject options = new JSONObject(calls.nextValue().toString().replace("$last", last));
            String id = web.send(method, options);
            // A listener stays open; its events come with the later calls' answers.
            if (method.equals("addListener")) {
                System.out.println(method + " " + options + " -> listening as call " + id);
                continue;
            }
            web.await(id);
            web.settle(0);
            for (; printed < web.answers.size(); printed++) {
                System.out.println(method + " " + options + " -> " + web.answers.get(printed));
                JSONObject data = web.answers.get(printed).optJSONObject("data");
                last = data != null && data.has("id") ? data.getString("id") : last;
            }
        }

    }

}
