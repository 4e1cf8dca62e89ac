/*
 * Builds a plain-text mail body from the user's message followed by "Label: value" lines of the
 * sender's details.
 */
package com.welviro.oetouch.util;

import com.welviro.oetouch.model.User;
import com.welviro.sdk.util.StringUtils;

/**
 * The body of a feedback or photo e-mail: the user's text, then who sent it, so the reader can
 * answer. Empty details are left out.
 */
public class FeedbackEmailBuilder {

    public static String buildBody(User user, CharSequence text) {
        // A null text gives an empty message, so the body starts with the two newlines.
        StringBuilder body = new StringBuilder(text == null ? "" : text).append("\n\n");
        String name = (StringUtils.emptyIfNull(user.getContactFirstName()) + " "
            + StringUtils.emptyIfNull(user.getContactLastName())).trim();
        appendLine(body, "Name", name);
        appendLine(body, "E-mail", user.getEmail());
        appendLine(body, "Phone", user.getPhone());
        appendLine(body, "Customer", user.getCustomerName());
        appendLine(body, "Customer ID", user.getCustomerId());
        return body.toString();
    }

    private static void appendLine(StringBuilder body, String label, String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            body.append(label).append(": ").append(value).append('\n');
        }
    }
}
