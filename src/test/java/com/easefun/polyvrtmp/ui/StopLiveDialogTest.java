/*
 * Shows StopLiveDialog through showWithListener and checks its message, its title, its button
 * colours and which listener method each button calls. The dialog is shown as a fragment, so the
 * main looper is idled after showing and after each tap for the transaction and the click to be
 * handled. The dialog itself is read back through Robolectric's ShadowAlertDialog.
 */
package com.easefun.polyvrtmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import com.easefun.polyvrtmp.ResourceSharingPlatformLive.R;

@RunWith(RobolectricTestRunner.class)
public class StopLiveDialogTest {

    /**
     * Collects choices in tap order, so one list can show that each button reached its own method.
     */
    private final List<String> choices = new ArrayList<>();

    private final StopLiveDialog.StopLiveListener listener = new StopLiveDialog.StopLiveListener() {
        @Override
        public void onCancel() {
            choices.add("cancel");
        }

        @Override
        public void onConfirm() {
            choices.add("confirm");
        }
    };

    private AlertDialog show(Activity activity, StopLiveDialog.StopLiveListener listener) {
        new StopLiveDialog().showWithListener(activity.getFragmentManager(), "stop", listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recently shown AlertDialog, so the dialog must be shown and the looper
        // idled before it is read.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogAsksAndReportsTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = show(activity, listener);
        assertTrue(dialog.isShowing());
        assertEquals("你确定要结束直播吗?", shadowOf(dialog).getMessage().toString());
        // The title is read from a custom title view, so the dialog sets a view of its own rather
        // than a plain title.
        assertEquals("结束直播", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.polyv_rtmp_color_custom),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.polyv_rtmp_gray_main_d),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A second dialog from the same activity: the positive button led to onConfirm and the
        // negative one leads to onCancel.
        show(activity, listener).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("confirm", "cancel"), choices);
    }

    @Test
    public void withoutAListenerATapDoesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null listener is accepted; a tap then records nothing and throws nothing.
        AlertDialog dialog = show(activity, null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(choices.isEmpty());
    }
}
