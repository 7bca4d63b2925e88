package com.example.createtickcontroller.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Minecraft-format model JSON (with parent inheritance) ->
 *  an inline icon descriptor: flat, cube, or model.
 *
 *  Element models pass their boxes through with per-face `tex` and rotation
 *  metadata, NeoForge composites flatten their children's elements, and
 *  NeoForge OBJ models are decoded into textured polygons via their MTL
 *  map_Kd textures. Oversized, invalid or unsupported inputs degrade to the
 *  cube or flat descriptor.
 *
 *  Resources are read ONLY through the injected Lookup. */
final class ModelDescriptor {
    private ModelDescriptor() {}

    // ---- bounds ----
    /** Element-box cap per model. */
    static final int MAX_ELEMENTS = 64;
    /** Max distinct per-face textures bound in ONE model descriptor. */
    static final int MAX_TEXTURES = 6;
    /** OBJ polygon budget and vertices per polygon. */
    static final int MAX_POLYS = 256;
    static final int MAX_POLY_VERTS = 8;
    /** Largest model descriptor emitted; larger ones degrade. */
    static final int MAX_JSON_CHARS = 24_576;
    private static final double MIN_POS = -16, MAX_POS = 32;   // raw json units
    private static final double MIN_UV = 0, MAX_UV = 16;       // raw json units
    private static final int MAX_PARENT_DEPTH = 6;
    private static final int MAX_MTL_LIBS = 4;

    /** Namespace, resource path and MTL file name shapes; strings reach the
     *  url builder only through these checks. */
    static final java.util.regex.Pattern NAMESPACE =
        java.util.regex.Pattern.compile("^[a-z0-9_.-]{1,64}$");
    static final java.util.regex.Pattern RES_PATH =
        java.util.regex.Pattern.compile("^[a-z0-9_.-]+(/[a-z0-9_.-]+){0,15}$");
    private static final java.util.regex.Pattern MTL_NAME =
        java.util.regex.Pattern.compile("^[a-z0-9_.-]{1,64}\\.mtl$");

    /** Namespaced id (namespace defaults to minecraft) with a valid shape, else null. */
    static String normalizeId(String raw) {
        // raw must not be null. Only the first colon splits; a second colon lands in the path and
        // fails RES_PATH.
        int c = raw.indexOf(':');
        String ns = c < 0 ? "minecraft" : raw.substring(0, c);
        String path = c < 0 ? raw : raw.substring(c + 1);
        if (!NAMESPACE.matcher(ns).matches()
            || !RES_PATH.matcher(path).matches()
            || hasDotSegment(path)) return null;
        return ns + ":" + path;
    }

    /** True when the path contains a "." or ".." segment. */
    static boolean hasDotSegment(String path) {
        // Each slash-separated segment is checked. "a/./b" and "../x" match, while "a/..b/c" does
        // not, because its segment is three characters long.
        for (int start = 0; start <= path.length();) {
            int end = path.indexOf('/', start);
            if (end < 0) end = path.length();
            int n = end - start;
            if ((n == 1 || n == 2) && path.charAt(start) == '.'
                && (n == 1 || path.charAt(start + 1) == '.')) return true;
            start = end + 1;
        }
        return false;
    }

    /** One element face: texture ref, optional uv and rotation. */
    record Face(String texture, double[] uv, int rotation) {}

    /** A bounded element box with optional single-axis rotation. */
    record Elem(double[] from, double[] to, String axis, double angle,
                double[] origin, boolean rescale, Map<String, Face> faces) {}

    // ---- model parsing ----
    static final String[] DIRS = {"down", "up", "north", "south", "west", "east"};
    /** GUI display transform. Parsed translation and scale are clamped. */
    record Display(double[] rotation, double[] translation, double[] scale) {}
    record Model(String parent, Map<String, String> textures, Map<String, String> faces,
                 List<Elem> elements, boolean tooMany, Display gui,
                 /** neoforge:obj model key when geometry is a mesh, else null. */
                 String obj, boolean flipV) {}
    static final Display DEFAULT_GUI =
        new Display(new double[]{30, 225, 0}, new double[]{0, 0, 0}, new double[]{0.625, 0.625, 0.625});

