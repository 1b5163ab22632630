package io.lordalix.geography.globe;

/// Repairs pixels that disagree badly with a coarser reference tile.
///
/// Each pixel is predicted by bilinear sampling of the matching part of the
/// reference, a tile `shift` zoom levels coarser. A pixel further from that
/// prediction than `BROKEN_METRES` plus the relief of the reference around it
/// is broken, and is replaced with the prediction plus the mean difference
/// between value and prediction of the sound pixels along its row and column.
final class TileRepair
{
   /**
    * Holds only static helpers, so it is never instantiated.
    */
   private TileRepair()
   {
   }

   private static final int TILE = 256;

   /// How far a pixel may stray from the prediction, beyond the local relief
   /// of the reference, before it counts as broken, in metres
   static final float BROKEN_METRES = 150f;

   /// How far along its row and column a broken pixel looks for sound pixels
   private static final int REACH = 4;

   static void repair(float[] values, float[] reference, int shift, int x, int y)
   {
      // The reference covers 2^shift tiles per side, and this tile's footprint there is span
      // reference pixels wide. For shift = 2 and x = 7, span = 64 and ox = (7 & 3) * 64 = 192.
      double scale = 1.0 / (1 << shift);
      int span = TILE >> shift;
      int ox = (x & ((1 << shift) - 1)) * span;
      int oy = (y & ((1 << shift) - 1)) * span;

      // each pixel as predicted by the reference
      float[] expected = new float[TILE * TILE];

      boolean[] broken = new boolean[TILE * TILE];
      boolean any = false;

      for (int py = 0; py < TILE; py++)
      {
         // Maps the pixel centre into the reference. The clamp keeps y0 + 1 within 255, so the
         // sample below stays in range, and edges extend flat.
         double ry = oy + (py + 0.5) * scale - 0.5;
         ry = Math.max(0, Math.min(254.999, ry));
         int y0 = (int) ry;
         double fy = ry - y0;
         for (int px = 0; px < TILE; px++)
         {
            double rx = ox + (px + 0.5) * scale - 0.5;
            rx = Math.max(0, Math.min(254.999, rx));
            int x0 = (int) rx;
            int at = y0 * TILE + x0;
            double fx = rx - x0;
            int i = py * TILE + px;

            // bilinear sampling of the reference's four anchors
            expected[i] = (float) (
               (reference[at] * (1 - fx) + reference[at + 1] * fx) * (1 - fy)
               + (reference[at + TILE] * (1 - fx) + reference[at + TILE + 1] * fx) * fy);

            float low = Float.MAX_VALUE;
            float high = -Float.MAX_VALUE;
            // The relief is taken over the 4 by 4 reference pixels around the sampling anchors,
            // clipped at the tile's edges.
            for (int j = Math.max(0, y0 - 1); j <= Math.min(TILE - 1, y0 + 2); j++)
            {
               for (int k = Math.max(0, x0 - 1); k <= Math.min(TILE - 1, x0 + 2); k++)
               {
                  float r = reference[j * TILE + k];
                  low = Math.min(low, r);
                  high = Math.max(high, r);
               }
            }

            // the local relief of the reference widens the allowance
            broken[i] = values[i] != 0
               && Math.abs(values[i] - expected[i]) > BROKEN_METRES + high - low;
            any |= broken[i];
         }
      }

      if (!any)
      {
         return;
      }

      // Every broken pixel is set to its prediction plus the mean difference
      // of the sound pixels near it. All corrections are computed from one
      // snapshot and applied at once.
      float[] fixed = new float[TILE * TILE];
      for (int i = 0; i < fixed.length; i++)
      {
         if (!broken[i])
         {
            continue;
         }
         int px = i % TILE;
         int py = i / TILE;
         int n = 0;
         double detail = 0;
         // Up to 16 samples, eight along the row and eight along the column.
         for (int d = -REACH; d <= REACH; d++)
         {
            // only along the pixel's own row and column
            int xx = px + d;
            int yy = py + d;
            if (d != 0)
            {
               if (xx >= 0 && xx < TILE && sound(values, broken, py * TILE + xx))
               {
                  // Reads the unrepaired values, and broken pixels are excluded, so corrections
                  // never feed each other.
                  detail += values[py * TILE + xx] - expected[py * TILE + xx];
                  n++;
               }
               if (yy >= 0 && yy < TILE && sound(values, broken, yy * TILE + px))
               {
                  detail += values[yy * TILE + px] - expected[yy * TILE + px];
                  n++;
               }
            }
         }
         // no sound pixel near: the prediction alone
         float value = (float) (expected[i] + (n == 0 ? 0 : detail / n));
         // A repair that lands on exactly 0 becomes the smallest positive float, since 0 reads as
         // unknown.
         fixed[i] = value == 0 ? Math.ulp(0f) : value;
      }
      for (int i = 0; i < fixed.length; i++)
      {
         if (broken[i])
         {
            values[i] = fixed[i];
         }
      }
   }

   /// A sound pixel is one not marked broken and not unknown (0).
   private static boolean sound(float[] values, boolean[] broken, int i)
   {
      return !broken[i] && values[i] != 0;
   }
}
