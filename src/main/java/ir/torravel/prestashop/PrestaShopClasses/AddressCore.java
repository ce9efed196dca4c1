/*
 * Plain data holders for address responses: an Address record, payloads for listing, choosing,
 * deleting and registering addresses, and one response wrapper for each payload, which holds it in
 * a data field. The listing and choosing payloads extend CartCore.CommonGetCartData, so they also
 * carry its saved-cart fields; the delete and register payloads extend DataCore directly. Only
 * GetAddressesData has logic, two read helpers over its own fields. Every type nested here is a
 * non-static inner class, so creating one needs an enclosing AddressCore instance.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.IranCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class AddressCore
{
    /**
     * One address as carried by the address list and by the register payload; id_address is the
     * key that GetAddress matches on.
     */
    public class Address
    {
        public int id_address;
        public String alias;
        public String firstname;
        public String lastname;
        public String phone;
        public String phone_mobile;
        /**
         * selected_for_delivery and selected_for_invoice are byte flags that start at 0.
         */
        public byte selected_for_delivery = 0;
        public byte selected_for_invoice = 0;
        public int id_state;
        public String city;
        public String address1;
        public String postcode;
        public String dni;
        public String other;
        public String address_display = null;
        public int id_state_prestacart;
        public int id_city_prestacart;
    }
    public class SetAddressesData extends CartCore.CommonGetCartData
    {
        /**
         * Carrier options, left null until a response fills them.
         */
        public ArrayList<CarrierCore.Carrier> carriers = null;
        public byte edit_address = 0;
        public byte virtual_cart = 0;
        public byte recyclablePackAllowed = 0;
        public byte recyclable = 0;
        public byte giftAllowed = 0;
        public String gift_price_display = null;
        public byte gift = 0;
        public String gift_message = null;
        public byte can_display_cgv = 0;
        public String cgv_display = null;
        public String cgv_warning = null;
        public String static_top_4 = null;
        public String static_bottom_4 = null;

    }
    public class GetAddressesData extends CartCore.CommonGetCartData
    {
        public ArrayList<Address> addresses = null;
        public IranCore.Iran iran = null;
        public ArrayList<String> address_titles = null;
        public String oldMessage = null;
        public byte need_zip_code = 0;
        public byte contains_states = 0;
        public byte need_identification_number = 0;
        public String zip_code_format;
        public byte virtual_cart = 0;
        public String static_top_3 = null;
        public String static_bottom_3 = null;
        public String id_address_delivery_label = null;
        public String id_address_invoice_label = null;
        /**
         * can_display_same has package-private access, unlike its public neighbours, so code
         * outside this package reads it only through isInvoiceEnabled.
         */
        byte can_display_same = 0;
        public byte remove_invoice_address = 0;
        public String firstname = null;
        public String lastname = null;

        /**
         * True only when can_display_same is exactly 1 and remove_invoice_address is exactly 0;
         * for example 1 and 0 gives true, while 1 and 1, or 0 and 0, gives false, and so does any
         * other byte in can_display_same.
         */
        public boolean isInvoiceEnabled()
        {
            return can_display_same == 1 && remove_invoice_address == 0;
        }

        /**
         * Linear scan that returns the first address whose id_address equals idAddress, so with
         * duplicate ids the earliest entry wins. It returns null for a null list, an empty list or
         * no match; a null element reached in the scan throws NullPointerException.
         */
        public Address GetAddress(int idAddress)
        {
            if(this.addresses == null)
                return null;
            for (int i=0;i<this.addresses.size();i++)
                if(this.addresses.get(i).id_address == idAddress)
                    return this.addresses.get(i);
            return null;
        }
    }
    public class DeleteAddressData extends DataCore
    {
        public int id_address = 0;
        public String message = null;
    }
    public class RegisterAddressData extends DataCore
    {
        public Address address = null;
        public String message = null;
    }
    public class SetAddressesResponse extends ResponseCore
    {
        public SetAddressesData data = null;
    }
    public class GetAddressesResponse extends ResponseCore
    {
        public GetAddressesData data = null;
    }
    public class DeleteAddressResponse extends ResponseCore
    {
        public DeleteAddressData data = null;
    }
    public class RegisterAddressResponse extends ResponseCore
    {
        public RegisterAddressData data = null;
    }
}
