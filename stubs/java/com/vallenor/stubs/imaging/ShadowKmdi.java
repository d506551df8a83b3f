package com.vallenor.stubs.imaging;

/*
 * Stand-in for the native imaging library kmdi behind com.vallenor.documentimaging.sdk (the
 * library can't be had). Only the natives the app calls are here, working on the image files with
 * javax.imageio: locating a light document on a darker ground, straightening it to a rectangle,
 * turning an image, converting an image to JPEG, and building one PDF (PDFBox) with a page per
 * image. Like the library, it holds the one PDF being built (static) until it is saved; opening
 * another drops one left unsaved.
 */

import com.vallenor.documentimaging.sdk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(sdk.class)
public class ShadowKmdi {
	private static PDDocument pdf = null;

	private static void close() {
		if (pdf != null) {
			try {
				pdf.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
		pdf = null;
	}

	/**
	 * The document's corners in the file's pixels, clockwise from the corner that is top left
	 * once the picture is turned clockwise by angle (the camera's turn), then the image's width
	 * and height. A page not told apart from its ground gives the whole image.
	 */
	@Implementation
	protected int[] DocumentLocateFile(String fromFile, int angle) {
		BufferedImage img = read(fromFile);
		int w = img.getWidth(), h = img.getHeight();
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		// Otsu's threshold on the luminance splits page from ground.
		int[] hist = new int[256];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000;
			hist[px[i]]++;
		}
		double sum = 0, sumB = 0, best = -1;
		for (int t = 0; t < 256; t++) {
			sum += t * (double) hist[t];
		}
		int threshold = 255, countB = 0;
		for (int t = 0; t < 255; t++) {
			countB += hist[t];
			sumB += t * (double) hist[t];
			int countF = px.length - countB;
			if (countB == 0 || countF == 0) {
				continue;
			}
			double d = sumB / countB - (sum - sumB) / countF;
			double between = (double) countB * countF * d * d;
			if (between > best) {
				best = between;
				threshold = t;
			}
		}
		// The page is the largest connected light region; per row its leftmost and rightmost pixel.
		byte[] seen = new byte[px.length];
		int[] queue = new int[px.length];
		int[] rowMin = new int[h], rowMax = new int[h], bestMin = null, bestMax = null;
		int bestSize = 0;
		for (int start = 0; start < px.length; start++) {
			if (seen[start] != 0 || px[start] <= threshold) {
				continue;
			}
			Arrays.fill(rowMin, Integer.MAX_VALUE);
			Arrays.fill(rowMax, -1);
			int head = 0, tail = 0;
			queue[tail++] = start;
			seen[start] = 1;
			while (head < tail) {
				int p = queue[head++], x = p % w, y = p / w;
				rowMin[y] = Math.min(rowMin[y], x);
				rowMax[y] = Math.max(rowMax[y], x);
				int[] next = { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1 };
				for (int n : next) {
					if (n >= 0 && seen[n] == 0 && px[n] > threshold) {
						seen[n] = 1;
						queue[tail++] = n;
					}
				}
			}
			if (tail > bestSize) {
				bestSize = tail;
				bestMin = rowMin.clone();
				bestMax = rowMax.clone();
			}
		}
		double[][] quad = null;
		if (bestSize > 0 && bestSize < px.length) {
			List<double[]> pts = new ArrayList<double[]>();
			for (int y = 0; y < h; y++) {
				if (bestMax[y] >= 0) {
					pts.add(new double[] { bestMin[y], y });
					pts.add(new double[] { bestMax[y], y });
				}
			}
			quad = quadrilateral(hull(pts));
		}
		if (quad == null) {
			quad = new double[][] { { 0, 0 }, { w - 1, 0 }, { w - 1, h - 1 }, { 0, h - 1 } };
		}
		quad = clockwiseFromTopLeft(quad);
		int first = Math.floorMod(-Math.round(angle / 90f), 4);
		int[] result = new int[10];
		for (int i = 0; i < 4; i++) {
			result[i * 2] = (int) Math.round(quad[(first + i) % 4][0]);
			result[i * 2 + 1] = (int) Math.round(quad[(first + i) % 4][1]);
		}
		result[8] = w;
		result[9] = h;
		return result;
	}

	/**
	 * Maps the quadrilateral (four x,y corners in any order around it) onto a rectangle as wide
	 * and high as its longer opposite sides, with a projective mapping and bilinear sampling.
	 */
	@Implementation
	protected void DocumentPerspectiveFixFile(String fromFile, String toFile, int[] pointsData) {
		BufferedImage src = read(fromFile);
		double[][] q = new double[4][];
		for (int i = 0; i < 4; i++) {
			q[i] = new double[] { pointsData[i * 2], pointsData[i * 2 + 1] };
		}
		q = clockwiseFromTopLeft(q);
		int ow = (int) Math.round(Math.max(dist(q[0], q[1]), dist(q[3], q[2])));
		int oh = (int) Math.round(Math.max(dist(q[0], q[3]), dist(q[1], q[2])));
		ow = Math.max(ow, 1);
		oh = Math.max(oh, 1);
		// Unit square to quadrilateral: (0,0) top left, (1,0) top right, (1,1), (0,1).
		double x0 = q[0][0], y0 = q[0][1], x1 = q[1][0], y1 = q[1][1];
		double x2 = q[2][0], y2 = q[2][1], x3 = q[3][0], y3 = q[3][1];
		double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3, g = 0, hh = 0;
		if (sx != 0 || sy != 0) {
			double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
			double det = dx1 * dy2 - dx2 * dy1;
			g = (sx * dy2 - dx2 * sy) / det;
			hh = (dx1 * sy - sx * dy1) / det;
		}
		double a = x1 - x0 + g * x1, b = x3 - x0 + hh * x3, d = y1 - y0 + g * y1, e = y3 - y0 + hh * y3;
		int sw = src.getWidth(), sh = src.getHeight();
		int[] in = src.getRGB(0, 0, sw, sh, null, 0, sw);
		int[] out = new int[ow * oh];
		for (int j = 0; j < oh; j++) {
			double v = (j + 0.5) / oh;
			for (int i = 0; i < ow; i++) {
				double u = (i + 0.5) / ow, z = g * u + hh * v + 1;
				double fx = (a * u + b * v + x0) / z - 0.5, fy = (d * u + e * v + y0) / z - 0.5;
				out[j * ow + i] = bilinear(in, sw, sh, fx, fy);
			}
		}
		BufferedImage dst = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
		dst.setRGB(0, 0, ow, oh, out, 0, ow);
		write(dst, toFile);
	}

	/** Turns the image clockwise by angle, in quarter turns; fromFile and toFile may be one file. */
	@Implementation
	protected void DocumentRotateFile(String fromFile, String toFile, int angle) {
		BufferedImage src = read(fromFile);
		int turns = Math.floorMod(Math.round(angle / 90f), 4);
		int w = src.getWidth(), h = src.getHeight();
		int ow = turns % 2 == 0 ? w : h, oh = turns % 2 == 0 ? h : w;
		BufferedImage dst = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = src.getRGB(x, y);
				if (turns == 0) {
					dst.setRGB(x, y, rgb);
				} else if (turns == 1) {
					dst.setRGB(h - 1 - y, x, rgb);
				} else if (turns == 2) {
					dst.setRGB(w - 1 - x, h - 1 - y, rgb);
				} else {
					dst.setRGB(y, w - 1 - x, rgb);
				}
			}
		}
		write(dst, toFile);
	}

	/** Writes any image javax.imageio reads (PNG, BMP, GIF, JPEG) as a JPEG; transparency becomes white. */
	@Implementation
	protected void convertIMGtoJPG(String oldImage, String newImage) {
		BufferedImage src = read(oldImage);
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, Color.WHITE, null);
		g.dispose();
		write(dst, newImage);
	}

	/** Starts a new PDF, dropping one not saved; 0 when it is open. */
	@Implementation
	protected int OpenPDFDocument() {
		close();
		pdf = new PDDocument();
		return 0;
	}

	/** Adds a page the image's size (a pixel to a point) showing the image. */
	@Implementation
	protected void AddPageToPDFDocument(String imageFileName) {
		if (pdf == null) {
			throw new IllegalStateException("no PDF document open");
		}
		try {
			PDImageXObject image = PDImageXObject.createFromFile(imageFileName, pdf);
			PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
			pdf.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
				content.drawImage(image, 0, 0, image.getWidth(), image.getHeight());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Implementation
	protected void SaveAndClosePDFDocument(String pdfFileName) {
		if (pdf == null) {
			throw new IllegalStateException("no PDF document open");
		}
		try {
			pdf.save(new File(pdfFileName));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			close();
		}
	}

	private static BufferedImage read(String fileName) {
		try {
			BufferedImage img = ImageIO.read(new File(fileName));
			if (img == null) {
				throw new IOException("not an image: " + fileName);
			}
			return img;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void write(BufferedImage img, String fileName) {
		try {
			if (!ImageIO.write(img, "jpg", new File(fileName))) {
				throw new IOException("no JPEG writer");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static int bilinear(int[] in, int w, int h, double fx, double fy) {
		fx = Math.max(0, Math.min(w - 1, fx));
		fy = Math.max(0, Math.min(h - 1, fy));
		int x = (int) fx, y = (int) fy, x1 = Math.min(x + 1, w - 1), y1 = Math.min(y + 1, h - 1);
		double ax = fx - x, ay = fy - y;
		int rgb = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			double top = ((in[y * w + x] >> shift) & 255) * (1 - ax) + ((in[y * w + x1] >> shift) & 255) * ax;
			double bottom = ((in[y1 * w + x] >> shift) & 255) * (1 - ax) + ((in[y1 * w + x1] >> shift) & 255) * ax;
			rgb |= ((int) Math.round(top * (1 - ay) + bottom * ay)) << shift;
		}
		return rgb;
	}

	private static double dist(double[] p, double[] q) {
		return Math.hypot(p[0] - q[0], p[1] - q[1]);
	}

	private static double cross(double[] o, double[] a, double[] b) {
		return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
	}

	/** Convex hull (monotone chain). */
	private static List<double[]> hull(List<double[]> pts) {
		pts.sort((p, q) -> p[0] != q[0] ? Double.compare(p[0], q[0]) : Double.compare(p[1], q[1]));
		List<double[]> hull = new ArrayList<double[]>();
		for (int pass = 0; pass < 2; pass++) {
			int base = hull.size();
			for (int i = 0; i < pts.size(); i++) {
				double[] p = pts.get(pass == 0 ? i : pts.size() - 1 - i);
				while (hull.size() >= base + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
					hull.remove(hull.size() - 1);
				}
				hull.add(p);
			}
			hull.remove(hull.size() - 1);
		}
		return hull;
	}

	/**
	 * The hull's two farthest points are opposite corners; the other two are the hull points
	 * farthest from that diagonal on either side. Null when the region is no quadrilateral.
	 */
	private static double[][] quadrilateral(List<double[]> hull) {
		double[] a = null, c = null;
		double far = 0;
		for (int i = 0; i < hull.size(); i++) {
			for (int j = i + 1; j < hull.size(); j++) {
				if (dist(hull.get(i), hull.get(j)) > far) {
					far = dist(hull.get(i), hull.get(j));
					a = hull.get(i);
					c = hull.get(j);
				}
			}
		}
		double[] b = null, d = null;
		double left = 0, right = 0;
		for (double[] p : hull) {
			double s = a == null ? 0 : cross(a, c, p);
			if (s > left) {
				left = s;
				b = p;
			} else if (s < right) {
				right = s;
				d = p;
			}
		}
		return b == null || d == null ? null : new double[][] { a, b, c, d };
	}

	/** Orders four corners clockwise on screen (y down), starting from the one nearest 0,0. */
	private static double[][] clockwiseFromTopLeft(double[][] q) {
		final double cx = (q[0][0] + q[1][0] + q[2][0] + q[3][0]) / 4, cy = (q[0][1] + q[1][1] + q[2][1] + q[3][1]) / 4;
		double[][] s = q.clone();
		Arrays.sort(s, (p, r) -> Double.compare(Math.atan2(p[1] - cy, p[0] - cx), Math.atan2(r[1] - cy, r[0] - cx)));
		int first = 0;
		for (int i = 1; i < 4; i++) {
			if (s[i][0] + s[i][1] < s[first][0] + s[first][1]) {
				first = i;
			}
		}
		double[][] r = new double[4][];
		for (int i = 0; i < 4; i++) {
			r[i] = s[(first + i) % 4];
		}
		return r;
	}
}
