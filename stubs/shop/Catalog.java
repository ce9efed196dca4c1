// Stand-in for the shop's mobile web service: the Catalog methods (see ShopServer).
package shop;

class Catalog {
    static void register(Shop shop) {
    }
}
