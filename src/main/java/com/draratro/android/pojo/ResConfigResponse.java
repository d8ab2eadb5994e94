/*
 * Server response listing base resource configs plus a snapshot id.
 */
package com.draratro.android.pojo;

import java.util.List;

/**
 * 基准配置列表
 */
public class ResConfigResponse {

    public List<BasicResConfig> configList;

    public String snapshotId;
}
