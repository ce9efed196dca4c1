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
        if(installFirstUse && G.getConfiguration().subscribe_on_first_use == 0) return;
        if(G.getConfiguration().notification_channels == null || G.getConfiguration().notification_channels.size()==0)
            return;
        if(!Pushe.isPusheInitialized(context)) return;

        AlertDialog.Builder multiChoiceDialogBuilder = new AlertDialog.Builder(context);
        String title = Tr.trans("Please select your favorite channels.");
        if(installFirstUse) title += " " + Tr.trans("You can change them at any time in your account.");
        multiChoiceDialogBuilder.setTitle(title);

        final int notificationChannelCount = G.getConfiguration().notification_channels.size();

        final CookieCore.Cookie cookie = G.getCookie();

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
                checkedItems[which] = isChecked;
            }
        );
        //Save the selection and update the Pushe subscriptions
        multiChoiceDialogBuilder.setPositiveButton(
            Tr.trans("OK"),
            (dialog, which) ->
            {
                cookie.user_preferences.subscribed_notification_channels = new ArrayList<>();
                for(int i=0;i<checkedItems.length;i++)
                {
                    String id2 = G.getConfiguration().notification_channels.get(i).id;
                    if(checkedItems[i]) {
                        cookie.user_preferences.subscribed_notification_channels.add(id2);
                        Pushe.subscribe(context, id2);
                    } else {
                        Pushe.unsubscribe(context, id2);
                    }
                }
                cookie.write();
            }
        );
        //Close Button
        multiChoiceDialogBuilder.setNegativeButton(
            Tr.trans("Cancel"),
            (dialog, which) -> dialog.dismiss()
        );
        final AlertDialog dialog = multiChoiceDialogBuilder.create();
        dialog.show();
        if(dialog.getWindow()!=null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");

        if (titleId > 0) {
            TextView title2 = dialog.findViewById(titleId);
            if (title2 != null) {
                title2.setTypeface(HomeLayoutRenderer.loadTypeface(context));
                title2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                title2.setSingleLine(false);
            }
        }
    }

    public class NotificationChannel
    {
        public String id;
        public String name;
    }
}
