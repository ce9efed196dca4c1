/*
 * Contact form types: the data for loading the form (contacts, identity label, integer flags, an
 * order option list and a two-level map of options) and the message that sending a form returns.
 * Each payload sits in a matching response wrapper.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactCore
{
    public class Contact
    {
        public int id_contact;
        public String name;
        public String description;
    }
    /**
     * Pairs an integer value with a display label; orderList and the inner maps of
     * orderedProductList both use it.
     */
    public class Option
    {
        public int value;
        public String label;
    }
    public class AddContactData extends DataCore
    {
        public String message = null;
    }
    public class GetContactData extends DataCore
    {
        public ArrayList<Contact> contacts = null;
        public String identity_label;
        /**
         * can_display_reference and is_logged are ints, not the byte flags used elsewhere.
         */
        public int can_display_reference;
        public int is_logged;
        public ArrayList<Option> orderList = null;
        /**
         * Outer and inner keys are both Integer, and each inner value is an Option; the map is
         * null until set.
         */
        public HashMap<Integer, HashMap<Integer, Option>> orderedProductList = null;
    }
    public class GetContactResponse extends ResponseCore
    {
        public GetContactData data = null;
    }
    public class AddContactResponse extends ResponseCore
    {
        public AddContactData data = null;
    }
}
