package com.valdefen.valdefen;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.statics.ImageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh replacement server, with the app's server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(Globals.PREFS_NAME, 0).edit()
                .putString(Globals.PREF_KEY_SERVER_BASE_URL, server.getBaseUrl()).commit();
        // ImageManager.PHOTO_FOLDER is fixed at its first load in this JVM; storage and the provider's cached root follow it
        ShadowEnvironment.setExternalStorageDirectory(new File(ImageManager.PHOTO_FOLDER).getParentFile().getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // the app installs its Picasso once per process; each test builds a new Application
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Sends to the replacement server, with a body when one is given. */
    private HttpURLConnection send(String method, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    /** The answer must be 200. */
    protected byte[] request(String method, String path, byte[] body) throws Exception {
        HttpURLConnection connection = send(method, path, body);
        assertEquals(200, connection.getResponseCode());
        return connection.getInputStream().readAllBytes();
    }

    /** null unless the server answers 200 */
    protected byte[] fetch(String method, String path, byte[] body) throws Exception {
        HttpURLConnection connection = send(method, path, body);
        return connection.getResponseCode() == 200 ? connection.getInputStream().readAllBytes() : null;
    }

    protected String http(String method, String path, String body) throws Exception {
        return new String(request(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
