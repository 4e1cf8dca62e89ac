/*
 * Mirrors string resource ids as constants, one field per R.string entry under the same name, so
 * code can write StringIds.x instead of R.string.x. Each field is set from its R field when the
 * class initialises and holds the same int, so either form yields the same text from getString or
 * setText(int). The names must match the generated R class exactly: removing or renaming a string
 * resource stops this class compiling until the field is changed too. Several names also appear in
 * ViewIds, such as loading and login_button, but those hold view ids, and the two are not
 * interchangeable.
 */
package com.welviro.sdk;

public final class StringIds {

    /**
     * Fields are sorted by the character codes of their names across the whole class, so the abc_
     * block comes first and a new field belongs at its sorted place.
     */
    public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
    public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
    public static final int abc_action_mode_done = R.string.abc_action_mode_done;
    public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
    public static final int abc_capital_off = R.string.abc_capital_off;
    public static final int abc_capital_on = R.string.abc_capital_on;
    /**
     * Despite the font_family names these are string ids, so they resolve to text through
     * getString, not to Typeface or font resources.
     */
    public static final int abc_font_family_body_1_material = R.string.abc_font_family_body_1_material;
    public static final int abc_font_family_body_2_material = R.string.abc_font_family_body_2_material;
    public static final int abc_font_family_button_material = R.string.abc_font_family_button_material;
    public static final int abc_font_family_caption_material = R.string.abc_font_family_caption_material;
    public static final int abc_font_family_display_1_material = R.string.abc_font_family_display_1_material;
    public static final int abc_font_family_display_2_material = R.string.abc_font_family_display_2_material;
    public static final int abc_font_family_display_3_material = R.string.abc_font_family_display_3_material;
    public static final int abc_font_family_display_4_material = R.string.abc_font_family_display_4_material;
    public static final int abc_font_family_headline_material = R.string.abc_font_family_headline_material;
    public static final int abc_font_family_menu_material = R.string.abc_font_family_menu_material;
    public static final int abc_font_family_subhead_material = R.string.abc_font_family_subhead_material;
    public static final int abc_font_family_title_material = R.string.abc_font_family_title_material;
    public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;
    /**
     * ViewIds has its own search_ fields; those are view ids, a different resource type from these
     * abc_searchview_ string ids.
     */
    public static final int abc_search_hint = R.string.abc_search_hint;
    public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
    public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
    public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
    public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
    public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
    public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
    public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
    public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;
    /**
     * From here names carry no shared prefix; browse_anon_button is a string id, while ViewIds
     * names a view anon_button, so the two names differ.
     */
    public static final int browse_anon_button = R.string.browse_anon_button;
    /**
     * cancel here is a string id; ViewIds has cancel_action, a view id, and no cancel field.
     */
    public static final int cancel = R.string.cancel;
    public static final int change_pwd_button = R.string.change_pwd_button;
    /**
     * For install, enable and update there are separate _button, _text and _title fields;
     * updating_text and wear_update_text have text only, with no matching title or button field.
     */
    public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
    public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
    public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
    public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
    public static final int common_google_play_services_install_text = R.string.common_google_play_services_install_text;
    public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
    public static final int common_google_play_services_notification_channel_name = R.string.common_google_play_services_notification_channel_name;
    public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
    public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
    public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
    public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
    public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
    public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
    public static final int common_google_play_services_updating_text = R.string.common_google_play_services_updating_text;
    public static final int common_google_play_services_wear_update_text = R.string.common_google_play_services_wear_update_text;
    /**
     * These share the common_ prefix but sit outside the run above; signin_button_text_long is its
     * own id, not a variant chosen automatically from signin_button_text.
     */
    public static final int common_open_on_phone = R.string.common_open_on_phone;
    public static final int common_signin_button_text = R.string.common_signin_button_text;
    public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
    public static final int discard = R.string.discard;
    public static final int fcm_fallback_notification_channel_label = R.string.fcm_fallback_notification_channel_label;
    /**
     * Nothing in this class ties the fingerprint_ strings to SessionStore's UseFingerprint flag;
     * callers decide when to show them.
     */
    public static final int fingerprint_invalid = R.string.fingerprint_invalid;
    public static final int fingerprint_prompt = R.string.fingerprint_prompt;
    public static final int fingerprint_sensor = R.string.fingerprint_sensor;
    public static final int fingerprint_use_pwd = R.string.fingerprint_use_pwd;
    public static final int forgot_password_button = R.string.forgot_password_button;
    /**
     * Hint names don't follow the ViewIds input names one to one: hint_confirm_pwd pairs by
     * meaning with conf_pwd_input, hint_new_pwd with new_pwd_input, so look up each name rather
     * than deriving it.
     */
    public static final int hint_company = R.string.hint_company;
    public static final int hint_confirm_pwd = R.string.hint_confirm_pwd;
    public static final int hint_email = R.string.hint_email;
    public static final int hint_name = R.string.hint_name;
    public static final int hint_new_pwd = R.string.hint_new_pwd;
    public static final int hint_password = R.string.hint_password;
    public static final int hint_phone = R.string.hint_phone;
    public static final int hint_username = R.string.hint_username;
    public static final int img_content_logo = R.string.img_content_logo;
    public static final int keep_editing = R.string.keep_editing;
    /**
     * loading and login_button here are string ids; ViewIds has fields of the same names holding
     * view ids, so the class prefix decides which resource type is meant.
     */
    public static final int loading = R.string.loading;
    public static final int login_button = R.string.login_button;
    public static final int more_results_label = R.string.more_results_label;
    /**
     * The msg_ fields sort alphabetically, not by meaning, so related messages such as
     * msg_auth_denied and msg_user_no_auth sit apart.
     */
    public static final int msg_auth_denied = R.string.msg_auth_denied;
    public static final int msg_auth_failed = R.string.msg_auth_failed;
    public static final int msg_company_reqd = R.string.msg_company_reqd;
    public static final int msg_connect_failed = R.string.msg_connect_failed;
    public static final int msg_dev_count_error = R.string.msg_dev_count_error;
    public static final int msg_discard_changes = R.string.msg_discard_changes;
    public static final int msg_email_not_registered = R.string.msg_email_not_registered;
    public static final int msg_email_reqd = R.string.msg_email_reqd;
    public static final int msg_forgot_pwd_dialog = R.string.msg_forgot_pwd_dialog;
    public static final int msg_forgot_pwd_success = R.string.msg_forgot_pwd_success;
    /**
     * Only the numeric suffixes listed here have their own field; code that maps a number to a
     * message has to pick one of these or fall back to another field such as msg_http_unknown,
     * since no field exists for other numbers.
     */
    public static final int msg_http_100 = R.string.msg_http_100;
    public static final int msg_http_101 = R.string.msg_http_101;
    public static final int msg_http_300 = R.string.msg_http_300;
    public static final int msg_http_304 = R.string.msg_http_304;
    public static final int msg_http_305 = R.string.msg_http_305;
    public static final int msg_http_307 = R.string.msg_http_307;
    public static final int msg_http_404 = R.string.msg_http_404;
    public static final int msg_http_bad_req = R.string.msg_http_bad_req;
    public static final int msg_http_no_auth = R.string.msg_http_no_auth;
    public static final int msg_http_proxy_error = R.string.msg_http_proxy_error;
    public static final int msg_http_unknown = R.string.msg_http_unknown;
    public static final int msg_invalid_act_code = R.string.msg_invalid_act_code;
    public static final int msg_invalid_email_addr = R.string.msg_invalid_email_addr;
    public static final int msg_invalid_login = R.string.msg_invalid_login;
    public static final int msg_lic_expired = R.string.msg_lic_expired;
    public static final int msg_name_reqd = R.string.msg_name_reqd;
    public static final int msg_no_account = R.string.msg_no_account;
    public static final int msg_no_acct_sel = R.string.msg_no_acct_sel;
    public static final int msg_no_active_session = R.string.msg_no_active_session;
    public static final int msg_no_content = R.string.msg_no_content;
    public static final int msg_no_more_dev = R.string.msg_no_more_dev;
    public static final int msg_no_network = R.string.msg_no_network;
    public static final int msg_no_subscription = R.string.msg_no_subscription;
    public static final int msg_password_reqd = R.string.msg_password_reqd;
    public static final int msg_phone_invalid = R.string.msg_phone_invalid;
    public static final int msg_phone_reqd = R.string.msg_phone_reqd;
    public static final int msg_pwd_reset_fail = R.string.msg_pwd_reset_fail;
    public static final int msg_response_error = R.string.msg_response_error;
    public static final int msg_sending_request = R.string.msg_sending_request;
    public static final int msg_server_timeout = R.string.msg_server_timeout;
    public static final int msg_signin = R.string.msg_signin;
    public static final int msg_signup_fail = R.string.msg_signup_fail;
    public static final int msg_signup_success = R.string.msg_signup_success;
    public static final int msg_signup_unavail = R.string.msg_signup_unavail;
    public static final int msg_too_many_dev = R.string.msg_too_many_dev;
    public static final int msg_unexpected_resp = R.string.msg_unexpected_resp;
    public static final int msg_unknown_error = R.string.msg_unknown_error;
    public static final int msg_user_no_auth = R.string.msg_user_no_auth;
    public static final int msg_username_reqd = R.string.msg_username_reqd;
    /**
     * These, like every field here, are ints; showing one needs getString or setText(int), because
     * concatenating one into a string yields its number rather than its text.
     */
    public static final int no = R.string.no;
    public static final int ok = R.string.ok;
    public static final int proceed = R.string.proceed;
    public static final int request_acct_button = R.string.request_acct_button;
    /**
     * The reset_pwd_ strings carry no rule themselves; any length or match check that shows them
     * is done by calling code, not here.
     */
    public static final int reset_pwd_mismatch = R.string.reset_pwd_mismatch;
    public static final int reset_pwd_too_short = R.string.reset_pwd_too_short;
    public static final int search_menu_title = R.string.search_menu_title;
    public static final int sign_up_button = R.string.sign_up_button;
    public static final int sign_up_desc = R.string.sign_up_desc;
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    /**
     * title_forgot_pwd_dialog and msg_forgot_pwd_dialog go together by name only; nothing in this
     * class links the two.
     */
    public static final int title_forgot_pwd_dialog = R.string.title_forgot_pwd_dialog;
    public static final int title_unknown_product = R.string.title_unknown_product;
    public static final int yes = R.string.yes;
}
