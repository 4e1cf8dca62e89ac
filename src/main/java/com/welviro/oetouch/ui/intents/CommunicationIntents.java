/*
 * Builds intents that hand off to other apps (dialing, map search, driving directions, camera
 * capture and email), plus one in-app intent for the basic modal activity. The map and directions
 * builders share buildAddressQuery, which turns an Address into plus-encoded query text and
 * returns null when nothing is usable; the builder then returns null too. The dial and camera
 * builders first ask canHandleIntent whether any activity answers the action and return null if
 * none does, so callers must check for null before starting them. Camera output and email
 * attachment URIs go through grantUriPermissions so the receiving app may open them.
 */
package com.welviro.oetouch.ui.intents;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.ui.BasicModalActivity;
import com.welviro.oetouch.ui.PageFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CommunicationIntents {

    public static Intent buildDialIntent(Context context, String number) {

        // Returns null when no activity accepts ACTION_DIAL; the number goes into the tel: URI as
        // given, without encoding.
        if (!canHandleIntent(context, Intent.ACTION_DIAL)) {
            return null;
        }

        Uri uri = Uri.parse(String.format("tel:%s", number));
        return new Intent(Intent.ACTION_DIAL, uri);
    }

    /**
     * Returns null when the address is null or has no non-empty fields; the geo:0,0 form with q=
     * asks the map app to search for the query text instead of showing fixed coordinates.
     */
    public static Intent buildMapIntent(Address contactAddress) {
        String addressQuery = buildAddressQuery(contactAddress);
        Intent intent = null;

        if (!StringUtils.isNullOrEmpty(addressQuery)) {
            Uri uri = Uri.parse(String.format("geo:0,0?q=%s", addressQuery));
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        return intent;
    }

    public static Intent buildDirectionsIntent(
        Address from,
        Address to) {

        String fromString = buildAddressQuery(from);
        String toString = buildAddressQuery(to);

        Intent intent = null;

        // Either endpoint alone is enough; a missing one is written as an empty parameter, e.g.
        // from null and to "1+Oak+Rd" gives saddr=&daddr=1+Oak+Rd&directionsmode=driving.
        if (!StringUtils.isNullOrEmpty(fromString) ||
            !StringUtils.isNullOrEmpty(toString)) {

            // buildAddressQuery returns null rather than an empty string, and String.format would
            // print a null as the text "null", hence the explicit substitution below.
            Uri uri = Uri.parse(String.format("http://maps.google.com/maps?" +
                "saddr=%s&daddr=%s&directionsmode=driving",
                fromString == null ? "" : fromString,
                toString == null ? "" : toString));

            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        return intent;
    }

    private static String buildAddressQuery(Address contactAddress) {
        String searchQuery = null;

        if (contactAddress != null) {
            String[] lines = {
                contactAddress.getAddressLine1(),
                contactAddress.getLocality(),
                contactAddress.getRegion(),
                contactAddress.getPostalCode()
            };

            StringBuilder builder = new StringBuilder();
            // Tracks whether any field has been written yet, so a separator goes only between
            // fields and never before the first.
            boolean isFirst = true;

            for (String line : lines) {
                if (!StringUtils.isNullOrEmpty(line)) {
                    if (!isFirst) {
                        // use a comma to separate each line
                        builder.append(",+");
                    }
                    // encode the address and replace any spaces with plus signs
                    builder.append(Uri.encode(line).replaceAll("%20", "+"));
                    isFirst = false;
                }
            }

            // If every field was empty the builder stays empty and the method returns null rather
            // than "".
            if (builder.length() > 0) {
                searchQuery = builder.toString();
            }
        }
        return searchQuery;
    }

    public static Intent buildImageCaptureIntent(Context context, Uri cameraUri) {

        Intent cameraIntent = null;

        // Null when there is no output URI or no camera activity. The camera app writes the photo
        // to cameraUri, so the grant includes write access as well as read.
        if ((cameraUri != null) &&
            canHandleIntent(context, MediaStore.ACTION_IMAGE_CAPTURE)) {

            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            grantUriPermissions(cameraIntent, cameraUri, true);
        }

        return cameraIntent;
    }

    public static Intent buildEmailIntent(
        String emailTo,
        String subject,
        String body) {

        return buildEmailIntent(emailTo, subject, body, null);
    }

    public static Intent buildEmailIntent(
        String emailTo,
        String subject,
        String body,
        Uri attachment) {

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("vnd.android.cursor.dir/email");

        // Each extra is set only for a non-empty value, so blank fields are left out instead of
        // being sent as empty strings.
        if (!StringUtils.isNullOrEmpty(emailTo)) {
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        }

        if (!StringUtils.isNullOrEmpty(subject)) {
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (!StringUtils.isNullOrEmpty(body)) {
            email.putExtra(Intent.EXTRA_TEXT, body);
        }

        // The attachment grant is read-only because the mail app only needs to read the file.
        if (attachment != null) {
            email.putExtra(Intent.EXTRA_STREAM, attachment);
            grantUriPermissions(email, attachment, false);
        }

        return email;
    }

    /**
     * Matches on the action alone, with no data or type; MATCH_DEFAULT_ONLY limits results to
     * activities that accept implicit intents, and the result is true when the returned list has
     * items.
     */
    public static boolean canHandleIntent(Context context, String action) {
        Intent intent = new Intent(action);
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> list = packageManager.queryIntentActivities(
            intent, PackageManager.MATCH_DEFAULT_ONLY);
        return CollectionUtils.hasItems(list);
    }

    /**
     * Build an intent to launch the basic modal activity.
     *
     * @param context - the context
     * @param fragmentClass - the class of the root page to show
     * @return - the intent
     */
    public static Intent buildBasicModalIntent(
        Context context,
        Class<? extends PageFragment> fragmentClass) {

        Intent intent = new Intent(context, BasicModalActivity.class);
        // The root page travels as its fully qualified class name under "root_page", a plain
        // string extra.
        intent.putExtra("root_page",
            fragmentClass.getName());

        return intent;
    }

    public static void grantUriPermissions(
        Intent intent,
        Uri uri,
        boolean isWrite) {

        // Applies only above ICE_CREAM_SANDWICH_MR1, i.e. API 16 and later. Grant flags cover the
        // intent's data URI and its ClipData, and here the URI sits in an extra, so on API 16 to
        // 21 it is also placed in ClipData for the flags to reach it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent.setClipData(ClipData.newRawUri("", uri));
            }

            // Read access is always granted; write is added only when the receiver must write to
            // the URI, as the camera does.
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

            if (isWrite) {
                flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            }

            intent.addFlags(flags);
        }
    }
}
