/*
 * Represents a platform user as read from login responses, and keeps one process-wide current user
 * in a static field. That field is filled lazily from the session manager's cache, or else with an
 * empty placeholder. Static factories build tasks that POST login credentials or password-reset
 * requests. The login task's onResult publishes its result as the current user. Token, alias name
 * and identity are all read from one chosen alias: the first of type "ERP", or else the first
 * alias. cacheUserAndToken writes the token into that alias before caching, and logOut clears both
 * the field and the cache.
 */
package com.welviro.sdk;

import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonModel
public class NovoUser {

    /**
     * Read and written only under the class lock, through the synchronized setCurrentUser and
     * getCurrentUser. Null here means not loaded yet or logged out.
     */
    private static NovoUser currentUser;

    private String userId;
    private String username;
    private String name;
    private String email;
    private UserType userType;
    private List<Alias> aliases;
    private String subDomain;
    private String subscriberId;
    /**
     * Filled from the JSON property "resetPassword" through the annotated setter.
     */
    private boolean passwordResetRequired;
    private boolean apiUser;

    /**
     * Changes only the in-memory user. Callers that also need the cache updated must do that
     * themselves, as logOut does.
     */
    private static synchronized void setCurrentUser(NovoUser user) {
        currentUser = user;
    }

    /**
     * Copies the access token and expiry into the chosen alias, so getCurrentSessionToken can
     * later rebuild the token from it. A user with no aliases is still cached, just without the
     * token. The static current user is left as it is, and getCurrentUser reads the cache only
     * while that field is null.
     */
    public static void cacheUserAndToken(NovoUser user, SessionToken token) {
        Alias alias = user.getErpAlias();
        if (alias != null) {
            alias.setToken(token.getAccessToken());
            alias.setTokenExpiresOn(token.getExpiresOn());
        }
        NovoSdk.getSessionManager().cacheObject(user);
    }

    public static NovoTask createApiLoginTask(String username, String password, String domain) {
        return new LoginTask(username, password, domain, true);
    }

    public static NovoTask createLoginTask(String username, String password, String domain) {
        return new LoginTask(username, password, domain, false);
    }

    /**
     * Same request as createRequestPasswordResetTask, except apiPasswordReset is true. Both POST
     * to "/requestPasswordReset" and expect no response body.
     */
    public static NovoTask createRequestAPIPasswordResetTask(String email, String domain) {
        ResetPasswordRequest request = new ResetPasswordRequest();
        request.setEmail(email);
        request.setDomain(domain);
        request.setApiPasswordReset(true);
        ObjectRequest objectRequest = ObjectRequest.POST("/requestPasswordReset", Void.class).setRequestObject(request);
        NovoRestCall<Void> call = new PlatformCall<Void>(objectRequest);
        return new NovoRestTask<Void>(call);
    }

    public static NovoTask createRequestPasswordResetTask(String email, String domain) {
        ResetPasswordRequest request = new ResetPasswordRequest();
        request.setEmail(email);
        request.setDomain(domain);
        request.setApiPasswordReset(false);
        ObjectRequest objectRequest = ObjectRequest.POST("/requestPasswordReset", Void.class).setRequestObject(request);
        NovoRestCall<Void> call = new PlatformCall<Void>(objectRequest);
        return new NovoRestTask<Void>(call);
    }

    /**
     * Looks in three places in order: the static field, then the cached object, then a new empty
     * user. The result is therefore never null. The empty placeholder has a null userId and null
     * username, so isValidUser and isAnonymousUser are both false. Because the placeholder is
     * stored in the field, the cache is read again only after setCurrentUser(null) or logOut.
     */
    public static synchronized NovoUser getCurrentUser() {

        //
        // Load from SessionStore
        //

        if (currentUser == null) {
            currentUser = NovoSdk.getSessionManager().readCachedObject(NovoUser.class);
        }

        //
        // Return current user or empty NovoUser
        //

        if (currentUser == null) {
            currentUser = new NovoUser();
        }

        return currentUser;
    }

