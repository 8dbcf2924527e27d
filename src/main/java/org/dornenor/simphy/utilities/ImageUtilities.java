/*
 * Loads images from classpath resources and files and turns them into BufferedImages, OpenGL
 * TextureData or TextureRenderers, and transforms their pixels by flipping, scaling, cropping,
 * tinting, per-channel scaling and stepwise downscaling. Texture loading goes through loadTexture,
 * which tries a bundled resource and then a file, and through toTextureData, which caps each side
 * at 4096 pixels via scaleImage before AWTTextureIO builds the data. Text and SVG diagrams are
 * painted into images with Java2D. TGA files are decoded by a small reader that walks a byte array
 * through the static readPosition cursor; decodeTga resets that cursor to zero before each decode.
 */
package org.dornenor.simphy.utilities;

import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.util.awt.ImageUtil;
import com.jogamp.opengl.util.awt.TextureRenderer;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureData;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import org.dyn4j.geometry.AABB;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureManager;

public class ImageUtilities {
	/**
	 * Uses the logger named after SimphyFrame, so messages from cropTextureToBody appear under
	 * that logger.
	 */
	private static Logger log = Logger.getLogger(SimphyFrame.class.getName());
	/**
	 * Byte cursor for the TGA reader: nextUnsignedByte advances it, ensureAvailable checks against
	 * it, and decodeTga resets it.
	 */
	private static int readPosition;

	/**
	 * A path starting with "/" is resolved from the classpath root; any other path is resolved
	 * relative to this class's package.
	 */
	public static final BufferedImage readImage(String resource) throws IOException {
		// getResource returns null for a missing resource, and ImageIO.read then throws
		// IllegalArgumentException rather than IOException; the quiet loaders below catch both.
		return ImageIO.read(ImageUtilities.class.getResource(resource));
	}

	/**
	 * Missing resources surface here as IllegalArgumentException from readImage, not as
	 * IOException.
	 */
	public static final ImageIcon loadIcon(String resource) throws IOException {
		BufferedImage bufferedImage = readImage(resource);
		return new ImageIcon(bufferedImage);
	}

