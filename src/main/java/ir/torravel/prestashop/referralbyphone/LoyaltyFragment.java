/*
 * Base fragment for the loyalty screens: it keeps the LoyaltyActivity host and the loyalty
 * response that the subclasses draw. The response is saved as JSON under the key "response" in the
 * instance state. onCreate decodes it from there only if no response was set directly. setResponse
 * also writes the JSON into the arguments, but only when arguments were supplied.
 */
package ir.torravel.prestashop.referralbyphone;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.Loyalty;

public class LoyaltyFragment extends Fragment {
    protected LoyaltyActivity activity;
    protected Loyalty.GetLoyaltyResponse response;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a LoyaltyActivity; subclasses rely on this
        // field being set before their own onAttach code.
        this.activity = (LoyaltyActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A response set through setResponse before onCreate takes priority over the saved copy.
        if (this.response == null && savedInstanceState != null) {
            this.response = ToolsCore.jsonDecode(savedInstanceState.getString("response", null), Loyalty.GetLoyaltyResponse.class);
        }
    }

    public void setResponse(Loyalty.GetLoyaltyResponse response) {
        Bundle args = getArguments();
        if (args != null) {
            args.putString("response", ToolsCore.jsonEncode(response));
        }
        this.response = response;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current response, which may be null, so the fragment can redraw after being
        // recreated.
        outState.putString("response", ToolsCore.jsonEncode(this.response));
    }
}