    /**
     * A user from loginAsAnonymous has no userId, so it fails isValidUser and counts as not logged
     * in. A logged-in user needs a non-empty userId and a username other than "".
     */
    public static boolean isLoggedIn() {
        NovoUser user = getCurrentUser();
        return user != null && user.isValidUser() && !user.isAnonymousUser();
    }

    /**
     * Clears the field first and then the cache. The next getCurrentUser finds neither and returns
     * a fresh empty user.
     */
    public static void logOut() {
        setCurrentUser(null);
        NovoSdk.getSessionManager().removeCachedObject(NovoUser.class);
    }

    /**
     * The empty username is what isAnonymousUser checks for. The "guest" alias of type "ERP" makes
     * getAlias and getIdentity return "guest". This user lives only in memory and is not cached,
     * and its userId stays null.
     */
    public static void loginAsAnonymous(String subscriberId) {
        NovoUser user = new NovoUser();
        user.setUsername("");
        user.setSubscriberId(subscriberId);
        user.setUserType(UserType.Customer);

        Alias guestAlias = new Alias();
        guestAlias.setUsername("guest");
        guestAlias.setUserId("guest");
        guestAlias.setType("ERP");

        List<Alias> aliases = new ArrayList<Alias>();
        aliases.add(guestAlias);

        user.setAliases(aliases);
        setCurrentUser(user);
    }

    /**
     * Returns the chosen alias's username, or null when the user has no aliases.
     */
    @JsonIgnore
    public String getAlias() {
        Alias alias = getErpAlias();
        return alias != null ? alias.getUsername() : null;
    }

    public List<Alias> getAliases() {
        return aliases;
    }

    /**
     * Passes the chosen alias, which may be null when the user has no aliases, to
     * SessionToken.fromAlias.
     */
    @JsonIgnore
    public SessionToken getCurrentSessionToken() {
        return SessionToken.fromAlias(getErpAlias());
    }

    public String getEmail() {
        return email;
    }

    @JsonIgnore
    public String getIdentity() {
        Alias alias = getErpAlias();
        return alias != null ? alias.getUserId() : null;
    }

