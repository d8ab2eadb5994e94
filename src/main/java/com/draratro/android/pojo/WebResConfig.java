/*
 * H5 resource config stored under CONFIG_KEY; each Item names a file, its download address, md5
 * and resource id.
 */
package com.draratro.android.pojo;

import java.util.List;

/**
 * H5 配置
 */
public class WebResConfig extends BasicResConfig {

    public static final String CONFIG_KEY = "web_resource_update_info";

    public List<Item> value;

    public static class Item {
        /** 下载地址 */
        public String downloadUrl;
        /** 文件名 */
        public String name;
        /** md5 */
        public String md5;
        /** H5 资源 id */
        public int webResourceID;
    }
}
