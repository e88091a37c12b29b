/*
 * Turns a billing response code into a result object. The constructor adds the code and its name
 * to the caller's message, so getMessage can be logged as it is. isSuccess compares the code with
 * BillingClient.RESPONSE_OK.
 */
package game.syronor.billing.gplay.util;

/**
 * The outcome of a billing operation: the service's response code (0 is success; the client's own
 * failures are negative) and a message that names the code.
 */
public class IabResult {
    /**
     * Indexed by response code, so the order must follow the service's numbering; code 3 reads
     * "Billing unavailable".
     */
    private static final String[] SERVICE_CODES = {
            "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"
    };

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        String name;
        if (response >= 0 && response < SERVICE_CODES.length) {
            name = SERVICE_CODES[response];
        } else if (response < 0) {
            name = "Client error";
        } else {
            name = "Unknown";
        }
        // For example, message "Buy failed" with response 7 gives "Buy failed (response: 7:Item
        // already owned)"; -1 is named "Client error" and 12 "Unknown".
        this.message = message + " (response: " + response + ":" + name + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingClient.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