	/**
	 * Both a missing and an unreadable resource give null, so callers must check the result.
	 */
	public static final BufferedImage loadImageQuietly(String resource) {
		try {
			return readImage(resource);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Same null-on-failure rule as loadImageQuietly, wrapped in an icon.
	 */
	public static final ImageIcon loadIconQuietly(String resource) {
		try {
			BufferedImage bufferedImage = readImage(resource);
			return new ImageIcon(bufferedImage);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * A BufferedImage is returned as the same instance. Any other image is drawn once into a new
	 * TYPE_INT_ARGB buffer. The size comes from getWidth(null) and getHeight(null), which return
	 * -1 until the image is loaded, so the image must be fully loaded first.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return bufferedImage;
	}

	/**
	 * Null or empty text gives null. Other text is painted at width by height, and toTextureData
	 * may then shrink it if either side is over 4096.
	 */
	public static TextureData textTexture(String text, int width, int height) {
		if (text != null && !text.isEmpty()) {
			return toTextureData(renderTextToImage(text, width, height));
		}
		return null;
	}

	/**
	 * Flips in place by swapping row r with row height-1-r. The two row buffers are reused on
	 * every pass because getDataElements fills the array it is given. For a height of 5, rows 0
	 * and 4 swap, rows 1 and 3 swap, and row 2 stays where it is.
	 */
	public static void flipVertically(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		Object topRow = null;
		Object bottomRow = null;
		for (int row = 0; row < image.getHeight() / 2; row++) {
			topRow = raster.getDataElements(0, row, image.getWidth(), 1, topRow);
			bottomRow = raster.getDataElements(0, image.getHeight() - row - 1, image.getWidth(), 1, bottomRow);
			raster.setDataElements(0, row, image.getWidth(), 1, bottomRow);
			raster.setDataElements(0, image.getHeight() - row - 1, image.getWidth(), 1, topRow);
		}
	}

	/**
	 * Mirrors in place by swapping column c with column width-1-c. For a width of 4, columns 0 and
	 * 3 swap, then columns 1 and 2.
	 */
	public static void flipHorizontally(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		Object leftColumn = null;
		Object rightColumn = null;
		for (int col = 0; col < image.getWidth() / 2; col++) {
			leftColumn = raster.getDataElements(col, 0, 1, image.getHeight(), leftColumn);
			rightColumn = raster.getDataElements(image.getWidth() - col - 1, 0, 1, image.getHeight(), rightColumn);
			raster.setDataElements(col, 0, 1, image.getHeight(), rightColumn);
			raster.setDataElements(image.getWidth() - col - 1, 0, 1, image.getHeight(), leftColumn);
		}
	}

	/**
	 * Builds the data without mipmaps and without a file-suffix hint. Any failure gives null,
	 * whether the GL2 profile is unavailable or the resource is missing.
	 */
	public static TextureData newTextureFromResource(String name) {
		try {
			GLProfile profile = GLProfile.get("GL2");
			return TextureIO.newTextureData(profile, ImageUtilities.class.getResource(name), false, null);
		} catch (Exception exc) {
			return null;
		}
	}

	/**
	 * The bundled images package is checked first. A name such as "wood.png" loads the packaged
	 * resource if one exists, even when a file of that name sits in the working directory.
	 */
	public static TextureData loadTexture(String fileNameOrResourceName) {
		if (ImageUtilities.class.getResource("/org/dornenor/simphy/images/" + fileNameOrResourceName) != null) {
			return newTextureFromResource("/org/dornenor/simphy/images/" + fileNameOrResourceName);
		} else {
			return loadTextureFromFile(new File(fileNameOrResourceName));
		}

	}

	/**
	 * ImageIO.read returns null for formats it cannot decode, and toTextureData turns that into
	 * null as well.
	 */
	public static TextureData loadTextureFromFile(File file) {
		try {
			return toTextureData(ImageIO.read(file));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The image is always redrawn into a new premultiplied ARGB image through scaleImage, even
	 * when it is not resized. An 8192x2048 image gets s = min(0.5, 2.0) = 0.5 and becomes
	 * 4096x1024, keeping its aspect.
	 */
	public static TextureData toTextureData(BufferedImage bufferedImage) {
		if (bufferedImage == null) {
			return null;
		}
		float w = bufferedImage.getWidth();
		float h = bufferedImage.getHeight();

		BufferedImage image;
		if (w > 4096 || h > 4096) {
			float s = Math.min(4096f / (w + 0f), 4096f / (h + 0f));
			image = scaleImage(bufferedImage, s, s);
			if (SimphyFrame.debugMode)
				System.out.println("Image too large ..Rescaled Down to " + (s * 100) + "%");
		} else {
			image = scaleImage(bufferedImage, 1, 1);
		}

		// Built for the GL2 profile without mipmaps, from the rescaled copy rather than the
		// caller's image.
		TextureData td = AWTTextureIO.newTextureData(GLProfile.get("GL2"), image, false);
		td.getMustFlipVertically();

		image.flush();
		bufferedImage = null;

		return td;
	}

	/**
	 * Returns null for a null image or a scale that is zero or negative. New sizes are truncated,
	 * so a 101-pixel side at 0.5 becomes 50. A result of 0 pixels makes the BufferedImage
	 * constructor throw.
	 */
	public static BufferedImage scaleImage(BufferedImage image, float xScale, float yScale) {
		if (image == null || xScale <= 0 || yScale <= 0) {
			return null;
		}
		int newWidth = (int) (image.getWidth() * xScale);
		int newHeight = (int) (image.getHeight() * yScale);
		BufferedImage dst = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g = (Graphics2D) dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		// Maps the whole source rectangle onto the whole destination, stretching independently in
		// x and y.
		g.drawImage(image, 0, 0, newWidth, newHeight, 0, 0, image.getWidth(), image.getHeight(), null);
		g.dispose();
		return dst;
	}

	/**
	 * Corners are first clamped into the image. The output size is the absolute span times the
	 * scale, and null is returned if that exceeds the source size, so the result can only shrink
	 * or keep the size. A 100x80 image with corners (-10,0)-(120,80) at scale 0.5 clamps to
	 * (0,0)-(99,79) and gives 49x39.
	 */
	public static BufferedImage cropAndScale(BufferedImage image, int x1, int y1, int x2, int y2, float xScale,
			float yScale) {

		if (x1 < 0) {
			x1 = 0;
		}
		if (x2 >= image.getWidth()) {
			x2 = image.getWidth() - 1;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (y2 >= image.getHeight()) {
			y2 = image.getHeight() - 1;
		}
		int newWidth = (int) Math.abs((x2 - x1) * xScale);
		int newHeight = (int) Math.abs((y2 - y1) * yScale);
		if (newWidth < 0 || newHeight < 0 || newWidth > image.getWidth() || newHeight > image.getHeight()) {
			return null;
		}
		BufferedImage dst = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g = (Graphics2D) dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(image, 0, 0, newWidth, newHeight, x1, y1, x2, y2, null);
		g.dispose();
		return dst;
	}

	/**
	 * Loads the texture file; any read failure gives null. The body's bounding box is converted to
	 * pixels, and the texture is placed centred on the origin and shifted by the brush's UV
	 * translation. When the texture covers the body, only the part under the body is kept. The
	 * result is wrapped as AWTTextureData with the default profile.
	 */
	public static TextureData cropTextureToBody(SimphyBody body, Brush brush, File textureFile) {
		BufferedImage image;
		if (brush == null || body == null) {
			return null;
		}
		int w = 0;
		int h = 0;
		TextureData textureData = null;
		try {
			image = ImageIO.read(textureFile);
			w = image.getWidth();
			h = image.getHeight();
		} catch (Exception exc) {
			return null;
		}

		// Only the brush's X scale is used, for both axes of the bounding box.
		float scaleX = brush.getScaleX() * RenderUtilities.METER_TO_PIXEL;

		AABB aabb = body.createAABB();

		AABB aabbPixel = new AABB(aabb.getMinX() * scaleX, aabb.getMinY() * scaleX, aabb.getMaxX() * scaleX,
				aabb.getMaxY() * scaleX);

		float hwidth = w / 2f;
		float hheight = h / 2f;

		// A 200x100 texture spans (-100,-50) to (100,50) before the translation, converted to
		// pixels, moves it.
		AABB textureAABB = new AABB(-hwidth, -hheight, hwidth, hheight);
		textureAABB.translate(brush.getTranslationUV().product(RenderUtilities.METER_TO_PIXEL));

		if (textureAABB.contains(aabbPixel)) {
			int newW = (int) aabbPixel.getWidth();
			int newH = (int) aabbPixel.getHeight();
			// Body coordinates grow upward and image rows grow downward, so x is offset by half
			// the width while y is mirrored around half the height. For a 200x100 texture and a
			// box from (-20,-10) to (30,15), the source rectangle is (80,35)-(130,60) and the
			// output is 50x25.
			int x1 = (int) (aabbPixel.getMinX() + w / 2d);
			int y1 = (int) (h / 2d - aabbPixel.getMaxY());
			int x2 = (int) (aabbPixel.getMaxX() + w / 2d);
			int y2 = (int) (h / 2d - aabbPixel.getMinY());

			BufferedImage newImage = ImageUtil.createCompatibleImage(newW, newH);
			Graphics2D g = (Graphics2D) newImage.createGraphics();
			g.drawImage(image, 0, 0, newW, newH, x1, y1, x2, y2, null);
			image = newImage;
			log.info("Cropped Texture to " + newW + "," + newH + " from " + w + "," + h);
		}
		// Zero internal and pixel formats let AWTTextureData choose them from the image; no
		// mipmaps.
		textureData = new AWTTextureData(GLProfile.getDefault(), 0, 0, false, image);

		// When the texture needs flipping, the pixel rows are flipped in place and the data is
		// rebuilt, this time with the mipmap flag set.
		if (textureData.getMustFlipVertically()) {
			flipVertically(image);
			textureData = new AWTTextureData(GLProfile.getDefault(), 0, 0, true, image);
		}
		return textureData;

	}

	/**
	 * A missing or unreadable resource gives null. The reason is printed only in debug mode.
	 */
	public static TextureRenderer createRenderer(String renderResource) {
		try {
			return toTextureRenderer(readImage(renderResource));
		} catch (IOException | IllegalArgumentException e) {
			if (SimphyFrame.debugMode) {
				System.out.println("Couldn't create texture for Resource " + renderResource + " because " + e.getMessage());
			}
			return null;
		}

	}

	/**
	 * Images with a side over 4096 are passed through cropAndScale with corners covering the whole
	 * image. A 6000x3000 image gets s = 4096/6000 ≈ 0.6827, its corners clamp to 5999 and 2999,
	 * and it becomes 4095x2047.
	 */
	public static TextureRenderer createRendererFromFile(File file) {
		try {
			BufferedImage image = ImageIO.read(file);
			int w = image.getWidth();
			int h = image.getHeight();
			if (w > 4096 || h > 4096) {
				float s = Math.min(4096f / (w + 0f), 4096f / (h + 0f));
				image = cropAndScale(image, image.getWidth() / 2 - w / 2, image.getHeight() / 2 - h / 2, image.getWidth()
						/ 2 + w / 2, image.getHeight() / 2 + h / 2, s, s);
			}
			return toTextureRenderer(image);
		} catch (IOException e) {
			if (SimphyFrame.debugMode) {
				System.out.println("Couldn't create texture for File " + file.getPath() + " because " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Makes a renderer of the same size with an alpha channel and draws the image into its Java2D
	 * surface at the origin.
	 */
	public static TextureRenderer toTextureRenderer(BufferedImage image) {
		TextureRenderer renderer = new TextureRenderer(image.getWidth(), image.getHeight(), true);
		renderer.createGraphics().drawImage(image, 0, 0, null);
		return renderer;
	}

	/**
	 * Overlays the colour at alpha 80 of 255 using SrcAtop, which keeps the destination alpha.
	 * Fully transparent pixels stay transparent, and an opaque white pixel tinted red becomes
	 * about (255,175,175).
	 */
	public static BufferedImage tint(BufferedImage image, Color color) {
		Color newColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 80);
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = dest.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.setComposite(AlphaComposite.SrcAtop);
		g2d.setColor(newColor);
		g2d.fillRect(0, 0, w, h);
		g2d.dispose();
		g2d.dispose();
		return dest;
	}

	/**
	 * Scale order is red, green, blue, then alpha. The image is first copied into a premultiplied
	 * buffer, and the ColorModel getters return un-premultiplied channel values. Each factor is
	 * expected to keep its channel within 0..255, as nothing clamps the product before packing.
	 * With scales {0.5,1,1,1}, a red value of 200 becomes 100.
	 */
	public static BufferedImage applyChannelScale(float[] scales, BufferedImage image) {
		BufferedImage writableVersion = new BufferedImage(image.getWidth(), image.getHeight(),
				BufferedImage.TYPE_INT_ARGB_PRE);
		// copy over the image data
		Graphics2D g = writableVersion.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		for (int x = 0; x < writableVersion.getWidth(); x++) {
			for (int y = 0; y < writableVersion.getHeight(); y++) {
				int alpha = writableVersion.getColorModel().getAlpha(writableVersion.getRaster().getDataElements(x, y, null));
				int red = writableVersion.getColorModel().getRed(writableVersion.getRaster().getDataElements(x, y, null));
				int green = writableVersion.getColorModel().getGreen(writableVersion.getRaster().getDataElements(x, y, null));
				int blue = writableVersion.getColorModel().getBlue(writableVersion.getRaster().getDataElements(x, y, null));

				red *= scales[0];
				green *= scales[1];
				blue *= scales[2];
				alpha *= scales[3];
				// setRGB takes non-premultiplied ARGB and converts it to the image's premultiplied
				// storage.
				writableVersion.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
			}
		}
		return writableVersion;
	}

	/**
	 * Uses the default screen's configuration. In a headless environment, getDefaultScreenDevice
	 * throws HeadlessException.
	 */
	private static GraphicsConfiguration defaultGraphicsConfiguration() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	/**
	 * Same colour model and premultiplication as the source, with a fresh all-zero raster of the
	 * same size and no properties.
	 */
	public static BufferedImage createEmptyCopy(BufferedImage tex) {
		ColorModel cm = tex.getColorModel();
		return new BufferedImage(cm, cm.createCompatibleWritableRaster(tex.getWidth(), tex.getHeight()),
				cm.isAlphaPremultiplied(), null);
	}

	/**
	 * Returns a blank image of the same size and transparency; no pixels are drawn into it.
	 */
	public static BufferedImage createCompatibleCopy(BufferedImage original) {
		return createCompatibleImage(original, original.getWidth(), original.getHeight());
	}

	public static BufferedImage createCompatibleImage(BufferedImage original, int width, int height) {
		return defaultGraphicsConfiguration().createCompatibleImage(width, height, original.getTransparency());
	}

	public static BufferedImage createCompatibleImage(int width, int height) {
		return defaultGraphicsConfiguration().createCompatibleImage(width, height);
	}

	/**
	 * Always translucent, whatever the source transparency was.
	 */
	public static BufferedImage createRgbImage(int width, int height) {
		return defaultGraphicsConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
	}

	public static BufferedImage loadImage(URL url) throws IOException {
		BufferedImage img = ImageIO.read(url);
		return toScreenCompatible(img);
	}

	/**
	 * Returns the same instance when its colour model already matches the screen's. Otherwise the
	 * image is redrawn into a screen-compatible image that keeps its transparency.
	 */
	public static BufferedImage toScreenCompatible(BufferedImage image) {
		if (image.getColorModel().equals(defaultGraphicsConfiguration().getColorModel())) {
			return image;
		}
		BufferedImage acceleratedImage = defaultGraphicsConfiguration().createCompatibleImage(image.getWidth(),
				image.getHeight(), image.getTransparency());
		Graphics g = acceleratedImage.getGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return acceleratedImage;
	}

	/**
	 * The longer side becomes newSize and the other side is derived from the aspect ratio; square
	 * images take the height branch. Only shrinking is allowed. For 800x600 and newSize 400, ratio
	 * 1.333 gives 400x300.
	 */
	public static BufferedImage resizeKeepingAspect(BufferedImage img, int newSize) {
		int newWidth;
		int newHeight;
		int originalWidth = img.getWidth();
		int originalHeight = img.getHeight();
		if (originalWidth > originalHeight) {
			if (newSize >= originalWidth)
				throw new IllegalArgumentException("newSize must be lower than the image width");
			if (newSize <= 0)
				throw new IllegalArgumentException("newSize must be greater than 0");
			float ratio = originalWidth / (float) originalHeight;
			newWidth = newSize;
			newHeight = (int) (newWidth / ratio);
		} else {
			if (newSize >= originalHeight)
				throw new IllegalArgumentException("newSize must be lower than the image height");
			if (newSize <= 0)
				throw new IllegalArgumentException("newSize must be greater than 0");
			float ratio = originalHeight / (float) originalWidth;
			newHeight = newSize;
			newWidth = (int) (newHeight / ratio);
		}
		BufferedImage bufferedImage = createCompatibleImage(img, newWidth, newHeight);
		Graphics2D g = bufferedImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);
		g.dispose();
		return bufferedImage;
	}

	/**
	 * Both target sides must be strictly smaller than the source and greater than zero; the aspect
	 * ratio is not preserved.
	 */
	public static BufferedImage resizeBilinear(BufferedImage img, int newWidth, int newHeight) {
		if (newWidth >= img.getWidth() || newHeight >= img.getHeight())
			throw new IllegalArgumentException("newWidth and newHeight cannot be greater than the image dimensions");
		else if (newWidth <= 0 || newHeight <= 0)
			throw new IllegalArgumentException("newWidth and newHeight must be greater than 0");
		BufferedImage bufferedImage = createCompatibleImage(img, newWidth, newHeight);
		Graphics2D g = bufferedImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);
		g.dispose();
		return bufferedImage;
	}

	/**
	 * Halves the longer side on each pass, never going below newSize, and derives the other side
	 * from the original ratio. Each pass draws bilinearly from the previous pass's result, so no
	 * single step reduces by more than half. For 1000x500 to 300, the passes give 500x250, then
	 * 300x150, and the loop stops.
	 */
	public static BufferedImage progressiveDownscaleToHeightOrWidth(BufferedImage imgSrc, int newSize) {
		int currentWidth = imgSrc.getWidth();
		int currentHeight = imgSrc.getHeight();
		boolean isWidth = currentWidth > currentHeight;
		if (isWidth) {
			if (newSize >= currentWidth)
				throw new IllegalArgumentException("newSize must be lower than the image width");
		} else {
			if (newSize >= currentHeight)
				throw new IllegalArgumentException("newSize must be lower than the image height");
		}
		if (newSize <= 0)
			throw new IllegalArgumentException("newSize must be greater than 0");

		float widthRatio = currentWidth / (float) currentHeight;
		float heightRatio = currentHeight / (float) currentWidth;

		BufferedImage bufferedImage = imgSrc;
		do {
			if (isWidth) {
				currentWidth /= 2;
				if (currentWidth < newSize)
					currentWidth = newSize;
				currentHeight = (int) (currentWidth / widthRatio);
			} else {
				currentHeight /= 2;
				if (currentHeight < newSize)
					currentHeight = newSize;
				currentWidth = (int) (currentHeight / heightRatio);
			}
			BufferedImage halved = createCompatibleImage(imgSrc, currentWidth, currentHeight);
			Graphics2D g = halved.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(bufferedImage, 0, 0, halved.getWidth(), halved.getHeight(), null);
			g.dispose();
			bufferedImage = halved;
		} while (newSize != (isWidth ? currentWidth : currentHeight));

		return bufferedImage;
	}

	/**
	 * Width and height shrink independently; a side already at its target stays put. For 1000x800
	 * to 300x500, the passes give 500x500, then 300x500.
	 */
	public static BufferedImage progressiveDownscale(BufferedImage imgSrc, int newWidth, int newHeight) {
		int currentWidth = imgSrc.getWidth();
		int currentHeight = imgSrc.getHeight();
		if (newWidth >= currentWidth || newHeight >= currentHeight)
			throw new IllegalArgumentException("newWidth and newHeight cannot be greater than the image dimensions");
		else if (newWidth <= 0 || newHeight <= 0)
			throw new IllegalArgumentException("newWidth and newHeight must be greater than 0");
		BufferedImage bufferedImage = imgSrc;
		do {
			if (currentWidth > newWidth) {
				currentWidth /= 2;
				if (currentWidth < newWidth) {
					currentWidth = newWidth;
				}
			}

			if (currentHeight > newHeight) {
				currentHeight /= 2;
				if (currentHeight < newHeight) {
					currentHeight = newHeight;
				}
			}

			BufferedImage halved = createCompatibleImage(imgSrc, currentWidth, currentHeight);
			Graphics2D g = halved.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(bufferedImage, 0, 0, halved.getWidth(), halved.getHeight(), null);
			g.dispose();

			bufferedImage = halved;
		} while (currentWidth != newWidth || currentHeight != newHeight);

		return bufferedImage;
	}

	/**
	 * Paints an HTML JLabel, with a 5-pixel empty border and the font of
	 * RenderUtilities.normalTextRenderer, onto an image pre-filled with opaque white. The label
	 * has a size but no parent, which is all that painting it directly needs.
	 */
	public static BufferedImage renderTextToImage(String text, int width, int height) {
		JLabel label = new JLabel();
		label.setSize(new Dimension(width, height));
		label.setBorder(new EmptyBorder(5, 5, 5, 5));
		label.setBackground(new Color(255, 255, 255, 0));
		label.setOpaque(true);
		if (width < 0 || height < 0)
			throw new IllegalArgumentException("width and height must be greater than 0");

		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.setColor(new Color(255, 255, 255, 255));
		g2d.fillRect(0, 0, width, height);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Text not already starting with <html>, checked case-insensitively, is wrapped so Swing
		// renders its markup.
		text = text.toLowerCase().startsWith("<html>") ? (text) : ("<html>" + text + "</html>");
		label.setFont(RenderUtilities.normalTextRenderer.getFont());
		label.setText(text);
		label.paint(g2d);
		g2d.dispose();
		return bufferedImage;
	}

	/**
	 * A zero width or height returns a new empty array and ignores the one passed in. A supplied
	 * array must hold at least w*h ints, 6 for a 3x2 area. INT_ARGB and INT_RGB images are read
	 * straight from the raster; other types go through getRGB's conversion to default ARGB.
	 */
	public static int[] getPixels(BufferedImage image, int x, int y, int w, int h, int[] pixels) {
		if (w == 0 || h == 0) {
			return new int[0];
		}
		if (pixels == null) {
			pixels = new int[w * h];
		} else if (pixels.length < w * h) {
			throw new IllegalArgumentException("pixels array must have a length" + " >= w*h");
		}

		int imageType = image.getType();
		if (imageType == BufferedImage.TYPE_INT_ARGB || imageType == BufferedImage.TYPE_INT_RGB) {
			return (int[]) image.getRaster().getDataElements(x, y, w, h, pixels);
		} else {
			return image.getRGB(x, y, w, h, pixels, 0, w);
		}
	}

	/**
	 * A null array or a zero area does nothing. Otherwise the same array-length rule and type
	 * split as getPixels apply.
	 */
	public static void setPixels(BufferedImage image, int x, int y, int w, int h, int[] pixels) {
		if (pixels == null || w == 0 || h == 0) {
			return;
		} else if (pixels.length < w * h) {
			throw new IllegalArgumentException("pixels array must have a length" + " >= w*h");
		}

		int imageType = image.getType();
		if (imageType == BufferedImage.TYPE_INT_ARGB || imageType == BufferedImage.TYPE_INT_RGB) {
			image.getRaster().setDataElements(x, y, w, h, pixels);
		} else {
			image.setRGB(x, y, w, h, pixels, 0, w);
		}
	}

	/**
	 * Both branches return height divided by width: (200,100) gives 0.5 and (100,200) gives 2.0.
	 */
	public static double aspectRatio(final int width, final int height) {
		return width > height ? height / (double) width : height / (double) width;
	}

	/**
	 * Passing a size component as width and the matching bound as height makes each ratio
	 * bound/size. The smaller one is the uniform scale that fits size inside bounds; 400x300 in
	 * 200x200 gives min(0.5, 0.667) = 0.5. Null inputs give 1.
	 */
	public static double fitScale(final Dimension size, final Dimension bounds) {
		if (size == null || bounds == null)
			return 1;
		final double xRatio = aspectRatio(size.width, bounds.width);
		final double yRatio = aspectRatio(size.height, bounds.height);
		return Math.min(yRatio, xRatio);
	}

	public static void drawCenteredString(Graphics g, String text, Rectangle rect) {

		// Measures with the Graphics object's current font, so that font must be set before
		// calling. A 40-pixel-wide string in a rectangle at x=10 with width 100 starts at x=40.
		FontMetrics metrics = g.getFontMetrics();
		// Determine the X coordinate for the text
		int x = (int) (rect.getX() + (rect.width - metrics.stringWidth(text)) / 2f);
		// Determine the Y coordinate for the text: vertically centred, then moved down by the ascent to the baseline
		int y = (int) (rect.getY() + (rect.height - metrics.getHeight()) / 2f + metrics.getAscent());
		// Draw the String
		g.drawString(text, x, y);
	}

	/**
	 * Returns null for a missing file, a diagram that fails to load, or a size that truncates to
	 * 0. The background stays transparent because nothing fills it. An SVG render error is printed
	 * and the partly drawn image is still returned.
	 */
	public static BufferedImage renderSvg(File file) throws IOException {
		if (file == null || !file.exists()) {
			return null;
		}
		SVGDiagram svgDiagram = TextureManager.loadSVG(file);
		if (svgDiagram == null) {
			return null;
		}
		int width = (int) svgDiagram.getWidth();
		int height = (int) svgDiagram.getHeight();

		if (width == 0 || height == 0) {
			return null;
		}

		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.setColor(new Color(255, 255, 255, 255));
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		try {
			svgDiagram.render(g2d);
		} catch (SVGException e) {
			e.printStackTrace();
		}
		g2d.dispose();

		return bufferedImage;
	}

	/**
	 * Reads the file into a buffer sized by its length; the stream is closed in finally even if
	 * the read throws.
	 */
	public static BufferedImage loadTga(File file) throws IOException {
		byte[] buffer = new byte[(int) file.length()];
		BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
		try {
			bufferedInputStream.read(buffer);
		} finally {
			bufferedInputStream.close();
		}
		return decodeTga(buffer);
	}

	/**
	 * Maps signed bytes to 0..255: -1 becomes 255 and -128 becomes 128.
	 */
	private static int toUnsigned(byte value) {
		int number = (int) value;
		return number < 0 ? 256 + number : number;
	}

	/**
	 * Reads at the cursor and advances it. Reading past the end throws
	 * ArrayIndexOutOfBoundsException, which ensureAvailable is there to prevent.
	 */
	private static int nextUnsignedByte(byte[] buffer) {
		return toUnsigned(buffer[readPosition++]);
	}

	/**
	 * The sum is computed as a long, so a large count cannot wrap around. At position 18 in a
	 * 20-byte buffer, a request for 3 bytes throws.
	 */
	private static void ensureAvailable(byte[] buffer, long count) throws IOException {
		if (count < 0 || readPosition + count > buffer.length) {
			throw new IOException("Unexpected end of TGA data");
		}
	}

	/**
	 * Header bytes 12 to 15 hold the width and height, byte 16 the bits per pixel, and byte 2 the
	 * image type. Type 2 with 32 or 24 bits is read as raw pixels, and any other combination as
	 * 3-byte run-length packets. Pixel data is read from byte 18 on and placed in file order
	 * starting at the top-left; the descriptor byte is not consulted.
	 */
	private static BufferedImage decodeTga(byte[] buffer) throws IOException {
		readPosition = 0;
		ensureAvailable(buffer, 18);
		for (int i = 0; i < 12; i++) {
			nextUnsignedByte(buffer);
		}

		// Low byte first: bytes 0x20 and 0x03 give 32 + 3*256 = 800.
		int width = nextUnsignedByte(buffer) + (nextUnsignedByte(buffer) << 8); // Little Endian
		int height = nextUnsignedByte(buffer) + (nextUnsignedByte(buffer) << 8); // Little Endian

		nextUnsignedByte(buffer); // bits per pixel
		nextUnsignedByte(buffer); // image descriptor

		if (width == 0 || height == 0) {
			throw new IOException("Invalid TGA dimensions " + width + "x" + height);
		}
		// The size is checked before the pixel array is allocated. The product is a long so that
		// 65535x65535 cannot overflow. Raw data needs 4 or 3 bytes per pixel, while a 4-byte run
		// packet can yield up to 128 pixels. With 100 bytes left in RLE mode, at most 25*128 =
		// 3200 pixels are accepted.
		long pixelCount = (long) width * height;
		long available = buffer.length - readPosition;
		long maxPixels;
		if ((buffer[2] == 2) && (buffer[16] == 32)) {
			maxPixels = available / 4;
		} else if ((buffer[2] == 2) && (buffer[16] == 24)) {
			maxPixels = available / 3;
		} else {
			maxPixels = (available / 4) * 128;
		}
		if (pixelCount > maxPixels || pixelCount > Integer.MAX_VALUE) {
			throw new IOException("TGA data too short for " + width + "x" + height + " image");
		}

		int n = width * height;
		int[] pixels = new int[n];
		int count = 0;

		if ((buffer[2] == 2) && (buffer[16] == 32)) {
			// No per-pixel bounds check is needed here because the size check above already proved
			// there are enough bytes.
			while (n > 0) {
				int b0 = nextUnsignedByte(buffer);
				int b1 = nextUnsignedByte(buffer);
				int b2 = nextUnsignedByte(buffer);
				int b3 = nextUnsignedByte(buffer);

				// Stored as B, G, R, A and packed into ARGB.
				int argb = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;

				pixels[count++] = argb;

				n--;
			}
		} else if ((buffer[2] == 2) && (buffer[16] == 24)) {
			while (n > 0) {
				int r, g, b, a;

				// Stored as B, G, R; alpha is forced to opaque.
				b = nextUnsignedByte(buffer);
				g = nextUnsignedByte(buffer);
				r = nextUnsignedByte(buffer);
				a = 255;

				int argb = (a << 24) | (r << 16) | (g << 8) | b;
				pixels[count++] = argb;

				n--;
			}
		} else {
			while (n > 0) {
				int r, g, b, a;
				ensureAvailable(buffer, 1);
				int nextByte = nextUnsignedByte(buffer);

				// The high bit marks a run packet: its low 7 bits plus one give the repeat count
				// of a single BGR colour. Otherwise nextByte plus one literal pixels follow. For
				// example, 0x83 gives 4 copies of one pixel, and 0x02 gives 3 pixels spanning 9
				// bytes.
				boolean isRleChunk = (nextByte & 0x80) != 0;

				int chunkLen;
				if (isRleChunk) {
					chunkLen = nextByte & 0x7F;
					// A packet may not write past the declared pixel count.
					if (count + chunkLen + 1 > pixels.length) {
						throw new IOException("TGA run exceeds image size");
					}
					ensureAvailable(buffer, 3);

					b = nextUnsignedByte(buffer);
					g = nextUnsignedByte(buffer);
					r = nextUnsignedByte(buffer);
					a = 255;

					int argb = (a << 24) | (r << 16) | (g << 8) | b;

					for (int i = 0; i <= chunkLen; i++) {
						pixels[count++] = argb;
					}
				} else {
					chunkLen = nextByte;
					if (count + chunkLen + 1 > pixels.length) {
						throw new IOException("TGA run exceeds image size");
					}
					ensureAvailable(buffer, 3L * (chunkLen + 1));

					for (int i = 0; i <= chunkLen; i++) {
						b = nextUnsignedByte(buffer);
						g = nextUnsignedByte(buffer);
						r = nextUnsignedByte(buffer);
						a = 255;

						int argb = (a << 24) | (r << 16) | (g << 8) | b;

						pixels[count++] = argb;
					}
				}
				// Counts down by the number of pixels the packet produced.
				n -= chunkLen + 1;
			}
		}

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// Copies the packed pixels row by row, with the image width as the scanline stride.
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}
}