    /** elements is null and tooMany set when the elements are invalid or exceed the cap. */
    static Model parse(JsonObject json) {
        String parent = null;
        JsonElement p = json.get("parent");
        if (p != null && p.isJsonPrimitive()) {
            String pid = normalizeId(p.getAsString());
            if (pid != null) {
                String pPath = pid.substring(pid.indexOf(':') + 1);
                // A parent outside item/ and block/ is dropped, so the chain ends at this model.
                if (pPath.startsWith("item/") || pPath.startsWith("block/")) parent = pid;
            }
        }
        Map<String, String> textures = new HashMap<>();
        JsonElement t = json.get("textures");
        if (t != null && t.isJsonObject())
            for (var e : t.getAsJsonObject().entrySet())
                if (e.getValue().isJsonPrimitive() && e.getKey().length() <= 64 && textures.size() < 64)
                    textures.put(e.getKey(), e.getValue().getAsString());
        JsonElement els = json.get("elements");
        List<Elem> elements = null;
        boolean tooMany = false;
        if (els != null && els.isJsonArray()) {
            JsonArray arr = els.getAsJsonArray();
            if (arr.size() <= MAX_ELEMENTS) {
                elements = new ArrayList<>(arr.size());
                for (JsonElement el : arr) {
                    Elem e = el.isJsonObject() ? parseElem(el.getAsJsonObject()) : null;
                    // One invalid element discards all element geometry. With tooMany set, walk
                    // still takes this model as the nearest geometry, so a parent's elements are
                    // not used, and candidate() rejects it.
                    if (e == null) { tooMany = true; elements = null; break; }  // invalid element => no geometry
                    elements.add(e);
                }
                if (elements != null) elements = Collections.unmodifiableList(elements);
            } else tooMany = true;
        }
        // A composite's children are flattened into one element list, with
        // each child's #refs resolved against its own texture map.
        JsonElement loader = json.get("loader");
        JsonElement children = json.get("children");
        // Composite children are only read when the model has no usable "elements" of its own.
        if (elements == null && !tooMany && loader != null && loader.isJsonPrimitive()
            && "neoforge:composite".equals(loader.getAsString()) && children != null && children.isJsonObject()) {
            List<Elem> all = new ArrayList<>();
            for (var c : children.getAsJsonObject().entrySet()) {
                if (!c.getValue().isJsonObject()) continue;
                JsonObject child = c.getValue().getAsJsonObject();
                JsonElement ce = child.get("elements");
                // A nested parent/loader or missing elements is unsupported.
                if (child.has("parent") || child.has("loader") || ce == null || !ce.isJsonArray()) { tooMany = true; break; }
                Map<String, String> own = new HashMap<>();
                JsonElement ct = child.get("textures");
                if (ct != null && ct.isJsonObject()) for (var e : ct.getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive() && own.size() < 64) own.put(e.getKey(), e.getValue().getAsString());
                for (JsonElement el : ce.getAsJsonArray()) {
                    // The running total across all children is capped at MAX_ELEMENTS. Reaching it
                    // marks the whole model tooMany.
                    Elem e = el.isJsonObject() && all.size() < MAX_ELEMENTS ? parseElem(el.getAsJsonObject()) : null;
                    if (e == null) { tooMany = true; break; }
                    // Resolve #refs within the child's own textures.
                    Map<String, Face> faces = new java.util.LinkedHashMap<>();
                    for (var f : e.faces().entrySet()) {
                        String ref = f.getValue().texture();
                        // A ref not found in the child's map stays as "#key" and is resolved later
                        // against the chain's textures by texUrl.
                        for (int i = 0; ref.startsWith("#") && own.containsKey(ref.substring(1)) && i < 8; i++)
                            ref = own.get(ref.substring(1));
                        faces.put(f.getKey(), new Face(ref, f.getValue().uv(), f.getValue().rotation()));
                    }
                    all.add(new Elem(e.from(), e.to(), e.axis(), e.angle(), e.origin(),
                        e.rescale(), Collections.unmodifiableMap(faces)));
                }
                if (tooMany) break;
            }
            if (!tooMany && !all.isEmpty()) elements = Collections.unmodifiableList(all);
        }
        // neoforge:obj mesh metadata only; the OBJ text is fetched later through the Lookup.
        String objKey = null; boolean flipV = false;
        JsonElement objPath = json.get("model");
        if (loader != null && loader.isJsonPrimitive() && "neoforge:obj".equals(loader.getAsString())
            && objPath != null && objPath.isJsonPrimitive()) {
            // A ref that fails objKey leaves obj null, so this model carries no mesh geometry.
            objKey = objKey(objPath.getAsString());
            JsonElement fv = json.get("flip_v");
            flipV = fv != null && fv.isJsonPrimitive() && fv.getAsJsonPrimitive().isBoolean() && fv.getAsBoolean();
        }
        return new Model(parent, Collections.unmodifiableMap(textures),
            largestElementFaces(els), elements, tooMany, parseGui(json.get("display")), objKey, flipV);
    }

    /** OBJ model ref => "<ns>:<block|item>/<path>" key without the models/
     *  prefix and .obj suffix; null unless the path has a valid shape and no
     *  dot segments. */
    private static String objKey(String raw) {
        String id = normalizeId(raw);
        // Example: "ns:models/block/lamp.obj" becomes "ns:block/lamp".
        if (id == null || !id.endsWith(".obj")) return null;
        int colon = id.indexOf(':');
        String path = id.substring(colon + 1, id.length() - 4);
        if (!path.startsWith("models/")) return null;
        path = path.substring("models/".length());
        if (!(path.startsWith("block/") || path.startsWith("item/"))
            || !ModelDescriptor.RES_PATH.matcher(path).matches()
            || ModelDescriptor.hasDotSegment(path)) return null;
        return id.substring(0, colon) + ":" + path;
    }

