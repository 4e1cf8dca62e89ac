package com.welviro.oetouch.managers;

import android.content.Context;

import com.welviro.oetouch.model.UserAuthorizations;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;

/**
 * Manager class for querying authorization details for the logged in user.
 */
public class AuthorizationManager {

    /**
     * Retrieves authorizations for the current user.
     * @param context   Context to use for the REST request  (use application context).
     * @return A UserAuthorizations object representing the user's permissions.
     */
    public static UserAuthorizations getAuthorizations(Context context) {
        // With no user or a failed call, returns authorizations that deny login, which makes
        // SessionManager log the user out.
        NovoUser novoUser = NovoUser.getCurrentUser();
        if(!novoUser.isValidUser()) return defaultAuthorizations();

        // Falls back to the identity when the alias is null or empty; the value becomes the path
        // segment in /users/{alias}/authorizations.
        String alias = novoUser.getAlias();
        if(alias == null || alias.isEmpty()) {
            alias = novoUser.getIdentity();
        }
        ObjectRequest<UserAuthorizations> request = ObjectRequest.GET("/users", UserAuthorizations.class)
            .appendPathComponent(alias)
            .appendPathComponent("authorizations");

        NovoRestCall<UserAuthorizations> call = new NovoRestCall<UserAuthorizations>(request);
        NovoRestCall.Response<UserAuthorizations> response = call.execute(context);

        if(response.error != null) {
            return defaultAuthorizations();
        }

        return response.result;
    }

    private static UserAuthorizations defaultAuthorizations() {
        UserAuthorizations auth = new UserAuthorizations();
        auth.setAuthorizedForLogin(false);
        return auth;
    }

}
