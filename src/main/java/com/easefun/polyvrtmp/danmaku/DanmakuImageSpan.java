/*
 * An ImageSpan whose width includes left and right padding, with one extra alignment value that
 * centers the image on the text. getSize grows the line's font metrics to fit the image, and draw
 * centers the image within the line box.
 */
package com.easefun.polyvrtmp.danmaku;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 弹幕中的图片，左右可留出间距；对齐方式为ALIGN_LINE_CENTER时图片在行内垂直居中
 */
public class DanmakuImageSpan extends ImageSpan {

    /**
     * None of ImageSpan's own alignment constants use 3, so every other alignment falls through to
     * the superclass.
     */
    public static final int ALIGN_LINE_CENTER = 3;

    private final int paddingLeft;
    private final int paddingRight;

    public DanmakuImageSpan(Drawable drawable, int verticalAlignment) {
        this(drawable, verticalAlignment, 0, 0);
    }

    public DanmakuImageSpan(Drawable drawable, int verticalAlignment, int paddingLeft, int paddingRight) {
        super(drawable, verticalAlignment);
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect bounds = getDrawable().getBounds();
        if (fm != null && getVerticalAlignment() == ALIGN_LINE_CENTER) {
            // 以文字的中线为图片的中线，图片比文字高时撑高这一行
            Paint.FontMetricsInt font = paint.getFontMetricsInt();
            // E.g. ascent -20 and descent 6 give center -7; a 30-pixel image then gives ascent
            // min(-20, -22) = -22 and descent max(6, 8) = 8.
            int center = (font.ascent + font.descent) / 2;
            fm.ascent = Math.min(font.ascent, center - bounds.height() / 2);
            fm.descent = Math.max(font.descent, center + bounds.height() / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // Uses bounds.right as the image width, which assumes the bounds start at x 0.
        return paddingLeft + bounds.right + paddingRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (getVerticalAlignment() != ALIGN_LINE_CENTER) {
            super.draw(canvas, text, start, end, x + paddingLeft, top, y, bottom, paint);
            return;
        }
        Drawable drawable = getDrawable();
        canvas.save();
        // Centers within top..bottom, e.g. top 0, bottom 40 and a 30-pixel image start the drawing
        // 5 pixels down.
        canvas.translate(x + paddingLeft, top + (bottom - top - drawable.getBounds().height()) / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
