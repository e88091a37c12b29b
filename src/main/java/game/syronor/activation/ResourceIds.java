/*
 * Android string resource ids used by the activation code in place of a generated R class. Each
 * constant must equal the id the build assigns to the matching string. If resources change without
 * these values kept in step, getString returns another text or throws Resources.NotFoundException.
 */
package game.syronor.activation;

public final class ResourceIds {
        public static final class StringIds {
            public final static int hello_world = 2131558447;
            /**
             * sendBugReport starts the mail body with ka_mailbody and uses ka_mailtitle as the
             * subject. Both are resolved through appContext.getString, so they must exist in the
             * host app's resources.
             */
            public final static int ka_mailbody = 2131558470;
            public final static int ka_mailconfirm = 2131558471;
            public final static int ka_mailtitle = 2131558472;

            /**
             * The ka_ entries below are message and button texts for the activation screens. They
             * are grouped by theme: network access, server replies, licensing progress and
             * results.
             */
            public final static int ka_access_3g = 2131558448;
            public final static int ka_access_timed_out = 2131558449;
            public final static int ka_bracket_c = 2131558450;
            public final static int ka_bracket_d = 2131558451;
            public final static int ka_bracket_o = 2131558452;
            public final static int ka_buy_button = 2131558453;
            public final static int ka_cancel = 2131558454;
            public final static int ka_checking_license = 2131558455;
            public final static int ka_contacting_server = 2131558456;
            public final static int ka_different_device = 2131558457;
            public final static int ka_empty_error = 2131558458;
            public final static int ka_error = 2131558459;
            public final static int ka_failed = 2131558460;
            public final static int ka_failed_message = 2131558461;
            public final static int ka_failed_message2 = 2131558462;
            public final static int ka_failed_message3 = 2131558463;

            public final static int ka_invalid_cookie = 2131558464;
            public final static int ka_invalid_device = 2131558465;
            public final static int ka_syronor_web = 2131558466;
            public final static int ka_licensing = 2131558467;
            public final static int ka_licensing_title = 2131558468;
            public final static int ka_mail_button = 2131558469;
            public final static int ka_not_purchased = 2131558473;
            public final static int ka_over_quota = 2131558474;
            public final static int ka_proceed = 2131558475;
            public final static int ka_quit_button = 2131558476;
            public final static int ka_server_error = 2131558477;
            public final static int ka_server_failure = 2131558478;
            public final static int ka_success = 2131558479;
            public final static int ka_success_dialog = 2131558480;
            public final static int ka_thanks_purchase = 2131558481;
            public final static int ka_thanks_title = 2131558482;
            /**
             * The four ka_tstore_ entries are kept apart from the generic error texts and describe
             * Tstore-specific failures: authentication, no internet, missing store, and unknown.
             */
            public final static int ka_tstore_auth_error = 2131558483;
            public final static int ka_tstore_no_internet_error = 2131558484;
            public final static int ka_tstore_no_tstore_error = 2131558485;
            public final static int ka_tstore_unknown_error = 2131558486;
            public final static int ka_unknown_error = 2131558487;
            public final static int ka_unlicensed_dialog_body = 2131558488;
            public final static int ka_version = 2131558489;
            /**
             * menu_settings and title_activity_tstore_activations are the only ids here without
             * the ka_ prefix.
             */
            public final static int menu_settings = 2131558543;
            public final static int title_activity_tstore_activations = 2131558562;
        }
    }
