// Stand-in for the ACCS push/IM SDK: holds the request type that ACCSClient.sendData carries.
package com.taobao.accs;

public class ACCSManager {

    public static class AccsRequest {
        public final String userId;
        public final String serviceId;
        public final byte[] data;
        public final String dataId;

        public AccsRequest(String userId, String serviceId, byte[] data, String dataId) {
            this.userId = userId;
            this.serviceId = serviceId;
            this.data = data;
            this.dataId = dataId;
        }
    }
}
