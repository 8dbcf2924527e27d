/*
 * Holds GLSL vertex and fragment sources for canvas-style fills (solid colour, linear and radial
 * gradients, clamped or tiled images), for separable Gaussian blur passes and for a simple 3D
 * pass, together with a ShaderProgram subclass per effect whose load passes its source pair to the
 * inherited load. Every 2D vertex shader maps a transformed canvas point to clip space the same
 * way, and each fill fragment shader multiplies alpha by globalAlpha. The int fields other than
 * blurMode carry the names of the attributes and uniforms declared in their sources. The sources
 * are static and shared by all instances, and GaussianShader rewrites its fragment sources in
 * place before they are compiled.
 */
package org.dornenor.simphy.gfx;

import com.jogamp.opengl.GL2;

import java.util.Locale;

public class Shaders {
	static public final class SolidShader extends ShaderProgram{
		/**
		 * Each field name here matches a declaration in the solid sources; vpmvMatrix and
		 * dpiFactor are also declared there but have no field.
		 */
		public int vertex, canvasSize, color, globalAlpha;
		@Override
		public boolean load(GL2 gl){
			return super.load(gl, solidVertexSource, solidFragmentSource);
		}
	}
	static public class LinearGradientShader extends ShaderProgram{
		public int vertex, canvasSize, gradient, from, dir, len, globalAlpha;
		@Override
		public boolean load(GL2 gl){
			return super.load(gl, linearGradientVertexSource, linearGradientFragmentSource);
		}
	}
	static public class RadialGradientShader extends ShaderProgram{
		public int vertex, canvasSize, gradient, from, to, radFrom, radTo, globalAlpha;
		@Override
		public boolean load(GL2 gl){
			return super.load(gl, radialGradientVertexSource, radialGradientFragmentSource);
		}
	}
	static public class ImagePatternShader extends ShaderProgram{
		public int vertex, canvasSize, imageSize, image, repeat, uv, uv2, globalAlpha, imageTransform;
		@Override
		public boolean load(GL2 gl){
			return super.load(gl, imagePatternVertexSource, imagePatternFragmentSource);
		}
	}
	static public class ImageRepeatShader extends ShaderProgram{
		public int vertex, canvasSize, imageSize, image, repeat, uv, uv2, globalAlpha, imageTransform;
		@Override
		public boolean load(GL2 gl){
			return super.load(gl, imageRepeatVertexSource, imageRepeatFragmentSource);
		}
	}
	/**
	 * Chooses one of three fixed blur widths: mode 0, 1 or 2 selects 15, 63 or 127 taps, and its
	 * fragment source is expanded before loading.
	 */
	public static class GaussianShader extends ShaderProgram {
		public int vertex, texCoord, canvasSize, kernelScale, image, kernel;
		/**
		 * Only 0, 1 and 2 are handled; for any other value init changes nothing and load returns
		 * false without calling the inherited load.
		 */
		public int blurMode = 0;
		public GaussianShader(int id){
			blurMode = id;
		}
		@Override
		public boolean load(GL2 gl){
			// The _SUM_ placeholder has to be expanded before the source is passed on, because the
			// raw text is not valid GLSL. Only the first call finds the placeholder, so later
			// loads reuse the already expanded static string.
			init();
			switch(blurMode){
			case 0:
				return super.load(gl, gaussianBlurVertexSource0, gaussianBlur15FragmentSource);
			case 1:
				return super.load(gl, gaussianBlurVertexSource1, gaussianBlur63FragmentSource);
			case 2:
				return super.load(gl, gaussianBlurVertexSource2, gaussianBlur127FragmentSource);
			}
			return false;
		}
		// expands the _SUM_ placeholder of the fragment source used by the current blur mode
		protected void init() {
			// One statement per tap: the texel at an offset scaled by kernelScale, weighted by the
			// matching kernel entry.
			String repl = "\tcolor += texture2D(image, v_texCoord + vec2(%.1f * kernelScale.x, %.1f * kernelScale.y)) * kernel[%d];\n";
			switch(blurMode){
			case 0:
				StringBuilder builder3 = new StringBuilder();
				for (int i = 0; i < 15; i++) {
					// Offsets are centred on the middle tap. With 15 taps, i = 0 gives -7.0 with
					// kernel[0] and i = 14 gives 7.0 with kernel[14].
					float i_offset = i - 7;
					// Locale.ROOT keeps a dot as the decimal separator. A locale that uses a comma
					// would produce "-7,0", which GLSL cannot parse.
					builder3.append(String.format(Locale.ROOT, repl, i_offset, i_offset, i));
				}
				// This assigns to the shared static field, so the expansion is visible to every
				// GaussianShader using this mode.
				gaussianBlur15FragmentSource = gaussianBlur15FragmentSource.replace("_SUM_",
						builder3.toString());
				break;
			case 1:
				StringBuilder builder1 = new StringBuilder();
				for (int i = 0; i < 63; i++) {
					float i_offset = i - 31;
					builder1.append(String.format(Locale.ROOT, repl, i_offset, i_offset, i));
				}
				gaussianBlur63FragmentSource = gaussianBlur63FragmentSource.replace("_SUM_",
						builder1.toString());
				break;
			case 2:
				StringBuilder builder2 = new StringBuilder();
				for (int i = 0; i < 127; i++) {
					float i_offset = i - 63;
					builder2.append(String.format(Locale.ROOT, repl, i_offset, i_offset, i));
				}
				gaussianBlur127FragmentSource = gaussianBlur127FragmentSource.replace("_SUM_",
						builder2.toString());
				break;
			}

		}
		/**
		 * Fills m with unnormalized Gaussian weights at integer distances from the middle index.
		 * The entries do not sum exactly to 1 over a finite array, so pass the result to
		 * normalizeKernel before using it.
		 */
		public static void gaussianKernel(double sigma, float[] m) {
			double r, s = 2.0 * sigma * sigma;

			// normalization factor of the Gaussian
			double norm = 1.0 / Math.sqrt(2.0 * Math.PI * (sigma * sigma));
			// For an odd length the offsets are symmetric, for example 15 gives -7..7, matching
			// the tap layout in init. For an even length such as 4 the offsets run -2..1.
			int center = m.length / 2;
			for (int x = 0; x < m.length; x++) {
				double dx = x - center;
				double dxSquared = dx * dx;
				// Example with sigma 1: the centre gets 1/sqrt(2π) ≈ 0.3989 and its neighbours get
				// 0.3989·e^-0.5 ≈ 0.2420.
				r = norm * Math.pow(Math.E, -dxSquared / s);
				m[x] = (float) r;
			}
		}
		/**
		 * Scales the kernel in place so its entries sum to 1.
		 */
		public static void normalizeKernel(float[] kernel) {
			float n = 0;
			// sum normalization
			for (float x : kernel)
				n += x;
			// If the entries sum to zero, n becomes Infinity and each zero entry then turns into
			// NaN. An empty array is left unchanged.
			n = 1.0f / n;
			for (int i = 0; i < kernel.length; i++) {
				kernel[i] *= n;
			}
		}
	}
	/**
	 * Places vertices with ViewProjection·WorldMatrix and shades them by their x coordinate added
	 * to a mid-grey.
	 */
	public static class ThreeDeeShader extends ShaderProgram{
		public int vPosition, ViewProjection, WorldMatrix, Color;
		@Override
		public boolean load(GL2 gl) {
			return super.load(gl, threeDeeVertexSource, threeDeeFragmentSource);
		}
		
	}
	/**
	 * Clip position is (vpmvMatrix·vertex)·dpiFactor·2/canvasSize − 1, with y negated so canvas y
	 * grows downward. Example: canvasSize 800×600, dpiFactor 1, point (400,150) gives glp (0,−0.5)
	 * and gl_Position (0,0.5).
	 */
	static String solidVertexSource = "attribute vec2 vertex;\n" + "uniform vec2 canvasSize;\n"
			+ "uniform mat4 vpmvMatrix;\n" + "uniform float dpiFactor;\n" + "void main() {\n"
			+ "\t  vec2 v_cp = (vpmvMatrix*vec4(vertex.x,vertex.y,0,1)).xy;\n"
			+ "\t  vec2 glp = v_cp *dpiFactor* 2.0 / canvasSize - 1.0;\n"
			+ "    gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "}\n";
	static String solidFragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "uniform vec4 color;\n" + "uniform float globalAlpha;\n" + "void main() {\n"
			+ "\tvec4 col = color;\n" + "\tcol.a *= globalAlpha;\n" + "   gl_FragColor = col;\n" + "}\n";

	static String linearGradientVertexSource = "attribute vec2 vertex;\n" + "uniform vec2 canvasSize;\n"
			+ "uniform mat4 vpmvMatrix;\n" + "uniform float dpiFactor;\n" + "varying vec2 v_cp;\n"
			+ "void main() {\n" + "\tv_cp = (vpmvMatrix*vec4(vertex.x,vertex.y,0,1)).xy;\n"
			+ "\tvec2 glp = v_cp * dpiFactor*2.0 / canvasSize - 1.0;\n"
			+ "   gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "}\n";
	/**
	 * The gradient coordinate is the projection of the pixel offset from 'from' onto dir, divided
	 * by len and clamped to 0..1. Example: from (0,0), dir (1,0), len 200 and a pixel at x=50
	 * gives r = 0.25.
	 */
	static String linearGradientFragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "varying vec2 v_cp;\n" + "uniform sampler2D gradient;\n" + "uniform vec2 from, dir;\n"
			+ "uniform float len;\n" + "uniform float globalAlpha;\n" + "void main() {\n"
			+ "\tvec2 v = v_cp - from;\n" + "\tfloat r = dot(v, dir) / len;\n" + "\tr = clamp(r, 0.0, 1.0);\n"
			+ "\tvec4 col = texture2D(gradient, vec2(r, 0.0));\n" + "\tcol.a *= globalAlpha;\n"
			+ "    gl_FragColor = col;\n" + "}\n";

	static String radialGradientVertexSource = "attribute vec2 vertex;\n" + "uniform vec2 canvasSize;\n"
			+ "uniform mat4 vpmvMatrix;\n" + "uniform float dpiFactor;\n" + "varying vec2 v_cp;\n"
			+ "void main() {\n" + "\tv_cp = (vpmvMatrix*vec4(vertex.x,vertex.y,0,1)).xy;\n"
			+ "\tvec2 glp = v_cp * dpiFactor*2.0 / canvasSize - 1.0;\n"
			+ "   gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "}\n";
	/**
	 * Solves o²·c − 2o·b + (|p−from|² − radFrom²) = 0 for the circle whose centre is from +
	 * o·(to−from) and whose radius is radFrom + o·(radTo−radFrom), passing through pixel p. o_b is
	 * b, o_c is |to−from|² − (radTo−radFrom)², and o_a is the square root of the discriminant. The
	 * larger root is used. isNaN holds only when every comparison fails, so pixels with no real
	 * root are drawn transparent.
	 */
	static String radialGradientFragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "varying vec2 v_cp;\n" + "uniform sampler2D gradient;\n" + "uniform vec2 from, to;\n"
			+ "uniform float radFrom, radTo;\n" + "uniform float globalAlpha;\n"
			+ "bool isNaN(float v) {\n" + "  return v < 0.0 || 0.0 < v || v == 0.0 ? false : true;\n" + "}\n"
			+ "void main() {\n" + "float o_a = 0.5 * sqrt(\n"
			+ "\t\tpow(-2.0*from.x*from.x+2.0*from.x*to.x+2.0*from.x*v_cp.x-2.0*to.x*v_cp.x-2.0*from.y*from.y+2.0*from.y*to.y+2.0*from.y*v_cp.y-2.0*to.y*v_cp.y+2.0*radFrom*radFrom-2.0*radFrom*radTo, 2.0)\n"
			+ "\t\t-4.0*(from.x*from.x-2.0*from.x*v_cp.x+v_cp.x*v_cp.x+from.y*from.y-2.0*from.y*v_cp.y+v_cp.y*v_cp.y-radFrom*radFrom)\n"
			+ "\t\t*(from.x*from.x-2.0*from.x*to.x+to.x*to.x+from.y*from.y-2.0*from.y*to.y+to.y*to.y-radFrom*radFrom+2.0*radFrom*radTo-radTo*radTo)\n"
			+ "\t);\n"
			+ "\tfloat o_b = (from.x*from.x-from.x*to.x-from.x*v_cp.x+to.x*v_cp.x+from.y*from.y-from.y*to.y-from.y*v_cp.y+to.y*v_cp.y-radFrom*radFrom+radFrom*radTo);\n"
			+ "\tfloat o_c = (from.x*from.x-2.0*from.x*to.x+to.x*to.x+from.y*from.y-2.0*from.y*to.y+to.y*to.y-radFrom*radFrom+2.0*radFrom*radTo-radTo*radTo);\n"
			+ "\tfloat o1 = (-o_a + o_b) / o_c;\n" + "\tfloat o2 = (o_a + o_b) / o_c;\n"
			+ "\tif (isNaN(o1) && isNaN(o2)) {\n" + "\t\tgl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n"
			+ "\t\treturn;\n" + "\t}\n" + "\tfloat o = max(o1, o2);\n"
			+ "\t//float r = radFrom + o * (radTo - radFrom);\n" + "\tvec4 col = texture2D(gradient, vec2(o, 0.0));\n"
			+ "\tcol.a *= globalAlpha;\n" + "   gl_FragColor = col;\n" + "}\n";

	static String imagePatternVertexSource = "attribute vec2 vertex;\n" + "uniform vec2 canvasSize;\n"
			+ "uniform mat4 vpmvMatrix;\n" + "uniform float dpiFactor;\n" + "varying vec2 v_cp;\n"
			+ "void main() {\n" + "\t  v_cp = (vpmvMatrix*vec4(vertex.x,vertex.y,0,1)).xy;\n"
			+ "\t  vec2 glp = v_cp * dpiFactor*2.0 / canvasSize - 1.0;\n"
			+ "   gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "}\n";
	/**
	 * Multiplies by imageTransform on the right, wraps the image-space point to 0..1, flips y and
	 * maps it into the uv..uv2 sub-rectangle. Outside 0..imageSize the colour is scaled by
	 * repeat.x or repeat.y, so 0 clears it and 1 tiles it. Example: imageSize (100,100) and tfpt
	 * (250,30) sample at (0.5,0.7) scaled by repeat.x.
	 */
	static String imagePatternFragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "varying vec2 v_cp;\n" + "uniform vec2 imageSize;\n" + "uniform sampler2D image;\n"
			+ "uniform mat4 imageTransform;\n" + "uniform vec2 repeat;\n"
			+ "uniform vec2 uv;\n" + "uniform vec2 uv2;\n" + "uniform float globalAlpha;\n" + "void main() {\n"
			+ "\t\tvec4 tfpt = vec4(v_cp,0, 1.0)* imageTransform;\n"
			+ "\t\tvec2 imgpt = tfpt.xy / imageSize;\n" + "\t\timgpt=mod(imgpt, 1.0);\n"
			+ "\t\timgpt.y=1.0-imgpt.y;\n" + "\t\timgpt=uv+imgpt*(uv2-uv);\n"
			+ "\t\tvec4 col = texture2D(image, mod(imgpt, 1.0));\n" + "\t\tif (tfpt.x < 0.0 || tfpt.x >imageSize.x) {\n"
			+ "\t\t\tcol *= repeat.x;\n" + "\t\t}\n" + "\t\tif (tfpt.y < 0.0 || tfpt.y > imageSize.y) {\n"
			+ "\t\t\tcol *= repeat.y;\n" + "\t\t}\n" + "\t\tcol.a *= globalAlpha;\n"
			+ "     gl_FragColor = col;\n" + "}\n";

	static String imageRepeatVertexSource = "attribute vec2 vertex;\n" + "uniform vec2 canvasSize;\n"
			+ "uniform mat4 vpmvMatrix;\n" + "uniform float dpiFactor;\n" + "varying vec2 v_cp;\n"
			+ "void main() {\n" + "\t  v_cp = (vpmvMatrix*vec4(vertex.x,vertex.y,0,1)).xy;\n"
			+ "\t  vec2 glp = v_cp * dpiFactor*2.0 / canvasSize - 1.0;\n"
			+ "   gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "}\n";
	/**
	 * Same as the pattern shader except that imgpt.y is not flipped.
	 */
	static String imageRepeatFragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "varying vec2 v_cp;\n" + "uniform vec2 imageSize;\n" + "uniform sampler2D image;\n"
			+ "uniform mat4 imageTransform;\n" + "uniform vec2 repeat;\n"
			+ "uniform vec2 uv;\n" + "uniform vec2 uv2;\n" + "uniform float globalAlpha;\n" + "void main() {\n"
			+ "\t\tvec4 tfpt = vec4(v_cp, 0, 1.0)* imageTransform;\n"
			+ "\t\tvec2 imgpt = tfpt.xy / imageSize;\n" + "\t\timgpt=mod(imgpt, 1.0);\n"
			+ "\t\timgpt=uv+imgpt*(uv2-uv);\n" + "\t\tvec4 col = texture2D(image, mod(imgpt, 1.0));\n"
			+ "\t\tif (tfpt.x < 0.0 || tfpt.x >imageSize.x) {\n" + "\t\t\tcol *= repeat.x;\n"
			+ "\t\t}\n" + "\t\tif (tfpt.y < 0.0 || tfpt.y > imageSize.y) {\n" + "\t\t\tcol *= repeat.y;\n"
			+ "\t\t}\n" + "\t\tcol.a *= globalAlpha;\n" + "     gl_FragColor = col;\n" + "}\n";

	/**
	 * Blur vertices are used directly as canvas points without vpmvMatrix, and texCoord passes
	 * through unchanged to the fragment stage.
	 */
	static String gaussianBlurVertexSource0 = "attribute vec2 vertex, texCoord;\n"
			+ "uniform vec2 canvasSize;\n" + "varying vec2 v_texCoord;\n" + "uniform float dpiFactor;\n"
			+ "void main() {\n" + "v_texCoord = texCoord;\n"
			+ "vec2 glp = vertex * dpiFactor*2.0 / canvasSize - 1.0;\n"
			+ "gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "};\n";
	/**
	 * _SUM_ is replaced by init with 15 weighted texture reads, one per kernel entry.
	 */
	static String gaussianBlur15FragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "varying vec2 v_texCoord;\n" + "uniform vec2 kernelScale;\n" + "uniform sampler2D image;\n"
			+ "uniform float kernel[15];\n" + "void main() {\n" + "\tvec4 color = vec4(0.0, 0.0, 0.0, 0.0);\n"
			+ "_SUM_\n" + "   gl_FragColor = color;\n" + "}\n";

	static String gaussianBlurVertexSource1 = "attribute vec2 vertex, texCoord;\n"
			+ "uniform vec2 canvasSize;\n" + "varying vec2 v_texCoord;\n" + "uniform float dpiFactor;\n"
			+ "void main() {\n" + "\tv_texCoord = texCoord;\n"
			+ "\t  vec2 glp = vertex * dpiFactor*2.0 / canvasSize - 1.0;\n"
			+ "    gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "}\n";
	static String gaussianBlur63FragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "varying vec2 v_texCoord;\n" + "uniform vec2 kernelScale;\n" + "uniform sampler2D image;\n"
			+ "uniform float kernel[63];\n" + "void main() {\n" + "\tvec4 color = vec4(0.0, 0.0, 0.0, 0.0);\n"
			+ "_SUM_\n" + "    gl_FragColor = color;\n" + "}\n";

	static String gaussianBlurVertexSource2 = "attribute vec2 vertex, texCoord;\n"
			+ "uniform vec2 canvasSize;\n" + "varying vec2 v_texCoord;\n" + "uniform float dpiFactor;\n"
			+ "void main() {\n" + "\tv_texCoord = texCoord;\n"
			+ "\tvec2 glp = vertex * dpiFactor*2.0 / canvasSize - 1.0;\n"
			+ "    gl_Position = vec4(glp.x, -glp.y, 0.0, 1.0);\n" + "}\n";
	static String gaussianBlur127FragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "varying vec2 v_texCoord;\n" + "uniform vec2 kernelScale;\n" + "uniform float dpiFactor;\n"
			+ "uniform sampler2D image;\n" + "uniform float kernel[127];\n" + "void main() {\n"
			+ "\tvec4 color = vec4(0.0, 0.0, 0.0, 0.0);\n" + "_SUM_\n" + "    gl_FragColor = color;\n" + "}\n";
	static String threeDeeVertexSource = "attribute  vec4 vPosition;\n" + "uniform mat4 ViewProjection;\n"
			+ "uniform mat4 WorldMatrix;\n" + "varying float factor;\n" + "void main()\n" + "{\n"
			+ "\tfactor = vPosition.x;\n"
			+ "\tgl_Position = ViewProjection * WorldMatrix * vPosition;\n" + "}\n";
	/**
	 * The output is Color·factor plus (0.5,0.5,0.5,1), so a vertex at x = 0 is plain mid-grey.
	 */
	static String threeDeeFragmentSource = "#ifdef GL_ES\n" + "precision mediump float;\n" + "#endif\n"
			+ "uniform vec4 Color;\n" + "varying float factor;\n" + "void main()\n" + "{\n"
			+ "\tvec4 m = vec4(0.5,0.5,0.5,1.0);\n"
			+ "\tgl_FragColor = Color*factor+m;\n" + "}\n";
}
