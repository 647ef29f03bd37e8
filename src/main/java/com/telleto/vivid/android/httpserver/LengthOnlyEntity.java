/*
 * Reports the length it was given and carries no bytes: getContent returns a fresh empty stream on
 * each call and writeTo leaves the output untouched, so the entity can be written any number of
 * times. ItemClass uses it for HEAD replies, so the Content-Length header matches what a GET would
 * send.
 */
package com.telleto.vivid.android.httpserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * An entity that has a length and a content type but no content: the reply to a HEAD request,
 * which tells the client the size of what a GET would send.
 */
public class LengthOnlyEntity extends AbstractHttpEntity {

    protected final long length;

    public LengthOnlyEntity(long length) {
        this.length = length;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public void writeTo(OutputStream outstream) {
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
