// Stand-in for the shop's mobile web service: the Products methods (see ShopServer).
package shop;

class Products {
    static void register(Shop shop) {
    }
}
