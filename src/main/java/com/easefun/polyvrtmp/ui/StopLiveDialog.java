/*
 * Builds a confirmation dialog for ending the live stream and reports the choice through a
 * StopLiveListener. The listener is set by showWithListener before the dialog is shown. Both
 * button handlers check it for null, so a dialog shown another way simply closes.
 */
package com.easefun.polyvrtmp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.easefun.polyvrtmp.ResourceSharingPlatformLive.R;

public class StopLiveDialog extends DialogFragment {
    private StopLiveListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(LayoutInflater.from(getActivity()).inflate(R.layout.polyv_rtmp_fragment_dialog_title, null))
                .setMessage("你确定要结束直播吗?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        // getButton returns the buttons only after the dialog has been shown, so show() comes
        // before the colors are set.
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.polyv_rtmp_gray_main_d));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.polyv_rtmp_color_custom));
        return alertDialog;
    }

    /**
     * The listener is stored before show(manager, tag) so it is already in place when either button
     * is tapped.
     */
    public void showWithListener(FragmentManager manager, String tag, StopLiveListener listener) {
        this.listener = listener;
        show(manager, tag);
    }

    /**
     * The caller implements this; one method runs for each button tap.
     */
    public interface StopLiveListener {
        void onCancel();
        void onConfirm();
    }
}
