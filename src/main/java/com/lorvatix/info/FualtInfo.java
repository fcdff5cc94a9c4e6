package com.lorvatix.info;

/**
 * 故障解码
 */

public class FualtInfo {
    //故障代码
    public String code;
    //故障释义
    public String meaning;
}
