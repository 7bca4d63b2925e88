// Stand-in for Create's AllConfigs: the server config values the logistics view reads.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
    private static final CServer SERVER = new CServer();

    public static CServer server() {
        return SERVER;
    }

    public static class CServer {
        public final CLogistics logistics = new CLogistics();
    }

    public static class CLogistics {
        public final ConfigInt factoryGaugeTimer = new ConfigInt(100);
        public final ConfigInt chainConveyorCapacity = new ConfigInt(20);
    }

    /**
     * Holds a plain int here; Create's values come from the loaded server config.
     */
    public static class ConfigInt {
        private int value;

        public ConfigInt(int value) {
            this.value = value;
        }

        public Integer get() {
            return value;
        }

        public void set(int value) {
            this.value = value;
        }
    }
}
