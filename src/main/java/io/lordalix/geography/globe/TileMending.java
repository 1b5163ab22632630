package io.lordalix.geography.globe;

import java.util.Arrays;

/// Repairs isolated pixels of a decoded terrain tile that disagree with the
/// terrain around them.
///
/// A pixel that differs from the terrain around it by more than a tolerance
/// scaled to the ground size of a pixel is replaced with the least-squares
/// surface fitted through its neighbours.
final class TileMending
{
   private TileMending()
   {
   }

   /// Mends `metres` in two passes.
   static float[] mend(float[] metres, int zoom, int tileY)
   {
      // Each pass reads the previous pass's output, so a pixel mended in the first can serve as a
      // neighbour in the second. The input array itself is returned when nothing changes.
      float[] out = metres;
      for (int pass = 0; pass < 2; ++pass)
      {
         out = mendPass(out, zoom, tileY);
      }
      return out;
   }

   private static float[] mendPass(float[] metres, int zoom, int tileY)
   {
      final int reach = 2;
      // The window without its centre pixel, 24 slots.
      float[] around = new float[(2 * reach + 1) * (2 * reach + 1) - 1];
      int[] at = new int[(2 * reach + 1) * (2 * reach + 1) - 1];
      // the augmented normal matrix of a six-term fit
      double[] scratch = new double[6 * 7];
      double[] fit = new double[6];
      float[] mended = null;

      for (int y = 0; y < 256; ++y)
      {
         // n is the row centre's Mercator y in radians, and 1 / cosh(n) is the cosine of its
         // latitude. The tolerance is 20 m plus twice the 4.00750167e7-based pixel size TileSeams
         // uses. At the equator at zoom 10 that is 20 + 80150033.4 / 262144, about 326 m.
         double n = Math.PI * (1 - 2.0 * (tileY * 256 + y + 0.5) / (256 << zoom));
         double tolerance = 20 + 8.01500334e7 / Math.cosh(n) / (256 << zoom);
         for (int x = 0; x < 256; ++x)
         {
            float value = metres[y * 256 + x];
            if (value == 0)
            {
               continue; // unknown
            }
            int count = 0;
            int close = 0;
            untilTrusted:
            for (int dy = Math.max(0, y - reach); dy <= Math.min(255, y + reach); ++dy)
            {
               for (int dx = Math.max(0, x - reach); dx <= Math.min(255, x + reach); ++dx)
               {
                  float q = metres[dy * 256 + dx];
                  if ((dx != x || dy != y) && q != 0)
                  {
                     // encode the offset in one int so it belongs to its value
                     at[count] = (dx - x) + 8 * (dy - y);
                     around[count++] = q; // 24 neighbours at most, so these never overflow
                     // The early break can leave count partial, but such a pixel is then skipped
                     // because close reached 3.
                     if (Math.abs(q - value) <= tolerance && ++close >= 3)
                     {
                        break untilTrusted; // three agreeing neighbours are enough
                     }
                  }
               }
            }
            if (close >= 3 || count < 8) // agreed with, or too little to fit
            {
               continue;
            }
            // Neighbours further than twice the tolerance from the fit may be dropped as outliers.
            double expected = surface(around, at, count, 2 * tolerance, scratch, fit);

            // The allowance grows with the fitted slope, in metres per pixel, so steep ground is
            // mended less readily.
            if (Math.abs(value - expected) <= 2 * tolerance + Math.hypot(fit[1], fit[2]))
            {
               continue;
            }
            if (mended == null)
            {
               mended = metres.clone();
            }
            // Detection reads only metres, so mends made earlier in this pass do not affect later
            // pixels.
            mended[y * 256 + x] = (float) expected;
         }
      }

      return mended == null ? metres : mended;
   }

