/*
 * Holds the fields of replies from the box. LResLauncherState extends the base with playback, app
 * and screen details. LResAppLaunched stands alone, with no opId or error fields.
 */
package com.gartalia.boxcontroller.model;

/**
 * boxcontroller
 * <p>response message from box
 *
 */
public class LResponse {

    public int opId;
    /**
     * A string here, unlike the int errCode of GameConfigBaseObject.
     */
    public String errCode;
    public String errMsg;

    public static class LResLauncherState extends LResponse {
        /**
         * Stays 0 when the reply omits it; toString leaves this field out.
         */
        public int panorama = 0;
        public String playDe;
        public String cacheDe;
        public String appVer;
        public String controlVersion;
        public String cuApp;
        public String di;
        public int forCinema;
        public int isScreenOn;
        public int appType;
        public int prVer;
        public int trackState;

        @Override
        public String toString() {
            return "LResLauncherState [playDe=" + playDe + ", cacheDe="
                    + cacheDe + ", appVer=" + appVer + ", controlVersion="
                    + controlVersion + ", cuApp=" + cuApp + ", di=" + di
                    + ", forCinema=" + forCinema + ", isScreenOn="
                    + isScreenOn + ", appType=" + appType + ", prVer=" + prVer
                    + ", trackState=" + trackState + "]";
        }

    }

    /**
     * Not a subclass of LResponse, so it carries no opId or error fields.
     */
    public static class LResAppLaunched {

        public String controlPath;
        public String controlVersion;
        public String cuApp;
        public int appType;

        @Override
        public String toString() {
            return "LResAppLaunched [cuApp=" + cuApp + ", controlPath="
                    + controlPath + ", controlVersion=" + controlVersion
                    + ", appType=" + appType + "]";
        }
    }
}
