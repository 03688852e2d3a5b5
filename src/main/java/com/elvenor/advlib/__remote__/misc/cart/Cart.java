package com.elvenor.advlib.__remote__.misc.cart;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * A file sent as a part of a multipart form.
 */
public class Cart implements Serializable {
    /**
     * File is Serializable, so a Cart can travel inside a Serializable form map.
     */
    private final File file;

    public Cart(File file) {
        this.file = file;
    }

    public String getCanonicalName() {
        return file.getName();
    }

    /**
     * Guessed from the file name; null when it is not known.
     */
    public String getCanonicalMIMEType() {
        // For example, "a.txt" gives "text/plain", as the multipart test expects.
        return URLConnection.guessContentTypeFromName(file.getName());
    }

    public void write(OutputStream outputStream) throws IOException {
        // Copies the whole file. The stream is flushed but not closed; the caller owns it.
        Files.copy(file.toPath(), outputStream);
        outputStream.flush();
    }
}
