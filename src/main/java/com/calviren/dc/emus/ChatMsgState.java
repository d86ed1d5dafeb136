package com.calviren.dc.emus;

/**
 * 聊天信息的上传与下载状态
 *
 */
public class ChatMsgState {
    /** 上传操作中*/
    public static final int UPLOADING = 0x00000000;
    /** 上传成功*/
    public static final int UPLOAD_SUCCESS = 0x00000001;
    /** 上传失败*/
    public static final int UPLOAD_FAIL = 0x00000002;
    /** 下载成功*/
    public static final int DOWN_SUCCESS = 0x00000003;
    /** 下载失败*/
    public static final int DOWN_FAIL = 0x00000004;
}
