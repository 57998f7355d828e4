// Stand-in for Apache Cordova's CordovaActivity, the host activity of a Cordova web app (the web view
// and its page are not part of it). It creates the plug-ins that the app names in res/xml/config.xml
// (<feature name="..."><param name="android-package" value="class"/></feature>), is their
// CordovaInterface, and passes an activity result back to the plug-in that started that activity.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaActivity extends Activity implements CordovaInterface {
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    private CordovaPlugin activityResultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XmlResourceParser config = getResources().getXml(
                getResources().getIdentifier("config", "xml", getPackageName()));
        try {
            String feature = null;
            for (int event = config.getEventType(); event != XmlPullParser.END_DOCUMENT; event = config.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("feature".equals(config.getName())) {
                    feature = config.getAttributeValue(null, "name");
                } else if ("param".equals(config.getName())
                        && "android-package".equals(config.getAttributeValue(null, "name"))) {
                    // Each listed plug-in is created here when the activity starts, and only its
                    // cordova field is set; real Cordova creates a plug-in on its first call
                    // unless its feature has an onload param, and passes it the web view through
                    // initialize.
                    CordovaPlugin plugin = (CordovaPlugin) Class.forName(config.getAttributeValue(null, "value"))
                            .getDeclaredConstructor().newInstance();
                    plugin.cordova = this;
                    plugins.put(feature, plugin);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-ins of res/xml/config.xml", e);
        } finally {
            config.close();
        }
    }

    /** The plug-in that config.xml names service, or null. */
    public CordovaPlugin getPlugin(String service) {
        return plugins.get(service);
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    protected void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        threadPool.shutdown();
        super.onDestroy();
    }
}
