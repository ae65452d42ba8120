// Stands in for Android's com.android.internal.http.multipart.StringPart (gone from the SDK): a
// text field, sent as UTF-8.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StringPart extends Part {

    private final byte[] value;

    public StringPart(String name, String value) {
        super(name);
        // Always UTF-8; the library's StringPart defaults to US-ASCII.
        this.value = value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    String extraHeaders() {
        return "";
    }

    @Override
    long dataLength() {
        return value.length;
    }

    @Override
    protected void sendData(OutputStream out) throws IOException {
        out.write(value);
    }
}