   /// Returns the value the surrounding terrain predicts for the pixel whose
   /// neighbours these are.
   ///
   /// Fits a quadratic through the neighbours where there are at least fifteen,
   /// a plane otherwise, and refits up to four times, each time dropping the
   /// neighbour furthest off the surface if it is further than `outlier`.
   private static double surface(float[] values, int[] at, int count, double outlier, double[] scratch, double[] fit)
   {
      // count is at least 8 here, enough for the plane's 3 terms.
      int terms = count >= 15 ? 6 : 3; // a quadratic with enough neighbours, otherwise a plane
      boolean[] dropped = new boolean[count];
      // Rounds 0 to 4 make five fits with at most four neighbours dropped.
      for (int round = 0;; ++round)
      {
         fit(values, at, count, dropped, terms, fit, scratch);
         if (round == 4)
         {
            return fit[0];
         }
         // find the worst-fitting neighbour among those not yet dropped
         int worst = -1;
         // Only a neighbour strictly beyond outlier can be dropped.
         double furthest = outlier;
         for (int k = 0; k < count; ++k)
         {
            if (dropped[k])
            {
               continue;
            }
            int dy = Math.floorDiv(at[k] + 2, 8);
            int dx = at[k] - 8 * dy;
            // For a plane, fit leaves fit[3] to fit[5] at 0, so this one formula serves both
            // surfaces.
            double off = Math.abs(fit[0] + fit[1] * dx + fit[2] * dy + fit[3] * dx * dx
                  + fit[4] * dx * dy + fit[5] * dy * dy - values[k]);
            if (off > furthest)
            {
               furthest = off;
               worst = k;
            }
         }
         if (worst < 0)
         {
            return fit[0]; // every remaining neighbour agrees with the surface
         }
         dropped[worst] = true;
      }
   }

   /// Least-squares fit of the first `terms` of a quadratic over the
   /// neighbours not dropped, leaving the coefficients in `fit`: its height at
   /// the pixel in `[0]`, then the x and y slopes, then the quadratic terms.
   /// Falls back to the mean height when there are too few neighbours or the
   /// system is degenerate.
   private static void fit(float[] values, int[] at, int count, boolean[] dropped, int terms, double[] fit, double[] matrix)
   {
      // The extra column holds the right-hand side. The scratch array of 6 * 7 fits the largest
      // case.
      int width = terms + 1;
      int n = 0;
      double sum = 0;
      Arrays.fill(matrix, 0);
      Arrays.fill(fit, 0);

      for (int k = 0; k < count; ++k)
      {
         if (dropped[k])
         {
            continue;
         }
         int dy = Math.floorDiv(at[k] + 2, 8);
         int dx = at[k] - 8 * dy;
         double v = values[k];
         double[] basis = { 1, dx, dy, dx * dx, dx * dy, dy * dy };
         for (int r = 0; r < terms; ++r)
         {
            for (int c = 0; c < terms; ++c)
            {
               matrix[r * width + c] += basis[r] * basis[c];
            }
            matrix[r * width + terms] += basis[r] * v;
         }
         ++n;
         sum += v;
      }

      // Also the answer whenever the solve below gives up. With no neighbours left it is 0.
      fit[0] = n == 0 ? 0 : sum / n;

      // More points than terms are needed, for example at least four for a plane.
      if (n < terms + 1)
      {
         return;
      }

      // gaussian elimination with partial pivoting, retreating to the mean on
      // a configuration that leaves the system degenerate
      for (int col = 0; col < terms; ++col)
      {
         int pivot = col;
         for (int r = col + 1; r < terms; ++r)
         {
            if (Math.abs(matrix[r * width + col]) > Math.abs(matrix[pivot * width + col]))
            {
               pivot = r;
            }
         }
         // Happens, for example, when every remaining neighbour shares one row, so the dy column
         // is all zeros.
         if (Math.abs(matrix[pivot * width + col]) < 1e-9)
         {
            Arrays.fill(fit, 0);
            fit[0] = sum / n;
            return;
         }
         for (int c = 0; c < width; ++c)
         {
            double t = matrix[col * width + c];
            matrix[col * width + c] = matrix[pivot * width + c];
            matrix[pivot * width + c] = t;
         }
         for (int r = col + 1; r < terms; ++r)
         {
            double f = matrix[r * width + col] / matrix[col * width + col];
            for (int c = col; c < width; ++c)
            {
               matrix[r * width + c] -= f * matrix[col * width + c];
            }
         }
      }
      // Back substitution fills only fit[0] to fit[terms - 1]. The rest stay 0 from the fill
      // above.
      for (int r = terms - 1; r >= 0; --r)
      {
         double v = matrix[r * width + terms];
         for (int c = r + 1; c < terms; ++c)
         {
            v -= matrix[r * width + c] * fit[c];
         }
         fit[r] = v / matrix[r * width + r];
      }
   }
}
