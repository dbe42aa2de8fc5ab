/*
 * Shows scrolling comments, with or without a small image, over a view. onCreateView inflates the
 * layout once and keeps it. onActivityCreated then finds the comment view and configures it, so
 * every send method depends on that order. The image variants load through Glide, and
 * DanmakuImageListener calls sendDanmakuWithDrawable on success and on failure, so a failed load
 * still posts the text. Each comment is a spannable whose first character carries the image span.
 * switchDanmaku maps the two state strings to calls on the view, and onDestroy calls the view's
 * a() and drops the reference.
 */
package com.easefun.polyvrtmp.ui;

import android.app.Fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.easefun.polyvrtmp.ResourceSharingPlatformLive.R;
import com.easefun.polyvrtmp.danmaku.BackgroundCacheStuffer;
import com.easefun.polyvrtmp.danmaku.DanmakuImageSpan;
import com.easefun.polyvrtmp.util.span.DanmakuUtils;

import e.a.a.d.b.m;
import e.a.a.d.b.s.e_2;

import java.util.HashMap;

public class DanmakuFragment extends Fragment {
    /**
     * Compared case-sensitively in switchDanmaku; any other value leaves the view unchanged.
     */
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";

    /**
     * Inflated at most once and reused by onCreateView; it also supplies the Context that
     * sendDanmakuWithDrawable passes to convertText.
     */
    private View rootView;
    private e.a.a.c.f_2 danmakuView;
    private e.a.a.d.c.a_2 danmakuParser;
    private e.a.a.d.b.s.c_2 danmakuContext;
    /**
     * Created in initDanmaku and passed as the only bitmap transformation to both Glide requests.
     */
    private d.a.a.a.d_2 circleCropTransformation;

    private void initViews() {
        danmakuView = rootView.findViewById(R.id.dv_danmaku);
    }

