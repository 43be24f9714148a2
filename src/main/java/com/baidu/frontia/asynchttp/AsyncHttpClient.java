/*
 * Sends each HttpUriRequest on a cached pool thread as an AsyncHttpTask, which reports to the
 * given HttpResponseHandler. All requests share one DefaultHttpClient and one HttpContext.
 */
package com.baidu.frontia.asynchttp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Runs HTTP requests on worker threads, each reporting to its handler.
 */
public class AsyncHttpClient {
    /**
     * The pooling connection manager lets requests on several pool threads use this one client at
     * once.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient(
            new PoolingClientConnectionManager());
    private final HttpContext httpContext = new BasicHttpContext();
    /**
     * A cached pool starts a new thread when none is idle, so requests never queue behind each
     * other.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Cancelling the returned Future with true interrupts the request, which then reports neither
     * success nor failure.
     */
    public Future<?> send(HttpUriRequest request, HttpResponseHandler responseHandler) {
        return threadPool.submit(new AsyncHttpTask(httpClient, httpContext, request,
                responseHandler));
    }
}
