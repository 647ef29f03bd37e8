/*
 * A process-wide static map guarded by class-level locks. get and put are package-private, so only
 * code in the browse package fills it, and clear empties it for every reader at once.
 */
package com.telleto.vivid.browse;

import java.util.HashMap;
import java.util.Map;

import org.jupnp.support.model.DIDLObject;

/**
 * Objects of the media library already looked up by id. Ids change when folders change, so the
 * library clears it on every change, and the app clears it when it closes.
 */
public class ItemCache {
    private static final Map<String, DIDLObject> objects = new HashMap<String, DIDLObject>();

    static synchronized DIDLObject get(String id) {
        return objects.get(id);
    }

    static synchronized void put(String id, DIDLObject object) {
        objects.put(id, object);
    }

    public static synchronized void clear() {
        objects.clear();
    }
}
