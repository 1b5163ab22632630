package io.lordalix.geography.globe;

import java.util.Arrays;

/// Removes elevation spikes from a decoded terrain tile
///
/// A pixel is treated as a spike when it stands clearly proud of the terrain
/// around it and the terrain around it is itself almost flat, and it is then
/// replaced with that neighbourhood's median. Only such pixels are touched;
/// the rest of the tile is left as decoded.
final class TileDespike
{
   /**
    * Holds only static helpers, so it is never instantiated.
    */
   private TileDespike()
   {
   }

   static final int SPIKE_ZOOM = 10;

   /// How far a pixel must stand above the lowest terrain among its neighbours
   /// to be treated as a spike, in metres
   static final float SPIKE_METRES = 30f;

   /// How close to the lowest terrain most of the neighbourhood must lie for
   /// it to count as flat, in metres
   static final float FLAT_METRES = 8f;

   /// How far out terrain is compared while deciding whether a pixel is a
   /// spike, in pixels
   private static final int SPIKE_REACH = 2;

   /// How many pixels of a neighbourhood may stand well above its median while
   /// the pixel still counts as a spike rather than real high ground
   private static final int SPIKE_PIXELS = 4;

   /// Replaces each spike in `values` with the median of the terrain around
   /// it, in a single pass. Works in a scratch copy because a pixel's
   /// neighbourhood must be read before any of it is repaired, or one repair
   /// would set off the next.
   static void despike(float[] values)
   {
      // Stays null until the first spike is found, so a tile without spikes is never copied.
      float[] fixed = null;
      // reused across pixels to keep the inner loops allocation-free
      float[] window = new float[(2 * SPIKE_REACH + 1) * (2 * SPIKE_REACH + 1)];
      // the lowest known value and the count of known values over five pixels
      // of each row, so the test below reads one value per row of the window
      float[] rowLow = new float[256 * 256];
      // Five pixels at most per row piece, so the count fits in a byte.
      byte[] rowCount = new byte[256 * 256];

      for (int y = 0; y < 256; ++y)
      {
         for (int x = 0; x < 256; ++x)
         {
            // A row piece with no known value keeps Float.MAX_VALUE and a count of 0, so it never
            // lowers the window's minimum.
            float low = Float.MAX_VALUE;
            int inside = 0;
            // Clipped at the tile's edges: at x = 0 the piece covers columns 0 to 2, three pixels.
            for (int i = Math.max(0, x - SPIKE_REACH); i <= Math.min(255, x + SPIKE_REACH); ++i)
            {
               float q = values[y * 256 + i];
               if (q != 0) // 0 standing for unknown
               {
                  low = Math.min(low, q);
                  ++inside;
               }
            }
            rowLow[y * 256 + x] = low;
            rowCount[y * 256 + x] = (byte) inside;
         }
      }

      for (int y = 0; y < 256; ++y)
      {
         for (int x = 0; x < 256; ++x)
         {
            int i = y * 256 + x;
            float value = values[i];
            // Unknown (0) and below-sea pixels are never tested or repaired.
            if (value <= 0) // land only
            {
               continue;
            }
            float low = Float.MAX_VALUE;
            int known = 0;
            for (int j = Math.max(0, y - SPIKE_REACH); j <= Math.min(255, y + SPIKE_REACH); ++j)
            {
               // The window includes the pixel itself, so low never exceeds value and known counts
               // the pixel too.
               low = Math.min(low, rowLow[j * 256 + x]);
               known += rowCount[j * 256 + x];
            }
            // At least nine known pixels are needed, so a corner pixel, whose window is clipped to
            // 3 by 3, is tested only when all nine are known.
            if (known < 9 || value - low <= SPIKE_METRES) // incomplete, or not proud enough
            {
               continue;
            }
            int flat = 0;
            int n = 0;
            for (int dy = -SPIKE_REACH; dy <= SPIKE_REACH; ++dy)
            {
               for (int dx = -SPIKE_REACH; dx <= SPIKE_REACH; ++dx)
               {
                  int xx = x + dx;
                  int yy = y + dy;
                  if (xx < 0 || xx >= 256 || yy < 0 || yy >= 256)
                  {
                     continue;
                  }
                  float q = values[yy * 256 + xx];
                  if (q == 0)
                  {
                     continue;
                  }
                  // Uses the same clipped window as low, so flat counts the pixels within
                  // FLAT_METRES of its lowest value.
                  if (q - low <= FLAT_METRES)
                  {
                     ++flat;
                  }
                  window[n++] = q;
               }
            }
            // Strictly more than half must be flat: 13 of 25, or 5 of 9.
            if (flat <= n / 2) // the terrain here is not flat either, so a real ridge
            {
               continue;
            }
            // n equals known here, at least nine, so window[n - 1 - SPIKE_PIXELS] is always in
            // range. For even n, window[n / 2] is the upper of the two middle values.
            Arrays.sort(window, 0, n);
            float median = window[n / 2];
            // still proud of the median, the neighbourhood flat below it, and
            // no more than a few pixels as high as this one
            if (value - median <= SPIKE_METRES || median - window[0] > FLAT_METRES
                  || window[n - 1 - SPIKE_PIXELS] > median + SPIKE_METRES)
            {
               continue;
            }

            if (fixed == null) // work over a copy so every window is read whole
            {
               fixed = values.clone();
            }
            fixed[i] = median == 0 ? Math.ulp(0f) : median; // 0 is unknown
         }
      }

      if (fixed != null)
      {
         // Copied back, so the caller's array is changed in place.
         System.arraycopy(fixed, 0, values, 0, values.length);
      }
   }
}
