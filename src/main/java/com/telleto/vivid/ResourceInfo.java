/*
 * Extends jUPnP's Res with three extra attribute values kept in plain fields, each null until set.
 * The no-argument constructor lets a parser create an empty resource and fill it through setters.
 * The long constructor hands every standard attribute to Res and leaves the three extras null.
 */
package com.telleto.vivid;

import java.net.URI;

import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;

/**
 * A DIDL resource with the subtitle file (pv:subtitleFileUri, pv:subtitleFileType) and the
 * sec:URIType attributes that MediaUtils.DidlParser reads and writes.
 */
public class ResourceInfo extends Res {
    private URI subtitleFileUri;
    private String subtitleFileType;
    private String uriType;

    public ResourceInfo() {
    }

    /**
     * Arguments go to Res in the same order; set the subtitle and URI type values afterwards.
     */
    public ResourceInfo(URI importUri, ProtocolInfo protocolInfo, Long size, String duration, Long bitrate, Long sampleFrequency, Long bitsPerSample, Long nrAudioChannels, Long colorDepth, String protection, String resolution, String value) {
        super(importUri, protocolInfo, size, duration, bitrate, sampleFrequency, bitsPerSample, nrAudioChannels, colorDepth, protection, resolution, value);
    }

    public URI getSubtitleFileUri() {
        return subtitleFileUri;
    }

    public void setSubtitleFileUri(URI subtitleFileUri) {
        this.subtitleFileUri = subtitleFileUri;
    }

    public String getSubtitleFileType() {
        return subtitleFileType;
    }

    public void setSubtitleFileType(String subtitleFileType) {
        this.subtitleFileType = subtitleFileType;
    }

    public String getUriType() {
        return uriType;
    }

    public void setUriType(String uriType) {
        this.uriType = uriType;
    }
}
