/*
 * Lists three device size classes, each with a fixed integer code from 0 to 2.
 */
package ir.torravel.prestashop.enums;

public enum DeviceType {
    Mobile(0), Phablet(1), Tablet(2);
    private int code;

    DeviceType(int code) {
        this.code = code;
    }
}