    /**
     * 弹幕图文混排
     */
    private SpannableStringBuilder buildSpannedText(CharSequence text, Drawable drawable) {
        SpannableStringBuilder sb = new SpannableStringBuilder("d");// 用1个字符占位
        if (drawable == null) {
            // 如果drawable为null就采取替代策略，以防出现1个空的空间
            Drawable defDrawable = getResources().getDrawable(R.drawable.polyv_rtmp_default_logo);
            // Zero width but iv_bound height, so the line keeps the same height as an image
            // comment while the placeholder takes no horizontal room.
            defDrawable.setBounds(0, 0, 0, (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_bound));
            defDrawable.setAlpha(0);//透明
            sb.setSpan(new DanmakuImageSpan(defDrawable, DanmakuImageSpan.ALIGN_LINE_CENTER), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without an image there is no span padding, so three spaces on both sides stand in;
            // the image branch passes left and right padding to the span and pads only the end of
            // the text.
            sb.append("   " + text + "   ");
        } else {
            sb.setSpan(new DanmakuImageSpan(drawable, DanmakuImageSpan.ALIGN_LINE_CENTER,
                    (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_paddingleft),
                    (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_paddingright)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(text + "   ");
        }

        return sb;
    }

    private void initDanmaku() {
        // Keys 1, 4 and 5 each map to 2, and the same three keys get overlapping enabled below.
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(1, 2); // 最大显示2行
        maxLinesPair.put(4, 2);
        maxLinesPair.put(5, 2);

        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        overlappingEnablePair.put(1, true);
        overlappingEnablePair.put(5, true);
        overlappingEnablePair.put(4, true);

        danmakuContext = e.a.a.d.b.s.c_2.o();
        danmakuContext.a(0, new float[0])
                .d(false)
                .c(1.2f)
                .b(1f)
                .a(new BackgroundCacheStuffer(getResources().getColor(R.color.polyv_rtmp_translucence_share),
                        getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_radius),
                        getResources().getDimension(R.dimen.polyv_rtmp_danmaku_padding) + getResources().getDimension(R.dimen.polyv_rtmp_danmaku_offset),
                        getResources().getDimension(R.dimen.polyv_rtmp_danmaku_offset)), new e.a.a.d.b.s.b_2.a_2() {
                            @Override
                            public void a(e.a.a.d.b.d_2 danmaku, boolean fromWorkerThread) {


                            }

                            @Override
                            public void a(e.a.a.d.b.d_2 danmaku) {
                                // When this callback runs, Spanned content is replaced with an
                                // empty string, so that item no longer holds the builder or the
                                // drawable in its image span.
                                if (danmaku.c instanceof Spanned) {
                                    danmaku.c = "";
                                }
                            }
                        })
                .b(maxLinesPair)
                .a(overlappingEnablePair);

        danmakuView.b(false);
        danmakuView.c(false);
        danmakuView.setCallback(new e.a.a.c.c_2.d_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {
                // Only this callback does anything; the other three are empty.
                danmakuView.start();
            }

            @Override
            public void a(e.a.a.d.b.d_2 danmaku) {

            }

            @Override
            public void a(e.a.a.d.b.f_2 timer) {

            }
        });

        // The parser only overrides e() to return a new e_2 on each call.
        danmakuParser = new e.a.a.d.c.a_2() {
            @Override
            protected m e() {
                return new e_2();
            }
        };
        // Parser and context are both set before this call; danmakuContext is also read later by
        // sendDanmakuWithDrawable.
        danmakuView.a(danmakuParser, danmakuContext);

        // getActivity() is available here because initDanmaku runs from onActivityCreated.
        circleCropTransformation = new d.a.a.a.d_2(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check lets onDestroy() run more than once or before initDanmaku. Clearing the field
        // makes switchDanmaku a no-op afterwards.
        if (danmakuView != null) {
            danmakuView.a();
            danmakuView = null;
        }
    }

    public void switchDanmaku(String state) {
        // Before onActivityCreated or after onDestroy the field is null, so the call does nothing.
        if (danmakuView != null) {
            if (state.equals(DanmakuFragment.STATE_ON)) {
                danmakuView.c();
            } else if (state.equals(DanmakuFragment.STATE_OFF)) {
                danmakuView.m();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing rootView means onActivityCreated looks up dv_danmaku in the same view tree each
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.polyv_rtmp_fragment_danmaku, container, false);
        }
        return rootView;
    }

    public void sendDanmaku(CharSequence text) {
        sendDanmakuWithDrawable(text, null);
    }

    public void sendDanmakuWithImageUrl(CharSequence text, String imageUrl) {
        // Loading is asynchronous: the comment is sent from DanmakuImageListener when Glide
        // finishes, so its time comes from that moment, not from this call.
        Glide.with(this)
                .load(imageUrl)
                .bitmapTransform(new Transformation[]{circleCropTransformation})
                .listener(new DanmakuImageListener(text))
                .into(
                        (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_bound),
                        (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_bound));
    }

    public void sendDanmakuWithImageRes(CharSequence text, @DrawableRes int resId) {
        // Same as the URL variant, with the resource id boxed to Integer for Glide's load call.
        Glide.with(this)
                .load(Integer.valueOf(resId))
                .bitmapTransform(new Transformation[]{circleCropTransformation})
                .listener(new DanmakuImageListener(text))
                .into(
                        (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_bound),
                        (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_bound));
    }

    private void sendDanmakuWithDrawable(CharSequence text, Drawable drawable) {
        // danmakuContext is only set in initDanmaku, so this must not run before
        // onActivityCreated(savedInstanceState).
        e.a.a.d.b.d_2 danmaku = danmakuContext.C.a(1);
        // c is set here and assigned again after convertText, which receives the same builder as
        // both source and destination.
        SpannableStringBuilder spannedText = buildSpannedText(text, drawable);
        danmaku.c = spannedText;
        danmaku.n = 0;
        danmaku.o = 1;
        //设置要发的弹幕的时间为相对于当前视频时间的100ms后
        danmaku.c(danmakuView.getCurrentTime() + 100);
        // getDimension gives pixels as a float; convertText gets it truncated to int.
        danmaku.l = getResources().getDimension(R.dimen.polyv_rtmp_danmaku_tv_textsize);
        danmaku.g = Color.WHITE;
        DanmakuUtils.convertText(rootView.getContext(), spannedText, (int) danmaku.l, spannedText);
        danmaku.c = spannedText;
        danmakuView.a(danmaku);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first because initDanmaku configures danmakuView.
        initViews();
        initDanmaku();
    }

    /**
     * Keeps the comment text until the image request ends.
     */
    public class DanmakuImageListener implements RequestListener<Object, GlideDrawable> {
        private CharSequence text;

        public DanmakuImageListener(CharSequence text) {
            this.text = text;
        }

        @Override
        public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {

            // On failure the text is still sent, with the transparent placeholder from
            // buildSpannedText.
            sendDanmakuWithDrawable(text, null);

            // Returning true tells Glide the event is handled, so it does not update the target
            // itself.
            return true;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Object model
                , Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // The drawable is drawn inside the span rather than by a Glide target, so it needs
            // explicit bounds, here an iv_bound square.
            resource.setBounds(0, 0, (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_bound),
                    (int) getResources().getDimension(R.dimen.polyv_rtmp_danmaku_iv_bound));
            sendDanmakuWithDrawable(text, resource);
            return true;
        }
    }
}
