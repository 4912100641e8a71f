/*
 * Receives download progress as a running byte total; done is true on the report made after the
 * end of the body is reached.
 */
package com.galvovex.yunganzi.core.glide;

public interface ProgressListener {

    /**
     * @param contentLength -1 when the length is unknown
     */
    void update(long bytesRead, long contentLength, boolean done);
}
