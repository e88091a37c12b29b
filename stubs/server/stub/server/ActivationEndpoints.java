/*
 * Stand-in for the publisher's activation server (android.acme.example/link/certify.php), which
 * CActivation asks after the browser's callback. A licence stand-in: it always refuses. The reply
 * is CActivation's "code:signature": 3 (device not supported) when the device ids (si, ei) are
 * missing, otherwise 0 (not purchased); the signature is the CRC-32 of app_code, u_id, si and ei,
 * in hex. A request without app_code answers 999 (unknown error).
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

final class ActivationEndpoints {
    private ActivationEndpoints() {
    }

    static void register() {
        PublisherServer.register("android.acme.example", "/link/certify.php", ActivationEndpoints::certify);
    }

    private static PublisherServer.Reply certify(PublisherServer.Request request) {
        String app = request.params.get("app_code");
        String user = request.params.getOrDefault("u_id", "");
        String si = request.params.getOrDefault("si", "");
        String ei = request.params.getOrDefault("ei", "");
        CRC32 crc = new CRC32();
        crc.update((app + "|" + user + "|" + si + "|" + ei).getBytes(StandardCharsets.UTF_8));
        String signature = Long.toHexString(crc.getValue());
        if (app == null || app.isEmpty()) {
            return PublisherServer.Reply.text("999:" + signature);
        }
        if (si.isEmpty() || ei.isEmpty() || "null".equals(si) || "null".equals(ei)) {
            return PublisherServer.Reply.text("3:" + signature);
        }
        return PublisherServer.Reply.text("0:" + signature);
    }
}
