// Stands in for Android's com.android.internal.http.multipart.MultipartEntity (gone from the
// SDK): a multipart/form-data request body made of parts, written straight to the connection.
package com.android.internal.http.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MultipartEntity extends AbstractHttpEntity {

    private final Part[] parts;
    private final String boundary = "----FNMultiCam" + Long.toHexString(System.nanoTime());

    public MultipartEntity(Part[] parts) {
        this.parts = parts;
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    private byte[] tail() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public long getContentLength() {
        long length = tail().length;
        for (Part part : parts)
            length += part.head(boundary).length + part.dataLength() + 2;
        return length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (Part part : parts) {
            out.write(part.head(boundary));
            part.sendData(out);
            out.write('\r');
            out.write('\n');
        }
        out.write(tail());
        out.flush();
    }

    @Override
    public boolean isRepeatable() {
        // Always false here; the library's entity is repeatable when all its parts are.
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public InputStream getContent() {
        // Throws here; the library's entity buffers the body and returns it.
        throw new UnsupportedOperationException("multipart bodies are only written");
    }
}
