// Stand-in for the shop's mobile web service: the Checkout methods (see ShopServer).
package shop;

class Checkout {
    static void register(Shop shop) {
    }
}
