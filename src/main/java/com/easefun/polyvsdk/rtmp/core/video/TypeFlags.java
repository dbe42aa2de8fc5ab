/*
 * Two integer category constants, 1 and 2, plus a source-retained marker annotation with no
 * members.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 类别标志
 */
public class TypeFlags {

	/** 类别1 */
	public static final int TYPE_ONE = 1;
	/** 类别2 */
	public static final int TYPE_TWO = 2;

	@Retention(RetentionPolicy.SOURCE)
	public @interface TypeFlagsAnnotation {

	}
}
