/*
 * Overrides the byte-level hooks of HttpResponseHandler, so the body reaches onSuccess and
 * onFailure as raw bytes instead of a decoded String.
 */
package com.baidu.frontia.asynchttp;

/**
 * A response handler that gets the body as bytes.
 */
public class BinaryHttpResponseHandler extends HttpResponseHandler {

    public void onSuccess(byte[] content) {
    }

    public void onFailure(Throwable error, byte[] content) {
    }

    @Override
    void handleSuccess(byte[] body) {
        onSuccess(body);
    }

    @Override
    void handleFailure(Throwable error, byte[] body) {
        onFailure(error, body);
    }
}
