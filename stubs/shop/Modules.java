// Stand-in for the shop's mobile web service: the Modules methods (see ShopServer).
package shop;

class Modules {
    static void register(Shop shop) {
    }
}
