/*
 * Base of update replies; success() is true only when ota equals "success" exactly, and false for
 * null or any other text.
 */
package com.gartalia.boxcontroller.model;

public class OTABase {

    public String ota;

    private final String success = "success";
    private final String failure = "failure";
    public String error;

    public boolean success() {
        return success.equals(ota);
    }
}
