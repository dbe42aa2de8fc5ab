/*
 * Integer on/off flags, 1 and 0, plus a marker annotation kept only in source.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ModeFlags {

	/** 开启标志 */
	public static final int FLAG_ON = 1;
	/** 关闭标志 */
	public static final int FLAG_OFF = 0;

	@Retention(RetentionPolicy.SOURCE)
	public @interface ModeFlagsAnnotation {

	}

}
