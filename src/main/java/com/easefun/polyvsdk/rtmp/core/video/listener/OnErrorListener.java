/*
 * A single callback that receives an RtmpError carrying the error code.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

import com.easefun.polyvsdk.rtmp.core.video.RtmpError;

public interface OnErrorListener {

	void onError(RtmpError error);

}
