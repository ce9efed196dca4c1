/*
 * Exposes a static prepare method whose empty body does nothing.
 */
package ir.torravel.prestashop.Classes;

public class ConnectionSetup {
    public static void prepare() {
    }
}
