/*
 * Holds compile-time constants for mirroring: intent actions, two ports, a pending-frame limit,
 * H.264 video encoder settings, stopped and running status values, message and command codes, and
 * a protocol version.
 */
package com.belnenex.mirror;

public class MirrorConfig {
	// 开始/停止镜像Action
	public static final String ACTION_START_MIRROR = "com.belnenex.mirror.startmirror";
	public static final String ACTION_STOP_MIRROR = "com.belnenex.mirror.stopmirror";
	public static final String ACTION_BUTTON_CLICK="com.belnenex.mirror.ButtonClick";

	/** 端口 */
	public static final int PORT_PRIMARY = 51030;
	public static final int PORT_SECONDARY = 51040;
	
	/** 最大数据帧数 */
	public static final int MAX_PENDING_FRAMES = 100;

	public static final String MIME_VIDEO_AVC = "video/avc";
	public static final int FRAME_RATE = 20;// 每秒帧数
	public static final int SAMPLE_DURATION = 108000;

	/**
	 * At FRAME_RATE 20, this bit rate averages 200,000 bits, about 25,000 bytes, per frame.
	 */
	public static final int BIT_RATE = 4000000;// 比特率

	public static final boolean ENABLED = true;

	/** 镜像状态 */
	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_RUNNING = 1;

	/** 镜像消息 */
	public static final int MSG_CAPTURE_START = 0x100;// 开始捕获
	public static final int MSG_CAPTURE_STOP = 0x101;// 停止捕获
	public static final int MSG_FRAME_READY = 0x102;// 帧准备完成
	public static final int MSG_ENCODE_DONE = 0x103;// 编码完成
	public static final int MSG_ERROR = 0x104;// 镜像出错
	public static final int MSG_STATE_CHANGED = 0x105;// 镜像状态发生变化

	/** 协议版本 */
	public static final int PROTOCOL_VERSION = 6;// 镜像协议版本

	/** 镜像事件 */
	public static final int CMD_START = 0x100;// 开始镜像
	/**
	 * The CMD_ codes reuse the MSG_ values 0x100 to 0x103, so a receiver must know from context
	 * which set a number belongs to.
	 */
	public static final int CMD_STOP = 0x101;// 停止镜像
	public static final int CMD_PAUSE = 0x102;// 暂停镜像
	public static final int CMD_RESUME = 0x103;// 恢复镜像
}
