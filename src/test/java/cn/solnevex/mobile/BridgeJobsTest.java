package cn.solnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    @Test
    public void vaultKeepsTheLastSaveEncrypted() throws Exception {

        JSONObject empty = web.call("readVault", "{}");
        assertTrue(empty.toString(), empty.getBoolean("success"));
        assertFalse(empty.getJSONObject("data").has("data"));

        assertTrue(web.call("saveVault", "{\"data\":\"{\\\"k\\\":\\\"v1\\\"}\"}").getBoolean("success"));
        assertEquals("{\"k\":\"v1\"}", web.call("readVault", "{}").getJSONObject("data").getString("data"));
        byte[] stored = Files.readAllBytes(new File(web.activity.getFilesDir(), "vault.bin").toPath());
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("v1"));

        assertTrue(web.call("saveVault", "{\"data\":\"second\"}").getBoolean("success"));
        assertEquals("second", web.call("readVault", "{}").getJSONObject("data").getString("data"));

    }

}
