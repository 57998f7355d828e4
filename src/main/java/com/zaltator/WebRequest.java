package com.zaltator;

import org.json.JSONObject;

/**
 * One request to the Zaltator server: its name (appended to the server base URL) and its JSON body.
 */
public class WebRequest
{
    public final String name;
    public final JSONObject params;

    public WebRequest(final String name, final JSONObject params)
    {
        // The name is appended as it is, so the base URL needs its trailing '/'.
        this.name = name;
        this.params = params;
    }
}
