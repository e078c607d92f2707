package dev.invar;

/**
 * Helpers for the premultiplied raw raster format: an "MBRAWPRE" header
 * followed by 4 bytes per pixel, alpha last.
 */
final class RawPremul {
  private RawPremul() {}

  // Layout: "MBRAWPRE" + w (u32 LE) + h (u32 LE) + pixels.
  static final int HEADER_BYTES = 16;
  /**
   * 16384 * 16384 * 4 = 1,073,741,824 bytes, still below Integer.MAX_VALUE, so int sizes and
   * offsets hold.
   */
  static final int MAX_DIM = 16384;


  /**
   * Proportional box filter, exact in integers: a destination pixel is the
   * AREA-WEIGHTED average of the source pixels its box covers (fractional
   * edge weights for the first and last rows and columns), rounded half up.
   * When either dimension grows it is a bilinear sample instead: each
   * destination takes the weighted mean of the four source neighbors around
   * its pixel center. Either way colors are kept at or below alpha.
   */
  public static byte[] downscale(byte[] argb, int argbOff, int srcW, int srcH, int dstW, int dstH) {
    byte[] dst = new byte[dstW * dstH * 4];
    double xr = (double) srcW / dstW;
    double yr = (double) srcH / dstH;
    // The box branch runs only when neither side grows; growing one side while shrinking the other
    // uses bilinear for both.
    if (dstW <= srcW && dstH <= srcH) {
      // Each source pixel is weighted in units of 1/(dstW*dstH), so a full box weighs srcW*srcH.
      long area = (long) srcW * srcH;
      // a destination box covers [x*srcW/dstW, (x+1)*srcW/dstW) in source
      // terms; map each source row/col to destination indices, weighting
      // partial overlaps by their covered fraction — exact in integers,
      // and the weights of a box always sum to srcW*srcH.
      for (int y = 0; y < dstH; y++) {
        long y0 = (long) y * srcH, y1 = (long) (y + 1) * srcH;
        int yi0 = (int) (y0 / dstH);
        int yi1 = (int) ((y1 - 1) / dstH);
        for (int x = 0; x < dstW; x++) {
          long x0 = (long) x * srcW, x1 = (long) (x + 1) * srcW;
          int xi0 = (int) (x0 / dstW);
          int xi1 = (int) ((x1 - 1) / dstW);
          // first/last partial weights
          long fw = (xi0 == xi1) ? srcW : ((long) (xi0 + 1) * dstW - x0);
          long lw = (xi0 == xi1) ? 0 : (x1 - (long) xi1 * dstW);
          long sr = 0, sg = 0, sb = 0, sa = 0;
          for (int yy = yi0; yy <= yi1; yy++) {
            // The overlap of source row yy, spanning [yy*dstH, (yy+1)*dstH), with the box rows
            // [y0, y1).
            long yw = Math.min((long) (yy + 1) * dstH, y1) - Math.max((long) yy * dstH, y0);
            int row = argbOff + yy * srcW * 4;
            long rr = (argb[row + xi0 * 4] & 0xFFL) * fw;
            long rg = (argb[row + xi0 * 4 + 1] & 0xFFL) * fw;
            long rb = (argb[row + xi0 * 4 + 2] & 0xFFL) * fw;
            long ra = (argb[row + xi0 * 4 + 3] & 0xFFL) * fw;
            // middle columns each take a full destination width dstW
            for (int xx = xi0 + 1; xx < xi1; xx++) {
              int p = row + xx * 4;
              rr += (argb[p] & 0xFFL) * dstW;
              rg += (argb[p + 1] & 0xFFL) * dstW;
              rb += (argb[p + 2] & 0xFFL) * dstW;
              ra += (argb[p + 3] & 0xFFL) * dstW;
            }
            if (xi1 > xi0) {
              int p = row + xi1 * 4;
              rr += (argb[p] & 0xFFL) * lw;
              rg += (argb[p + 1] & 0xFFL) * lw;
              rb += (argb[p + 2] & 0xFFL) * lw;
              ra += (argb[p + 3] & 0xFFL) * lw;
            }
            sr += rr * yw;
            sg += rg * yw;
            sb += rb * yw;
            sa += ra * yw;
          }
          // alpha premultiplied ⇒ each color sum ≤ alpha sum; the min is a
          // belt: OUR products can't exceed it, INPUT that already violates
          // the invariant gets pulled to honest instead of smuggled through.
          // alpha 0 ⇒ all colors 0 exactly ((0*2 + area) / (2*area) = 0).
          int a = (int) ((sa * 2 + area) / (2 * area));
          if (a > 255) a = 255;
          int r = (int) ((sr * 2 + area) / (2 * area));
          int g = (int) ((sg * 2 + area) / (2 * area));
          int b = (int) ((sb * 2 + area) / (2 * area));
          if (r > a) r = a;
          if (g > a) g = a;
          if (b > a) b = a;
          int o = (y * dstW + x) * 4;
          dst[o] = (byte) r;
          dst[o + 1] = (byte) g;
          dst[o + 2] = (byte) b;
          dst[o + 3] = (byte) a;
        }
      }
    } else {
      // Per-destination weighted mean of the four source neighbors around
      // its pixel center, in double, clamped to the edge. Alpha is clamped
      // to [0,255] and each color to [0,alpha].
      for (int y = 0; y < dstH; y++) {
        // Maps destination pixel centers onto source centers: 2 rows up to 4 gives fy = -0.25,
        // 0.25, 0.75, 1.25.
        double fy = (y + 0.5) * yr - 0.5;
        int y0 = fy < 0 ? 0 : Math.min(srcH - 1, (int) Math.floor(fy));
        int y1 = Math.min(srcH - 1, y0 + 1);
        // Before the first center or past the last one the far neighbor gets weight 0, clamping to
        // the edge row.
        double wy1 = (fy < 0 || fy >= srcH - 1) ? 0 : fy - y0;
        double wy0 = 1 - wy1;
        int row0 = argbOff + y0 * srcW * 4;
        int row1 = argbOff + y1 * srcW * 4;
        int dstRow = y * dstW * 4;
        for (int x = 0; x < dstW; x++) {
          double fx = (x + 0.5) * xr - 0.5;
          int x0 = fx < 0 ? 0 : Math.min(srcW - 1, (int) Math.floor(fx));
          int x1 = Math.min(srcW - 1, x0 + 1);
          double wx1 = (fx < 0 || fx >= srcW - 1) ? 0 : fx - x0;
          double wx0 = 1 - wx1;
          int p00 = row0 + x0 * 4, p01 = row0 + x1 * 4, p10 = row1 + x0 * 4, p11 = row1 + x1 * 4;
          double w00 = wx0 * wy0, w01 = wx1 * wy0, w10 = wx0 * wy1, w11 = wx1 * wy1;
          int ai =
              (int)
                  Math.round(
                      (argb[p00 + 3] & 0xFF) * w00
                          + (argb[p01 + 3] & 0xFF) * w01
                          + (argb[p10 + 3] & 0xFF) * w10
                          + (argb[p11 + 3] & 0xFF) * w11);
          if (ai < 0) ai = 0;
          else if (ai > 255) ai = 255;
          int o = dstRow + x * 4;
          for (int c = 0; c < 3; c++) {
            int v =
                (int)
                    Math.round(
                        (argb[p00 + c] & 0xFF) * w00
                            + (argb[p01 + c] & 0xFF) * w01
                            + (argb[p10 + c] & 0xFF) * w10
                            + (argb[p11 + c] & 0xFF) * w11);
            if (v < 0) v = 0;
            else if (v > ai) v = ai;
            dst[o + c] = (byte) v;
          }
          dst[o + 3] = (byte) ai;
        }
      }
    }
    return dst;
  }

