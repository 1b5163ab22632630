package io.lordalix.geography.globe;

/// Repairs artefacts along the whole-degree meridians and parallels that cross
/// a decoded tile
///
/// Two kinds are handled. Along each line, samples across it that stand off
/// the straight line fitted through their sides are replaced with that line.
/// In a wider band around each line, runs of samples well below sea level that
/// sit far below the line between the shores either side of them are filled.
/// Samples beyond the tile's edge are read from the neighbouring tiles.
final class TileSeams
{
   /**
    * Holds only static helpers, so it is never instantiated.
    */
   private TileSeams()
   {
   }

   /// How far either side of a line the seam repair reaches, in degrees
   private static final double SEAM_REACH = 0.00020833333333333335;

   /// How far either side of a line the void repair reaches, in degrees
   private static final double VOID_REACH = 0.0033333333333333335;

   /// The least depth below the line between two shores that marks a void, in
   /// metres
   private static final double VOID_DROP = 40.0;

   /// Samples below this are taken as a possible void, in metres
   private static final float VOID_SEA = -8.0F;

   /// Shores no higher than this make a void open sea, in metres
   private static final float VOID_SHORE = 5.0F;

   /// A void sample with too few others beside it is only filled when deeper
   /// than this, in metres
   private static final float VOID_ALONE = -120.0F;

   /// The lowest zoom whose seams are repaired
   static final int SEAM_ZOOM = 10;

   /// The longest run of samples across a line that may be fitted out
   private static final int SEAM_RUN = 5;

   /// Repairs the lines crossing the tile
   ///
   /// `neighbours` reads the other tiles' images, or `null` where a tile does
   /// not exist.
   static float[] seams(float[] metres, int zoom, int tileX, int tileY,
      TerrariumTileSource.Neighbours neighbours)
   {
      // Tiles below SEAM_ZOOM are returned unchanged, as the same array.
      if (zoom < SEAM_ZOOM)
      {
         return metres;
      }

      // the ground size of a pixel at the tile's middle, in metres
      double pixel = 4.00750167e7 / Math.cosh(Math.PI * (1 - 2.0 * (tileY + 0.5) / (1 << zoom)))
         / (256L << zoom);

      // A one-element array, so the lambdas can replace the result. Each repair writes into the
      // array left by the one before.
      float[][] out = { metres };

      // Detection along each line reads the unrepaired metres, so repairing one line never changes
      // what another detects.
      seamLines(zoom, tileX, tileY, SEAM_REACH,
         (meridian, line, band) -> out[0] = across(metres, out[0], meridian, line, band, pixel, zoom, tileX, tileY,
            neighbours));

      // Runs after every seam repair, on its result.
      seamLines(zoom, tileX, tileY, VOID_REACH,
         (meridian, line, band) -> out[0] = voidSlot(out[0], meridian, line, band, pixel, zoom, tileX, tileY, neighbours));

      return out[0];
   }

   /// Walks every whole-degree meridian and parallel near the tile, passing
   /// its position in the tile and how many pixels `reachDegrees` spans there
   private static void seamLines(int zoom, int tileX, int tileY, double reachDegrees,
      SeamLine each)
   {
      // size is the world's width in pixels. At zoom 10 it is 262144, about 0.00137 degrees per
      // pixel, giving a band of 3 for the void reach and 2 for the seam reach.
      long size = 256L << zoom;
      double degrees = 360.0 / size;
      int band = (int) Math.ceil(reachDegrees / degrees) + 1;
      long left = tileX * 256L;
      // Lines up to band + 3 pixels beyond either edge are walked too, since their band can still
      // reach into the tile.
      for (long lon = (long) Math.ceil((left - band - 3) * degrees - 180);
           lon <= (left + 256 + band + 3) * degrees - 180;
           ++lon)
      {
         // Relative to the tile's left edge, so it may be negative or 256 and beyond.
         int line = (int) ((long) Math.floor((lon + 180) / 360.0 * size) - left);
         each.at(true, line, band);
      }
      long top = tileY * 256L;
      // with a margin past the tile's top and bottom edges
      double north = latitude(top - 4 * band - 3, size);
      double south = latitude(top + 256 + 4 * band + 3L, size);
      for (long lat = (long) Math.ceil(south); lat <= north; ++lat)
      {
         double phi = Math.toRadians(lat);
         int line = (int) ((long) Math.floor(Mercator.row(phi, size)) - top);
         // A pixel spans fewer degrees of latitude further from the equator, by the cosine of the
         // latitude, so a parallel's band there covers more rows.
         int rows = (int) Math.ceil(reachDegrees / (degrees * Math.cos(phi))) + 1;
         each.at(false, line, rows);
      }
   }

