/*
 * Checks whether captured quads draw only fully opaque or near-transparent texels, returning the
 * first reason one fails or null. check reads each quad's vertex alpha and UV bounds, then looks
 * up the bound texture. Atlas textures go through a lazily built grid of sprites, each sprite's
 * image tested once. Other textures are read back from the GPU into a cached per-texture alpha
 * mask. textureChanged queues textures, and sweep drains that queue and, every 64th frame, drops
 * masks whose locations now resolve elsewhere, returning the locations that must be rechecked;
 * clear empties every cache.
 */
package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.mixin.client.StatueBakeAtlasAccessor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

public final class StatueBakeAlpha {

	/**
	 * Alpha channel of one read-back texture, one byte per texel in row-major order; alpha stays
	 * null when readback failed, and locs lists every resource location checked against this
	 * texture so sweep can report them when the mask is dropped.
	 */
	private static final class Mask {
		byte[] alpha;
		int w;
		int h;
		boolean anyFractional;
		final List<ResourceLocation> locs = new ArrayList<>(1);
	}

	/**
	 * Readback size cap; at four bytes per texel a texture at the limit needs a 16 MiB buffer.
	 */
	private static final int MAX_TEXELS = 4 * 1024 * 1024;
	/**
	 * Statistics counters, only incremented in this class.
	 */
	static long readbacks;
	static long readbackFailures;
	static long quadsChecked;

	/**
	 * A concurrent queue lets textureChanged be called apart from the render-side sweep; hasMasks
	 * lets it skip queueing while no mask is cached.
	 */
	private static final ConcurrentLinkedQueue<AbstractTexture> CHANGED = new ConcurrentLinkedQueue<>();
	private static volatile boolean hasMasks;

	public static void textureChanged(AbstractTexture t) {
		if (hasMasks && t != null) CHANGED.add(t);
	}

