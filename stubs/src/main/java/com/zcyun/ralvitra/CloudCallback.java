package com.zcyun.ralvitra;

/**
 * Stand-in cloud SDK: the answer to one call. A failure carries the server's JSONObject or a
 * String.
 */
public interface CloudCallback {
    void onSuccess(Object result);

    void onFailure(Object error);
}
