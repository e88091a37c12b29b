/*
 * Stand-in for the publisher's ad banner server (ads.publisher.example/ad/): the version check
 * get_ver.php that AdBanner calls (GET v, pname, dev, la, y, t, dp) and the banner page it opens
 * in its WebView. A client whose version v is older than the server's (or empty) gets
 * "UPDATE,<version>,<height px>,<page name>", any other gets "OK".
 */
package stub.server;

final class BannerEndpoints {
    private static final String VERSION = "3";
    private static final int HEIGHT = 150;
    private static final String PAGE = "news_ver.html";

    private BannerEndpoints() {
    }

    static void register() {
        PublisherServer.register("ads.publisher.example", "/ad/get_ver.php", BannerEndpoints::version);
        PublisherServer.register("ads.publisher.example", "/ad/" + PAGE, BannerEndpoints::page);
    }

    private static PublisherServer.Reply version(PublisherServer.Request request) {
        String client = request.params.get("v");
        if (client == null || request.params.get("pname") == null) {
            return new PublisherServer.Reply(400, "text/plain", "bad request");
        }
        if (older(client, VERSION)) {
            return PublisherServer.Reply.text("UPDATE," + VERSION + "," + HEIGHT + "," + PAGE);
        }
        return PublisherServer.Reply.text("OK");
    }

    /** Versions are whole numbers; an empty or unreadable one is older than any. */
    private static boolean older(String client, String current) {
        try {
            return Long.parseLong(client) < Long.parseLong(current);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static PublisherServer.Reply page(PublisherServer.Request request) {
        return PublisherServer.Reply.html("<!DOCTYPE html><html><head><meta name=\"viewport\""
                + " content=\"width=device-width\"></head><body style=\"margin:0\">"
                + "<a href=\"https://www.game-publisher.example/\">News from the publisher</a>"
                + "</body></html>");
    }
}
