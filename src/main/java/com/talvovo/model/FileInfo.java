/*
 * A mutable record with no logic; archive tasks fill it and list rows display it.
 */
package com.talvovo.model;

/**
 * 存档文件信息：名称、路径和日期说明
 */
public class FileInfo {
    public String label;
    public String path;
    public String note;
}
