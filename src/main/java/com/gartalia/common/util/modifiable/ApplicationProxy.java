package com.gartalia.common.util.modifiable;

import android.app.Application;

import com.gartalia.boxcontroller.ControlApplication;

/**
 * Modify by each project. The context of whole program
 */

public class ApplicationProxy {

    /**
     * Copied when this class first loads. Later changes to ControlApplication.instance are not
     * seen here.
     */
    public static Application instace = ControlApplication.instance;

}
