/*
 * Robolectric tests of Api's static rules: address normalizing, reading and editing the saved
 * server list, and classifying exceptions. Each list test first writes "server_list" in the
 * "supplier_app" preferences, then reads it back through Api.serverList.
 */
package com.obnevio.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Api's rules for addresses, the server list and errors; nothing here makes a request. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("supplier_app", 0);

    /**
     * Flattens the list to "address=name;" so a whole list compares in one assertEquals.
     */
    private String list() {
        StringBuilder sb = new StringBuilder();
        for (String[] s : Api.serverList(ctx)) sb.append(s[0]).append('=').append(s[1]).append(';');
        return sb.toString();
    }

    @Test public void normalize() {
        assertEquals("", Api.normalize(null));
        assertEquals("", Api.normalize(" // "));
        assertEquals("http://127.0.0.1:8800", Api.normalize("  127.0.0.1:8800// "));
        assertEquals("https://a.example", Api.normalize("https://a.example/"));
    }

    @Test public void serverListReadsLinesElseDefaults() {
        prefs.edit().putString("server_list", "").commit();
        List<String[]> d = Api.serverList(ctx);
        // An empty setting yields the built-in list of four entries, with WAN_BASE first.
        assertEquals(4, d.size());
        assertEquals(Api.WAN_BASE, d.get(0)[0]);
        // Trace: the first line keeps its name. The blank line is skipped. A missing or empty name
        // becomes the address. "|空" has no address and is dropped.
        prefs.edit().putString("server_list", " 127.0.0.1:1/|一号\n\nhttp://127.0.0.1:2\n127.0.0.1:3|\n|空").commit();
        assertEquals("http://127.0.0.1:1=一号;http://127.0.0.1:2=http://127.0.0.1:2;http://127.0.0.1:3=http://127.0.0.1:3;", list());
    }

    @Test public void addRenamesByAddressAndRemoveDrops() {
        prefs.edit().putString("server_list", "http://127.0.0.1:1|一号").commit();
        // An address equal after normalizing renames the entry instead of adding one. An empty
        // name becomes the address, and a blank address is ignored.
        Api.addServer(ctx, "127.0.0.1:1/", "改名");
        Api.addServer(ctx, "127.0.0.1:2", "");
        Api.addServer(ctx, " ", "无");
        assertEquals("http://127.0.0.1:1=改名;http://127.0.0.1:2=http://127.0.0.1:2;", list());
        Api.removeServer(ctx, "127.0.0.1:1");
        // Removing an address not in the list leaves it unchanged.
        Api.removeServer(ctx, "http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:2=http://127.0.0.1:2;", list());
    }

    @Test public void serverDownAndAuthFail() {
        assertTrue(Api.isServerDown(new ConnectException("Connection refused")));
        assertTrue(Api.isServerDown(new SocketTimeoutException("Read timed out")));
        // A plain Exception whose message reports a refused connection also counts as down.
        assertTrue(Api.isServerDown(new Exception("failed to connect to /10.0.0.1: connect failed: ECONNREFUSED")));
        assertFalse(Api.isServerDown(new Exception("HTTP 401 {}")));
        // Null yields false for both checks rather than throwing.
        assertFalse(Api.isServerDown(null));
        // A message starting with HTTP 401 is an auth failure; HTTP 500 is not.
        assertTrue(Api.isAuthFail(new Exception("HTTP 401 {\"ok\":false}")));
        assertFalse(Api.isAuthFail(new Exception("HTTP 500 x")));
        assertFalse(Api.isAuthFail(null));
    }
}
