/*
 * Turns emoticon codes in a text into inline drawables sized to the text.
 */
package com.easefun.polyvrtmp.util.span;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 弹幕文字中的表情处理
 */
public class DanmakuUtils {

    /**
     * Only lowercase letters, digits and underscores form a code, so "[Smile]" or "[a-b]" stays as
     * text.
     */
    private static final Pattern FACE = Pattern.compile("\\[([a-z0-9_]+)\\]");

    /**
     * 把文字中的表情码[name]换成名为name的图片，图片大小与文字相同；没有这个图片的表情码保留为文字
     *
     * @param out 放置图片的文字，与text的下标一致
     */
    public static void convertText(Context context, CharSequence text, int textSize, Spannable out) {
        Matcher matcher = FACE.matcher(text);
        while (matcher.find()) {
            int id = context.getResources().getIdentifier(matcher.group(1), "drawable", context.getPackageName());
            // 0 means the app's package has no drawable of that name.
            if (id == 0) {
                continue;
            }
            Drawable drawable = context.getResources().getDrawable(id);
            drawable.setBounds(0, 0, textSize, textSize);
            // The span is exclusive at both ends, so text inserted next to a face later does not
            // join the image.
            out.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
