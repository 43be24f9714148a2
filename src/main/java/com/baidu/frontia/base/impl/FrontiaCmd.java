/*
 * Sends one JSON command over HttpURLConnection and folds every outcome into a CmdResult. The code
 * is 0 with the answer, the server's error_code and error_msg, or -1 for a transport or parse
 * failure. url, key and requester stay on the instance, so repeated exec calls send the same
 * headers. setRequesOwner must be called before exec for the Requester header to go out.
 */
package com.baidu.frontia.base.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One command to the server: the command's JSON is posted to the URL, with the api key and the
 * requester (when set) in the "Api-Key" and "Requester" headers. The server answers a JSON object;
 * an error answer holds "error_code" and "error_msg". exec blocks, so it is called from a worker
 * thread.
 */
public class FrontiaCmd {
    private String url;
    private String apiKey;
    private String requester;

    public FrontiaCmd(String url, String apiKey) {
        this.url = url;
        this.apiKey = apiKey;
    }

    /**
     * Applies to every later exec on this instance. Passing null stops the header from being sent.
     */
    public void setRequesOwner(String owner) {
        requester = owner;
    }

    /**
     * Never returns null. A transport failure, or an answer that is not JSON, is an error with code
     * -1.
     */
    public CmdResult exec(JSONObject cmd) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (apiKey != null) {
                    conn.setRequestProperty("Api-Key", apiKey);
                }
                if (requester != null) {
                    conn.setRequestProperty("Requester", requester);
                }
                OutputStream out = conn.getOutputStream();
                out.write(cmd.toString().getBytes("UTF-8"));
                out.close();

                // Below 400 the normal stream is read; from 400 up the error stream is read, so an
                // error answer's JSON body is still parsed for error_code. A missing error stream
                // becomes an IOException and thus code -1.
                InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream()
                        : conn.getErrorStream();
                if (in == null) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " with no body");
                }
                JSONObject response = new JSONObject(readAll(in));
                // Any body with error_code is an error whatever the HTTP status. For example,
                // {"error_code":5,"error_msg":"x"} gives CmdResult(5, "x", response). A
                // non-numeric error_code makes getInt throw and ends as -1.
                if (response.has("error_code")) {
                    return new CmdResult(response.getInt("error_code"),
                            response.optString("error_msg"), response);
                }
                return new CmdResult(0, null, response);
            } finally {
                // Runs on every path, including the returns above.
                conn.disconnect();
            }
        } catch (IOException e) {
            // The message is the exception's toString, and there is no response.
            return new CmdResult(-1, e.toString(), null);
        } catch (JSONException e) {
            return new CmdResult(-1, "server response bad format", null);
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks and closes it, then decodes as UTF-8 whatever
     * charset the server declared.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    /**
     * Code 0 means success. The response is null only for the -1 outcomes.
     */
    public static class CmdResult {
        private int errorCode;
        private String errorMessage;
        private JSONObject response;

        CmdResult(int errorCode, String errorMessage, JSONObject response) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.response = response;
        }

        /**
         * Only code 0 is success; negative and positive codes are both errors.
         */
        public boolean errorOccur() {
            return errorCode != 0;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * The JSON object the server answered, or null when there was none.
         */
        public JSONObject getResponse() {
            return response;
        }
    }
}
