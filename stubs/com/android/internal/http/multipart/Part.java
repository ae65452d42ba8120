// Stands in for Android's com.android.internal.http.multipart.Part (gone from the SDK): one
// field of a multipart/form-data body.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class Part {

    private final String name;

    protected Part(String name) {
        this.name = name;
    }

    /** Further Content-Disposition parameters and header lines, each led by its separator. */
    abstract String extraHeaders();

    abstract long dataLength();

    protected abstract void sendData(OutputStream out) throws IOException;

    /** The boundary line and the headers of this part, up to and with the blank line. */
    byte[] head(String boundary) {
        // Writes no Content-Type or Content-Transfer-Encoding lines, unlike the library's Part.
        return ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + extraHeaders() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
