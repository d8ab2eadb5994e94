// Stand-in for the ACCS push/IM SDK: the connection settings of one client, kept as given.
package com.taobao.accs;

public class AccsClientConfig {

    private String appKey;
    private int configEnv;
    private String tag;
    private String inappHost;
    private String channelHost;
    private boolean keepAlive;

    private AccsClientConfig() {
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTag() {
        return tag;
    }

    public static class Builder {
        private final AccsClientConfig config = new AccsClientConfig();

        public Builder setAppKey(String appKey) {
            config.appKey = appKey;
            return this;
        }

        public Builder setConfigEnv(int configEnv) {
            config.configEnv = configEnv;
            return this;
        }

        public Builder setTag(String tag) {
            config.tag = tag;
            return this;
        }

        public Builder setInappHost(String inappHost) {
            config.inappHost = inappHost;
            return this;
        }

        public Builder setChannelHost(String channelHost) {
            config.channelHost = channelHost;
            return this;
        }

        public Builder setKeepAlive(boolean keepAlive) {
            config.keepAlive = keepAlive;
            return this;
        }

        public AccsClientConfig build() {
            return config;
        }
    }
}
