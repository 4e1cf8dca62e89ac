/*
 * Defines the intent protocol used to send commands to MainActivity: a private action string, a
 * set of extra keys and a command enum. The builders create intents with that action aimed at
 * MainActivity, store a command name and attach optional payloads such as ship-to customers,
 * search info or a push payload; the matching getters read the same keys back on the receiving
 * side. isMainCommand tells these intents apart from others by their action, and getCommand turns
 * the stored name back into an enum constant.
 */
package com.welviro.oetouch.ui.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.util.LogUtils;
import com.welviro.sdk.push.PushPayload;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

public class MainActivityIntents {
    private static final String TAG =
        LogUtils.makeLogTag("MainActivityIntents");

    private static final String ACTION_MAIN_COMMAND =
        "com.welviro.oetouch.actions.main_command";

    private static final String EXTRA_COMMAND =
        "com.welviro.oetouch.extra.command_name";
    private static final String EXTRA_SHIP_TO =
        "com.welviro.oetouch.extra.shipto_list";
    private static final String EXTRA_SEARCH_INFO =
        "com.welviro.oetouch.extra.search_info";
    private static final String EXTRA_PUSH_NOTIF =
        "com.welviro.oetouch.extra.push_notification";

    public static Intent buildCommandIntent(
        MainActivityCommand command,
        Context context) {

        Intent intent = new Intent(
            ACTION_MAIN_COMMAND,
            null,
            context,
            MainActivity.class);

        // reuse the running main activity instead of stacking a new one
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The enum name is stored as a string; the enum does not override toString, so
        // getCommand's valueOf can turn it back into the constant.
        intent.putExtra(EXTRA_COMMAND, command.toString());
        return intent;
    }

    public static PushPayload getPushNotification(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PUSH_NOTIF);
    }

    /**
     * The returned type is chosen by the caller's assignment, so the stored parcelable must be of
     * that type.
     */
    public static <T extends Parcelable> T getSearchInfo(Intent intent) {
        return intent.getParcelableExtra(EXTRA_SEARCH_INFO);
    }

    public static List<Customer> getShipToList(Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_SHIP_TO);
    }

    /**
     * Compares by action only; the extras are not checked.
     */
    public static boolean isMainCommand(Intent intent) {
        return ACTION_MAIN_COMMAND.equals(
            intent.getAction());
    }

    /**
     * Get the main activity command.
     *
     * @param intent
     * @return the command, or
     *   {@link com.welviro.oetouch.ui.intents.MainActivityIntents.MainActivityCommand#UnknownCommand}
     *   if there is no command or if the command is not
     *   a {@link com.welviro.oetouch.ui.intents.MainActivityIntents.MainActivityCommand}
     */
    public static MainActivityCommand getCommand(Intent intent) {

        // Stays UnknownCommand for a missing or empty name. valueOf throws for a name that is not
        // a constant, e.g. "Checkout" or the wrongly cased "selectCustomer", and that also yields
        // UnknownCommand, so callers never get null.
        MainActivityCommand command = MainActivityCommand.UnknownCommand;
        String commandName = intent.getStringExtra(EXTRA_COMMAND);

        if (!StringUtils.isNullOrEmpty(commandName)) {
            try {
                command = MainActivityCommand.valueOf(commandName);
            } catch (Exception e) {
                String message = "Invalid MainActivityCommand: " + commandName;
                command = MainActivityCommand.UnknownCommand;
            }
        }

        return command;
    }

    /**
     * putParcelableArrayListExtra needs an ArrayList, so the list is converted with asArrayList
     * first.
     */
    public static void putShipToList(Intent intent, List<Customer> shipToList) {
        intent.putParcelableArrayListExtra(EXTRA_SHIP_TO,
            CollectionUtils.asArrayList(shipToList));
    }

    public static void putSearchInfo(Intent intent, Parcelable searchInfo) {
        // A null search info is skipped, so getSearchInfo reads back null for it.
        if (searchInfo != null) {
            intent.putExtra(EXTRA_SEARCH_INFO, searchInfo);
        }
    }

    public static Intent buildPushNotificationIntent(
        PushPayload pushNotification,
        Context context) {

        // A command intent for HandlePushNotification that also carries the payload, which
        // getPushNotification reads back.
        Intent intent = buildCommandIntent(
            MainActivityCommand.HandlePushNotification, context);
        intent.putExtra(EXTRA_PUSH_NOTIF, pushNotification);
        return intent;
    }

    /**
     * The constant names are the stored command strings, so renaming a constant changes which
     * stored names getCommand accepts.
     */
    public enum MainActivityCommand {
        SelectCustomer,
        SelectShipTo,
        SearchForProducts,
        SearchForOrders,
        SearchForOrdersAdv,
        AutoLogOut,
        PromptForLogout,
        RelogUser,
        AddOrderComment,
        HandlePushNotification,
        UnknownCommand
    }
}
