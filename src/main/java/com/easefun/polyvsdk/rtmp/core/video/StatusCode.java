/*
 * Three integer status constants, 1 to 3, and a source-only marker annotation with no members.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class StatusCode {

	/** 状态1 */
	public static final int VALUE_ONE = 1;
	/** 状态2 */
	public static final int VALUE_TWO = 2;
	/** 状态3 */
	public static final int VALUE_THREE = 3;

	@Retention(RetentionPolicy.SOURCE)
	public @interface StatusCodeAnnotation {

	}
}
