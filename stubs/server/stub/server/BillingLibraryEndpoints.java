/*
 * Stand-in for the publisher's billing-library endpoints: the age check (billing.example
 * .../avs.php), the browser store's item list and payment check (billing.game-store.example) and
 * the announcement page (www.game-publisher.example/asct/asct.html). Payments are unpaid: only a
 * test's own System property stub.billing.paid.<user id> (items, comma separated) records a paid
 * purchase. stub.billing.items replaces the store's item list ("name=price=remaining,...");
 * stub.billing.down and stub.asct.down make the billing hosts or the page answer 503.
 */
package stub.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class BillingLibraryEndpoints {
    private static final String PACKAGE = "syronor.hitpoint.mateki";
    /** The store's items for the game: name=price=purchases still allowed. */
    private static final String CATALOG = "point_100=120=10,point_500=600=5,starter_pack=250=0";

    private BillingLibraryEndpoints() {
    }

    static void register() {
        PublisherServer.register("billing.example", "/age_vertificate_sys/avs.php", BillingLibraryEndpoints::ageCheck);
        PublisherServer.register("billing.example", "/age_vertificate_sys_test/avs.php", BillingLibraryEndpoints::ageCheck);
        PublisherServer.register("billing.game-store.example", "/app/item/getitemlist.php", BillingLibraryEndpoints::itemList);
        PublisherServer.register("billing.game-store.example", "/app/item/paymentcheck.php", BillingLibraryEndpoints::paymentCheck);
        PublisherServer.register("www.game-publisher.example", "/asct/asct.html", BillingLibraryEndpoints::announcement);
    }

    private static boolean down(String area) {
        return Boolean.parseBoolean(System.getProperty("stub." + area + ".down"));
    }

    private static PublisherServer.Reply unavailable() {
        return new PublisherServer.Reply(503, "text/plain", "maintenance");
    }

    /** POST app_ver, os, lang, device, p_name: the brackets and their monthly limits, and the server date. */
    private static PublisherServer.Reply ageCheck(PublisherServer.Request request) {
        if (down("billing")) {
            return unavailable();
        }
        if (!"POST".equals(request.method) || request.params.get("p_name") == null) {
            return new PublisherServer.Reply(400, "text/plain", "bad request");
        }
        boolean ja = "ja".equals(request.params.get("lang"));
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        StringBuilder json = new StringBuilder();
        json.append("{\"age_title\":").append(quote(ja ? "年齢確認" : "Age check"))
            .append(",\"text\":").append(quote(ja ? "年齢を選んでください。" : "Please select your age."))
            .append(",\"date\":").append(quote(date))
            .append(",\"button\":[");
        json.append(bracket(ja, 1, 0, 15, 5000)).append(',');
        json.append(bracket(ja, 1, 16, 19, 10000)).append(',');
        json.append(bracket(ja, 0, 20, 999, 0)).append("]}");
        return new PublisherServer.Reply(200, "application/json; charset=utf-8", json.toString());
    }

    private static String bracket(boolean ja, int flag, int min, int max, int limit) {
        String age = max >= 999 ? (ja ? min + "歳以上" : min + " or older")
                : min == 0 ? (ja ? max + "歳以下" : max + " or younger")
                : (ja ? min + "～" + max + "歳" : min + " to " + max);
        String limitText = limit == 0 ? (ja ? "上限なし" : "No limit")
                : (ja ? "月" + limit + "円まで" : "Up to " + limit + " yen a month");
        StringBuilder b = new StringBuilder();
        b.append("{\"flag\":").append(flag)
            .append(",\"age_text\":").append(quote("<b>" + age + "</b>"))
            .append(",\"age_min\":").append(min)
            .append(",\"age_max\":").append(max)
            .append(",\"p_limit\":").append(limit)
            .append(",\"p_limit_text\":").append(quote(limitText));
        if (flag == 1) {
            b.append(",\"d_title\":").append(quote(ja ? "保護者の同意" : "Parental consent"))
                .append(",\"d_text\":").append(quote(ja ? "保護者の同意を得ていますか？<br>" + limitText
                        : "Do you have your parent's consent?<br>" + limitText))
                .append(",\"d_button_y\":").append(quote(ja ? "はい" : "Yes"))
                .append(",\"d_button_n\":").append(quote(ja ? "いいえ" : "No"));
        }
        return b.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** GET pname: the package's items as name=price=remaining, comma separated; ERR for an unknown package. */
    private static PublisherServer.Reply itemList(PublisherServer.Request request) {
        if (down("billing")) {
            return unavailable();
        }
        if (!PACKAGE.equals(request.params.get("pname"))) {
            return PublisherServer.Reply.text("ERR");
        }
        return PublisherServer.Reply.text(System.getProperty("stub.billing.items", CATALOG));
    }

    /**
     * GET pname, u_id: the number of paid items not yet handed over, then ":" and the items with
     * the DATAOK1 marker. "0" when nothing is paid; ERR for an unknown package or no user.
     */
    private static PublisherServer.Reply paymentCheck(PublisherServer.Request request) {
        if (down("billing")) {
            return unavailable();
        }
        String user = request.params.get("u_id");
        if (!PACKAGE.equals(request.params.get("pname")) || user == null || user.isEmpty()) {
            return PublisherServer.Reply.text("ERR");
        }
        String paid = System.getProperty("stub.billing.paid." + user, "");
        if (paid.isEmpty()) {
            return PublisherServer.Reply.text("0");
        }
        return PublisherServer.Reply.text(paid.split(",").length + ":" + paid + ",DATAOK1");
    }

    private static PublisherServer.Reply announcement(PublisherServer.Request request) {
        if (down("asct")) {
            return unavailable();
        }
        return PublisherServer.Reply.html("<html><head><meta charset=\"utf-8\"><title>News</title></head>"
                + "<body><h1>News</h1><p>No announcements at the moment.</p></body></html>");
    }
}
