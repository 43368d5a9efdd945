/*
 * Request messages sent to the box; each subclass sets opId to its operation code in its
 * constructor and adds its own payload fields.
 */
package com.gartalia.boxcontroller.model;

import com.gartalia.boxcontroller.util.Util;

public abstract class LRequest {
    /**
     * Operation codes; a request is identified only by opId, so each new subclass must assign one.
     */
    public static final int Req_LauncherState = 10;
    public static final int Req_LaunchApp = 30;
    public static final int Req_ExitGame = 90;
    public static final int Req_DefinitionSetting = 180;

	public static final int Req_LauncherSetting = 160;

    public static class LReqLauncherState extends LRequest {
        public String cId;
        public String cVer;

        public LReqLauncherState() {
            opId = Req_LauncherState;
            // The client version is filled in from the app at construction; cId is left for the
            // caller to set.
            cVer = Util.getVersionName();
        }
    }

    public static class LReqDefinitionSetting extends LRequest {
        /**
         * Suggested values for playDe and cacheDe.
         */
        public static final String HIGH_DEFINITION = "1080P";
        public static final String LOW_DEFINITION = "720P";
        public String playDe;
        public String cacheDe;
        private int isLoop = 0;


        public LReqDefinitionSetting(String playDe, String cacheDe) {
            opId = Req_DefinitionSetting;
            this.playDe = playDe;
            this.cacheDe = cacheDe;
        }
    }


    public static class LReqLauncherSetting extends LRequest {
        /**
         * An opType value; opArgv carries its argument, of any type.
         */
        public static final int OP_TRACKWINDOW = 9;
        public int opType;
        public Object opArgv;


        public LReqLauncherSetting(int opType, Object opArgv) {
            opId = Req_LauncherSetting;
            this.opType = opType;
            this.opArgv = opArgv;
        }
    }

    public static class LReqExitGame extends LRequest {
        public String packagename;

        public LReqExitGame(String packagename) {
            opId = Req_ExitGame;
            this.packagename = packagename;

        }
    }

    /**
     * Stays 0 unless a subclass constructor assigns one of the Req_ codes.
     */
    public int opId;


}
