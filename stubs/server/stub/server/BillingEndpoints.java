/*
 * Stand-in for the publisher's Google Play item list (https://billing.example/app/item/getitemlist.php):
 * GET pname answers the package's registered items as "code=price=quantity,..." (quantity 0: not
 * consumed), the reply syronorBillingV3Act hands to ServerItemList; "ERR" for an unknown package.
 * A test's System property stub.gplay.items replaces the list (an empty value: no items).
 */
package stub.server;

final class BillingEndpoints {
    private static final String PACKAGE = "syronor.hitpoint.mateki";
    private static final String CATALOG = "gem_100=120=100,gem_500=600=500,unlock_all=480=0";

    private BillingEndpoints() {
    }

    static void register() {
        PublisherServer.register("billing.example", "/app/item/getitemlist.php", BillingEndpoints::itemList);
    }

    private static PublisherServer.Reply itemList(PublisherServer.Request request) {
        if (!PACKAGE.equals(request.params.get("pname"))) {
            return PublisherServer.Reply.text("ERR");
        }
        return PublisherServer.Reply.text(System.getProperty("stub.gplay.items", CATALOG));
    }
}