    private static Elem parseElem(JsonObject o) {
        double[] from = vec3(o.get("from"));
        double[] to = vec3(o.get("to"));
        if (from == null || to == null || !inRange(from, MIN_POS, MAX_POS) || !inRange(to, MIN_POS, MAX_POS)) return null;
        String axis = null; double angle = 0; double[] origin = null; boolean rescale = false;
        JsonElement r = o.get("rotation");
        if (r != null && r.isJsonObject()) {
            JsonObject ro = r.getAsJsonObject();
            double a = number(ro.get("angle"));
            JsonElement ax = ro.get("axis");
            // number() yields NaN for a missing or non-numeric angle, so a rotation object without
            // a numeric angle rejects the element.
            if (!Double.isFinite(a) || Math.abs(a) > 45) return null;
            // A zero angle keeps no rotation data at all.
            if (a != 0) {
                axis = ax != null && ax.isJsonPrimitive() ? ax.getAsString() : "";
                if (!axis.equals("x") && !axis.equals("y") && !axis.equals("z")) return null;
                origin = vec3(ro.get("origin"));
                // Rotation origin must lie within [-64, 80].
                if (origin == null || !inRange(origin, MIN_POS * 4, MAX_POS * 2.5)) return null;
                angle = a;
                JsonElement rs = ro.get("rescale");
                rescale = rs != null && rs.isJsonPrimitive() && rs.getAsJsonPrimitive().isBoolean() && rs.getAsBoolean();
            }
        }
        JsonElement fs = o.get("faces");
        Map<String, Face> faces = new java.util.LinkedHashMap<>();
        if (fs != null && fs.isJsonObject()) {
            JsonObject fo = fs.getAsJsonObject();
            // Faces are read in DIRS order, which keeps the face map and the emitted face order
            // stable.
            for (String dir : DIRS) {
                JsonElement f = fo.get(dir);
                if (f == null || !f.isJsonObject()) continue;
                JsonObject fj = f.getAsJsonObject();
                JsonElement tex = fj.get("texture");
                if (tex == null || !tex.isJsonPrimitive()) continue;   // "#key" resolves later
                double[] uv = null;
                JsonElement u = fj.get("uv");
                if (u != null) {
                    uv = vec(u, 4);
                    if (uv == null || !inRange(uv, MIN_UV, MAX_UV)) return null;
                }
                int rot = 0;
                JsonElement fr = fj.get("rotation");
                if (fr != null) {
                    double d = number(fr);
                    // A non-numeric rotation gives NaN, which matches none of the four values, so
                    // the element is rejected.
                    if (d != 0 && d != 90 && d != 180 && d != 270) return null;
                    rot = (int) d;
                }
                faces.put(dir, new Face(tex.getAsString(), uv, rot));
            }
        }
        return new Elem(from, to, axis, angle, origin, rescale, Collections.unmodifiableMap(faces));
    }

    private static Display parseGui(JsonElement display) {
        if (display == null || !display.isJsonObject()) return null;
        JsonElement g = display.getAsJsonObject().get("gui");
        if (g == null || !g.isJsonObject()) return null;
        JsonObject o = g.getAsJsonObject();
        double[] rot = o.has("rotation") ? vec3(o.get("rotation")) : new double[]{0, 0, 0};
        double[] tr = o.has("translation") ? vec3(o.get("translation")) : new double[]{0, 0, 0};
        double[] sc = o.has("scale") ? vec3(o.get("scale")) : new double[]{1, 1, 1};
        // One invalid vector drops this model's whole gui, leaving walk to take one from a parent,
        // or DEFAULT_GUI at output.
        if (rot == null || tr == null || sc == null) return null;
        // Translation is clamped to [-80, 80] and scale to [-4, 4]; rotation passes through as
        // parsed.
        for (int i = 0; i < 3; i++) { tr[i] = Math.max(-80, Math.min(80, tr[i])); sc[i] = Math.max(-4, Math.min(4, sc[i])); }
        return new Display(rot, tr, sc);
    }

    /** Face texture map of the largest element (volume above 511, first one
     *  wins ties), read directly from the raw json so one bad element does not
     *  blank it. null when none qualifies. */
    static Map<String, String> largestElementFaces(JsonElement elements) {
        if (elements == null || !elements.isJsonArray()) return null;
        JsonArray arr = elements.getAsJsonArray();
        // Only boxes larger than 511 cubic units qualify, so 8x8x8 (512) is the smallest that
        // does. The strict comparison keeps the first of equal volumes.
        double best = 8 * 8 * 8 - 1;
        JsonObject bestFaces = null;
        // Up to 512 raw entries are scanned, independent of MAX_ELEMENTS, so a model rejected for
        // too many or invalid elements still yields a face map.
        for (int n = 0, cap = Math.min(arr.size(), 512); n < cap; n++) {
            JsonElement el = arr.get(n);
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            double[] from = vec3(o.get("from")), to = vec3(o.get("to"));
            JsonElement faces = o.get("faces");
            if (from == null || to == null || faces == null || !faces.isJsonObject()) continue;
            double volume = Math.abs(to[0] - from[0]) * Math.abs(to[1] - from[1]) * Math.abs(to[2] - from[2]);
            if (volume > best) { best = volume; bestFaces = faces.getAsJsonObject(); }
        }
        if (bestFaces == null) return null;
        Map<String, String> out = new HashMap<>();
        for (String dir : DIRS) {
            JsonElement face = bestFaces.get(dir);
            if (face == null || !face.isJsonObject()) continue;
            JsonElement tex = face.getAsJsonObject().get("texture");
            if (tex != null && tex.isJsonPrimitive()) out.put(dir, tex.getAsString());
        }
        return out.isEmpty() ? null : Collections.unmodifiableMap(out);
    }

    // ---- resolution against the pack lookup ----
    interface Lookup {
        /** Parsed model for a model key, or null if unavailable. */
        Model model(String modelKey);
        /** true only when the texture key is servable. */
        boolean hasTexture(String texKey);
        /** MTL text for a key, or null if unavailable. */
        String mtlText(String mtlKey);
        /** OBJ text for a key from neoforge:obj metadata, or null. */
        String objText(String objKey);
    }

