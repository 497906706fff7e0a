/*
 * Implementers receive each MediaBuffer in turn, one call per buffer.
 */
package com.taldalio.media;

/**
 * Receiver of buffers for a pipeline's appsrc.
 */
public interface AppSrc {
    void addAppSrcBuffer(MediaBuffer buf);
}
