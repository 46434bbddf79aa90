/*
 * Texts the client's phone after a driver accepts their request. requestAccepted first checks for
 * telephony, the driver's setting and the SEND_SMS permission. It then fills the {placeholders} in
 * the driver's accept template with arrival time, car and phone details, splits the text into
 * parts and sends them. Each send registers one sent receiver and one delivered receiver. Each
 * receiver shows a toast for every part result and unregisters itself once it has counted as many
 * results as there are parts.
 */
package zalsaLix.driverbooker.util;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.DriverInfo;

public class SmsUtil {
    /**
     * Formats hours and minutes on a 24-hour clock, for example 14:05.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    public static void requestAccepted(ClientRequest bookingResponse, DriverInfo driverInfo, Context context) {
        // All three conditions must hold; if any fails, the method returns silently without
        // sending.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            && driverInfo.isSmsNotifyOnAcceptEnabled()
            && hasSmsPermission(context)) {
            String phoneNumber = bookingResponse.ClientInfo.PhoneNumber;
            String messageText = getMessageText(driverInfo.getSmsTemplates().AcceptClientTemplate, driverInfo, bookingResponse);
            // Nothing is sent when the number is null or the filled template is empty.
            if (phoneNumber != null && messageText != null && messageText.length() != 0) {
                SmsManager smsManager = SmsManager.getDefault();

                // divideMessage splits text too long for one SMS. A short text yields a single
                // part, so each receiver then expects a single result.
                ArrayList<String> parts = smsManager.divideMessage(messageText);

                // getSentIntent and getDeliveryIntent register their receivers while these
                // arguments are evaluated. This happens before the send call, so the receivers are
                // in place before any result can arrive.
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts,
                        getIntents(getSentIntent(context, parts.size()), parts.size()),
                        getIntents(getDeliveryIntent(context, parts.size()), parts.size()));
            }
        }
    }

    private static boolean hasSmsPermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private static String getMessageText(String template, DriverInfo driverInfo, ClientRequest bookingResponse) {
        // Captures the shortest run of non-} characters between braces. For example,
        // "{Data.Driver.Car.Brand}" captures "Data.Driver.Car.Brand", while a { with no closing }
        // stays as plain text.
        Pattern pattern = Pattern.compile("\\{([^\\}]*?)\\}");
        Matcher matcher = pattern.matcher(template);
        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            // appendReplacement copies the text before each match and then the replacement, quoted
            // so that "$" and "\" stay literal; a missing value is left empty. appendTail adds
            // whatever follows the last placeholder.
            String replacement = getReplacement(matcher.group(1), driverInfo, bookingResponse);
            matcher.appendReplacement(stringBuffer, replacement == null ? "" : Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    private static String getReplacement(String placeholder, DriverInfo driverInfo, ClientRequest bookingResponse) {
        // An unknown placeholder is replaced by its own name without braces, so "{Foo}" becomes
        // "Foo".
        String replacement = placeholder;
        if ("Data.ArrivalFormattedTime".equals(placeholder)) {
            replacement = dateFormat.format(bookingResponse.getDriverEstimatedArrivalTime());
        } else if ("Data.Driver.Car.Colour".equals(placeholder)) {
            replacement = driverInfo.getCar().getColour();
        } else if ("Data.Driver.Car.Brand".equals(placeholder)) {
            replacement = driverInfo.getCar().getBrand();
        } else if ("Data.Driver.Car.Model".equals(placeholder)) {
            replacement = driverInfo.getCar().getModel();
        } else if ("Data.Driver.Car.Number".equals(placeholder)) {
            replacement = driverInfo.getCar().getNumber();
        } else if ("Data.Driver.Phone.Number".equals(placeholder)) {
            replacement = driverInfo.getPhoneNumber().getNumber();
        }
        return replacement;
    }

    /**
     * The same PendingIntent is repeated, so every part reports through one receiver. Each part
     * triggers its own toast, and the receiver is unregistered after the last part's result.
     */
    private static ArrayList<PendingIntent> getIntents(PendingIntent intent, int size) {
        ArrayList<PendingIntent> intents = new ArrayList<>();
        for (int i=0; i<size;i++) {
            intents.add(intent);
        }
        return intents;
    }

    private static PendingIntent getSentIntent(final Context context, final int parts) {
        String SENT = "SMS_SENT";
        // Request code 0 with no flags returns the existing PendingIntent for the "SMS_SENT"
        // action if there is one, so every send reuses the same intent.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

        context.registerReceiver(new BroadcastReceiver() {
            // This counter belongs to this receiver instance only and counts part results for the
            // send that registered it.
            private int results;

            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // The receiver unregisters from the outer context, which registered it, when the
                // parts-th result arrives. With three parts, it stays registered until the third
                // callback, and that callback still shows its toast.
                if (++results == parts) {
                    context.unregisterReceiver(this);
                }
                // Result codes not listed below show no toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, "SMS: Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, "SMS: No service", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, "SMS: Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, "SMS: Radio off", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(SENT));
        return sentPI;
    }

    private static PendingIntent getDeliveryIntent(final Context context, final int parts) {
        String DELIVERED = "SMS_DELIVERED";
        // This follows the same PendingIntent matching as the sent intent but uses its own action,
        // so delivery reports reach only receivers filtering "SMS_DELIVERED".
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);

        context.registerReceiver(new BroadcastReceiver() {
            private int results;

            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // As with sent results, the receiver unregisters after its parts-th delivery
                // report.
                if (++results == parts) {
                    context.unregisterReceiver(this);
                }
                // Result codes other than these two show no toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "SMS delivered", Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(context, "SMS not delivered", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));
        return deliveredPI;
    }
}
