/*
 * Presents any OutputStream as a ServletOutputStream by passing each byte written to it. The
 * inherited array write methods also arrive here one byte at a time.
 */
package com.valvatia.portlet.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class ServletOutputStreamWrapper extends ServletOutputStream {
    OutputStream outputStream;
    
    /**
     * Constructor for ServletOutputStreamWrapper.
     */
    public ServletOutputStreamWrapper(OutputStream stream) {
        this.outputStream = stream;
    }

    public void write(int b) throws IOException {
        outputStream.write(b);
    }

}
