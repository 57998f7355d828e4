/*
 * Posts named JSON requests to the server on one worker thread, so requests run in the order they
 * were submitted and never overlap. send wraps post in a Callable and returns its Future, and
 * callers block on get() for the answer. post reads the base URL from the manifest meta-data on
 * every call and writes the body as UTF-8. It rejects any status but 200 and parses the whole
 * response body as one JSON object.
 */
package com.zaltator;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends requests to the Zaltator server, one at a time off the calling thread: each is a JSON POST
 * to the server base URL (manifest meta-data SERVER_URL_KEY) followed by the request name. The
 * answer is the server's JSON object; a failed request ends its Future with the exception.
 */
public class WebRequestManager
{
    public static final String SERVER_URL_KEY = "com.zaltator.SERVER_URL";

    private static WebRequestManager instance;

    private final Context context;
    /**
     * A single thread: a caller blocking on get() for one request also waits behind every request
     * queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WebRequestManager(final Context context)
    {
        // Uses the application context because the singleton outlives any activity passed to
        // getInstance.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept. The contexts of later calls are ignored.
     */
    public static synchronized WebRequestManager getInstance(final Context context)
    {
        if (instance == null)
        {
            instance = new WebRequestManager(context);
        }
        return instance;
    }

    public Future<JSONObject> send(final WebRequest request)
    {
        return executor.submit(new Callable<JSONObject>()
        {
            public JSONObject call() throws Exception
            {
                return post(request);
            }
        });
    }

    private JSONObject post(final WebRequest request) throws Exception
    {
        final String baseUrl = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(SERVER_URL_KEY);
        // This is plain concatenation, so any separator between the base URL and the name has to
        // be part of the base URL itself.
        final HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + request.name).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            final OutputStream out = connection.getOutputStream();
            out.write(request.params.toString().getBytes("UTF-8"));
            out.close();
            final int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, fails the Future with an
            // IOException.
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new java.io.IOException("Zaltator server answered " + status + " to " + request.name);
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                body.write(buffer, 0, read);
            }
            in.close();
            MyLog.log("WebRequestManager: " + request.name + " answered");
            // A body that is not a JSON object throws here, which also fails the Future.
            return new JSONObject(body.toString("UTF-8"));
        }
        finally
        {
            // This runs on both the returning and the throwing paths.
            connection.disconnect();
        }
    }
}
