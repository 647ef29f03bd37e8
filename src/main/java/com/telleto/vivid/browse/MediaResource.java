/*
 * Plain holder that a MediaContainer fills and the request handler reads. Headers and item have no
 * setters, so only code in this package can fill them through the package-private fields.
 */
package com.telleto.vivid.browse;

import java.io.InputStream;
import java.util.Map;

import org.jupnp.support.model.item.Item;

/**
 * One opened piece of content: its stream, type and length (-1 when unknown), and the headers
 * and item that go with it when there are any.
 */
public class MediaResource {
    InputStream stream;
    String mimeType;
    /**
     * -1 means the length is unknown, so a reader must check for it before sending it as a content
     * length.
     */
    long length = -1;
    Map<String, String> headers;
    Item item;

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setSize(long size) {
        this.length = size;
    }

    public long getLength() {
        return length;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Item getItem() {
        return item;
    }
}
