package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * What the server allows the signed-in user to do in this app.
 */
@JsonModel
public class UserAuthorizations {

    private boolean authorizedForLogin;

    public boolean isAuthorizedForLogin() { return authorizedForLogin; }
    public void setAuthorizedForLogin(boolean authorizedForLogin) { this.authorizedForLogin = authorizedForLogin; }
}
