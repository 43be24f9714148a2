/*
 * Runs one HTTP request on a worker thread and reports its progress to an optional response
 * handler. run sends a start message, executes the request through the shared client and context,
 * then sends a finish message, with the response handed over between the two. Thread interruption
 * serves as cancellation: it is checked before and after the blocking execute call, and a
 * cancelled request reports nothing further. Any other exception produces a finish message
 * followed by a failure message whose null payload type matches the handler kind.
 */
package com.baidu.frontia.asynchttp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

class AsyncHttpTask implements Runnable {
    private AbstractHttpClient httpClient;
    private HttpContext context;
    private HttpUriRequest request;
    private HttpResponseHandler responseHandler;
    private boolean binary;

    public AsyncHttpTask(AbstractHttpClient httpClient, HttpContext context, HttpUriRequest request, HttpResponseHandler responseHandler) {
        this.httpClient = httpClient;
        this.context = context;
        this.request = request;
        this.responseHandler = responseHandler;

        // Remembered so that failure reports can pick the byte[] or String overload of
        // sendFailureMessage.
        if (responseHandler instanceof BinaryHttpResponseHandler) {
            this.binary = true;
        } else {
            this.binary = false;
        }
    }

    @Override
    public void run() {
        try {
            if (responseHandler != null) {
                responseHandler.sendStartMessage();
            }

            executeRequest();

            if (responseHandler != null) {
                responseHandler.sendFinishMessage();
            }

        } catch (InterruptedException e) {
            // the request was cancelled; nothing is reported
        } catch (Exception e) {
            // On failure the finish message goes out first and the failure message after it.
            if (responseHandler != null) {
                responseHandler.sendFinishMessage();
                if (binary == true) {
                    responseHandler.sendFailureMessage(e, (byte[]) null);
                } else {
                    responseHandler.sendFailureMessage(e, (String) null);
                }
            }
        }
    }

    private void executeRequest() throws ClientProtocolException, IOException, InterruptedException {
        // If the thread is already interrupted, no request is made and no response is delivered,
        // yet run still sends the start and finish messages.
        if (!Thread.currentThread().isInterrupted()) {
            HttpResponse response = httpClient.execute(request, context);

            // Checked again after the blocking call, so a response that arrives after cancellation
            // is dropped rather than delivered. Its body is consumed so the connection returns to
            // the pool.
            if (Thread.currentThread().isInterrupted()) {
                EntityUtils.consumeQuietly(response.getEntity());
                throw new InterruptedException("the request has been cancelled");
            }

            if (responseHandler != null) {
                responseHandler.sendResponseMessage(response);
            }
        }
    }
}
