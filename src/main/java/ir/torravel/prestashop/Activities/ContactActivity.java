/*
 * Shows a contact form built from a JSON payload passed in the launching intent and posts the
 * user's entries to the "add_contact" web method. onCreate reads the extras, binds the views, then
 * runs the setup steps, which fill the recipient, order and product spinners. Sparse arrays record
 * which server id sits at each spinner position. The is_logged and can_display_reference flags in
 * the payload decide which identity and order fields are shown and which parameters submitContact
 * sends. The reply returns through onWebServiceResponse and is shown as info or errors.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ContactCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Map;

public class ContactActivity extends BaseWebActivity {
    private String title;
    TextView recipientLabel;
    Spinner recipientSpinner;
    TextView descriptionLabel;
    TextView identityLabel;
    EditText identityInput;
    TextView orderLabel;
    Spinner orderSpinner;
    EditText orderInput;
    TextView productLabel;
    Spinner productSpinner;
    TextView messageLabel;
    EditText messageInput;
    Button sendButton;
    /**
     * Decoded intent payload; every setup and submit step reads its data, so readIntentExtras must
     * run before setupViews.
     */
    private ContactCore.GetContactResponse contactResponse;
    /**
     * Recipient spinner position to contact, filled in adapter order so position i always matches
     * item i.
     */
    SparseArray<ContactCore.Contact> contacts=new SparseArray<>();
    /**
     * Order spinner position to order id; stays empty for guests or when there are no orders, so
     * lookups fall back to 0.
     */
    SparseIntArray orderIds=new SparseIntArray();
    /**
     * Product spinner position to product id, rebuilt on each order selection; position 0 maps to
     * id 0 for the "None" entry.
     */
    SparseIntArray productIds=new SparseIntArray();

    /**
     * Shows the selected contact's description, or hides the label when it is blank. A position
     * with no entry, such as -1 when nothing is selected, leaves the label as it was.
     */
    private void updateDescription()
    {
        int position=recipientSpinner.getSelectedItemPosition();
        ContactCore.Contact contact=contacts.get(position,null);
        if(contact==null)
            return;
        if(ToolsCore.isNullOrWhiteSpace(contact.description))
            descriptionLabel.setVisibility(View.GONE);
        else {
            descriptionLabel.setText(contact.description);
            descriptionLabel.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Order and product ids are added only when positive, so the "None" entry (id 0) and unmapped
     * positions send nothing. Guests instead send the raw order-reference text, even when it is
     * empty.
     */
    private void submitContact()
    {
        HashMap<String,String> parameters=new HashMap<>();
        ContactCore.Contact contact=contacts.get(recipientSpinner.getSelectedItemPosition(),null);
        if(contact!=null)
            parameters.put("id_contact", String.valueOf(contact.id_contact));
        // Reference parameters are sent only when the payload allows them, matching setupOrders,
        // which hides these fields otherwise.
        if(contactResponse.data.can_display_reference==1) {
            if (contactResponse.data.is_logged==1)
            {
                int orderId=orderIds.get(orderSpinner.getSelectedItemPosition(),0);
                if(orderId>0)
                    parameters.put("id_order",String.valueOf(orderId));
                int productId=productIds.get(productSpinner.getSelectedItemPosition(),0);
                if(productId>0)
                    parameters.put("id_product",String.valueOf(productId));
            }
            else
                parameters.put("id_order",orderInput.getText().toString());
        }
        // Only guests see the identity field, so only they send it.
        if(contactResponse.data.is_logged==0)
            parameters.put("email_or_mobile",identityInput.getText().toString());
        parameters.put("message",messageInput.getText().toString());
        // The reply is routed back to onWebServiceResponse under the method name "add_contact".
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "add_contact", parameters);
    }
    private void onSendClicked(View v)
    {
        submitContact();
    }
    private void setProductVisible(boolean visible)
    {
        int visibility=visible?View.VISIBLE:View.GONE;
        productLabel.setVisibility(visibility);
        productSpinner.setVisibility(visibility);
    }
    /**
     * Errors come at two levels: the outer hasError reports a failed request, and data.hasError
     * reports a rejected message. On success only the message box is cleared, so the recipient and
     * order stay selected for another message.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private void handleAddContactResponse(String responseJson) {
        ContactCore.AddContactResponse response = ToolsCore.jsonDecode(responseJson, ContactCore.AddContactResponse.class);
        if (response==null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data==null) {
            ToolsCore.operationFailed();
            return;
        }
        if (!response.data.hasError) {
            messageInput.setText("");
            ToolsCore.displayInfo(response.data.message);
        }
        else {
            ToolsCore.displayErrors(this, response.data.errors);
        }
    }
    /**
     * Reads the payload and an optional toolbar title; a missing title makes onCreate fall back to
     * a translated "Contact".
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        String jsonGetContactResponse=extras.getString("jsonGetContactResponse");
        contactResponse =ToolsCore.jsonDecode(jsonGetContactResponse, ContactCore.GetContactResponse.class);
        title =extras.getString("title");
    }
    /**
     * Looks up every form view and styles the send button with the configured advance-button
     * colours. The click handler is attached here, so sending is possible once the views are
     * bound.
     */
    private void bindViews() {
        recipientLabel =findViewById(R.id.contactLabelRecipientLabel);
        recipientSpinner =findViewById(R.id.contactSpinnerRecipients);
        descriptionLabel =findViewById(R.id.contactLabelDescription);
        identityLabel =findViewById(R.id.contactLabelIdentityLabel);
        identityInput =findViewById(R.id.contactTextBoxIdentity);
        orderLabel =findViewById(R.id.contactLabelOrderLabel);
        orderSpinner=findViewById(R.id.contactSpinnerOrders);
        orderInput=findViewById(R.id.contactTextBoxOrder);
        productLabel =findViewById(R.id.contactLabelProductLabel);
        productSpinner =findViewById(R.id.contactSpinnerProducts);
        messageLabel =findViewById(R.id.contactLabelMessageLabel);
        messageInput=findViewById(R.id.contactTextBoxMessage);
        sendButton=findViewById(R.id.contactButtonAdvance);
        sendButton.setText(Tr.trans("Send message"));
        sendButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        sendButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        sendButton.setOnClickListener(this::onSendClicked);
    }
    private void setupViews() {
        setupRecipients();
        setupIdentity();
        setupOrders();
        HomeLayoutRenderer.setTextAndStyle(messageLabel,Tr.trans("Message"));
    }
    private void setupRecipients() {
        HomeLayoutRenderer.setTextAndStyle(recipientLabel,Tr.trans("Recipient"));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        for (int i=0;i<contactResponse.data.contacts.size();++i)
        {
            spinnerArrayAdapter.add(contactResponse.data.contacts.get(i).name);
            contacts.put(i,contactResponse.data.contacts.get(i));
        }
        // The description stays hidden until the selection listener fires after the adapter is set
        // and calls updateDescription.
        HomeLayoutRenderer.setTextAndStyle(descriptionLabel,"");
        descriptionLabel.setVisibility(View.GONE);
        recipientSpinner.setAdapter(spinnerArrayAdapter);
        recipientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateDescription();
            }
        });
    }
    /**
     * Logged-in users get no identity field. For guests the label text comes from the server
     * payload, not from a translation.
     */
    private void setupIdentity(){
        if(contactResponse.data.is_logged==1) {
            identityLabel.setVisibility(View.GONE);
            identityInput.setVisibility(View.GONE);
        }
        else{
            HomeLayoutRenderer.setTextAndStyle(identityLabel,contactResponse.data.identity_label);
        }
    }
    /**
     * Three cases. Reference display off: every order view is hidden. Guest: only the text box is
     * shown. Logged in: only the spinner is shown, filled when orderList is non-empty. The product
     * row starts hidden and appears only after updateProductSpinner finds products for the chosen
     * order.
     */
    private void setupOrders() {
        HomeLayoutRenderer.setTextAndStyle(orderLabel,Tr.trans("Order reference"));
        setProductVisible(false);
        if (contactResponse.data.can_display_reference == 1){
            if (contactResponse.data.is_logged == 1) {
                orderInput.setVisibility(View.GONE);
                // With an empty or null list the spinner keeps no adapter and orderIds stays
                // empty, so submitContact sends no id_order.
                if (contactResponse.data.orderList != null && contactResponse.data.orderList.size() > 0) {
                    HomeLayoutRenderer.setTextAndStyle(productLabel, Tr.trans("Product"));
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                            R.layout.simple_spinner_dropdown_item);
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
                    for (int i = 0; i < contactResponse.data.orderList.size(); ++i) {
                        ContactCore.Option option = contactResponse.data.orderList.get(i);
                        spinnerArrayAdapter.add(option.label);
                        orderIds.put(i, option.value);
                    }
                    orderSpinner.setAdapter(spinnerArrayAdapter);
                    orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            updateProductSpinner();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            updateProductSpinner();
                        }
                    });
                }
            }
            else
                orderSpinner.setVisibility(View.GONE);
        }
        else{
            orderLabel.setVisibility(View.GONE);
            orderSpinner.setVisibility(View.GONE);
            orderInput.setVisibility(View.GONE);
        }
    }
    /**
     * Rebuilds the product choices for the selected order. For example, if the selected order has
     * id 57 with products 10 and 12, the items become "None", label of 10, label of 12, and
     * productIds becomes {0:0, 1:10, 2:12}. Positions follow the map's iteration order.
     */
    private void updateProductSpinner()
    {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this,  R.layout.simple_spinner_dropdown_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        spinnerArrayAdapter.add(Tr.trans("None"));
        // Setting the "None"-only adapter first resets the spinner even when the method returns
        // early below.
        productSpinner.setAdapter(spinnerArrayAdapter);
        // A fresh array drops ids left from the previously selected order.
        productIds=new SparseIntArray();
        productIds.put(0,0);
        int orderId=orderIds.get(orderSpinner.getSelectedItemPosition(),0);
        if(orderId==0 || !contactResponse.data.orderedProductList.containsKey(orderId)) {
            setProductVisible(false);
            return;
        }
        int i=1;
        for (Map.Entry<Integer, ContactCore.Option> entry : contactResponse.data.orderedProductList.get(orderId).entrySet()) {
            int productId = entry.getKey();
            ContactCore.Option option = entry.getValue();
            spinnerArrayAdapter.add(option.label);
            productIds.put(i, productId);
            ++i;
        }
        productSpinner.setAdapter(spinnerArrayAdapter);
        setProductVisible(true);
    }

    /**
     * The base class handles the reply first; if it returns false, the reply is not processed
     * here. Method names other than "add_contact" are ignored but still return true.
     */
    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String method, String json) {
        if(!super.onWebServiceResponse(success,requestTag,method,json))
            return false;
        switch (method) {
            case "add_contact":
                handleAddContactResponse(json);
                break;
        }
        return true;
    }
    /**
     * Layout direction is applied before the content view is inflated. Extras are read before the
     * toolbar, which needs the title, and before setupViews, which needs the payload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_contact);
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, ToolsCore.isNullOrEmpty(title) ? Tr.trans("Contact") : title);
        bindViews();
        setupViews();
    }
}
