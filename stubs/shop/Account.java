// Stand-in for the shop's mobile web service: the Account methods (see ShopServer).
package shop;

class Account {
    static void register(Shop shop) {
    }
}