    public String getName() {
        return name;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    /**
     * Gives the enum constant's name, for example "Customer". The number sent over JSON is 1.
     */
    @JsonIgnore
    public String getUserClassification() {
        UserType type = getUserType();
        return type != null ? type.toString() : null;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Written as the enum's number, not its name. For example, Administrator becomes 3.
     */
    @JsonSerialize(using = UserTypeSerializer.class)
    public UserType getUserType() {
        return userType;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Only the exact empty string counts here. A null username is not anonymous.
     */
    public boolean isAnonymousUser() {
        return "".equals(username);
    }

    public boolean isApiUser() {
        return apiUser;
    }

    public boolean isPasswordResetRequired() {
        return passwordResetRequired;
    }

    public boolean isReservedUser() {
        return "innovo".equals(username);
    }

    /**
     * userId arrives from the JSON "_id" property through setUserId.
     */
    public boolean isValidUser() {
        return !StringUtils.isNullOrEmpty(userId);
    }

    // Setters

    public void setAliases(List<Alias> aliases) {
        this.aliases = aliases;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty(value = "resetPassword")
    public void setPasswordResetRequired(boolean passwordResetRequired) {
        this.passwordResetRequired = passwordResetRequired;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    @JsonProperty(value = "_id")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @JsonDeserialize(using = UserTypeDeserializer.class)
    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @JsonIgnore
    void setApiUser(boolean apiUser) {
        this.apiUser = apiUser;
    }

    // Private Methods

    private Alias getErpAlias() {
        return findAliasByType("ERP");
    }

    /**
     * Returns the first alias whose type equals the argument. When none match, it falls back to
     * the first alias, so for types [CRM, WEB] an "ERP" lookup returns the CRM alias. A null or
     * empty list gives null.
     */
    private Alias findAliasByType(String type) {
        if (CollectionUtils.isEmpty(aliases)) {
            return null;
        }
        for (Alias alias : aliases) {
            if (alias.getType().equals(type)) {
                return alias;
            }
        }
        return aliases.get(0);
    }

    /**
     * Login request whose completion publishes the returned user as the current user.
     */
    private static class LoginTask extends NovoRestTask<NovoUser> {

        /**
         * Kept so onResult can mark the returned user as an API user.
         */
        final boolean apiLogin;

        private LoginTask(String username, String password, String domain, boolean apiLogin) {
            super(buildLoginCall(username, password, domain, apiLogin));
            this.apiLogin = apiLogin;
        }

        @Override
        protected void onResult(NovoUser result, Exception error) {
            if (result != null) {
                result.setApiUser(apiLogin);
            }
            setCurrentUser(result);
            super.onResult(result, error);
        }

        /**
         * API logins post to "/login/erp" and others to "/login". The domain is added as a query
         * parameter only when it is non-empty.
         */
        private static NovoRestCall<NovoUser> buildLoginCall(String username, String password, String domain, boolean apiLogin) {
            ObjectRequest request = ObjectRequest
                    .POST(apiLogin ? "/login/erp" : "/login", NovoUser.class);
            if (!StringUtils.isNullOrEmpty(domain)) {
                request.addQueryParam("domain", domain);
            }
            // The credentials go in a form body, not the URL, which servers and proxies log.
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put("username", username);
            formParams.put("password", password);
            PlatformCall<NovoUser> call = new PlatformCall<NovoUser>(request);
            // The content type must match the URL-encoded body built on the next line.
            call.setRequestContentType("application/x-www-form-urlencoded");
            call.setRequestData(StringUtils.urlEncodedFormString(formParams).getBytes());
            return call;
        }
    }

    /**
     * Serialized as the body of the password-reset POST. apiPasswordReset tells the two reset
     * flows apart.
     */
    @JsonModel
    public static class ResetPasswordRequest {

        private String email;
        private String domain;
        private boolean apiPasswordReset;

        public String getDomain() {
            return domain;
        }

        public String getEmail() {
            return email;
        }

        public boolean isApiPasswordReset() {
            return apiPasswordReset;
        }

        public void setApiPasswordReset(boolean apiPasswordReset) {
            this.apiPasswordReset = apiPasswordReset;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    public static class UserTypeSerializer extends JsonSerializer<UserType> {

        @Override
        public void serialize(UserType value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeNumber(value.getValue());
        }
    }

    /**
     * Reads the JSON number and maps it through fromValue. An unknown number makes fromValue throw
     * IllegalArgumentException, which fails the whole user deserialization.
     */
    public static class UserTypeDeserializer extends JsonDeserializer<UserType> {

        @Override
        public UserType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return UserType.fromValue(jp.getIntValue());
        }
    }

    /**
     * One identity of the user. token and tokenExpiresOn are filled in this code only by
     * cacheUserAndToken.
     */
    @JsonModel
    public static class Alias {

        private String id;
        private String type;
        private String username;
        private String userId;
        private String token;
        private Date tokenExpiresOn;

        public String getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public Date getTokenExpiresOn() {
            return tokenExpiresOn;
        }

        public String getType() {
            return type;
        }

        public String getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Maps the server's "_id" property, as NovoUser.setUserId does.
         */
        @JsonProperty("_id")
        public void setId(String id) {
            this.id = id;
        }

        public void setToken(String token) {
            this.token = token;
        }

        @JsonIgnore
        public void setTokenExpiresOn(Date tokenExpiresOn) {
            this.tokenExpiresOn = tokenExpiresOn;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }

    //
    // Public Enumerations
    //

    public static enum UserType {

        Employee(0),
        Customer(1),
        Developer(2),
        Administrator(3),
        Guest(99);

        private final int value;

        private UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans all constants linearly. For example, 99 returns Guest, while 4 matches nothing and
         * throws.
         */
        public static UserType fromValue(int value) {
            for (UserType userType : values()) {
                if (userType.getValue() == value) {
                    return userType;
                }
            }
            throw new IllegalArgumentException("Invalid UserType: " + Integer.toString(value));
        }
    }
}