	/**
	 * Returns null when nothing was dropped, otherwise the locations of every dropped mask.
	 */
	static Set<ResourceLocation> sweep(int frame) {
		Set<ResourceLocation> dirty = null;
		for (AbstractTexture t; (t = CHANGED.poll()) != null; ) {
			Mask m = MASKS.remove(t);
			if (m != null) {
				StatueBake.statMaskDrops++;
				if (dirty == null) dirty = new HashSet<>();
				dirty.addAll(m.locs);
			}
		}
		// The full stale scan runs on frames that are multiples of 64, e.g. frame 128 but not 129.
		if ((frame & 63) == 0 && !MASKS.isEmpty()) {
			TextureManager tm = Minecraft.getInstance().getTextureManager();
			AbstractTexture missing = MissingTextureAtlasSprite.getTexture();
			Iterator<Map.Entry<AbstractTexture, Mask>> it = MASKS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<AbstractTexture, Mask> e = it.next();
				boolean stale = false;
				for (ResourceLocation l : e.getValue().locs) {
					// A mask is stale once any one of its locations resolves to a different
					// texture object, including the missing texture.
					if (tm.getTexture(l, missing) != e.getKey()) { stale = true; }
				}
				if (stale) {
					StatueBake.statMaskDrops++;
					if (dirty == null) dirty = new HashSet<>();
					dirty.addAll(e.getValue().locs);
					it.remove();
				}
			}
		}
		// Recomputed after the drops so textureChanged stops queueing once the map is empty.
		hasMasks = !MASKS.isEmpty();
		return dirty;
	}

	/**
	 * Keyed by identity, so a reloaded texture object never reuses an old mask.
	 */
	private static final IdentityHashMap<AbstractTexture, Mask> MASKS = new IdentityHashMap<>();

	/**
	 * Cached per sprite contents: true when every pixel of the sprite's image passes binary.
	 */
	private static final IdentityHashMap<SpriteContents, Boolean> SPRITES = new IdentityHashMap<>();

	private static final IdentityHashMap<TextureAtlas, AtlasIndex> ATLASES = new IdentityHashMap<>();

	private StatueBakeAlpha() {}

	/**
	 * Drops all caches; the next check re-reads textures and rebuilds atlas indexes.
	 */
	static void clear() {
		MASKS.clear();
		CHANGED.clear();
		hasMasks = false;
		SPRITES.clear();
		ATLASES.clear();
	}

	/**
	 * Alpha counts as binary when at most 25 or exactly 255; e.g. 0 and 255 pass, 128 fails.
	 */
	private static boolean binary(int a) { return a <= 25 || a == 255; }

	static String check(StatueBakeTypes.Info info, byte[] data, int vertices, VertexFormat format) {
		return check(info, data, vertices, format, null);
	}

	/**
	 * Without unsafe the first failing quad ends the check; with it, every failing quad's entry
	 * (index = first vertex / 4) is set and the first reason found is still returned.
	 */
	static String check(StatueBakeTypes.Info info, byte[] data, int vertices, VertexFormat format, boolean[] unsafe) {
		String r = check0(info, data, vertices, format, unsafe);
		// Failures that are not tied to a quad, such as "format" or "readback", set no flag, so
		// all quads are marked.
		if (r != null && unsafe != null && !anyFlag(unsafe)) Arrays.fill(unsafe, true);
		return r;
	}

	private static boolean anyFlag(boolean[] f) {
		for (boolean b : f) if (b) return true;
		return false;
	}

	private static String flag(boolean[] unsafe, int q, String why, String first) {
		if (unsafe != null) unsafe[q >> 2] = true;
		return first != null ? first : why;
	}

	/**
	 * Checks vertex alpha first, then either the atlas path or the per-texture mask; each quad is
	 * four consecutive vertices of stride bytes.
	 */
	private static String check0(StatueBakeTypes.Info info, byte[] data, int vertices, VertexFormat format, boolean[] unsafe) {
		int stride = format.getVertexSize();
		int colorOff = format.getOffset(VertexFormatElement.COLOR);
		int uvOff = format.getOffset(VertexFormatElement.UV0);
		if (colorOff < 0 || uvOff < 0 || vertices % 4 != 0) return "format";

		String first = null;
		for (int v = 0; v < vertices; v++) {
			// The fourth byte of the colour element is alpha; any value other than 255 fails.
			if ((data[v * stride + colorOff + 3] & 0xFF) != 255) {
				if (unsafe == null) return "vertex alpha";
				// v & ~3 is the quad's first vertex, e.g. vertex 6 gives 4, which flag turns into
				// quad index 1.
				first = flag(unsafe, v & ~3, "vertex alpha", first);
			}
		}
		AbstractTexture tex = Minecraft.getInstance().getTextureManager()
				.getTexture(info.texture, MissingTextureAtlasSprite.getTexture());
		// Ends the check even if vertex alpha failures were already flagged.
		if (tex == MissingTextureAtlasSprite.getTexture()) return "texture missing";
		// UV floats are read little-endian at uvOff and uvOff + 4 of each vertex.
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		if (tex instanceof TextureAtlas atlas) {
			String atlasResult = checkAtlas(atlas, bb, vertices, stride, uvOff, unsafe);
			return first != null ? first : atlasResult;
		}

		// A mask is read back once per texture object and cached, including a failed one, so a
		// failed readback keeps returning "readback" until sweep or clear drops it.
		Mask m = MASKS.get(tex);
		if (m == null) {
			m = readback(tex);
			MASKS.put(tex, m);
			hasMasks = true;
		}
		if (!m.locs.contains(info.texture)) m.locs.add(info.texture);
		if (m.alpha == null) return "readback";
		// A texture with no fractional texel anywhere needs no per-quad scan.
		if (!m.anyFractional) return first;

		for (int q = 0; q < vertices; q += 4) {
			quadsChecked++;
			float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
			for (int k = 0; k < 4; k++) {
				int o = (q + k) * stride + uvOff;
				float u = bb.getFloat(o), v = bb.getFloat(o + 4);
				u0 = Math.min(u0, u); u1 = Math.max(u1, u);
				v0 = Math.min(v0, v); v1 = Math.max(v1, v);
			}
			// Written as a negation so NaN coordinates also count as outside.
			if (!(u0 >= 0 && v0 >= 0 && u1 <= 1 && v1 <= 1)) {
				if (unsafe == null) return "uv outside";
				first = flag(unsafe, q, "uv outside", first); continue;
			}
			// Converts the UV box to a texel rectangle, e.g. w = 16, u0 = 0.25, u1 = 1.0 gives x0
			// = 4 and floor(16) = 16, clamped to x1 = 15.
			int x0 = (int) Math.floor(u0 * m.w), x1 = Math.min(m.w - 1, (int) Math.floor(u1 * m.w));
			int y0 = (int) Math.floor(v0 * m.h), y1 = Math.min(m.h - 1, (int) Math.floor(v1 * m.h));
			scan: for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
				if (!binary(m.alpha[y * m.w + x] & 0xFF)) {
					if (unsafe == null) return "translucent texel";
					first = flag(unsafe, q, "translucent texel", first); break scan;
				}
			}
		}
		return first;
	}

	/**
	 * Returns a Mask in every case; on size limits or any exception its alpha stays null and
	 * readbackFailures is counted.
	 */
	private static Mask readback(AbstractTexture tex) {
		Mask m = new Mask();
		readbacks++;
		ByteBuffer buf = null;
		try {
			int id = tex.getId();
			RenderSystem.bindTexture(id);
			int w = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH);
			int h = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT);
			// Also guards against int overflow in the w * h * 4 allocation below.
			if (w <= 0 || h <= 0 || (long) w * h > MAX_TEXELS) { readbackFailures++; return m; }
			buf = MemoryUtil.memAlloc(w * h * 4);
			// With RGBA bytes each row is a multiple of four bytes, so alignment 4 adds no row
			// padding and texel i sits at byte i * 4.
			GlStateManager._pixelStore(GL11C.GL_PACK_ALIGNMENT, 4);
			GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
			byte[] alpha = new byte[w * h];
			boolean frac = false;
			for (int i = 0; i < alpha.length; i++) {
				alpha[i] = buf.get(i * 4 + 3);
				if (!binary(alpha[i] & 0xFF)) frac = true;
			}
			m.alpha = alpha; m.w = w; m.h = h; m.anyFractional = frac;
		} catch (Throwable t) {
			readbackFailures++; m.alpha = null;
		} finally {
			// The off-heap buffer is freed on success and on failure.
			if (buf != null) MemoryUtil.memFree(buf);
		}
		return m;
	}

	/**
	 * Side length, in texels, of one atlas index cell.
	 */
	private static final int CELL = 16;

	/**
	 * Grid over an atlas: each cell lists every sprite overlapping it, so a lookup scans only
	 * sprites near a point.
	 */
	private static final class AtlasIndex {
		int w, h, cols, rows;
		List<TextureAtlasSprite>[] cells;
	}

	/**
	 * Built once per atlas and cached; cols and rows round up, e.g. a 1000-texel width gives 63
	 * columns.
	 */
	@SuppressWarnings("unchecked")
	private static AtlasIndex index(TextureAtlas atlas) {
		AtlasIndex idx = ATLASES.get(atlas);
		if (idx != null) return idx;
		idx = new AtlasIndex();
		StatueBakeAtlasAccessor acc = (StatueBakeAtlasAccessor) (Object) atlas;
		idx.w = acc.createTickController$bakeWidth();
		idx.h = acc.createTickController$bakeHeight();
		idx.cols = Math.max(1, (idx.w + CELL - 1) / CELL);
		idx.rows = Math.max(1, (idx.h + CELL - 1) / CELL);
		idx.cells = new List[idx.cols * idx.rows];
		for (TextureAtlasSprite s : atlas.getTextures().values()) {
			// A sprite goes into every cell it touches, e.g. x = 10 with width 16 covers texels
			// 10..25, so columns 0 and 1.
			int sx0 = s.getX() / CELL, sy0 = s.getY() / CELL;
			int sx1 = (s.getX() + s.contents().width() - 1) / CELL;
			int sy1 = (s.getY() + s.contents().height() - 1) / CELL;
			for (int cy = Math.max(0, sy0); cy <= Math.min(idx.rows - 1, sy1); cy++)
			for (int cx = Math.max(0, sx0); cx <= Math.min(idx.cols - 1, sx1); cx++) {
				int c = cy * idx.cols + cx;
				if (idx.cells[c] == null) idx.cells[c] = new ArrayList<>(1);
				idx.cells[c].add(s);
			}
		}
		ATLASES.put(atlas, idx);
		return idx;
	}

	/**
	 * Maps each quad's UV box to atlas texels, finds the one sprite holding it through the cell at
	 * the box centre, then checks bleed into neighbours and the sprite's own alpha.
	 */
	private static String checkAtlas(TextureAtlas atlas, ByteBuffer bb, int vertices, int stride, int uvOff, boolean[] unsafe) {
		AtlasIndex idx = index(atlas);
		String first = null;
		if (idx.w <= 0 || idx.h <= 0) return "atlas size";
		for (int q = 0; q < vertices; q += 4) {
			quadsChecked++;
			float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
			for (int k = 0; k < 4; k++) {
				int o = (q + k) * stride + uvOff;
				float u = bb.getFloat(o), v = bb.getFloat(o + 4);
				u0 = Math.min(u0, u); u1 = Math.max(u1, u);
				v0 = Math.min(v0, v); v1 = Math.max(v1, v);
			}
			double tx0 = (double) u0 * idx.w, tx1 = (double) u1 * idx.w, ty0 = (double) v0 * idx.h, ty1 = (double) v1 * idx.h;
			double cx = 0.5 * (tx0 + tx1), cy = 0.5 * (ty0 + ty1);
			// Only the centre must lie inside the atlas; it also picks the index cell.
			if (!(cx >= 0 && cy >= 0 && cx < idx.w && cy < idx.h)) {
				if (unsafe == null) return "uv outside atlas";
				first = flag(unsafe, q, "uv outside atlas", first); continue;
			}
			List<TextureAtlasSprite> cell =
					idx.cells[(int) (cy / CELL) * idx.cols + (int) (cx / CELL)];
			TextureAtlasSprite found = null;
			if (cell != null) for (TextureAtlasSprite s : cell) {
				int w = s.contents().width(), h = s.contents().height();
				// The floored box may end exactly on the sprite's right or bottom edge, but the
				// centre must lie strictly inside; e.g. a sprite at x = 32, width 16, accepts tx1
				// = 48.0.
				if (Math.floor(tx0) >= s.getX() && Math.floor(ty0) >= s.getY()
						&& Math.floor(tx1) <= s.getX() + w && Math.floor(ty1) <= s.getY() + h
						&& cx >= s.getX() && cy >= s.getY() && cx < s.getX() + w && cy < s.getY() + h) {
					found = s; break;
				}
			}
			if (found == null) {
				if (unsafe == null) return "quad not in one sprite";
				first = flag(unsafe, q, "quad not in one sprite", first); continue;
			}
			// When the box reaches texel 48 in that example, sampling can touch the column just
			// past the sprite, so the neighbours there must be binary too.
			boolean edgeLeak = Math.floor(tx1) >= found.getX() + found.contents().width()
					|| Math.floor(ty1) >= found.getY() + found.contents().height();
			if (edgeLeak && !neighbourSafe(idx, found, tx1, ty1)) {
				if (unsafe == null) return "edge texel";
				first = flag(unsafe, q, "edge texel", first); continue;
			}
			if (!spriteBinary(found.contents())) {
				if (unsafe == null) return "translucent sprite";
				first = flag(unsafe, q, "translucent sprite", first);
			}
		}
		return first;
	}

	/**
	 * Scans the cells around the sprite and its reached edge; any other sprite covering the edge
	 * column ex or edge row ey must pass spriteBinary.
	 */
	private static boolean neighbourSafe(AtlasIndex idx, TextureAtlasSprite s, double tx1, double ty1) {
		int ex = (int) Math.floor(tx1), ey = (int) Math.floor(ty1);
		int x0 = Math.min(ex, s.getX()), y0 = Math.min(ey, s.getY());
		int x1 = Math.max(ex, s.getX() + s.contents().width());
		int y1 = Math.max(ey, s.getY() + s.contents().height());
		for (int cy = Math.max(0, y0 / CELL); cy <= Math.min(idx.rows - 1, y1 / CELL); cy++)
		for (int cx = Math.max(0, x0 / CELL); cx <= Math.min(idx.cols - 1, x1 / CELL); cx++) {
			List<TextureAtlasSprite> l = idx.cells[cy * idx.cols + cx];
			if (l == null) continue;
			for (TextureAtlasSprite o : l) {
				if (o == s) continue;
				boolean coversCol = ex >= o.getX() && ex < o.getX() + o.contents().width();
				boolean coversRow = ey >= o.getY() && ey < o.getY() + o.contents().height();
				if (!coversCol && !coversRow) continue;
				if (!spriteBinary(o.contents())) return false;
			}
		}
		return true;
	}

	/**
	 * Alpha is the top byte of getPixelRGBA; a missing image or any exception is cached as not
	 * binary.
	 */
	private static boolean spriteBinary(SpriteContents c) {
		Boolean b = SPRITES.get(c);
		if (b == null) {
			boolean ok;
			try {
				NativeImage img = c.getOriginalImage();
				ok = img != null;
				if (ok) {
					int w = img.getWidth(), h = img.getHeight();
					done: for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
						if (!binary(img.getPixelRGBA(x, y) >>> 24)) { ok = false; break done; }
					}
				}
			} catch (Throwable t) {
				ok = false;
			}
			b = ok;
			SPRITES.put(c, b);
		}
		return b;
	}
}
