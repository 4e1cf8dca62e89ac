/*
 * Carries the login screen settings as plain fields with getters and setters, and flattens them to
 * a Parcel so an instance survives being put into an intent. The private Parcel constructor and
 * writeToParcel must handle the same fields in the same order, because a Parcel holds no field
 * names. CREATOR is the hook Android calls to rebuild the object on the receiving side. A fresh
 * instance has every flag false, both strings null and every resource id 0.
 */
package com.welviro.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the login screens behave and look: the domain, which of guest login, sign-up and the API
 * password reset are offered, and the logo and colour resources (0 leaves the layout's own).
 * Parcelable so it can travel to LoginActivity in its intent.
 */
public class NovoSessionOptions implements Parcelable {
    /**
     * Feature switches; each one travels through the Parcel as an int, 1 for true and 0 for false.
     */
    private boolean aliasAllowed;
    private boolean anonymousAllowed;
    private boolean signUpAllowed;
    private boolean signUpAddlRequired;
    private boolean useApiPasswordReset;
    private boolean rememberMe;
    private boolean crossDomainAllowed;
    /**
     * Either string may be null, which Parcel.writeString and readString carry through unchanged.
     */
    private String domain;
    private String signUpUrl;
    /**
     * Resource ids for the logo and for each screen's colours, passed through the Parcel as raw
     * ints.
     */
    private int logoResourceId;
    private int loginPageColor;
    private int loginButtonColor;
    private int loginSignUpBtnColor;
    private int loginForgotPwdBtnColor;
    private int loginGuestBtnColor;
    private int loginSignUpPromptColor;
    private int signupPageColor;
    private int signupButtonColor;
    private int pwdResetPageColor;
    private int pwdResetBtnColor;

    public NovoSessionOptions() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field on one side only shifts every later read onto the wrong value.
     */
    private NovoSessionOptions(Parcel in) {
        // Any nonzero int reads as true, so only a written 0 gives false.
        aliasAllowed = in.readInt() != 0;
        anonymousAllowed = in.readInt() != 0;
        signUpAllowed = in.readInt() != 0;
        signUpAddlRequired = in.readInt() != 0;
        useApiPasswordReset = in.readInt() != 0;
        rememberMe = in.readInt() != 0;
        crossDomainAllowed = in.readInt() != 0;
        // The two strings sit between the seven flags and the eleven resource ids, mirroring
        // writeToParcel.
        domain = in.readString();
        signUpUrl = in.readString();
        logoResourceId = in.readInt();
        loginPageColor = in.readInt();
        loginButtonColor = in.readInt();
        loginSignUpBtnColor = in.readInt();
        loginForgotPwdBtnColor = in.readInt();
        loginGuestBtnColor = in.readInt();
        loginSignUpPromptColor = in.readInt();
        signupPageColor = in.readInt();
        signupButtonColor = in.readInt();
        pwdResetPageColor = in.readInt();
        pwdResetBtnColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as 1 or 0, which the Parcel constructor reads back with != 0.
        dest.writeInt(aliasAllowed ? 1 : 0);
        dest.writeInt(anonymousAllowed ? 1 : 0);
        dest.writeInt(signUpAllowed ? 1 : 0);
        dest.writeInt(signUpAddlRequired ? 1 : 0);
        dest.writeInt(useApiPasswordReset ? 1 : 0);
        dest.writeInt(rememberMe ? 1 : 0);
        dest.writeInt(crossDomainAllowed ? 1 : 0);
        // Strings follow all seven flags; keep this order in step with the Parcel constructor.
        dest.writeString(domain);
        dest.writeString(signUpUrl);
        dest.writeInt(logoResourceId);
        dest.writeInt(loginPageColor);
        dest.writeInt(loginButtonColor);
        dest.writeInt(loginSignUpBtnColor);
        dest.writeInt(loginForgotPwdBtnColor);
        dest.writeInt(loginGuestBtnColor);
        dest.writeInt(loginSignUpPromptColor);
        dest.writeInt(signupPageColor);
        dest.writeInt(signupButtonColor);
        dest.writeInt(pwdResetPageColor);
        dest.writeInt(pwdResetBtnColor);
    }

    /**
     * Returns 0 because no field is a file descriptor, the only special content this flag reports.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR when unparcelling, so it must stay
     * public, static and named exactly this.
     */
    public static final Parcelable.Creator<NovoSessionOptions> CREATOR = new Parcelable.Creator<NovoSessionOptions>() {
        public NovoSessionOptions createFromParcel(Parcel in) {
            return new NovoSessionOptions(in);
        }

        // Builds the array of nulls that Android needs when a Parcel holds an array of these
        // options.
        public NovoSessionOptions[] newArray(int size) {
            return new NovoSessionOptions[size];
        }
    };

    public boolean isAnonymousAllowed() { return anonymousAllowed; }
    public boolean isSignUpAllowed() { return signUpAllowed; }
    public boolean isSignUpAddlRequired() { return signUpAddlRequired; }
    public boolean useApiPasswordReset() { return useApiPasswordReset; }
    public boolean rememberMe() { return rememberMe; }
    public boolean isCrossDomainAllowed() { return crossDomainAllowed; }
    public String getDomain() { return domain; }
    public String getSignUpUrl() { return signUpUrl; }
    public int getLogoResourceId() { return logoResourceId; }
    public int getLoginPageColor() { return loginPageColor; }
    public int getLoginButtonColor() { return loginButtonColor; }
    public int getLoginSignUpBtnColor() { return loginSignUpBtnColor; }
    public int getLoginForgotPwdBtnColor() { return loginForgotPwdBtnColor; }
    public int getLoginGuestBtnColor() { return loginGuestBtnColor; }
    public int getLoginSignUpPromptColor() { return loginSignUpPromptColor; }
    public int getSignupPageColor() { return signupPageColor; }
    public int getSignupButtonColor() { return signupButtonColor; }
    public int getPwdResetPageColor() { return pwdResetPageColor; }
    public int getPwdResetBtnColor() { return pwdResetBtnColor; }

    /**
     * Setters only store the value and check nothing, so any int, including an unknown resource
     * id, is accepted and parcelled as given.
     */
    public void setAliasAllowed(boolean aliasAllowed) { this.aliasAllowed = aliasAllowed; }
    public void setAnonymousAllowed(boolean anonymousAllowed) { this.anonymousAllowed = anonymousAllowed; }
    public void setSignUpAllowed(boolean signUpAllowed) { this.signUpAllowed = signUpAllowed; }
    public void setSignUpAddlRequired(boolean signUpAddlRequired) { this.signUpAddlRequired = signUpAddlRequired; }
    public void setUseApiPasswordReset(boolean useApiPasswordReset) { this.useApiPasswordReset = useApiPasswordReset; }
    public void setRememberMe(boolean rememberMe) { this.rememberMe = rememberMe; }
    public void setCrossDomainAllowed(boolean crossDomainAllowed) { this.crossDomainAllowed = crossDomainAllowed; }
    public void setDomain(String domain) { this.domain = domain; }
    public void setSignUpUrl(String signUpUrl) { this.signUpUrl = signUpUrl; }
    public void setLogoResourceId(int logoResourceId) { this.logoResourceId = logoResourceId; }
    public void setLoginPageColor(int loginPageColor) { this.loginPageColor = loginPageColor; }
    public void setLoginButtonColor(int loginButtonColor) { this.loginButtonColor = loginButtonColor; }
    public void setLoginSignUpBtnColor(int loginSignUpBtnColor) { this.loginSignUpBtnColor = loginSignUpBtnColor; }
    public void setLoginForgotPwdBtnColor(int loginForgotPwdBtnColor) { this.loginForgotPwdBtnColor = loginForgotPwdBtnColor; }
    public void setLoginGuestBtnColor(int loginGuestBtnColor) { this.loginGuestBtnColor = loginGuestBtnColor; }
    public void setLoginSignUpPromptColor(int loginSignUpPromptColor) { this.loginSignUpPromptColor = loginSignUpPromptColor; }
    public void setSignupPageColor(int signupPageColor) { this.signupPageColor = signupPageColor; }
    public void setSignupButtonColor(int signupButtonColor) { this.signupButtonColor = signupButtonColor; }
    public void setPwdResetPageColor(int pwdResetPageColor) { this.pwdResetPageColor = pwdResetPageColor; }
    public void setPwdResetBtnColor(int pwdResetBtnColor) { this.pwdResetBtnColor = pwdResetBtnColor; }
}
