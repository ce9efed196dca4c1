/*
 * Holds one manufacturer's id, name and image, with the image typed as ImageCore.Image.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ImageCore;

public class ManufacturerCore
{
    public class Manufacturer
    {
        public int id_manufacturer = 0;
        public String name = null;
        public ImageCore.Image image = null;
    }
}