  /** Checks for the "MBRAWPRE" magic. */
  public static boolean isRawPremul(byte[] b) {
    return b != null
        && b.length >= 8
        && b[0] == (byte) 'M' && b[1] == (byte) 'B' && b[2] == (byte) 'R'
        && b[3] == (byte) 'A' && b[4] == (byte) 'W' && b[5] == (byte) 'P'
        && b[6] == (byte) 'R' && b[7] == (byte) 'E';
  }

  /** Header → {w,h}, or null on a shape mismatch — a torn/truncated
   * payload fails the size check. */
  public static int[] parseRawPremulHeader(byte[] b) {
    if (!isRawPremul(b) || b.length < HEADER_BYTES) return null;
    // Read into long so a high bit set in the top byte does not go negative; the dimension bounds
    // then reject it.
    long w = (b[8] & 0xFFL) | ((b[9] & 0xFFL) << 8) | ((b[10] & 0xFFL) << 16) | ((b[11] & 0xFFL) << 24);
    long h = (b[12] & 0xFFL) | ((b[13] & 0xFFL) << 8) | ((b[14] & 0xFFL) << 16) | ((b[15] & 0xFFL) << 24);
    if (w <= 0 || h <= 0 || w > MAX_DIM || h > MAX_DIM) return null;
    // Exact size match: short and overlong payloads are both rejected; w*h*4 cannot overflow in
    // long.
    if (w * h * 4L != b.length - HEADER_BYTES) return null;
    return new int[]{(int) w, (int) h};
  }

  /**
   * Aspect-preserving bounded fit (max edge <= maxDim; round, clamp >= 1).
   * Returns {dstW, dstH}; equal when the image already fits.
   */
  public static int[] targetSize(int w, int h, int maxDim) {
    if (maxDim > 0 && (w > maxDim || h > maxDim)) {
      // Example: 4000x3000 with maxDim 1000 gives s = 0.25 and 1000x750.
      double s = (double) maxDim / (w > h ? w : h);
      int dw = (int) Math.round(w * s), dh = (int) Math.round(h * s);
      // A very thin image rounds its short side to 0; it is raised to 1, e.g. 10000x1 at 100
      // becomes 100x1.
      return new int[]{dw < 1 ? 1 : (dw > maxDim ? maxDim : dw), dh < 1 ? 1 : (dh > maxDim ? maxDim : dh)};
    }
    return new int[]{w, h};
  }

}
