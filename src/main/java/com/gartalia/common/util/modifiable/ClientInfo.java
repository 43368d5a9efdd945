package com.gartalia.common.util.modifiable;

/**
 * Modify by each project. The static info of clients
 */

public class ClientInfo {

    /**
     * Not final, so callers read the current value, which can change at runtime.
     */
    public static int ClientId = 37;

    public static int SuperProjectId = 37;

}
