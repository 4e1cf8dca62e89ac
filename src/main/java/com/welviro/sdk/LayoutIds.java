/*
 * Copies each generated layout id from R into a same-named constant, so callers can reach the
 * login, sign-up, reset and dialog layouts.
 */
package com.welviro.sdk;

/**
 * The SDK's layout resources.
 */
public final class LayoutIds {
    public static final int dialog_fingerprint = R.layout.dialog_fingerprint;
    public static final int dialog_forgot_password = R.layout.dialog_forgot_password;
    public static final int fragment_login = R.layout.fragment_login;
    public static final int fragment_reset_pwd = R.layout.fragment_reset_pwd;
    public static final int fragment_signup = R.layout.fragment_signup;
}
