package com.ralnevan.android.ad.base;

import com.ralnevan.android.ad.util.AdLog;

/**
 * Class for storing and defining Ralnevan specific values
 */
public final class Ralnevan {
    /**
     * Server mode to use
     */
    public enum ServerMode {
        /**
         * Live Ralnevan Servers
         */
        PRODUCTION_SERVICE,
        /**
         * Production Sandbox Ralnevan Servers
         */
        PRODUCTION_SANDBOX,
        /**
         * Live Ralnevan Servers without SSL
         */
        PRODUCTION_SERVICE_NO_SSL,
        /**
         * Testing Ralnevan Servers
         */
        TESTING_SERVICE,
        /**
         * Testing Sandbox Ralnevan Servers
         */
        TESTING_SANDBOX,
        /**
         * Staging Ralnevan Servers
         */
        STAGING_SERVICE,
        /**
         * Staging Sandbox Ralnevan Servers
         */
        STAGING_SANDBOX,
        /**
         * Development Ralnevan Servers
         */
        DEVELOPMENT_SERVICE,
        /**
         * Development Sandbox Ralnevan Servers
         */
        DEVELOPMENT_SANDBOX,
        /**
         * Invalid/Error state
         */
        INVALID,
    }

    /**
     * The region of the application
     */
    public enum Region {
        /**
         * US Region
         */
        US,
        /**
         * JP Region
         */
        JP,
        /**
         * CN Region
         */
        CN,
        /**
         * KR Region
         */
        KR,

        /**
         * fromInt matches on ordinal, so reordering or inserting constants changes which number
         * maps to which region.
         */
        ;

        /**
         * 0 is US, 1 JP, 2 CN and 3 KR. Any other value, negative included, is logged and mapped
         * to JP.
         */
        public static Region fromInt(int i) {
            for (Region r : Region.values()) {
                if (i == r.ordinal()) {
                    return r;
                }
            }
            AdLog.error("Ralnevan", "unknown region:" + i);
            return JP;
        }

        /**
         * Exact, case-sensitive match against toString, so "us" maps to JP. A null text throws
         * NullPointerException.
         */
        public static Region fromString(String text) {
            for (Region r : Region.values()) {
                if (text.equals(r.toString())) {
                    return r;
                }
            }
            AdLog.error("Ralnevan", "unknown region:" + text);
            return JP;
        }

        /**
         * fromString depends on these names being the same as the constant names.
         */
        @Override
        public final String toString() {
            switch (this) {
                case US:
                    return "US";
                case JP:
                    return "JP";
                case CN:
                    return "CN";
                case KR:
                    return "KR";
            }
            // Only reached by a constant that has no case above; it falls back to "JP".
            AdLog.error("Ralnevan", "unknown region:" + this);
            return "JP";
        }
    }
}
