package cn.solnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    private WebLayer web;

    @Before
    public void start() {

        web = new WebLayer();

    }

    @Test
    public void sweepAndRemove() throws Exception {

        JSONObject swept = web.call("sweep", "{\"keep\":[]}");
        assertTrue(swept.toString(), swept.getBoolean("success"));
        assertEquals(0, swept.getJSONObject("data").getInt("removed"));

        JSONObject removed = web.call("remove", "{\"asset\":\"bad\"}");
        assertFalse(removed.getBoolean("success"));

    }

}