    /** Descriptor for a model key, model descriptors allowed. */
    static String resolve(Lookup l, String modelKey) { return resolve(l, modelKey, true); }

    /** Flat descriptor for a layer0 texture; otherwise a model descriptor when
     *  allowed and buildable, else the legacy cube (or null). */
    static String resolve(Lookup l, String modelKey, boolean allowModel) {
        Chain c = walk(l, modelKey);
        if (c == null) return null;
        if (c.layer0 != null) return flatJson(c.layer0);
        if (allowModel && candidate(c)) {
            String model; // any failure falls back to the legacy cube
            try {
                // Only needed when the chain lacks a top or side texture.
                String fb = c.top != null && c.side != null ? null : fallbackTex(l, c);
                model = c.geometry.obj() != null
                    ? objDescriptor(l, c.textures, c.geometry, c.gui, c.top, c.side, c.front, fb)
                    : elementDescriptor(l, c.textures, c.geometry.elements(), c.gui, c.top, c.side, c.front, fb);
            } catch (RuntimeException ignored) { model = null; }
            if (model != null) return model;
        }
        return legacyOf(c);
    }

    /** Facts collected along one parent chain, shared by the legacy cube and
     *  the model descriptor. */
    private static final class Chain {
        final Map<String, String> textures = new HashMap<>();
        Map<String, String> faces;
        Model geometry;
        Display gui;
        String layer0;
        String top, side, front;
    }

    /** Collects textures, face fallback, nearest geometry and GUI display over
     *  at most seven models of the parent chain, then picks the flat or cube
     *  textures. Returns null when no model in the chain is found. */
    private static Chain walk(Lookup l, String modelKey) {
        Chain c = new Chain();
        Map<String, String> textures = c.textures;
        boolean found = false;
        int depth = 0;
        // At most MAX_PARENT_DEPTH + 1 = 7 models are read. A missing model ends the walk but
        // keeps what was already collected.
        for (String key = modelKey; key != null && depth <= MAX_PARENT_DEPTH; depth++) {
            Model m = l.model(key);
            if (m == null) break;
            found = true;
            // Walking from child to parent with putIfAbsent keeps the child's value for a shared
            // variable.
            m.textures().forEach(textures::putIfAbsent);          // child vars override parents
            if (c.faces == null && m.faces() != null) c.faces = m.faces();
            if (c.geometry == null && (m.elements() != null || m.tooMany() || m.obj() != null)) c.geometry = m;   // nearest-in-chain wins
            if (c.gui == null && m.gui() != null) c.gui = m.gui();
            // A model naming itself as parent would otherwise be read again until the depth cap.
            if (key.equals(m.parent())) break;
            key = m.parent();
        }
        if (!found) return null;
        // A resolvable layer0 wins over any geometry, so such a chain always produces a flat icon.
        c.layer0 = texUrl(l, textures, textures.get("layer0")); // a resolvable layer0 makes a flat icon
        if (c.layer0 != null) return c;
        Map<String, String> f = c.faces != null ? c.faces : Map.of();
        // top: top, end, all, up face, up, texture, particle;
        // side: side, all, east/south/west faces, east, south, texture, particle;
        // front: front, north face, north, side.
        String particle = texUrl(l, textures, textures.get("particle"));
        String generic = texUrl(l, textures, textures.get("texture"));
        String all = texUrl(l, textures, textures.get("all"));
        String top = first(texUrl(l, textures, textures.get("top")),
            texUrl(l, textures, textures.get("end")), all, texUrl(l, textures, f.get("up")),
            texUrl(l, textures, textures.get("up")), generic, particle);
        String side = first(texUrl(l, textures, textures.get("side")), all,
            texUrl(l, textures, f.get("east")), texUrl(l, textures, f.get("south")),
            texUrl(l, textures, f.get("west")), texUrl(l, textures, textures.get("east")),
            texUrl(l, textures, textures.get("south")), generic, particle);
        String front = first(texUrl(l, textures, textures.get("front")),
            texUrl(l, textures, f.get("north")), texUrl(l, textures, textures.get("north")), side);
        // After the lookups, side falls back to front or top, then top and front fall back to
        // side. All three stay null only when nothing resolved.
        if (side == null) side = first(front, top);
        if (top == null) top = side;
        if (front == null) front = side;
        c.top = top;
        c.side = side;
        c.front = front;
        return c;
    }

    /** First resolvable texture of the geometry's faces, or for OBJ models of
     *  the texture keys in sorted order, so the result does not depend on hash order. */
    private static String fallbackTex(Lookup l, Chain c) {
        if (c == null || c.geometry == null) return null;
        if (c.geometry.obj() == null) {
            if (c.geometry.elements() == null) return null;
            for (Elem e : c.geometry.elements()) for (Face f : e.faces().values()) {
                String u = texUrl(l, c.textures, f.texture());
                if (u != null) return u;
            }
            return null;
        }
        // Sorting keeps the chosen fallback independent of HashMap iteration order.
        for (String k : new java.util.TreeSet<>(c.textures.keySet())) {
            String u = texUrl(l, c.textures, c.textures.get(k));
            if (u != null) return u;
        }
        return null;
    }

    private static String legacyOf(Chain c) {
        if (c == null) return null;
        if (c.layer0 != null) return flatJson(c.layer0);
        return c.top != null && c.side != null ? cubeJson(c.top, c.side, c.front) : null;
    }

