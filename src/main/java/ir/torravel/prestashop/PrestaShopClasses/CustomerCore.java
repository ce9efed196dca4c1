/*
 * Types for the customer verification and sign-up steps: the verification-code payload carries the
 * settings a registration form needs (genders, address, zip code and Iran fields, a resend timer
 * and follow-up action fields), and the register payload returns an address id, email and message.
 * Static holders give names to action strings and integer codes. getIdentityType works out which
 * identity the payload carries from its email and mobile strings.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.IranCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.ArrayList;

public class CustomerCore
{
    public class Customer
    {
        public int id_gender;
        public String firstname;
        public String lastname;
        public int newsletter;
        public int optin;
    }

    /**
     * String constants, static so they can be read without a CustomerCore instance;
     * after_registration_action below is also a plain String.
     */
    public static class AfterRegistrationActions
    {
        public final static String AFTER_REGISTRATION_ACTION_NOTHING = "";
        public final static String AFTER_REGISTRATION_ACTION_URL_APPLICATION = "url_app";
        public final static String AFTER_REGISTRATION_ACTION_URL_BROWSER = "url_browser";
    }
    /**
     * Integer codes 0 and 1; no code in this file reads them.
     */
    public static class AfterVerificationActions
    {
        public final static int GetRegistrationSettings = 0;
        public final static int RecoverPassword = 1;
    }
    /**
     * The codes that getIdentityType returns: Email 0, Mobile 1, Both 2.
     */
    public static class IdentityTypes
    {
        public final static int Email = 0;
        public final static int Mobile = 1;
        public final static int Both = 2;
    }
    public class Gender
    {
        public int id_gender;
        public String name;

    }
    public class SendVerificationCodeResponse extends ResponseCore
    {
        public SendVerificationCodeData data = null;
    }
    public class SendVerificationCodeData extends DataCore
    {
        public ArrayList<Gender> genders = null;
        public String email = null;
        public String mobile = null;
        public String identity = null;
        /**
         * This field and the byte flags after it start at 0 unless the response sets them.
         */
        public byte ignore_verification = 0;
        public byte ignore_password_confirmation = 0;
        public byte register_address = 0;
        public byte newsletter = 0;
        public byte optin = 0;
        public byte need_phone = 0;
        public byte need_other = 0;
        public byte need_alias = 0;
        public IranCore.Iran iran = null;
        public byte need_zip_code = 0;
        public byte contains_states = 0;
        public byte need_identification_number = 0;

        /**
         * zip_code_format has no initializer, so as a field it is null until set.
         */
        public String zip_code_format;

        public byte module_referralbyphone_enabled = 0;
        public String referralbyphone_field_default;
        public String referralbyphone_field_hint;
        public String message = null;
        /**
         * seconds is an int that starts at 0.
         */
        public int seconds = 0;
        public byte can_resend = 0;
        public byte get_registration_settings = 0;
        public byte recover_password = 0;
        public byte new_customer = 0;
        public String after_registration_action = null;
        public String after_registration_link = null;
        public byte customer_centric = 0;

        /**
         * Tests both strings with ToolsCore.isNullOrEmpty: both present gives Both (2), only
         * mobile gives Mobile (1), and anything else gives Email (0). For example, a set mobile
         * with a null email returns Mobile, and a payload where both are empty still returns
         * Email.
         */
        public int getIdentityType()
        {
            if (!ToolsCore.isNullOrEmpty(this.mobile) && !ToolsCore.isNullOrEmpty(this.email))
                return IdentityTypes.Both;
            else if (!ToolsCore.isNullOrEmpty(this.mobile))
                return IdentityTypes.Mobile;
            else
                return IdentityTypes.Email;
        }
    }
    public class RegisterCustomerData extends DataCore
    {
        /**
         * id_address starts at 0; email and message stay null unless the response sets them.
         */
        public int id_address = 0;
        public String email = null;
        public String message = null;
    }
    public class RegisterCustomerResponse extends ResponseCore
    {
        public RegisterCustomerData data = null;
    }
}
