package com.welviro.oetouch;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide ID set. Because registration is synchronized, only one caller gets true for a given
 * ID.
 */
public class IdRegistry {

    private static final List<Integer> ids = new ArrayList<Integer>();

    /**
     * Registers the specified ID with the registry.
     *
     * @param id
     *   The ID to register
     * @return <code>true</code> if the id was not yet contained in the registry
     */
    public static synchronized boolean registerId(int id) {

        boolean found = ids.contains(id);

        if (!found){
            ids.add(id);
        }

        return !found;
    }
}
