/*
 * A single callback that receives a captured picture as a Bitmap.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

import android.graphics.Bitmap;

public interface OnTakePictureListener {

	void onTakePicture(Bitmap bitmap);

}
