package com.calviren.dc.emus;

/**
 * 消息类型
 *
 */
public class ChatMsgType {
    /**
     * 文本类型
     */
    public static final String PLAIN_TEXT = "0";
    /**
     * 图像消息
     */
    public static final String IMAGE = "1";
    /**
     * 语音消息
     */
    public static final String SPEECH_SOUND = "2";
    /**
     * 公告消息
     */
    public static final String MessageAnnounce = "3";
    /**
     * 自动回复消息
     */
    public static final String MessageAutoReply = "4";
    /**
     * 系统消息
     */
    public static final String MessageSystem = "5";
    /**
     * 表情消息
     */
    public static final String MessageEXPRESSION = "6";
    /**
     * 老师通知学生进入聊天状态
     */
    public static final String MessageNotifyClass = "96";
    /**
     * 禁止说话
     */
    public static final String MessageForbid = "97";
    /**
     * 取消禁言
     */
    public static final String MessageRemoveForbid = "98";
    /**
     * 学生请求提问
     */
    public static final String MessageAskClass = "99";
    /**
     * 老师同意提问
     */
    public static final String MessageAgreeClass = "100";
    /**
     * 老师拒绝提问
     */
    public static final String MessageRejectClass = "101";
    /**
     * 结束提问
     */
    public static final String MessageEndClass = "102";
    /**
     * 取消提问
     */
    public static final String MessageCancelClass = "103";
    /**
     * 老师回复学生超时
     */
    public static final String MessageTeacherTimeOut = "104";
    /**
     * 学生回复老师超时
     */
    public static final String MessageStudentTimeOut = "105";
    /**
     * 加入群聊通知类型
     */
    public static final String MessageGroupJoin = "106";
    /**
     * 离开群聊通知类型
     */
    public static final String MessageGroupLeave = "107";
    /**
     * 踢出群聊通知类型
     */
    public static final String MessageGroupKickout = "108";
    /**
     * 提问中，用户正在输入
     */
    public static final String MessageUserTypeing = "201";
    /**
     * 提问中，用户正在录音
     */
    public static final String MessageUserRecording = "202";
    /**
     * 离开当前聊天
     */
    public static final String MessageUserNone = "200";
}
