/*
 * Compiles OpenGL ES 2.0 shader passes and draws them, optionally through an offscreen
 * framebuffer. init builds a default pass-through program and enables vertex attribute arrays 0
 * and 1. loadPass turns a "shader" XML element into a ShaderPass on the PassContext, with its
 * program, optional framebuffer, history texture ring and extra asset textures. Each frame,
 * bindPass selects the program and rotates the history ring, then render sets vertex pointers; for
 * a pass with a framebuffer, render draws into it and leaves the default program and the
 * framebuffer texture bound for the caller's draw. Vertices are four floats (x, y, u, v) with a
 * 16-byte stride.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.w3c.dom.Element;

public final class GlPassLoader implements Pipeline {
	public int program;
	public int vertexShader;
	public ShaderPass currentPass;

	/**
	 * Static, so shared by every instance: render stores the viewport's x, y, width and height
	 * here before drawing offscreen and restores them afterwards.
	 */
	public static final int[] savedViewport = new int[4];

	/**
	 * Returns the shader handle, or 0 if creation or compilation fails; a shader that fails to
	 * compile is deleted after its info log is written.
	 */
	public static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if(shader == 0) return 0;
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if(status[0] == GLES20.GL_FALSE) {
			Log.e("myboy", "Could not compile shader:\n" + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}

	/**
	 * The attribute bindings take effect at link time and fix aPosition at index 0 and aTexCoord
	 * at index 1, the indexes init enables and render points at. On failure the program is deleted
	 * and 0 returned, but the shaders are left to the caller, which loadPass deletes.
	 */
	public static int linkProgram(int vertexShader, int fragmentShader) {
		int program = GLES20.glCreateProgram();
		if(program == 0) return 0;
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glBindAttribLocation(program, 0, "aPosition");
		GLES20.glBindAttribLocation(program, 1, "aTexCoord");
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if(status[0] != GLES20.GL_TRUE) {
			Log.e("myboy", "Could not link program:\n" + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		return program;
	}

	/**
	 * Decodes the stream unscaled as ARGB_8888 and uploads it to a new texture on the given unit.
	 * If decoding fails, it returns without creating a texture. The active unit is left at unit,
	 * so callers must switch back to unit 0.
	 */
	public static void loadTexture(InputStream in, int unit, int filter) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		if(bitmap == null) return;
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Example: "50%" with source 320 gives 50 / 100 * 320 = 160, and "256" gives 256. A null or
	 * unparsable value gives 0, which loadPass treats as no framebuffer.
	 */
	public static int parseScale(String value, float source) {
		int target = 0;
		if(value != null) {
			try {
				if(value.endsWith("%")) {
					target = Integer.parseInt(value.substring(0, value.length() - 1));
					target = (int)(target / 100.f * source);
				} else target = Integer.parseInt(value);
			} catch(NumberFormatException ignored) {}
		}
		return target;
	}

	@Override
	public void init() {
		// Positions are passed through unchanged, so quad coordinates must already be in clip
		// space.
		String vertexSource = "attribute vec2 aPosition;\n" +
							 "attribute vec2 aTexCoord;\n" +
							 "varying vec2 vTexCoord;\n" +
							 "void main() {\n" +
								 "gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
							 	"vTexCoord = aTexCoord;\n" +
							 "}\n";
		String fragmentSource = "precision mediump float;\n" +
								"uniform sampler2D rubyTexture;\n" +
								"varying vec2 vTexCoord;\n" +
								"void main() {\n" +
									"gl_FragColor = texture2D(rubyTexture, vTexCoord);\n" +
								"}\n";
		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		program = linkProgram(vertexShader, fragmentShader);
		// Enabled once here; render only resets the pointers each frame.
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
	}

	@Override
	public void render(BufferHandle buffer) {
		// The texture coordinate sits 8 bytes into each 16-byte vertex and is read from whatever
		// array buffer the caller has bound.
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
		if(currentPass != null) {
			ShaderPass sh = currentPass;
			// Uses the pass program that bindPass made current.
			if(sh.outputSizeLocation != -1) GLES20.glUniform2f(sh.outputSizeLocation, buffer.outputWidth, buffer.outputHeight);
			if(sh.framebuffer != 0) {
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sh.framebuffer);
				GLES20.glViewport(0, 0, sh.outputWidth, sh.outputHeight);
				// Draws the pass's own full-screen quad into the framebuffer at the pass's output
				// size.
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sh.vertexBuffer);
				GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
				// bindPass left unit 0 active, so the framebuffer texture replaces the input on
				// unit 0 for the default program's draw. The caller's vertex buffer is rebound so
				// the pointers below refer to it again.
				GLES20.glUseProgram(program);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sh.framebufferTexture);
				GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.vertexBuffer);
			}
		}
		// Set last so the position pointer always refers to the buffer bound at this point.
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
	}

	@Override
	public void bindPass(PassContext context) {
		// A context with no pass falls back to the default program from init.
		currentPass = context.shaderPass;
		if(currentPass == null) {
			GLES20.glUseProgram(program);
		} else {
			ShaderPass sh = currentPass;
			GLES20.glUseProgram(sh.program);
			if(sh.historyTextures != null) {
				// Bind earlier frames to units 1..n, newest first, then advance the ring
				int unit = GLES20.GL_TEXTURE0;
				// Example: with four slots and historyIndex 2, i visits 1, 0 and 3 and stops at 2,
				// binding those slots to units 1, 2 and 3. Slot 2 becomes the context's texture
				// and the index moves to 3.
				for(int i = sh.historyIndex - 1;; --i) {
					if(i < 0) i = sh.historyTextures.length - 1;
					if(i == sh.historyIndex) break;
					GLES20.glActiveTexture(++unit);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sh.historyTextures[i]);
				}
				// Restored so later texture binds act on unit 0.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				context.texture = sh.historyTextures[sh.historyIndex];
				if(++sh.historyIndex >= sh.historyTextures.length) sh.historyIndex = 0;
			}
		}
	}

	/**
	 * Returns false if the element is not "shader", has no fragment child, or fails to compile or
	 * link, deleting any shaders it created but never the shared default vertex shader.
	 * renderContext must be a PassContext, and init must run first. On success the new program
	 * stays current.
	 */
	public boolean loadPass(RenderContext renderContext, Element element, AssetManager assetManager) {
		if(!"shader".equals(element.getTagName())) return false;
		Element el = (Element)element.getElementsByTagName("fragment").item(0);
		if(el == null) return false;
		int vertexShader = this.vertexShader;
		Element vertexElement = (Element)element.getElementsByTagName("vertex").item(0);
		if(vertexElement != null) {
			vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexElement.getTextContent());
			if(vertexShader == 0) return false;
		}
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, el.getTextContent());
		if(fragmentShader == 0) {
			if(vertexShader != this.vertexShader) GLES20.glDeleteShader(vertexShader);
			return false;
		}
		int program = linkProgram(vertexShader, fragmentShader);
		if(program == 0) {
			if(vertexShader != this.vertexShader) GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			return false;
		}
		PassContext context = (PassContext)renderContext;
		// An explicit filter is applied at once to the context's texture; otherwise the context's
		// filter is used. The chosen filter is also used for the history and extra textures.
		int filter = 0;
		String filterAttr = el.getAttribute("filter");
		if("nearest".equals(filterAttr)) filter = GLES20.GL_NEAREST;
		else if("linear".equals(filterAttr)) filter = GLES20.GL_LINEAR;
		if(filter == 0) filter = context.filter;
		else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, context.texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		}
		int textureSize = GLES20.glGetUniformLocation(program, "rubyTextureSize");
		int inputSize = GLES20.glGetUniformLocation(program, "rubyInputSize");
		// The program must be current for glUniform2f; the texture and input sizes are fixed for
		// the pass, so they are set only once.
		GLES20.glUseProgram(program);
		if(textureSize != -1) GLES20.glUniform2f(textureSize, context.textureWidth, context.textureHeight);
		if(inputSize != -1) GLES20.glUniform2f(inputSize, context.inputWidth, context.inputHeight);
		ShaderPass sh = new ShaderPass();
		context.shaderPass = sh;
		sh.program = program;
		sh.outputSizeLocation = GLES20.glGetUniformLocation(program, "rubyOutputSize");
		sh.outputWidth = parseScale(el.getAttribute("output_width"), context.inputWidth);
		sh.outputHeight = parseScale(el.getAttribute("output_height"), context.inputHeight);
		// A framebuffer is made only when both sizes are non-zero; e.g. output_width="200%" with
		// input width 160 gives 320.
		if(sh.outputWidth != 0 && sh.outputHeight != 0) {
			int[] buffers = new int[1];
			GLES20.glGenFramebuffers(1, buffers, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sh.framebuffer = buffers[0]);
			GLES20.glGenTextures(1, buffers, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sh.framebufferTexture = buffers[0]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, sh.outputWidth, sh.outputHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, sh.framebufferTexture, 0);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, context.filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, context.filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			// Triangle-strip order, one row per vertex as x, y, u, v, with v rising from 0 at the
			// bottom to 1 at the top.
			float[] vertices = {-1, 1, 0, 1,
					1, 1, 1, 1,
					-1, -1, 0, 0,
					1, -1, 1, 0};
			// Four bytes per float gives a 64-byte buffer; a direct, native-order buffer is needed
			// for glBufferData.
			FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			buffer.put(vertices).position(0);
			GLES20.glGenBuffers(1, buffers, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sh.vertexBuffer = buffers[0]);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, buffer, GLES20.GL_STATIC_DRAW);
		}
		// A missing or non-numeric history attribute leaves 0.
		int maxFrames = 0;
		try {
			maxFrames = Integer.parseInt(el.getAttribute("history"));
		} catch(NumberFormatException ignored) {}
		if(maxFrames > 0) {
			int frames = GLES20.glGetUniformLocation(sh.program, "historyTexture");
			if(frames != -1) {
				// The historyTexture samplers read units 1..maxFrames, the units that bindPass
				// binds the ring to.
				int[] units = new int[maxFrames];
				for(int i = 0; i < maxFrames; ++i) units[i] = i + 1;
				GLES20.glUniform1iv(frames, maxFrames, units, 0);
				// The ring has maxFrames + 1 slots: slot 0 is the context's current texture and
				// the rest are new. For example, history="2" gives {context.texture, t1, t2}.
				units = new int[maxFrames + 1];
				units[0] = context.texture;
				GLES20.glGenTextures(maxFrames, units, 1);
				// Null data leaves the new textures undefined when the texture and input sizes
				// match; otherwise they start zero-filled at the full texture size.
				ShortBuffer rgb565 = (context.textureWidth == context.inputWidth && context.textureHeight == context.inputHeight) ? null :
						ShortBuffer.wrap(new short[context.textureWidth * context.textureHeight]);
				// Starts at 1 so the context's own texture is not redefined.
				for(int i = 1; i < units.length; ++i) {
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, units[i]);
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, context.textureWidth, context.textureHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, rgb565);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
				}
				// The ring exists only if the shader declares historyTexture; otherwise bindPass
				// skips history.
				sh.historyTextures = units;
			}
		}
		// Names are read as texture0, texture1 and so on until the first gap.
		int maxTextures = 0;
		for(;;) {
			String name = el.getAttribute("texture" + maxTextures);
			if(name.length() == 0) break;
			try {
				InputStream in = assetManager.open(name);
				// Extra textures follow the history units: with history="2", texture0 goes to unit
				// 3. The loop stops at a missing (empty) name or an asset that cannot be opened.
				loadTexture(in, (maxFrames + 1) + maxTextures, filter);
				in.close();
			} catch(IOException ex) {
				ex.printStackTrace();
				break;
			}
			++maxTextures;
		}
		if(maxTextures > 0) {
			int textures = GLES20.glGetUniformLocation(sh.program, "textures");
			if(textures != -1) {
				int[] units = new int[maxTextures];
				// The unit offset counts maxFrames even when no history ring was created, so it
				// matches the units loadTexture used.
				for(int i = 0; i < maxTextures; ++i) units[i] = (maxFrames + 1) + i;
				GLES20.glUniform1iv(textures, maxTextures, units, 0);
			}
			// loadTexture left the active unit at the last extra texture.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		}
		return true;
	}
}
