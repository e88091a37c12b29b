/*
 * Stand-in for the publisher's Google Play item list (https://billing.example/app/item/getitemlist.php):
 * GET pname answers the package's registered items as "code=price=quantity,..." (quantity 0: not
 * consumed), the reply syronorBillingV3Act hands to ServerItemList; "ERR" for an unknown package.
 * A test's System property stub.gplay.items replaces the list (an empty value: no items).
 * The Market purchase's two requests on the same host: getuuid.php (pname, dev) issues a fresh
 * 32-character id and remembers it; payinfo.php answers "OK" for an issued u_id with item_code, time
 * and pname, else "ERR".
 */
package stub.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class BillingEndpoints {
    private static final String PACKAGE = "syronor.hitpoint.mateki";
    private static final String CATALOG = "gem_100=120=100,gem_500=600=500,unlock_all=480=0";
    private static final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());

    private BillingEndpoints() {
    }

    static void register() {
        PublisherServer.register("billing.example", "/app/item/getitemlist.php", BillingEndpoints::itemList);
        PublisherServer.register("billing.example", "/app/item/getuuid.php", BillingEndpoints::uuid);
        PublisherServer.register("billing.example", "/app/item/payinfo.php", BillingEndpoints::payInfo);
    }

    private static PublisherServer.Reply itemList(PublisherServer.Request request) {
        if (!PACKAGE.equals(request.params.get("pname"))) {
            return PublisherServer.Reply.text("ERR");
        }
        return PublisherServer.Reply.text(System.getProperty("stub.gplay.items", CATALOG));
    }

    private static PublisherServer.Reply uuid(PublisherServer.Request request) {
        if (request.params.get("pname") == null || request.params.get("dev") == null) {
            return PublisherServer.Reply.text("ERR");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        issued.add(id);
        return PublisherServer.Reply.text(id);
    }

    private static PublisherServer.Reply payInfo(PublisherServer.Request request) {
        boolean known = issued.contains(request.params.get("u_id"));
        boolean complete = request.params.get("item_code") != null && request.params.get("time") != null
                && request.params.get("pname") != null;
        return PublisherServer.Reply.text(known && complete ? "OK" : "ERR");
    }
}
