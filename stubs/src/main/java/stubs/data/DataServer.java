// Stand-in for the remote data hosts the geography library reads (Terrarium elevation tiles, Copernicus,
// USGS 3DEP, REMA, HRDEM, IGN WMS, GSI, ESA WorldCover, CHELSA, JRC surface water, canopy, imagery).
// It serves a local folder to tests and to local runs; it is not part of the mod.
package stubs.data;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 that serves a folder laid out as {@code <host>/<path>}: a GET or HEAD of
 * {@code /<host>/<path>} answers the file {@code root/<host>/<path>}, or 404 when there is none.
 *
 * <p>{@code Range: bytes=a-b}, {@code bytes=a-} and {@code bytes=-n} answer 206 with {@code Content-Range}. A
 * range running past the end is cut at the end; one starting at or past the end, or ending before its start,
 * answers 416. Other Range headers, such as several ranges, are ignored.
 *
 * <p>A file {@code root/<host>/<path>.status} holding a status number, such as {@code 503}, makes requests for
 * {@code /<host>/<path>} answer that status with no body, for as long as the file is there.
 *
 * <p>A query with {@code SERVICE=WMS} and {@code REQUEST=GetMap} is answered from {@code root/<host>/<path>.grid}
 * (404 when absent): one text line {@code south west north east rows cols} ending in {@code \n}, then
 * {@code rows * cols} little-endian float32 values, rows from north to south, each row west to east, each
 * value at the centre of its cell of the box. The answer is {@code HEIGHT} rows of {@code WIDTH} little-endian
 * float32 values in the same order for the {@code BBOX=s,w,n,e} asked (WMS 1.3.0 EPSG:4326 order), sampled
 * bilinearly at pixel centres. Pixels outside the grid's box or next to a NaN cell get -99999, IGN's no-data
 * value. A malformed query, {@code .status} or {@code .grid} answers 500 with the error as text.
 */
public final class DataServer implements AutoCloseable {

    private static final Pattern RANGE = Pattern.compile("bytes=(?=\\d|-\\d)(\\d*)-(\\d*)");
    private static final float NO_DATA = -99999;

    private final Path root;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newVirtualThreadPerTaskExecutor();
    private final ConcurrentLinkedQueue<String> asked = new ConcurrentLinkedQueue<>();

    private DataServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /** Starts serving {@code root} on {@code port} of 127.0.0.1; port 0 takes any free port. */
    public static DataServer start(Path root, int port) throws IOException {
        return new DataServer(root, port);
    }

    /** The server's address, such as {@code http://127.0.0.1:8123/}; resolve {@code <host>/<path>} against it. */
    public URI base() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** How many requests so far had a path starting with {@code pathPrefix}, such as {@code "data.geopf.fr/"}. */
    public int requests(String pathPrefix) {
        String prefix = pathPrefix.startsWith("/") ? pathPrefix : "/" + pathPrefix;
        return (int) asked.stream().filter(path -> path.startsWith(prefix)).count();
    }

