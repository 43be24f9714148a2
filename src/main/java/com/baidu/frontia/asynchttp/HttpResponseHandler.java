/*
 * AsyncHttpTask calls the send methods from its worker thread. Each one posts a Message with a
 * what code and payload to a Handler on the creating thread's looper. handleMessage then
 * dispatches it to onStart or onFinish, or through handleSuccess and handleFailure to onSuccess
 * and onFailure. The body travels as bytes and is decoded to a String only on the delivering
 * thread, which is why subclasses such as BinaryHttpResponseHandler override the handle methods to
 * keep bytes.
 */
package com.baidu.frontia.asynchttp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Receives what an AsyncHttpTask reports from its worker thread and delivers it, on the thread
 * that created this handler, to the methods an app overrides. A response with a status of 300 or
 * more is a failure that carries the body.
 */
public class HttpResponseHandler {
    /**
     * The what codes of posted messages; handleMessage ignores any other value.
     */
    private static final int SUCCESS_MESSAGE = 0;
    private static final int FAILURE_MESSAGE = 1;
    private static final int START_MESSAGE = 2;
    private static final int FINISH_MESSAGE = 3;

    private Handler handler;

    /**
     * Looper.myLooper() is null on a thread without a looper, so an instance must be built on a
     * thread that has one, usually the main thread.
     */
    public HttpResponseHandler() {
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                HttpResponseHandler.this.handleMessage(msg);
            }
        };
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
    }

    void sendStartMessage() {
        handler.sendMessage(handler.obtainMessage(START_MESSAGE));
    }

    void sendFinishMessage() {
        handler.sendMessage(handler.obtainMessage(FINISH_MESSAGE));
    }

    /**
     * Runs on the worker thread and reads the whole entity there; a response with no entity gives
     * a null body. A status of 404, for example, becomes a failure carrying
     * HttpResponseException(404, reason) plus the body, while 200 is a success. An IOException
     * while reading the body goes to the caller.
     */
    void sendResponseMessage(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(),
                    status.getReasonPhrase()), body);
        } else {
            handler.sendMessage(handler.obtainMessage(SUCCESS_MESSAGE, body));
        }
    }

    /**
     * getBytes uses the platform default charset, the same one handleFailure decodes with.
     */
    void sendFailureMessage(Throwable error, String content) {
        sendFailureMessage(error, content == null ? null : content.getBytes());
    }

    void sendFailureMessage(Throwable error, byte[] content) {
        // Message.obj holds a single object, so error and body are packed as {error, content};
        // handleMessage unpacks them in that order.
        handler.sendMessage(handler.obtainMessage(FAILURE_MESSAGE, new Object[] {error, content}));
    }

    /**
     * Decodes with the platform default charset; a null body stays null.
     */
    void handleSuccess(byte[] body) {
        onSuccess(body == null ? null : new String(body));
    }

    void handleFailure(Throwable error, byte[] body) {
        onFailure(error, body == null ? null : new String(body));
    }

    /**
     * Runs on the looper thread of the handler made in the constructor, never on the worker.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
        case START_MESSAGE:
            onStart();
            break;
        case FINISH_MESSAGE:
            onFinish();
            break;
        case SUCCESS_MESSAGE:
            handleSuccess((byte[]) msg.obj);
            break;
        case FAILURE_MESSAGE:
            Object[] failure = (Object[]) msg.obj;
            handleFailure((Throwable) failure[0], (byte[]) failure[1]);
            break;
        default:
            break;
        }
    }
}
