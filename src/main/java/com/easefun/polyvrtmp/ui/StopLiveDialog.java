package com.easefun.polyvrtmp.ui;

import a.a.c.e.a0;
import a.a.c.e.g0;
import a.a.d.a.f_2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.easefun.polyvrtmp.ResourceSharingPlatformLive.R;

/**
 * Asks for confirmation before ending the live session and reports the choice to the
 * StopLiveListener, if one is set.
 */
public class StopLiveDialog extends a0 {
    private StopLiveListener listener;

    @Override
    public Dialog k(Bundle savedInstanceState) {
        Dialog alertDialog = new f_2.a_2(a())
                .a(LayoutInflater.from(a()).inflate(R.layout.polyv_rtmp_fragment_dialog_title, null))
                .a("你确定要结束直播吗?")
                .d(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener stays null unless the dialog was opened through
                        // showWithListener, in which case the tap does nothing.
                        if(listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .a();
        // show() runs before the button colors are set below; keep this order when editing.
        alertDialog.show();
        ((f_2) alertDialog).b(DialogInterface.BUTTON_NEGATIVE).setTextColor(o().getColor(R.color.polyv_rtmp_gray_main_d));
        ((f_2) alertDialog).b(DialogInterface.BUTTON_POSITIVE).setTextColor(o().getColor(R.color.polyv_rtmp_color_custom));
        return alertDialog;
    }

    /**
     * The listener is stored before a(manager, tag) so it is already in place when either button
     * is tapped.
     */
    public void showWithListener(g0 manager, String tag, StopLiveListener listener) {
        this.listener = listener;
        a(manager, tag);
    }

    public interface StopLiveListener {
        void onCancel();
        void onConfirm();
    }
}
