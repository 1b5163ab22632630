// A helper of the build's (not part of the mod): writes the mod's src/main/resources/lordalix/countries.bin from
// Natural Earth's country borders (public domain) as npm's world-atlas package serves them, in TopoJSON.
package stubs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * {@code java -cp stubs/target/classes:$(cat mod/target/host.cp) stubs.data.Countries
 * <world-atlas>/countries-50m.json src/main/resources/lordalix/countries.bin} writes every country of the TopoJSON
 * in the layout {@code EarthCountries.load} reads: gzipped "EPC1", the country count, then for each country its
 * UTF-8 name (length first), its ring count and each ring's point count and points, as zigzag varint deltas of
 * 1/10000 degree longitude and latitude from the ring's previous point (from 0 for its first). Outer rings and holes
 * alike are rings; a ring's closing point, and points that round onto the one before, are left out.
 */
public final class Countries {
    public static void main(String[] args) throws IOException {
        JsonObject topology = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        // Only a quantized topology, one with a transform, is read here. TopoJSON also allows
        // topologies without a transform, whose arc positions are absolute and not delta-coded,
        // and those fail at this line.
        JsonArray scale = topology.getAsJsonObject("transform").getAsJsonArray("scale");
        JsonArray translate = topology.getAsJsonObject("transform").getAsJsonArray("translate");
        // Arcs are quantized and delta-coded: each becomes absolute positions in 1/10000 degree.
        List<long[]> arcs = new ArrayList<>();
        for (JsonElement arc : topology.getAsJsonArray("arcs")) {
            JsonArray points = arc.getAsJsonArray();
            long[] xy = new long[points.size() * 2];
            long qx = 0, qy = 0;
            for (int p = 0; p < points.size(); p++) {
                qx += points.get(p).getAsJsonArray().get(0).getAsLong();
                qy += points.get(p).getAsJsonArray().get(1).getAsLong();
                xy[2 * p] = Math.round((qx * scale.get(0).getAsDouble() + translate.get(0).getAsDouble()) * 10_000);
                xy[2 * p + 1] = Math.round((qy * scale.get(1).getAsDouble() + translate.get(1).getAsDouble()) * 10_000);
            }
            arcs.add(xy);
        }
        JsonArray geometries = topology.getAsJsonObject("objects").getAsJsonObject("countries").getAsJsonArray("geometries");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("EPC1".getBytes(StandardCharsets.US_ASCII));
        varint(out, geometries.size());
        for (JsonElement element : geometries) {
            JsonObject geometry = element.getAsJsonObject();
            byte[] name = geometry.getAsJsonObject("properties").get("name").getAsString().getBytes(StandardCharsets.UTF_8);
            // A Polygon's arcs are a list of rings; a MultiPolygon's a list of polygons.
            List<JsonArray> rings = new ArrayList<>();
            for (JsonElement part : geometry.getAsJsonArray("arcs")) {
                // Every geometry whose type is not Polygon is read as a MultiPolygon, so the input
                // must hold only those two geometry types.
                if (geometry.get("type").getAsString().equals("Polygon")) {
                    rings.add(part.getAsJsonArray());
                } else {
                    part.getAsJsonArray().forEach(ring -> rings.add(ring.getAsJsonArray()));
                }
            }
            varint(out, name.length);
            out.writeBytes(name);
            varint(out, rings.size());
            for (JsonArray ring : rings) {
                List<long[]> points = new ArrayList<>();
                for (JsonElement index : ring) {
                    // A negative index ~i is arc i walked backwards.
                    int i = index.getAsInt();
                    long[] arc = arcs.get(i < 0 ? ~i : i);
                    for (int p = 0; p < arc.length / 2; p++) {
                        int q = i < 0 ? arc.length / 2 - 1 - p : p;
                        long[] point = {arc[2 * q], arc[2 * q + 1]};
                        if (points.isEmpty() || points.getLast()[0] != point[0] || points.getLast()[1] != point[1]) {
                            points.add(point);
                        }
                    }
                }
                if (points.size() > 1 && points.getLast()[0] == points.getFirst()[0] && points.getLast()[1] == points.getFirst()[1]) {
                    points.removeLast();
                }
                varint(out, points.size());
                long x = 0, y = 0;
                for (long[] point : points) {
                    varint(out, zig(point[0] - x));
                    varint(out, zig(point[1] - y));
                    x = point[0];
                    y = point[1];
                }
            }
        }
        try (OutputStream file = new GZIPOutputStream(Files.newOutputStream(Path.of(args[1])))) {
            out.writeTo(file);
        }
    }

    private static long zig(long n) {
        return (n << 1) ^ (n >> 63);
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }
}
