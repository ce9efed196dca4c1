/*
 * Shows a multi-choice dialog listing the configured notification channels, with ticks preset from
 * the user's saved subscriptions in the cookie. The choice is held in the checkedItems array until
 * OK is pressed. OK then rebuilds the saved list, subscribes or unsubscribes each channel through
 * Pushe, and writes the cookie. Cancel only dismisses, so nothing is saved. After show(), the
 * dialog gets a white background and its title is restyled.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.G;

import java.util.ArrayList;

public class NotificationChannelCore
{
    public static void askUserChannels(final Activity context, final boolean installFirstUse) {
        // Returns without a dialog in three cases: on first use when subscribe_on_first_use is 0,
        // when there are no configured channels, or when Pushe is not initialized.
        if(installFirstUse && G.getConfiguration().subscribe_on_first_use == 0) return;
        if(G.getConfiguration().notification_channels == null || G.getConfiguration().notification_channels.size()==0)
            return;
        if(!Pushe.isPusheInitialized(context)) return;

        AlertDialog.Builder multiChoiceDialogBuilder = new AlertDialog.Builder(context);
        String title = Tr.trans(Tr.SELECT_YOUR_FAVORITE_CHANNELS);
        if(installFirstUse) title += " " + Tr.trans(Tr.YOU_CAN_SELECT_CHANNELS_EVERYTIME);
        multiChoiceDialogBuilder.setTitle(title);

        final int notificationChannelCount = G.getConfiguration().notification_channels.size();

        final CookieCore.Cookie cookie = G.getCookie();

        // Ticks are preset only if the saved list is non-null and non-empty. For example, channels
        // [a,b,c] with saved [b] give checkedItems [false,true,false].
        boolean subscriptionChannelsDefined =
            cookie.user_preferences.subscribed_notification_channels != null &&
                cookie.user_preferences.subscribed_notification_channels.size() > 0;

        String[] itemDescriptions = new String[notificationChannelCount];
        final boolean[] checkedItems = new boolean[notificationChannelCount];

        for(int i=0;i<notificationChannelCount;i++) {
            String id = G.getConfiguration().notification_channels.get(i).id;
            itemDescriptions[i] = G.getConfiguration().notification_channels.get(i).name;
            checkedItems[i] = subscriptionChannelsDefined && cookie.user_preferences.subscribed_notification_channels.contains(id);
        }

        multiChoiceDialogBuilder.setMultiChoiceItems(
            itemDescriptions,
            checkedItems,
            (dialog, which, isChecked) ->
            {
                // Keeps the array in step with the dialog, because the OK handler reads the array
                // rather than the dialog.
                checkedItems[which] = isChecked;
            }
        );
        //Save the selection and update the Pushe subscriptions
        multiChoiceDialogBuilder.setPositiveButton(
            Tr.trans(Tr.OK),
            (dialog, which) ->
            {
                // Replaces the saved list and reads channel ids by index, so it relies on the
                // configuration list keeping the size and order it had when the dialog was built.
                // In the example, ticking c as well gives the saved list [b,c], subscribes b and
                // c, and unsubscribes a.
                cookie.user_preferences.subscribed_notification_channels = new ArrayList<>();
                for(int i=0;i<checkedItems.length;i++)
                {
                    String channelId = G.getConfiguration().notification_channels.get(i).id;
                    if(checkedItems[i]) {
                        cookie.user_preferences.subscribed_notification_channels.add(channelId);
                        Pushe.subscribe(context, channelId);
                    } else {
                        Pushe.unsubscribe(context, channelId);
                    }
                }
                cookie.write();
            }
        );
        //Close Button
        multiChoiceDialogBuilder.setNegativeButton(
            Tr.trans(Tr.CANCEL),
            (dialog, which) -> dialog.dismiss()
        );
        final AlertDialog dialog = multiChoiceDialogBuilder.create();
        dialog.show();
        if(dialog.getWindow()!=null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

        // getIdentifier returns 0 when no title id exists, hence the check. The title view is only
        // looked up after show(), and is made multi-line so the appended first-use hint can wrap.
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");

        if (titleId > 0) {
            TextView titleView = dialog.findViewById(titleId);
            if (titleView != null) {
                titleView.setTypeface(HomeLayoutRenderer.loadTypeface(context));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                titleView.setSingleLine(false);
            }
        }
    }

    public class NotificationChannel
    {
        public String id;
        public String name;
    }
}
