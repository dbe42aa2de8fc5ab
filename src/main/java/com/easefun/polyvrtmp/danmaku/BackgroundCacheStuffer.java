/*
 * Draws each danmaku on a filled rounded rectangle. measure grows the size by the padding,
 * drawBackground fills that whole size, and drawText shifts the text in by the same padding so it
 * sits inside the box.
 */
package com.easefun.polyvrtmp.danmaku;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import e.a.a.d.b.d_2;
import e.a.a.d.b.s.b_2;

/**
 * 弹幕背景：在每条弹幕后面画一个圆角矩形，文字四周留出内边距
 */
public class BackgroundCacheStuffer extends b_2 {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float paddingX;
    private final float paddingY;

    public BackgroundCacheStuffer(int color, float radius, float paddingX, float paddingY) {
        backgroundPaint.setColor(color);
        this.radius = radius;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    @Override
    public void measure(d_2 danmaku, TextPaint paint) {
        super.measure(danmaku, paint);
        // Padding applies on both sides, e.g. paddingX 6 adds 12 to the width.
        danmaku.paintWidth += 2 * paddingX;
        danmaku.paintHeight += 2 * paddingY;
    }

    @Override
    protected void drawBackground(d_2 danmaku, Canvas canvas, float left, float top) {
        canvas.drawRoundRect(new RectF(left, top, left + danmaku.paintWidth, top + danmaku.paintHeight), radius, radius, backgroundPaint);
    }

    @Override
    protected void drawText(d_2 danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        // The offset matches the padding added in measure, so the text stays inside the drawn box.
        super.drawText(danmaku, canvas, left + paddingX, top + paddingY, paint);
    }
}
