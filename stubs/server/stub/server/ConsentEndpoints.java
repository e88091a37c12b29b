/*
 * Stand-in for the publisher's consent and EULA pages on www.game-publisher.example
 * (/eula/consent and /eula/eula), as game.syronor.eula2's HtmlFetcher and EulaFetcher ask for them.
 * The client sends the versions it holds (?ver=X_Y,... : version X of language Y); the reply is
 * a "page_ver=" / "eula_ver=" line listing the newer versions, then one page block per newer
 * language ("<!--eula_agreement_confirmation_Y.html-->" or "<!--eula_Y.html-->" ... "<!--end-->"),
 * or "page_ver=99999999" / "eula_ver=99999999" when the client holds every current version.
 * Current versions: System properties stub.consent.pages and stub.consent.eulas (default
 * "1_ja,1_en"); stub.consent.down=true answers 503, as an unreachable server.
 */
package stub.server;

import java.util.HashMap;
import java.util.Map;

public final class ConsentEndpoints {
    private static final String HOST = "www.game-publisher.example";

    private ConsentEndpoints() {
    }

    static void register() {
        PublisherServer.register(HOST, "/eula/consent", request ->
                reply(request, "stub.consent.pages", "page_ver=", "eula_agreement_confirmation_"));
        PublisherServer.register(HOST, "/eula/eula", request ->
                reply(request, "stub.consent.eulas", "eula_ver=", "eula_"));
    }

    private static PublisherServer.Reply reply(PublisherServer.Request request, String property,
                                               String header, String marker) {
        if (Boolean.getBoolean("stub.consent.down")) {
            return new PublisherServer.Reply(503, "text/plain", "unavailable");
        }
        Map<String, String> held = new HashMap<String, String>();
        String ver = request.params.get("ver");
        for (String entry : (ver == null ? "" : ver).split(",")) {
            String[] xy = entry.split("_");
            if (xy.length == 2) held.put(xy[1], xy[0]);
        }
        StringBuilder versions = new StringBuilder();
        StringBuilder pages = new StringBuilder();
        for (String entry : System.getProperty(property, "1_ja,1_en").split(",")) {
            String[] xy = entry.split("_");
            if (xy[0].equals(held.get(xy[1]))) continue;
            versions.append(versions.length() == 0 ? "" : ",").append(entry);
            pages.append("<!--").append(marker).append(xy[1]).append(".html-->\n")
                    .append(marker.equals("eula_") ? eula(xy[0], xy[1]) : consent(xy[0], xy[1]))
                    .append("<!--end-->\n");
        }
        if (versions.length() == 0) {
            return PublisherServer.Reply.html(header + "99999999\n");
        }
        return PublisherServer.Reply.html(header + versions + "\n" + pages);
    }

    private static String consent(String version, String language) {
        return "<html><head><meta charset=\"utf-8\"></head><body>\n"
                + "<p>Terms of use and privacy policy (" + language + ", version " + version + ")</p>\n"
                + "<button onclick=\"syronorEulaAndroid.Viewprivacypolicy('')\">Read</button>\n"
                + "<button onclick=\"syronorEulaAndroid.Agree('" + version + "_" + language + "')\">Agree</button>\n"
                + "<button onclick=\"syronorEulaAndroid.Disagree('')\">Disagree</button>\n"
                + "</body></html>\n";
    }

    private static String eula(String version, String language) {
        return "<html><head><meta charset=\"utf-8\"></head><body>\n"
                + "<p>End user licence agreement (" + language + ", version " + version + ")</p>\n"
                + "</body></html>\n";
    }
}
