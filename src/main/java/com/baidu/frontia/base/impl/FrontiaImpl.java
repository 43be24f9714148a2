/*
 * Process-wide state kept in a singleton. init stores the application context and api key; the
 * current account is set and read by other code. startPluginUpdateCheck reads the key and context
 * on a new thread, so init has to come first. It posts a "check" command carrying VERSION and mode
 * to the plugin URL and stores the outcome as one StatUtils record.
 */
package com.baidu.frontia.base.impl;

import android.content.Context;

import com.baidu.frontia.base.httpclient.DomainManager;
import com.baidu.frontia.base.impl.FrontiaCmd.CmdResult;
import com.baidu.frontia.base.stat.StatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's state for the whole app: the app's context and api key, given once by init, and
 * the account that is signed in.
 */
public class FrontiaImpl {
    /** The library's own version, which the plugin update check sends. */
    public static final String VERSION = "1.0";

    private static FrontiaImpl instance = new FrontiaImpl();

    private Context appContext;
    private String apiKey;
    private IFrontiaAccountImpl currentAccount;

    public static FrontiaImpl get() {
        return instance;
    }

    public void init(Context context, String apiKey) {
        // Keeps the application context, not the one passed in, so the singleton holds no
        // shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.apiKey = apiKey;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Null while nobody is signed in.
     */
    public IFrontiaAccountImpl getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(IFrontiaAccountImpl account) {
        currentAccount = account;
    }

    /**
     * Asks the server, on a worker thread, whether a plugin newer than this version exists, and
     * records the answer. Fetching and loading a plugin is the host program's.
     */
    public void startPluginUpdateCheck(final int mode) {
        // Each call starts its own thread. The outcome is only recorded; nothing is returned to
        // the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                try {
                    // The keys are literals and the values a String and an int, so these puts do
                    // not throw.
                    json.put("method", "check");
                    json.put("version", VERSION);
                    json.put("mode", mode);
                } catch (JSONException e) {
                }
                // apiKey is read here on the worker thread; if it is null, FrontiaCmd sends no
                // Api-Key header.
                FrontiaCmd cmd = new FrontiaCmd(DomainManager.get().getPluginUrl(), apiKey);
                CmdResult result = cmd.exec(json);
                String request = "plugin update check: " + json + "\n";
                // A success is recorded with code 200 and the answer's JSON text. A failure is
                // recorded with the CmdResult's code, which is the server's or -1, and its
                // message. Both keep the command JSON as the request text.
                if (!result.errorOccur()) {
                    StatUtils.insertBehavior(appContext, "010001", 200, request,
                            "newest plugin: " + result.getResponse(), startTime);
                } else {
                    StatUtils.insertBehavior(appContext, "010001", result.getErrorCode(),
                            request, result.getErrorMessage(), startTime);
                }
            }
        }, "plugin-update-check").start();
    }
}
