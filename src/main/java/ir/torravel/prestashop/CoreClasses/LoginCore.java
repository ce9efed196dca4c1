/*
 * Login response shape: a ResponseCore whose data is a DataCore with an account options list, null
 * by default.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;

public class LoginCore {

    public class LoginResponse extends ResponseCore {
        public LoginData data = null;
    }

    public class LoginData extends DataCore {
        public ArrayList<AccountOptionCore.AccountOption> account_options = null;
    }

}