   /// The neighbouring tiles the repair of this tile reads
   static void seamNeighbours(int zoom, int tileX, int tileY, Neighbour each)
   {
      if (zoom < SEAM_ZOOM)
      {
         return;
      }

      seamLines(zoom, tileX, tileY, VOID_REACH,
         (meridian, line, band) ->
         {
            // The wider void band plus the two extra samples the seam fit reads, so every tile
            // either repair can read is named. The same tile may be reported for several lines.
            int reach = band + 2;
            if (line + band < 0 || line - band >= 256)
            {
               return;
            }

            if (line - reach < 0)
            {
               if (meridian)
               {
                  each.at(zoom, tileX - 1, tileY);
               }
               else
               {
                  each.at(zoom, tileX, tileY - 1);
               }
            }
            if (line + reach >= 256)
            {
               if (meridian)
               {
                  each.at(zoom, tileX + 1, tileY);
               }
               else
               {
                  each.at(zoom, tileX, tileY + 1);
               }
            }
         });
   }

   private interface SeamLine
   {
      void at(boolean meridian, int line, int band);
   }

   interface Neighbour
   {
      void at(int zoom, int tileX, int tileY);
   }

   /// The latitude of a pixel row, clamped to the map
   private static double latitude(long row, long size)
   {
      // Keeps the row within 0 to size before converting.
      double clamped = Math.max(0, Math.min(size, row));
      return Mercator.latitude(clamped, size);
   }

