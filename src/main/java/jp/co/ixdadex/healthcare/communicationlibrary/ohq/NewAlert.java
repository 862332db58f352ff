/*
 * Builds a small alert record (a category id, an identifier and a text) from one of three Android
 * sources: a status-bar notification, a ringing phone-call broadcast or an incoming SMS. Each
 * factory chooses the text, and the phone and SMS paths first try to turn the caller's number into
 * a contact name through getContactName. All three copy the attributes' flags and count into
 * categoryId and notificationIdentifier. toBytes then packs both ids as single bytes, followed by
 * at most 18 bytes of UTF-8 text. The factories can return null when no alert applies, so callers
 * must check the result.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

public class NewAlert {
    private static final String TAG = "k";
    private int categoryId;
    private int notificationIdentifier;
    private String textString;

    /**
     * On API 21 and above, a notification in a group gives an alert only when bit 512 of its flags
     * is set; other group members return null. On API 19 the first text line or the title is used.
     * On any other version the content stays null, yet an alert is still created, with null text.
     */
    protected static NewAlert fromNotification(StatusBarNotification sbn, OhqDeviceAttributes attributes) {
        Notification notification = sbn.getNotification();
        String content = null;
        boolean createNewAlert = true;
        if (Build.VERSION.SDK_INT >= 21) {
            if (notification.getGroup() != null) {
                if ((notification.flags & 512) != 512) {
                    createNewAlert = false;
                    content = null;
                } else {
                    // The first of the notification's text lines is preferred over its title.
                    CharSequence[] title = notification.extras.getCharSequenceArray("android.textLines");
                    if (title != null) {
                        content = title[0].toString();
                    } else {
                        content = getTitle(notification);
                    }
                }
            } else {
                content = getTitle(notification);
            }
        } else if (Build.VERSION.SDK_INT == 19) {
            CharSequence[] title1 = notification.extras.getCharSequenceArray("android.textLines");
            if (title1 != null) {
                content = title1[0].toString();
            } else {
                content = getTitle(notification);
            }
        }

        NewAlert result = null;
        if (true == createNewAlert) {
            result = new NewAlert(attributes.flags, attributes.count, content);
        }

        return result;
    }

    /**
     * Returns the "android.title" extra as a String, or null when the extra is absent.
     */
    private static String getTitle(Notification notification) {
        CharSequence title = notification.extras.getCharSequence("android.title");
        return title != null ? title.toString() : null;
    }

    /**
     * Only the RINGING state yields an alert. A RINGING broadcast without a number is dropped when
     * the previous state was already RINGING. Without a number and after another state, it goes on
     * and produces an alert whose text is that null or empty number.
     */
    protected static NewAlert fromPhoneCall(Context context, Intent intent, OhqDeviceAttributes attributes, String oldPhoneState) {
        String phoneState = intent.getStringExtra("state");
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
            return null;
        } else {
            String incomingNumber = intent.getStringExtra("incoming_number");
            if (incomingNumber == null || incomingNumber.isEmpty()) {
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(oldPhoneState)) {
                    return null;
                }
            }

            // getContactName returns "" when a SecurityException occurs, and "" is not null. In
            // that case the alert text is empty rather than the number.
            String content = getContactName(context, incomingNumber);
            if (content == null) {
                OhqLog.warn(TAG, "getPhoneNewAlert", "contactName:", content);
                content = incomingNumber;
            }

            NewAlert result = new NewAlert(attributes.flags, attributes.count, content);
            return result;
        }
    }

    /**
     * Only the first parsed message's sender is used, and the message bodies are ignored. Returns
     * null when the intent has no extras, no "pdus" extra or an empty PDU array.
     */
    protected static NewAlert fromSms(Context context, Intent intent, OhqDeviceAttributes attributes) {
        Object[] pdus = null;
        boolean createNewAlert = true;
        if (intent.getExtras() == null) {
            createNewAlert = false;
        } else {
            pdus = (Object[])intent.getExtras().get("pdus");
            if (pdus == null) {
                createNewAlert = false;
            }
        }

        NewAlert result = null;
        if (true == createNewAlert) {
            SmsMessage[] msgs = new SmsMessage[pdus.length];

            for(int i = 0; i < msgs.length; ++i) {
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
            }

            if (msgs.length != 0) {
                String content1 = getContactName(context, msgs[0].getDisplayOriginatingAddress());
                if (content1 == null) {
                    content1 = msgs[0].getDisplayOriginatingAddress();
                }

                result = new NewAlert(attributes.flags, attributes.count, content1);
            }
        }

        return result;
    }

    private NewAlert(int categoryId, int notificationIdentifier, String textString) {
        this.categoryId = categoryId;
        this.notificationIdentifier = notificationIdentifier;
        this.textString = textString;
    }

    /**
     * Queries the contacts PhoneLookup filter URI for the display name of the encoded number.
     * Returns null for a null argument, a null cursor or no matching row, and "" when the query
     * throws a SecurityException.
     */
    private static String getContactName(Context context, String phoneNumber) {
        if (context != null && phoneNumber != null) {
            String contactName = null;

            try {
                Uri tmp = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                Cursor cursor = context.getContentResolver().query(tmp, new String[]{"display_name"}, (String)null, (String[])null, (String)null);
                if (cursor == null) {
                    return null;
                }

                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex("display_name"));
                }

                cursor.close();
            } catch (SecurityException e) {
                FileLogger.warnWithThrowable("[OHQ]", TAG, "getContactName", e, e.getMessage());
                contactName = "";
            }

            return contactName;
        } else {
            OhqLog.error(TAG, "getContactName", "argument is null");
            return null;
        }
    }

    /**
     * Byte 0 is categoryId and byte 1 is notificationIdentifier; the cast keeps only the low 8
     * bits of each. The UTF-8 text, cut to 18 bytes, follows, so the result is 2 to 20 bytes long.
     * Example: ids 3 and 1 with text "Alice" give 03 01 41 6C 69 63 65. A null text gives just the
     * 2-byte header.
     */
    public final byte[] toBytes() {
        byte[] buffer;

        try {
            buffer = new byte[]{(byte)this.categoryId, (byte)this.notificationIdentifier};
            if (this.textString != null) {
                byte[] textBytes = this.textString.getBytes("UTF8");
                byte[][] destInfo = new byte[][]{buffer, null};
                byte[] src = null;
                // the text part is limited to 18 bytes
                if (textBytes.length > 18) {
                    // Cutting at byte 18 can split a multi-byte UTF-8 character.
                    src = Arrays.copyOf(textBytes, 18);
                    destInfo[1] = src;
                } else {
                    destInfo[1] = textBytes;
                }

                // Concatenates the header and the text part: first their lengths are summed, then
                // each part is copied in order.
                int allLength = 0;
                byte[][] dest = destInfo;

                for(int i = 0; i < dest.length; ++i) {
                    allLength += dest[i].length;
                }

                buffer = new byte[allLength];
                int dstPos = 0;

                for(int i = 0; i < dest.length; ++i) {
                    byte[] b = dest[i];
                    System.arraycopy(b, 0, buffer, dstPos, b.length);
                    dstPos += b.length;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the charset is unsupported, an empty array is returned in place of a partial
            // frame.
            buffer = new byte[0];
        }

        return buffer;
    }

    @Override
    public String toString() {
        return "NewAlert{CategoryId=" + this.categoryId + ", NotificationIdentifier=" + this.notificationIdentifier + ", TextString=" + this.textString + "}";
    }
}
