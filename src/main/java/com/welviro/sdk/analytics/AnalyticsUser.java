package com.welviro.sdk.analytics;

import com.welviro.sdk.NovoUser;
import com.welviro.sdk.util.JsonModel;

/**
 * Tracks the current user for the current user session.
 */
@JsonModel
public class AnalyticsUser {
    /**
     * These fields are a snapshot taken when currentUser() runs, so later changes to the NovoUser
     * do not reach an instance already built.
     */
    private String username;
    private String name;
    private String email;
    private Integer userType;
    private String subDomain;

    /**
     * Gets the analytics user information for the current user.
     *
     * @return The analytics information for the current user. May be null.
     */
    public static AnalyticsUser currentUser() {
        // rv stays null when no user is logged in, so callers get null rather than an empty user.
        AnalyticsUser rv = null;
        NovoUser user = NovoUser.getCurrentUser();

        if (user != null) {
            rv = new AnalyticsUser();
            rv.username = user.getUsername();
            rv.name = user.getName();
            rv.email = user.getEmail();
            // Only the numeric value of the user type is kept. The user's type must be set, since
            // getUserType() is dereferenced without a check.
            rv.userType = user.getUserType().getValue();
            rv.subDomain = user.getSubDomain();
        }

        return rv;
    }

    /** @return The e-mail address for the user. */
    public String getEmail() { return email; }

    /** @return The name for the user. */
    public String getName() { return name; }

    /** @return The sub-domain for the current session. */
    public String getSubDomain() { return subDomain; }

    /** @return The type for the current user. */
    public Integer getUserType() { return userType; }

    /** @return The username for the user. */
    public String getUsername() { return username; }

    /** @param email The e-mail address for the user. */
    public void setEmail(String email) { this.email = email; }

    /** @param name The name for the user. */
    public void setName(String name) { this.name = name; }

    /** @param subDomain The sub-domain for the current session. */
    public void setSubDomain(String subDomain) { this.subDomain = subDomain; }

    /** @param userType The type for the current user. */
    public void setUserType(Integer userType) { this.userType = userType; }

    /** @param username The username for the user. */
    public void setUsername(String username) { this.username = username; }
}