   /// Repairs the samples across one line
   ///
   /// Runs of up to `SEAM_RUN` samples that all stand off the straight line
   /// fitted through the two samples either side of them are replaced with
   /// that line, where enough samples along the line beside them do the same.
   /// Samples not off themselves but whose neighbours along the line are all
   /// off by much the same amount are moved back by that amount.
   private static float[] across(float[] metres, float[] out, boolean meridian, int line, int band,
      double pixel, int zoom, int tileX, int tileY, TerrariumTileSource.Neighbours neighbours)
   {
      // The fit reads two samples beyond each run, so the profile reaches two past the band.
      int reach = band + 2;
      if (line + band < 0 || line - band >= 256)
      {
         return out;
      }

      float[] before = null;
      float[] after = null;
      // A neighbour is fetched only when the profile crosses that edge.
      if (line - reach < 0)
      {
         before = meridian ? neighbours.tile(zoom, tileX - 1, tileY) : neighbours.tile(zoom, tileX, tileY - 1);
      }
      if (line + reach >= 256)
      {
         after = meridian ? neighbours.tile(zoom, tileX + 1, tileY) : neighbours.tile(zoom, tileX, tileY + 1);
      }

      int width = 2 * band + 1;
      double[] profile = new double[2 * reach + 1];
      double[] expected = new double[256 * width];
      double[] misfit = new double[256 * width];
      boolean[] off = new boolean[256 * width];
      for (int s = 0; s < 256; ++s)
      {
         for (int k = -reach; k <= reach; ++k)
         {
            float v = at(metres, before, after, meridian, line + k, s);
            // 0 and a missing neighbour stand for unknown
            profile[k + reach] = v == 0 ? Double.NaN : v;
         }

         for (int run = 1; run <= SEAM_RUN; ++run)
         {
            // Runs start and end two samples inside the profile, leaving room for the side
            // samples.
            for (int first = 2; first + run + 2 <= profile.length; ++first)
            {
               int last = first + run - 1;
               double l2 = profile[first - 2];
               double l1 = profile[first - 1];
               double r1 = profile[last + 1];
               double r2 = profile[last + 2];
               if (Double.isNaN(l2) || Double.isNaN(l1) || Double.isNaN(r1) || Double.isNaN(r2))
               {
                  continue;
               }

               // least-squares line through the two samples either side,
               // centred on the run
               double mean = (run - 1) / 2.0;
               double x0 = -2 - mean;
               double x1 = -1 - mean;
               double x2 = run - mean;
               double x3 = run + 1 - mean;
               double slope = (x0 * l2 + x1 * l1 + x2 * r1 + x3 * r2)
                  / (x0 * x0 + x1 * x1 + x2 * x2 + x3 * x3);
               double centre = (l2 + l1 + r1 + r2) / 4.0;
               double m0 = l2 - centre - slope * x0;
               double m1 = l1 - centre - slope * x1;
               double m2 = r1 - centre - slope * x2;
               double m3 = r2 - centre - slope * x3;
               // Divided by 2: four samples less the two parameters of the line.
               double rms = Math.sqrt((m0 * m0 + m1 * m1 + m2 * m2 + m3 * m3) / 2.0);
               // off by more than the steps along the sides and the sides' own misfit
               double limit = Math.max(Math.max(4.0 + pixel, 2 * Math.max(Math.abs(l1 - l2), Math.abs(r2 - r1))),
                  4 * rms);
               boolean all = true;
               for (int c = first; c <= last && all; ++c)
               {
                  all = Math.abs(profile[c] - (centre + slope * (c - first - mean))) > limit;
               }
               if (!all)
               {
                  continue;
               }

               // keep the best-fitting line for each sample
               for (int c = first; c <= last; ++c)
               {
                  int k = c - reach;
                  int at = s * width + k + band;
                  // Only samples inside the band and this tile are recorded. Among the runs
                  // covering a sample, the one with the lowest rms wins, and a NaN rms is always
                  // replaced.
                  if (Math.abs(k) <= band && line + k >= 0
                        && line + k < 256
                        && (!off[at] || !(misfit[at] <= rms)))
                  {
                     off[at] = true;
                     misfit[at] = rms;
                     expected[at] = centre + slope * (c - first - mean);
                  }
               }
            }
         }
      }

      for (int s = 0; s < 256; ++s)
      {
         for (int k = 0; k < width; ++k)
         {
            int c = line + k - band;
            if (c < 0 || c >= 256)
            {
               continue; // outside this tile
            }
            int index = meridian ? s * 256 + c : c * 256 + s;
            if (metres[index] == 0)
            {
               continue; // unknown
            }
            // how many samples along the line near this one are off, and how
            // far the off samples beside it miss their fitted lines
            int along = 0;
            int same = 0;
            double low = Double.MAX_VALUE;
            double high = -Double.MAX_VALUE;
            double sum = 0;
            for (int t = Math.max(0, s - 2); t <= Math.min(255, s + 2); ++t)
            {
               boolean near = false;
               for (int j = Math.max(0, k - 1); j <= Math.min(width - 1, k + 1); ++j)
               {
                  near |= off[t * width + j];
               }
               if (near)
               {
                  ++along;
               }
               // Measured against the unrepaired metres, excluding s itself.
               if (t != s && off[t * width + k])
               {
                  double miss = (meridian ? metres[t * 256 + c] : metres[c * 256 + t])
                     - expected[t * width + k];
                  low = Math.min(low, miss);
                  high = Math.max(high, miss);
                  sum += miss;
                  ++same;
               }
            }

            double value;
            if (off[s * width + k])
            {
               if (along < 3)
               {
                  continue; // a lone outlier, left alone
               }
               value = expected[s * width + k];
            }
            else
            {
               // moved back by the shift its off neighbours share
               double miss = same == 0 ? 0 : sum / same;
               // Needs at least three off neighbours in this position, a shared shift beyond 4 m
               // plus a pixel, and a spread of misses no wider than half that shift.
               if (same < 3 || Math.abs(miss) <= 4.0 + pixel || high - low > Math.abs(miss) / 2.0)
               {
                  continue;
               }
               value = metres[index] - miss;
            }
            // Copied only on the first change. Later lines write into the same copy.
            if (out == metres)
            {
               out = metres.clone();
            }
            out[index] = (float) value;
         }
      }
      return out;
   }

