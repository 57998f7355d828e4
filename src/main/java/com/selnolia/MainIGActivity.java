/*
 * Hosts the Unity player activity, passing incoming intent URIs to the Unity object
 * FacebookManager and exposing static hooks that Unity code can call. onCreate publishes the
 * instance and a ScoreLoop through static getters, so Instance() and GetScoreLoop() return null
 * until the first onCreate runs. URIs from the launch intent or from later intents are stored in
 * m_recievedURL, and GetRecievedURL hands the stored value to Unity and clears it. Other helpers
 * gate the back button, restart the app through an alarm, and read files by running cat.
 */
package com.selnolia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainIGActivity extends UnityPlayerNativeActivity {

    //ScoreLoop Fields

    private static ScoreLoop m_scoreLoop = null;
    /**
     * Set in onCreate; each newly created activity overwrites it.
     */
    private static MainIGActivity m_instance = null;

    // Logging is disabled
    void Log(String log)
    {
    }

    public static MainIGActivity Instance()
    {
        return m_instance;
    }

    public static ScoreLoop GetScoreLoop()
    {
        return m_scoreLoop;
    }

    /**
     * Text of the last received URI; an empty string means nothing is pending.
     */
    private String m_recievedURL = "";
    private boolean m_isFirstLaunch = true;

    /**
     * Static, so the setting outlives activity recreation; it starts false, so back presses are
     * ignored until Unity enables them.
     */
    private static boolean m_isBackButtonActive = false;

    public static void EnableMainButton(boolean isEnable)
    {
        m_isBackButtonActive = isEnable;
    }

    @Override
    public void onBackPressed()
    {
        // When inactive the press is swallowed, so the activity is neither finished nor moved
        // back.
        if(m_isBackButtonActive)
        {
            super.onBackPressed();
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log("\nonCreate\n " + ((savedInstanceState == null) ? "null" : "NOT null") );
        super.onCreate(savedInstanceState);

        // URI the activity was launched with, for example a deep link; null for a plain launch.
        final Uri uri = getIntent().getData();

        if (uri != null)
        {
            m_recievedURL = uri.toString();
            Log("rec = " + m_recievedURL );
            // The first URI is only stored, and Unity must call GetRecievedURL to collect it.
            if(m_isFirstLaunch)
            {
                m_isFirstLaunch = false;
            }
            else
            {
                GetRecievedURL();
            }
        }

        getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Keep the screen on while the game runs
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Assigned after super.onCreate, so static callers only see an activity that has been
        // created.
        m_instance = this;

        String secretKey = "YOUR_SCORELOOP_SECRET_KEY";
        // ScoreLoop receives this activity together with the key.
        m_scoreLoop = new ScoreLoop(m_instance, secretKey);


    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log("onNewIntent");
        // Reads the new intent's data; getIntent() still returns the launch intent because it is
        // not replaced here.
        final Uri uri = intent.getData();

        if (uri != null)
        {
            m_recievedURL = uri.toString();
            Log("on new rec = " + m_recievedURL );
            // The first URI this instance sees is only stored; from the second one on, each URI is
            // pushed to Unity at once.
            if(m_isFirstLaunch)
            {
                m_isFirstLaunch = false;
            }
            else
            {
                GetRecievedURL();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        Log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        Log( "onPause" );
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log("onResume");
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log("onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    public void GetRecievedURL()
    {
        Log("GetRecievedURL = " + m_recievedURL);
        // Clearing before sending delivers each URI once; a repeated call sends an empty string.
        String tmp = m_recievedURL;
        m_recievedURL = "";
        // Calls the method ReciveURL on the Unity object FacebookManager with the URI text.
        UnityPlayer.UnitySendMessage("FacebookManager", "ReciveURL", tmp );

    }

    public static void RestartActivity()
    {
        // Works from Unity's current activity rather than m_instance.
        Activity currentActivity = UnityPlayer.currentActivity;

        // Rebuilds the current launch intent, which keeps its own flags; a pending relaunch left
        // from before is replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(currentActivity.getBaseContext(), 0, new Intent(currentActivity.getIntent()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
        // The RTC alarm fires 200 ms from now and relaunches the activity after this process has
        // ended.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+ 200, pendingIntent);
        // Ends the whole process with status 2; nothing after this line runs.
        System.exit(2);
    }

    public String GetCat(String path)
    {
        // Stays empty when cat cannot be started, so callers cannot tell a failure from an empty
        // file.
        String result = "";

        try
        {
//	         creating a ProcessBuilder object with name pb
            ProcessBuilder pb = new ProcessBuilder("/system/bin/cat", path);
//	         starting the process
            Process process = pb.start();
//	         creating an InputStream object
            InputStream is = process.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] contents = new byte[1024];
            int bytesRead = 0;
            // Reads the output in 1024-byte chunks; a 2500-byte file arrives as 1024, 1024 and 452
            // bytes, and each chunk is decoded on its own with the default charset.
            while ((bytesRead = bis.read(contents)) != -1)
            {
                result += new String(contents, 0, bytesRead);
            }
            // This Log.d resolves to android.util.Log and not to the empty Log method, so the
            // contents are logged under the tag Unity.
            Log.d( "Unity", result );
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // On IOException, returns whatever was read before the failure.
        return result;
    }

    public String ReadCPUinfo()
    {
        Log.d("Unity", "ReadCPUinfo");
        String result = "";

        try
        {
//	         creating a ProcessBuilder object with name pb
            ProcessBuilder pb = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo");
//	         starting the process
            Process process = pb.start();
//	         creating an InputStream object
            InputStream is = process.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] contents = new byte[1024];
            int bytesRead=0;
            while((bytesRead = bis.read(contents)) != -1)
            {
                result += new String(contents, 0, bytesRead);
            }
            Log.d( "Unity", result );
            is.close();
        }
        catch (IOException e)
        {
            // The failure is logged under the tag Unity, and an empty or partial string is
            // returned.
            Log.d( "Unity", "ex: " + e );
            e.printStackTrace();
        }
        return result;
    }


}
