package com.telleto.vivid.mediaserver;

/**
 * What MediaServerServiceImpl's binder offers to the components bound to it: nothing beyond the
 * binding itself, which keeps the media server running.
 */
public interface MediaServerApi {
}