   /// Fills runs of samples across one line that lie far below the line
   /// between the shores either side of them, with that line, or with 0 where
   /// the shores are low enough to be open sea or the line lies at or below
   /// sea level.
   private static float[] voidSlot(float[] tile, boolean meridian, int line, int band,
      double pixel, int zoom, int tileX, int tileY, TerrariumTileSource.Neighbours neighbours)
   {
      if (line + band < 0 || line - band >= 256)
      {
         return tile;
      }

      float[] before = null;
      float[] after = null;
      // Unlike the seam fit, a void reads only within its band.
      if (line - band < 0)
      {
         before = meridian ? neighbours.tile(zoom, tileX - 1, tileY) : neighbours.tile(zoom, tileX, tileY - 1);
      }
      if (line + band >= 256)
      {
         after = meridian ? neighbours.tile(zoom, tileX + 1, tileY) : neighbours.tile(zoom, tileX, tileY + 1);
      }

      int width = 2 * band + 1;
      boolean[] off = new boolean[256 * width];
      double[] expected = new double[256 * width];
      boolean[] openSea = new boolean[256 * width];
      float[] profile = new float[width];
      for (int s = 0; s < 256; ++s)
      {
         for (int k = -band; k <= band; ++k)
         {
            profile[k + band] = at(tile, before, after, meridian, line + k, s);
         }

         for (int a = 0; a < width; )
         {
            // NaN fails the comparison, so a missing neighbour is treated as shore, not sea.
            while (a < width && !(profile[a] < VOID_SEA))
            {
               ++a;
            }
            int b = a;
            while (b < width && profile[b] < VOID_SEA)
            {
               ++b;
            }
            // A run touching either end of the profile has no shore on that side and is skipped.
            // Taking at least a + 1 keeps the scan moving.
            if (a <= 0 || b >= width || b <= a)
            {
               a = Math.max(b, a + 1);
               continue;
            }

            float ls = profile[a - 1];
            float rs = profile[b];
            if (Float.isNaN(ls) || Float.isNaN(rs))
            {
               a = b;
               continue;
            }

            // how far below the line between the shores a sample must sit,
            // allowing for the roughness of the shores
            float furtherLeft = a > 1 ? profile[a - 2] : ls;
            float furtherRight = b + 1 < width ? profile[b + 1] : rs;
            double step = 0;
            // A further sample counts toward the shore's roughness only when it is itself above
            // VOID_SEA.
            if (!Float.isNaN(furtherLeft) && furtherLeft >= VOID_SEA)
            {
               step = Math.abs(ls - furtherLeft);
            }
            if (!Float.isNaN(furtherRight) && furtherRight >= VOID_SEA)
            {
               step = Math.max(step, Math.abs(rs - furtherRight));
            }
            double limit = Math.max(VOID_DROP, Math.max(4.0 + pixel, 2 * step));
            boolean open = ls <= VOID_SHORE && rs <= VOID_SHORE;
            // The shores sit at a - 1 and b. For a = 3 and b = 5, the sample at 3 lies a third of
            // the way from the left shore to the right.
            double span = b - (a - 1);
            for (int p = a; p < b; ++p)
            {
               float v = profile[p];
               if (Float.isNaN(v) || v == 0)
               {
                  continue;
               }
               // Samples in neighbouring tiles shape the run but are never written.
               int c = line + p - band;
               if (c < 0 || c >= 256)
               {
                  continue;
               }

               double level = ls + ((p - (a - 1)) / span) * (rs - ls);
               if (v >= level - limit)
               {
                  continue;
               }
               off[s * width + p] = true;
               openSea[s * width + p] = open;
               expected[s * width + p] = level;
            }
            a = b;
         }
      }

      float[] out = tile;
      for (int s = 0; s < 256; ++s)
      {
         for (int k = 0; k < width; ++k)
         {
            if (!off[s * width + k])
            {
               continue;
            }
            int c = line + k - band;
            int source = meridian ? s * 256 + c : c * 256 + s;
            // a sample without enough others along the line is only filled
            // when it is very deep
            int along = 0;
            for (int t = Math.max(0, s - 2); t <= Math.min(255, s + 2); ++t)
            {
               boolean near = false;
               for (int j = Math.max(0, k - 1); j <= Math.min(width - 1, k + 1); ++j)
               {
                  near |= off[t * width + j];
               }
               if (near)
               {
                  ++along;
               }
            }
            // A sample with fewer than three rows of off samples nearby is left alone unless it
            // lies below VOID_ALONE.
            if (along < 3 && tile[source] >= VOID_ALONE)
            {
               continue;
            }

            double level = expected[s * width + k];
            float value = openSea[s * width + k] || level <= 0 ? 0f : (float) level;
            // Writing only on a change avoids copying a tile that would come out unchanged.
            if (value != tile[source])
            {
               if (out == tile)
               {
                  out = tile.clone();
               }
               out[source] = value;
            }
         }
      }
      return out;
   }

   /**
    * c runs across the line and s along it. A c outside 0 to 255 reads the neighbouring tile, one
    * tile-width at most.
    */
   private static float at(float[] metres, float[] before, float[] after, boolean meridian, int c, int s)
   {
      float[] tile = metres;
      if (c < 0)
      {
         tile = before;
         c += 256;
      }
      else if (c >= 256)
      {
         tile = after;
         c -= 256;
      }
      if (tile == null)
      {
         return Float.NaN; // no neighbouring tile there
      }
      // For a meridian, c is the column and s the row. For a parallel they swap.
      return meridian ? tile[s * 256 + c] : tile[c * 256 + s];
   }
}
