package io.lordalix.geography.globe;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a zlib-wrapped DEFLATE stream into {@code out} and returns the number of bytes
 * produced, stopping early when the input runs out.
 */
final class Deflate {
    private Deflate() {}

    static int inflate(byte[] raw, byte[] out) throws DataFormatException {
        // The default Inflater expects a zlib header, as TIFF Deflate data carries.
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(raw);
            int size = out.length, done = 0;
            while (done < size && !inflater.finished()) {
                int n = inflater.inflate(out, done, size - done);
                done += n;
                // With no output and no usable input, looping again would spin forever on a
                // truncated stream.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            }
            return done;
        } finally {
            // end() releases the inflater's native memory even when inflate throws.
            inflater.end();
        }
    }
}
