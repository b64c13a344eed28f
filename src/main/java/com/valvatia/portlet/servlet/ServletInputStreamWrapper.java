/*
 * Exposes any InputStream as a ServletInputStream; only the single-byte read is overridden,
 * returning the wrapped stream's next byte or -1 at its end.
 */
package com.valvatia.portlet.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class ServletInputStreamWrapper extends ServletInputStream {
    InputStream inputStream;
    
    /**
     * Constructor for ServletInputStreamWrapper.
     */
    public ServletInputStreamWrapper(InputStream stream) {
        this.inputStream = stream;
    }

    public int read() throws IOException {
        return inputStream.read();
    }

}
