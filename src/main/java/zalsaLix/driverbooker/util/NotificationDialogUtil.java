/*
 * Shows an alert dialog with a title, a message and one OK button, all from string resources, on
 * the given activity. Both public methods use the same builder step and the same show step. The
 * finishing variant gives OK a listener that finishes the activity, while the plain variant passes
 * no listener, so OK only dismisses the dialog. Nothing is shown if the activity is already
 * finishing; otherwise showing is posted to the UI thread, so callers may be on any thread.
 */
package zalsaLix.driverbooker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import zalsaLix.driver.R;

public class NotificationDialogUtil {

    public static void notifyAndFinish(final Activity context, int titleResource, int descriptionResource) {
        final DialogInterface.OnClickListener onClickListener = getFinishOnClickListener(context);
        final AlertDialog.Builder builder = prepareDialog(context, titleResource, descriptionResource);
        // Only a press on OK finishes the activity. Closing the dialog another way, such as with
        // back, does not call this listener.
        builder.setNeutralButton(R.string.btn_ok, onClickListener);
        showDialog(context, builder);
    }

    public static void notify(final Activity context, int titleResource, int descriptionResource) {
        final AlertDialog.Builder builder = prepareDialog(context, titleResource, descriptionResource);
        builder.setNeutralButton(R.string.btn_ok, null);
        showDialog(context, builder);
    }

    private static AlertDialog.Builder prepareDialog(final Activity context, int titleResource, int descriptionResource) {
        return new AlertDialog.Builder(context)
                .setTitle(titleResource)
                .setMessage(descriptionResource);
    }

    private static DialogInterface.OnClickListener getFinishOnClickListener(final Activity context) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.finish();
            }
        };
    }

    private static void showDialog(final Activity context, final AlertDialog.Builder builder) {
        // The finishing check runs on the calling thread before the post. An activity that starts
        // finishing between the check and the posted run still gets the show call.
        if (!context.isFinishing()) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }
    }
}
