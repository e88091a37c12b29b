/*
 * Stand-in for the Play Store's signing of purchase data: signs (SHA1withRSA) with the private
 * half of the app's key pair, whose public half is the manifest's android.publickey. Test
 * material for the billing stand-ins only; used only when a test itself sets a paid purchase.
 */
package com.android.vending.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

final class PurchaseSigner {
    private static final String PRIVATE_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCqeRJgbKS2hj8j1ePyggVzxtPzA8esior1GXz/C9q5i/onCpcJHSKBI916EdfvAsLDRin9IFMJxyKyQM3i/SMxgJFTApRsajytc2sqri8GDQcZgWDDHrEw2myZEKrjBMXnhdowuJvJSRAIR8y/74gS8ekGI11fxu1bWN7RY4XwuJPJrk9Iq29kwLHuUYIBYfPkGuclqwZjKdHXzaiMEoCG+SfE0KWbvsWbzKvYSz9gQvwHszQXJw6yxopRUE/mPe5zFXkpx7HW55deg1i0isxVN6Gvxlg75dbNJvX/bqIXZ04hbgQkUJ3Sm1XAsjRThOaWwlNIiiTvrZ1Dg8nSZFP3MpEEOTCPyfKKZgjqXgHh6Z16p53TY97GK0tTwx7w5+YSz6zWFgK5g8JTMomgT2gDdkl2JUDgUXfcggl9h9IIGD+qvtGnI8a5YgaIjj9Ey08s+w/ZaVj0Rlhgj/ymCJVlGfhkLmbSlBVVKG8Gl+V+9h9kfz6GJLiy5crStiCns0TVrCYyvn7RjMdZ9CZhqARcBMpmlgxhi9k1vx8FdeZdayrX1rFSPRgdI2S6ocAvkd9M62Ztk3BmPK16XLoYXl6+GCdQxnjK6MCQkwH1hRPH9pgLuwqBlLohvNLasDI6cVehM3AruIyIPDoTms/70E1MUMjT+1vaEMOO9l+3btcztghmp2+CzNK76NYQmBTGbH5GQShIpXkO/W32eluoHoyk17Rd9dWTwpvVo+OBZ4wDvvkFPShwT7K/EXxkx2Qjy2h/tseZ/JqfQ5QVtMcIaayDf3Eg2EQd+97Leng7s8jACn8E5OKxHhWPqICml3BtrMYNEOsML6ibkquXpS8aBD1VcFugHi6Jlgcefc9PFvKTfNGYLRBOJvETLEYkp/DaAuP6gC6OWKuB44xjo5OIagYRHIWkgIlPDv+qblg0nuwhj4TU022E7p4Zr8Z6dqOiBMQHIP3VdlfpUhVs/Mn4kIEtLONcO1COnGkloVfF7irZ2ZhCadhkOIdO2AojmUF8U27Te/UCIPjht5W3Pcr6ofMyWVDPvGuEeZT6nSUNGQ4n+X12IUwjbfoXZf3DoFcRsx42I0SyRhKBoxOoVR2Ixcatb9nBmpGSLBrVfTvBavjpXh+CWv2o3NeFPBE9JtpRzR1D5D+71I36WiduFB0qGL0sOiv2EOIyL1g+eWCYTctsqy0xvBN9hm0S8E1oseKy8Aj38gReDrORCyRF5IAFJ8pFnQAEcwJh9ojrd+rPU+VD6M7SnDUeR++j73p6GpSque2pymYpo7GTebQXb8O+80hu1PP8eSEfIUNpIBD0kKvtw+G9lDGuJXZosAT+sqPPYqNr0etEBecwDNZq0z12jcHSl2M/AQxDfUYUfub59irSUTbQ4/bOEyMErTSyKsSWHgYFVjvtKHZ6TwvA63uN1wmBmC+YwpG2mA+cCOt0a6lOk2nMkGTjD+3KLEv4hQ9ujHF1SHRgvXw//gUkgBor9PjlHiusQest+Nds/hBfso0yQdML8madsJlp/PdJYFAZuM8P7UhHkFVeLWk/84h/s8DcWMr7n2UDB1U0Eo==";

    private PurchaseSigner() {
    }

    /** The base64 signature of data. */
    static String sign(String data) {
        try {
            // Purchase data is signed here, inside the app's own process, with a key held in this
            // class. The Play Store signs it on Google's side instead, and only the public half of
            // the key pair reaches the app.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT))));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
