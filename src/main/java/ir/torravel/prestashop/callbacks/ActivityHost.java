/*
 * Callback contract for reporting an image index change and reaching the host Activity.
 */
package ir.torravel.prestashop.callbacks;

import android.app.Activity;

public interface ActivityHost {

    void onImageIndexChanged(int index);

    Activity getActivity();
}