    /** Stops the server at once. */
    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** Serves the folder given as the first argument, on the port given as the second (any free port if none). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: DataServer <folder> [port]");
            System.exit(2);
        }
        System.out.println(start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).base());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            asked.add(exchange.getRequestURI().getPath());
            try {
                answer(exchange);
            } catch (RuntimeException broken) {
                byte[] text = broken.toString().getBytes(StandardCharsets.UTF_8);
                // For a GetMap, a WMS 1.3.0 server reports such errors as an XML service
                // exception; this one answers 500 with the exception's text for every kind of
                // request.
                exchange.sendResponseHeaders(500, text.length);
                exchange.getResponseBody().write(text);
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Path file = root.resolve(uri.getPath().substring(1)).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Path status = sibling(file, ".status");
        if (Files.isRegularFile(status)) {
            exchange.sendResponseHeaders(Integer.parseInt(Files.readString(status).trim()), -1);
            return;
        }
        Map<String, String> query = query(uri.getRawQuery());
        // A WMS 1.3.0 server requires LAYERS, STYLES, CRS and FORMAT and rejects a GetMap that
        // lacks one. Here only BBOX, WIDTH and HEIGHT are read. Any other values are taken as they
        // come, the box is always read in EPSG:4326 order, and the answer is always float32
        // image/x-bil.
        boolean getMap = "WMS".equalsIgnoreCase(query.get("SERVICE"))
                && "GetMap".equalsIgnoreCase(query.get("REQUEST"));
        if (getMap) {
            file = sibling(file, ".grid");
        }
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, file, getMap ? getMap(file, query) : null);
    }

    /** Sends the grid when there is one, else the file, or the part of either that the Range header asks for. */
    private static void send(HttpExchange exchange, Path file, byte[] grid) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        long size = grid != null ? grid.length : Files.size(file);
        long from = 0, to = size - 1;
        boolean partial = false;
        var headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", grid != null ? "image/x-bil;bits=32" : "application/octet-stream");
        var range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")).trim());
        if (range.matches()) {
            // "bytes=-n" asks for the last n bytes
            String first = range.group(1), last = range.group(2);
            from = first.isEmpty() ? Math.max(0, size - Long.parseLong(last)) : Long.parseLong(first);
            to = first.isEmpty() || last.isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(last));
            if (from >= size || to < from) {
                headers.set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            partial = true;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long count = to - from + 1;
        if (head) {
            headers.set("Content-Length", Long.toString(count));
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, head || count == 0 ? -1 : count);
        if (head || count == 0) {
            return;
        }
        if (grid != null) {
            exchange.getResponseBody().write(grid, (int) from, (int) count);
        } else {
            try (var channel = FileChannel.open(file)) {
                var target = Channels.newChannel(exchange.getResponseBody());
                for (long done = 0; done < count; ) {
                    done += channel.transferTo(from + done, count - done, target);
                }
            }
        }
    }

    /** Samples the grid file at the pixels of a GetMap query. */
    private static byte[] getMap(Path file, Map<String, String> query) throws IOException {
        double[] box = numbers(query.getOrDefault("BBOX", "").split(","));
        int width = Integer.parseInt(query.get("WIDTH")), height = Integer.parseInt(query.get("HEIGHT"));
        if (width < 1 || height < 1 || (long) width * height > 16L << 20) {
            throw new IllegalArgumentException("unusable WIDTH or HEIGHT");
        }
        byte[] bytes = Files.readAllBytes(file);
        // ISO-8859-1 keeps one char per byte, so the newline's index is its offset
        int newline = new String(bytes, StandardCharsets.ISO_8859_1).indexOf('\n');
        double[] header = numbers(new String(bytes, 0, newline, StandardCharsets.US_ASCII).trim().split("\\s+"));
        double south = header[0], west = header[1], north = header[2], east = header[3];
        int rows = (int) header[4], cols = (int) header[5];
        var cells = ByteBuffer.wrap(bytes, newline + 1, rows * cols * 4).slice().order(ByteOrder.LITTLE_ENDIAN);

        var out = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int j = 0; j < height; j++) {
            double lat = box[2] - (j + 0.5) * (box[2] - box[0]) / height;
            // fractional row and column of the grid, counted between cell centres
            double fy = (north - lat) / (north - south) * rows - 0.5;
            for (int i = 0; i < width; i++) {
                double lon = box[1] + (i + 0.5) * (box[3] - box[1]) / width;
                double fx = (lon - west) / (east - west) * cols - 0.5;
                float value = NO_DATA;
                if (lat >= south && lat <= north && lon >= west && lon <= east) {
                    int r0 = (int) Math.floor(fy), c0 = (int) Math.floor(fx);
                    double ty = fy - r0, tx = fx - c0, sum = 0;
                    for (int dr = 0; dr < 2; dr++) {
                        for (int dc = 0; dc < 2; dc++) {
                            int r = Math.clamp(r0 + dr, 0, rows - 1), c = Math.clamp(c0 + dc, 0, cols - 1);
                            double weight = (dr == 0 ? 1 - ty : ty) * (dc == 0 ? 1 - tx : tx);
                            sum += weight * cells.getFloat((r * cols + c) * 4);
                        }
                    }
                    value = Double.isNaN(sum) ? NO_DATA : (float) sum;
                }
                out.putFloat(value);
            }
        }
        return out.array();
    }

    /** The query's parameters, with names in upper case since WMS names are case-insensitive. */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0].toUpperCase(Locale.ROOT),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static double[] numbers(String[] texts) {
        return Arrays.stream(texts).mapToDouble(Double::parseDouble).toArray();
    }

    private static Path sibling(Path file, String suffix) {
        return file.resolveSibling(file.getFileName() + suffix);
    }
}
