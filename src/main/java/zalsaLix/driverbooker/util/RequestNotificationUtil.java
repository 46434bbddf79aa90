/*
 * Detects newly arrived client requests and posts system notifications for them.
 * isNewRequestReceived compares booking transaction ids between two request collections. notify
 * posts a notification showing the request's addresses only when no driver is assigned, and builds
 * it on the UI thread when given an activity. Tapping the notification or its action opens
 * SelfFinishingActivity. vibrateAndPlaySound instead takes a caller's builder, adds vibration and
 * a raw sound, and posts it under the background service's notification id rather than the request
 * one.
 */
package zalsaLix.driverbooker.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.driver.R;
import zalsaLix.driverbooker.SelfFinishingActivity;
import zalsaLix.driverbooker.service.BackgroundService;

public class RequestNotificationUtil {
    /**
     * Every request notification uses this one fixed id, so a later request replaces an earlier
     * notification that is still shown instead of stacking.
     */
    private static final int REQUEST_NOTIFICATION_ID = 2;

    /**
     * Returns true only when some id in the incoming collection is absent from the known one. For
     * example, known {4, 7} and incoming {7, 9} leave {9}, so the result is true. Requests that
     * disappeared or repeat never count. A null known collection gives false, so with no earlier
     * state nothing counts as new. When known is non-null, incoming must not be null.
     */
    public static boolean isNewRequestReceived(Collection<ClientRequest> incomingRequestCollection, Collection<ClientRequest> knownRequestCollection) {
        boolean isNewRequestReceived = false;
        if (knownRequestCollection != null) {
            Set<Integer> knownBookingTransactions = getBookingTransactionIds(knownRequestCollection);
            Set<Integer> newBookingTransactions = getBookingTransactionIds(incomingRequestCollection);
            // Both sets are fresh ones built by getBookingTransactionIds, so removeAll leaves the
            // callers' collections untouched.
            newBookingTransactions.removeAll(knownBookingTransactions);

            if (!newBookingTransactions.isEmpty()) {
                isNewRequestReceived = true;
            }
        }
        return isNewRequestReceived;
    }

    private static Set<Integer> getBookingTransactionIds(Collection<ClientRequest> requestCollection) {
        Set<Integer> ids = new HashSet<>();
        for (ClientRequest clientRequest : requestCollection) {
            ids.add(clientRequest.BookingTransactionId);
        }
        return ids;
    }

    public static void notify(final Context context, final ClientRequest incomingRequest) {
        // Null requests and requests already assigned to a driver produce no notification.
        if (incomingRequest != null && incomingRequest.getDriver() == null) {
            showRequestNotification(context, incomingRequest);
        }
    }

    public static void vibrateAndPlaySound(final Context context, NotificationCompat.Builder notificationBuilder, int soundResourceId) {
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResourceId));
        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the service's id updates whatever notification is already posted under it
        // instead of adding a second one.
        notificationManager.notify(BackgroundService.NOTIFICATION_ID, notification);
    }

    private static void showRequestNotification(final Context context, final ClientRequest incomingRequest) {
        // With an activity, the work is posted to its UI thread. With any other context, such as a
        // service, the notification is built and posted on the calling thread.
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doShowRequestNotification(context, incomingRequest);
                }
            });
        } else {
            doShowRequestNotification(context, incomingRequest);
        }
    }

    private static void doShowRequestNotification(final Context context, final ClientRequest incomingRequest) {
        Intent resultIntent = new Intent(context, SelfFinishingActivity.class);

        // Request code 0 with no flags returns the existing matching PendingIntent if there is
        // one, so repeated notifications share it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_clipboard_outline)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
                        .setContentTitle(context.getString(R.string.notification_new_request_title))
                        .setContentText(getNotificationText(incomingRequest))
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getNotificationText(incomingRequest)))
                        .setAutoCancel(true)
                        .addAction(R.drawable.ic_clipboard_outline, context.getString(R.string.notification_new_request_action_show), pendingIntent);
        // The content intent and the action button share one PendingIntent, so both open the same
        // activity. Auto-cancel removes the notification when its body is tapped.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        notificationManager.notify(REQUEST_NOTIFICATION_ID, notification);
    }

    private static String getNotificationText(ClientRequest incomingRequest) {
        // With a destination, the text is the start line, a space, the destination line, a
        // newline, then distance, a space and price, for example "A B\nD P". Without a destination
        // it is the start line followed by a trailing space.
        return incomingRequest.Itinerary.StartAddress.AddressLine1 + " "
                + (incomingRequest.hasDestinationAddress() ?
                incomingRequest.getDestinationAddress().AddressLine1 + "\n"
                        + incomingRequest.Itinerary.Distance + " "
                        + incomingRequest.Itinerary.Price
                : "");
    }
}
