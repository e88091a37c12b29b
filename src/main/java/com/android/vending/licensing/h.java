/*
 * Turns a licensing response string of the form "fields:signature" into a holder of six parsed
 * fields plus the signature. toString joins the six fields back with pipes and leaves the
 * signature out.
 */
package com.android.vending.licensing;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Pattern;

public class h {
    // response code
    public int a;
    // nonce
    public int b;
    // package name
    public String c;
    // version code
    public String d;
    // user id
    public String e;
    // timestamp
    public long f;
    // signature part after ':'
    public String g;

    public h() {}

    @Override
    public String toString() {
        return TextUtils.join("|", new Object[]{
                this.a,
                this.b,
                this.c,
                this.d,
                this.e,
                this.f
        });
    }

    /**
     * Example: "0|42|pkg|7|uid|123:xyz" gives a=0, b=42, c="pkg", d="7", e="uid", f=123 and
     * g="xyz". With no colon, g stays empty, and any text after a second colon is dropped.
     */
    public static h a(String responseData) {

        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(responseData);

        Iterator<String> iterator = splitter.iterator();
        if(iterator.hasNext()) {

            String responseDataLeft = iterator.next();
            String sig = "";

            if(iterator.hasNext()) {
                sig = iterator.next();
            }

            // The bar is quoted because split takes a regex, and a bare bar would match the empty
            // string and split between every character.
            String[] fields = TextUtils.split(responseDataLeft, Pattern.quote("|"));
            if(fields.length < 6) {
                throw new IllegalArgumentException("Wrong number of fields.");
            }

            h response = new h();
            response.g = sig;
            // A non-numeric code, nonce or timestamp makes parseInt or parseLong throw
            // NumberFormatException, which is itself an IllegalArgumentException.
            response.a = Integer.parseInt(fields[0]);
            response.b = Integer.parseInt(fields[1]);
            response.c = fields[2];
            response.d = fields[3];
            response.e = fields[4];
            response.f = Long.parseLong(fields[5]);

            return response;

        } else {
            throw new IllegalArgumentException("Blank response.");
        }

    }

}
