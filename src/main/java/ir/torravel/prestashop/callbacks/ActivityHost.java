package ir.torravel.prestashop.callbacks;

import android.app.Activity;

public interface ActivityHost {

    void openCodeVerification(int codeType);

    Activity getActivity();
}
