/*
 * Holds one attachment's display fields, its link and an integer target value.
 */
package ir.torravel.prestashop.PrestaShopClasses;

public class AttachmentCore
{
    public class Attachment
    {
        public String name = null;
        public String description = null;
        public String file_size_display = null;
        public String url = null;
        public int target = 0;
    }
}
