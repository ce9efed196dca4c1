/*
 * Lets the shopper save the current cart under a name, through a toolbar button. showAddButton
 * reveals the button only when the server's cart data allows it. A click opens a name prompt, and
 * a non-blank name is sent with a progress dialog. onWebServiceResponse then routes the reply, by
 * method name, to handleAddCartResponse, which shows either the server's message or its errors.
 * The id of the request in flight is kept in pendingRequest, which this class inherits.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CartCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

@SuppressLint("Registered")
public class SavedCartActivity extends BaseWebActivity {

    /**
     * Only closes the dialog. The pressed button index is ignored.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * A blank or whitespace-only name is dropped silently, so the dialog closes and no request is
     * sent.
     */
    private void saveCartName(EditText inputBox, DialogInterface dialog, int which) {
        String name = inputBox.getText().toString();
        if (!ToolsCore.isNullOrWhiteSpace(name)) {
            addSavedCart(name);
        }
    }

    private void onAddClicked(String savedCartAddPrompt, View view) {
        showNamePrompt(savedCartAddPrompt);
    }

    /**
     * The method name must equal the ADD constant in onWebServiceResponse, or the reply never
     * reaches handleAddCartResponse. When offline the sender returns null, and that null is stored
     * in pendingRequest.
     */
    private void addSavedCart(String name) {
        final String METHOD_NAME = "add_keyuppsavedcarts";
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("name", name);
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, METHOD_NAME, parameters);
    }

    /**
     * The reply is checked on two levels. The top-level hasError reports service errors, and the
     * nested data object reports the result of the save itself. Undecodable JSON (null) or a reply
     * without data falls through to the generic failure message.
     */
    private void handleAddCartResponse(String response) {
        SimpleResponseCore.SimpleResponse ret = ToolsCore.jsonDecode(response, SimpleResponseCore.SimpleResponse.class);
        if (ret != null) {
            if (ret.hasError) {
                ToolsCore.displayErrors(this, ret.errors);
                return;
            }

            if (ret.data != null) {
                if (!ret.data.hasError) {
                    ToolsCore.displayInfo(ret.data.message);
                    return;
                }
                ToolsCore.displayErrors(this, ret.data.errors);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    protected void showAddButton(final CartCore.CommonGetCartData commonData) {
        // A server flag of 0 leaves the button hidden. Any other value shows it.
        if (commonData.keyuppsavedcarts_can_add == 0) {
            return;
        }
        final String savedCartAddText = commonData.keyuppsavedcarts_add_text;
        final String savedCartAddPrompt = commonData.keyuppsavedcarts_add_prompt;
        CustomButton addButton = findViewById(R.id.toolbarButton1);
        addButton.setText(savedCartAddText);
        addButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        addButton.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 8 dp converted to pixels, used for both the margin and the padding on every side.
        int p = ToolsCore.dpToPx(8);
        addButtonParams.setMargins(p, p, p, p);
        addButton.setPadding(p, p, p, p);
        addButton.setBackground(HomeLayoutRenderer.buildBorderedBackground(G.getConfiguration().colors.primary, 3, G.getConfiguration().colors.header_icons, 1));
        addButton.setLayoutParams(addButtonParams);
        addButton.setOnClickListener(view -> onAddClicked(savedCartAddPrompt, view));
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String pendingRequest, String method, String content) {
        // The base class decides first whether the reply is handled here. A false result is passed
        // straight up.
        if (!super.onWebServiceResponse(success, pendingRequest, method, content)) {
            return false;
        }
        final String ADD = "add_keyuppsavedcarts";
        // Replies for other methods are ignored but still return true.
        switch (method) {
            case ADD:
                handleAddCartResponse(content);
                break;
        }
        return true;
    }

    protected void showNamePrompt(String text) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Reuses the get_identity layout. Its label shows the prompt text supplied by the server.
        View dialogLayout = inflater.inflate(R.layout.get_identity, null);
        TextView label = dialogLayout.findViewById(R.id.getIdentityLabel);
        HomeLayoutRenderer.setTextAndStyle(label, text);
        final EditText inputBox = dialogLayout.findViewById(R.id.getIdentityEditText);
        builder.setView(dialogLayout);
        builder.setPositiveButton(Tr.trans("OK"), (dialog, which) -> saveCartName(inputBox, dialog, which));
        builder.setNegativeButton(Tr.trans("Cancel"), (dialog, which) -> cancelDialog(dialog, which));
        android.support.v7.app.AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.white);
            // Opens the soft keyboard together with the dialog so the name can be typed at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }
}