    private static boolean candidate(Chain c) {
        // Element geometry only qualifies when wantsModel says a plain cube is not enough; OBJ
        // geometry always qualifies.
        return c.layer0 == null && c.geometry != null && !c.geometry.tooMany()
            && (c.geometry.obj() != null || wantsModel(c.geometry.elements()));
    }

    private static String flatJson(String tex) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "flat");
        o.addProperty("tex", tex);
        return o.toString();
    }

    private static String cubeJson(String top, String side, String front) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "cube");
        o.addProperty("top", top); o.addProperty("side", side); o.addProperty("front", front);
        return o.toString();
    }

    /** True when the elements need more than a textured unit cube: more than
     *  one element, a rotation, or any face whose uv spans less than 16 on
     *  either axis. */
    static boolean wantsModel(List<Elem> elements) {
        if (elements == null || elements.isEmpty()) return false;
        if (elements.size() > 1) return true;
        Elem e = elements.get(0);
        if (e.angle() != 0) return true;
        for (Face f : e.faces().values()) {
            double[] uv = f.uv();
            // Example: a single element with uv [0,0,16,16] on every face stays a cube, while uv
            // [0,0,8,16] on any face needs the model.
            if (uv != null && (Math.abs(uv[2] - uv[0]) < 16 || Math.abs(uv[3] - uv[1]) < 16)) return true;
        }
        return false;
    }

    /** kind:"model" — the element geometry with per-face tex, uv and rotation.
     *  null => degrade to cube. */
    private static String elementDescriptor(Lookup l, Map<String, String> textures, List<Elem> elements,
                                            Display gui, String top, String side, String front, String fb) {
        if (!wantsModel(elements)) return null;
        Set<String> used = new java.util.LinkedHashSet<>();
        JsonArray outEls = new JsonArray();
        for (Elem e : elements) {
            JsonObject faces = new JsonObject();
            // Faces whose texture cannot be resolved are skipped.
            for (var fe : e.faces().entrySet()) {
                String url = texUrl(l, textures, fe.getValue().texture());
                if (url == null) continue;
                used.add(url);
                // The limit counts distinct urls. A seventh distinct texture rejects the whole
                // descriptor rather than dropping faces.
                if (used.size() > MAX_TEXTURES) return null;
                Face face = fe.getValue();
                double[] uv = face.uv() != null ? face.uv() : defaultUv(fe.getKey(), e.from(), e.to());
                JsonObject fo = new JsonObject();
                fo.addProperty("tex", url);
                fo.add("uv", nums(uv));
                // omitted at 0 to keep the payload lean
                if (face.rotation() != 0) fo.addProperty("rotation", face.rotation());
                faces.add(fe.getKey(), fo);
            }
            // Elements with no resolvable face are left out. If none remain, the descriptor is
            // null.
            if (faces.size() == 0) continue;
            JsonObject eo = new JsonObject();
            eo.add("from", nums(e.from()));
            eo.add("to", nums(e.to()));
            if (e.angle() != 0) {   // no rotation omitted entirely
                JsonObject r = new JsonObject();
                r.addProperty("axis", e.axis());
                r.add("angle", num(e.angle()));
                r.add("origin", nums(e.origin()));
                if (e.rescale()) r.addProperty("rescale", true);
                eo.add("rotation", r);
            }
            eo.add("faces", faces);
            outEls.add(eo);
        }
        if (outEls.size() == 0) return null;
        JsonObject o = header(top, side, front, fb, used);
        o.add("elements", outEls);
        o.add("gui", guiJson(gui));
        String json = o.toString();
        // Oversized output returns null, so resolve falls back to the cube.
        return json.length() <= MAX_JSON_CHARS ? json : null;
    }

    /** Default face uv derived from the element bounds. */
    static double[] defaultUv(String dir, double[] from, double[] to) {
        return switch (dir) {
            // Example: from [2,0,2] to [14,8,14] gives up [2,2,14,14] and north [2,8,14,16].
            case "down" -> new double[]{from[0], 16 - to[2], to[0], 16 - from[2]};
            case "up" -> new double[]{from[0], from[2], to[0], to[2]};
            case "north" -> new double[]{16 - to[0], 16 - to[1], 16 - from[0], 16 - from[1]};
            case "south" -> new double[]{from[0], 16 - to[1], to[0], 16 - from[1]};
            case "west" -> new double[]{from[2], 16 - to[1], to[2], 16 - from[1]};
            default -> new double[]{16 - to[2], 16 - to[1], 16 - from[2], 16 - from[1]}; // east
        };
    }

    /** kind:"model" from OBJ text:
     *  - each face takes the map_Kd texture of its current usemtl material;
     *    faces without a resolvable material texture are dropped;
     *  - v/vt are scaled x16; V is flipped (1 - v) when the model sets flip_v;
     *  - up to four mtllib files next to the OBJ are merged, first wins.
     *  null = degrade to cube. */
    private static String objDescriptor(Lookup l, Map<String, String> textures, Model geometry, Display gui,
                                        String top, String side, String front, String fb) {
        String text = l.objText(geometry.obj());
        if (text == null) return null;
        List<double[]> pos = new ArrayList<>(), uvs = new ArrayList<>();
        Map<String, String> materials = Map.of();
        Set<String> mtlNames = new HashSet<>();
        String material = null;
        Set<String> used = new java.util.LinkedHashSet<>();
        JsonArray polys = new JsonArray();
        int count = 0;
        // trim() also removes a trailing \r from CRLF text.
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            String[] p = line.split("\\s+");
            switch (p[0]) {
                case "v" -> {
                    if (p.length < 4) return null;
                    // NaN/non-finite fails the range check below.
                    double[] v = {Double.parseDouble(p[1]) * 16, Double.parseDouble(p[2]) * 16, Double.parseDouble(p[3]) * 16};
                    // In OBJ units the accepted box is [-3, 4] on each axis before the x16 scale.
                    if (!inRange(v, -48, 64)) return null;
                    pos.add(v);
                }
                case "vt" -> {
                    if (p.length < 3) return null;
                    double u = Double.parseDouble(p[1]), v = Double.parseDouble(p[2]);
                    double[] t = {u * 16, (geometry.flipV() ? 1 - v : v) * 16};
                    // Example: v = 1.01 gives 16.16, which is within the tolerance and stored as
                    // 16.
                    if (!inRange(t, -0.25, 16.25)) return null;   // small tolerance, then clamped to [0, 16]
                    t[0] = Math.max(0, Math.min(16, t[0]));
                    t[1] = Math.max(0, Math.min(16, t[1]));
                    uvs.add(t);
                }
                case "mtllib" -> {
                    if (p.length >= 2 && MTL_NAME.matcher(p[1]).matches()
                        && !mtlNames.contains(p[1]) && mtlNames.size() < MAX_MTL_LIBS) {
                        mtlNames.add(p[1]);
                        // The lib key is built from the already validated OBJ key's
                        // directory plus the validated file name.
                        String objKey = geometry.obj();
                        // The key's path always starts with block/ or item/, so a slash exists and
                        // the library resolves in the OBJ's directory. Example:
                        // "ns:block/dir/lamp" with "parts.mtl" gives "ns:block/dir/parts".
                        int slash = objKey.lastIndexOf('/');
                        String mtl = l.mtlText(objKey.substring(0, slash + 1)
                            + p[1].substring(0, p[1].length() - 4));
                        if (mtl != null) {
                            // materials starts as the immutable Map.of(), hence a fresh copy per
                            // library. putIfAbsent lets earlier libraries win, and the map is
                            // capped at 64 entries.
                            Map<String, String> merged = new HashMap<>(materials);
                            parseMtl(mtl).forEach((k, val) -> { if (merged.size() < 64) merged.putIfAbsent(k, val); });
                            materials = merged;
                        }
                    }
                }
                // A bare usemtl clears the material, so the faces after it are dropped until the
                // next usemtl.
                case "usemtl" -> material = p.length >= 2 ? p[1] : null;
                case "f" -> {
                    int n = p.length - 1;
                    if (n < 3 || n > MAX_POLY_VERTS) return null;
                    String url = material != null && materials.containsKey(material)
                        ? texUrl(l, textures, materials.get(material)) : null;
                    if (url == null) break;                 // face without a resolvable texture is dropped
                    JsonArray verts = new JsonArray();
                    for (int i = 1; i <= n; i++) {
                        // The -1 limit keeps empty fields, so "3//5" gives an empty texture index
                        // and rejects the model.
                        String[] idx = p[i].split("/", -1);
                        if (idx.length < 2 || idx[1].isEmpty()) return null;   // faces need texture indexes
                        // Out-of-range or zero indexes throw from index(). A face can only
                        // reference vertices declared above it.
                        double[] v = pos.get(index(idx[0], pos.size()));
                        double[] t = uvs.get(index(idx[1], uvs.size()));
                        JsonArray vv = new JsonArray();
                        vv.add(num(v[0])); vv.add(num(v[1])); vv.add(num(v[2]));
                        vv.add(num(t[0])); vv.add(num(t[1]));
                        verts.add(vv);
                    }
                    used.add(url);
                    // Dropped faces do not count toward MAX_POLYS; only emitted polygons do.
                    if (used.size() > MAX_TEXTURES || ++count > MAX_POLYS) return null;
                    JsonObject po = new JsonObject();
                    po.addProperty("tex", url);
                    po.add("v", verts);
                    polys.add(po);
                }
            }
        }
        if (polys.size() == 0) return null;
        JsonObject o = header(top, side, front, fb, used);
        o.add("polys", polys);
        o.add("gui", guiJson(gui));
        String json = o.toString();
        return json.length() <= MAX_JSON_CHARS ? json : null;
    }

    /** OBJ indices are 1-based, negative = relative to the CURRENT end. */
    private static int index(String s, int size) {
        int i = Integer.parseInt(s);
        // Example with size 10: 1 -> 0, 10 -> 9, -1 -> 9, while 0 -> 10 is out of range and
        // throws.
        int k = i > 0 ? i - 1 : size + i;
        if (k >= 0 && k < size) return k;
        throw new IllegalArgumentException("obj index");   // caught in resolve
    }

    /** newmtl -> map_Kd, last wins within one lib. */
    private static Map<String, String> parseMtl(String text) {
        Map<String, String> out = new HashMap<>();
        String cur = null;
        for (String raw : text.split("\n")) {
            String[] p = raw.trim().split("\\s+");
            if (p.length < 2) continue;
            if (p[0].equals("newmtl")) cur = p[1];
            else if (p[0].equals("map_Kd") && cur != null && out.size() < 64) out.put(cur, p[p.length - 1]);
        }
        return out;
    }

    /** kind:"model" header with top/side/front; missing slots fall back to fb,
     *  then to the first used texture. */
    private static JsonObject header(String top, String side, String front, String fb, Set<String> used) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "model");
        // When top and side were both found, fb and used are not consulted.
        if (top == null || side == null) {
            // used is a LinkedHashSet, so its first entry is the first texture emitted.
            String any = fb != null ? fb : (used.isEmpty() ? null : used.iterator().next());
            top = top != null ? top : (side != null ? side : any);
            side = side != null ? side : top;
            front = front != null ? front : side;
        }
        o.addProperty("top", top);
        o.addProperty("side", side);
        o.addProperty("front", front != null ? front : side);
        return o;
    }

    /** GUI transform, or DEFAULT_GUI when absent. */
    private static JsonObject guiJson(Display d) {
        Display g = d != null ? d : DEFAULT_GUI;
        JsonObject o = new JsonObject();
        o.add("rotation", nums(g.rotation()));
        o.add("translation", nums(g.translation()));
        o.add("scale", nums(g.scale()));
        return o;
    }

    // ---- identity-scoped lite/full descriptors ----
    /** One identity's descriptor state: the legacy and small descriptors and,
     *  once built, the full descriptor. Completion happens at most once. */
    static final class Desc {
        private final String legacy;
        /** true when a full model descriptor may exist and still has to be built. */
        private final boolean pending;
        private volatile String small;
        private volatile boolean model;
        /** null = not built. */
        private volatile String full;

        Desc(String legacy, String small, boolean pending) {
            this.legacy = legacy;
            this.small = small;
            this.pending = pending;
            // Without a pending model the legacy descriptor is already final, so built() is true
            // from the start and isModel() stays false.
            if (!pending) this.full = legacy;
        }

        /** An already built descriptor. */
        static Desc of(String json) { return new Desc(json, json, false); }

        /** The flat/cube/none descriptor without model geometry. */
        String legacy() { return legacy; }

        /** The cheap descriptor shown until the full one is sent. */
        String small() { return small; }

        /** The full descriptor, or null if not yet built. */
        String full() { return full; }

        /** Whether a model descriptor was a candidate at creation. */
        boolean pending() { return pending; }

        /** Whether the full descriptor is known. */
        boolean built() { return full != null; }

        /** Whether the full descriptor is a kind:"model" descriptor. */
        boolean isModel() { return model; }

        /** Sets the full descriptor once; later calls are ignored. A non-model
         *  result also replaces small, and a model result gives a "none"
         *  legacy identity a cube small descriptor. */
        synchronized void complete(String fullJson) {
            if (full != null) return;
            // The test relies on header() adding "kind" before any other property. Gson's
            // JsonObject keeps insertion order, so every model descriptor starts with
            // MODEL_PREFIX.
            boolean m = fullJson.startsWith(MODEL_PREFIX);
            if (!m) small = fullJson;
            else if (NONE_JSON.equals(legacy)) small = cubeOfModel(fullJson);
            // model is written before full. Both are volatile, so a reader that sees built() true
            // also sees the matching isModel().
            model = m;
            full = fullJson;
        }
    }

    /** Descriptor lookup and build operations for one identity. */
    interface DescSource {
        Desc get(String id) throws Exception;
        void build(String id, Desc desc) throws Exception;
    }

    /** kind:"cube" from a model descriptor's top/side/front. */
    private static String cubeOfModel(String modelJson) {
        JsonObject m = JsonParser.parseString(modelJson).getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("kind", "cube");
        o.add("top", m.get("top"));
        o.add("side", m.get("side"));
        o.add("front", m.get("front"));
        return o.toString();
    }

    /** Cheap first descriptor for an id: chain walks of the item model and,
     *  if that yields nothing, the block model, without building model geometry. */
    static Desc lite(Lookup l, String id) {
        // id must contain a ':'; without one the substring calls below throw.
        int colon = id.indexOf(':');
        Chain ci = walk(l, id.substring(0, colon) + ":item/" + id.substring(colon + 1));
        String li = legacyOf(ci);
        boolean candI = ci != null && candidate(ci);
        Chain cb = null;
        String lb = null;
        boolean candB = false;
        // The block model is only consulted when the item model gives no legacy descriptor.
        if (li == null) {
            cb = walk(l, id.substring(0, colon) + ":block/" + id.substring(colon + 1));
            lb = legacyOf(cb);
            candB = cb != null && candidate(cb);
        }
        // NONE_JSON is used only when neither the item nor the block chain gives a flat or cube
        // descriptor.
        String legacy = li != null ? li : lb != null ? lb : NONE_JSON;
        boolean pending = candI || candB;
        String small = legacy;
        // An identity with no legacy descriptor but with model geometry gets a provisional cube
        // from the geometry's first resolvable texture, so something shows before the model is
        // sent.
        if (pending && NONE_JSON.equals(legacy)) {
            String fb = fallbackTex(l, candI ? ci : cb);
            if (fb != null) small = cubeJson(fb, fb, fb);
        }
        return new Desc(legacy, small, pending);
    }

    /** One id's full descriptor: item model first, then block model, else none. */
    static String full(Lookup l, String id) {
        int colon = id.indexOf(':');
        String full = resolve(l, id.substring(0, colon) + ":item/" + id.substring(colon + 1), true);
        if (full == null)
            full = resolve(l, id.substring(0, colon) + ":block/" + id.substring(colon + 1), true);
        return full != null ? full : NONE_JSON;
    }

    /** lite plus the full descriptor, settled in one step. */
    static Desc complete(Lookup l, String id) {
        Desc d = lite(l, id);
        // Only pending descriptors reach full(), since the others are built at construction.
        if (!d.built()) d.complete(full(l, id));
        return d;
    }

    /** An icons body with counts of sent models, downgraded models, cold
     *  builds and deferred entries. */
    record IconsBody(String json, int models, int downgraded, int coldBuilds, int deferred) {}

    /** Builds the id -> descriptor JSON object. Model descriptors are sent
     *  only while the body stays within maxChars; cold builds are limited by
     *  count and by characters built. Entries not sent in full carry the
     *  "later" marker. */
    static IconsBody iconsBody(Iterable<String> ids, DescSource src, boolean models,
                               int maxChars, int maxColdBuilds, int maxColdChars) throws Exception {
        StringBuilder sb = new StringBuilder(4096).append('{');
        int sent = 0, downgraded = 0, cold = 0, coldChars = 0, deferred = 0;
        boolean first = true;
        for (String id : ids) {
            Desc d = src.get(id);
            String json;
            if (models && d.pending()) {
                int at = sb.length() + id.length() + 4;   // two quotes, colon, comma
                if (!d.built() && cold < maxColdBuilds && coldChars < maxColdChars
                    && maxChars - at >= MAX_JSON_CHARS) {
                    src.build(id, d);
                    cold++;
                    // A build that leaves the entry unbuilt still uses up one of maxColdBuilds but
                    // adds no characters.
                    coldChars += d.built() ? d.full().length() : 0;
                }
                // Non-model full descriptors are sent whatever the budget. Only kind:"model" ones
                // are weighed against maxChars, and those that do not fit go out as the small
                // descriptor marked "later".
                if (!d.built()) { json = later(d.small()); deferred++; }
                else if (!d.isModel()) json = d.full();
                else if (at + d.full().length() <= maxChars) { json = d.full(); sent++; }
                else { json = later(d.small()); downgraded++; }
            } else json = d.legacy();
            if (!first) sb.append(',');
            first = false;
            sb.append(quote(id)).append(':').append(json);
        }
        return new IconsBody(sb.append('}').toString(), sent, downgraded, cold, deferred);
    }

    /** The deferral marker: the descriptor's trailing brace is reopened, the
     *  "later" field appended, and the brace closed again. */
    private static String later(String json) {
        // This relies on every descriptor being a JSON object ending in '}', which holds for the
        // flat, cube, model and none shapes built here. Example: {"kind":"none"} becomes
        // {"kind":"none","later":1}.
        return json.substring(0, json.length() - 1) + "," + LATER_FIELD + "}";
    }

    /** Gson-escaped JSON string literal. */
    private static String quote(String s) {
        return new JsonPrimitive(s).toString();
    }

    private static final String MODEL_PREFIX = "{\"kind\":\"model\"";
    static final String LATER_FIELD = "\"later\":1";
    static final String NONE_JSON = "{\"kind\":\"none\"}";

    private static String first(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    /** Follow #refs; the ONLY output is /tex/<ns>/<path>.png of a PRESENT key,
     *  so textures absent from this pack cannot reach the client. */
    static String texUrl(Lookup l, Map<String, String> textures, String ref) {
        String v = ref;
        // At most eight #var hops are followed. A value still starting with "#" afterwards, a
        // self-reference included, resolves to nothing.
        for (int i = 0; v != null && v.startsWith("#") && i < 8; i++) v = textures.get(v.substring(1));
        if (v == null || v.isEmpty() || v.startsWith("#")) return null;   // unresolvable/dangling var
        String key = normalizeId(v);                       // re-derive: client data is never spliced raw
        if (key == null || !l.hasTexture(key)) return null;
        int c = key.indexOf(':');
        // Example: "block/stone" normalizes to minecraft:block/stone and yields
        // /api/pub/tex/minecraft/block/stone.png.
        return "/api/pub/tex/" + key.substring(0, c) + "/" + key.substring(c + 1) + ".png";
    }

    /** Rounds to 4 decimals; whole numbers are written as integers. */
    private static com.google.gson.JsonPrimitive num(double d) {
        // Example: 0.123456 becomes 0.1235, and 2.00001 becomes 2, written as a long. The 1e9
        // bound keeps the long cast in range.
        double r = Math.round(d * 10000.0) / 10000.0;
        return r == Math.rint(r) && Math.abs(r) < 1e9
            ? new com.google.gson.JsonPrimitive((long) r)
            : new com.google.gson.JsonPrimitive(r);
    }

    private static JsonArray nums(double[] a) {
        JsonArray out = new JsonArray();
        for (double d : a) out.add(num(d));
        return out;
    }

    /**
     * NaN marks an absent or non-numeric value. Every caller rejects it through a finiteness,
     * value or range check.
     */
    private static double number(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
            ? e.getAsDouble() : Double.NaN;
    }

    static double[] vec3(JsonElement e) { return vec(e, 3); }

    private static double[] vec(JsonElement e, int n) {
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != n) return null;
        JsonArray a = e.getAsJsonArray();
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            out[i] = number(a.get(i));
            if (!Double.isFinite(out[i])) return null;   // non-numeric or non-finite entry
        }
        return out;
    }

    private static boolean inRange(double[] v, double lo, double hi) {
        // The negated comparison makes NaN fail the check.
        for (double d : v) if (!(d >= lo && d <= hi)) return false;
        return true;
    }
}
