package com.example.createtickcontroller.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.neoforged.fml.ModList;

/**
 * Reflective bridge to Iris (optional dependency). Resolved through {@link MethodHandle}s so Iris
 * needs no compile-time presence.
 *
 * <p>Covers both the {@code net.irisshaders.iris} and the {@code net.coderbot.iris} packages.
 */
public final class IrisShadowCompat {

	/**
	 * Candidate class names of {@code ShadowRenderingState}, tried in order.
	 */
	private static final String[] CANDIDATES = {
		"net.irisshaders.iris.shadows.ShadowRenderingState",
		"net.coderbot.iris.shadows.ShadowRenderingState"
	};

	/**
	 * Resolved once at class init. Null when no candidate class has the method, and then
	 * isShadowPass always returns false.
	 */
	private static final MethodHandle SHADOW_CHECK = resolve();

	private static MethodHandle resolve() {
		for (String base : CANDIDATES) {
			try {
				// publicLookup sees only public members. Any failure (class absent, method absent,
				// linkage error) moves on to the next candidate.
				return MethodHandles.publicLookup().findStatic(Class.forName(base),
						"areShadowsCurrentlyBeingRendered", MethodType.methodType(boolean.class));
			} catch (Throwable ignored) {
				// try next candidate
			}
		}
		return null;
	}

	/**
	 * {@code net.irisshaders.iris.api.v0.IrisApi.getInstance().isShaderPackInUse()} as a handle to
	 * the boolean getter. {@code null} when Iris is absent or incompatible.
	 */
	private static final MethodHandle SHADER_PACK_IN_USE = resolvePackInUse();

	private static MethodHandle resolvePackInUse() {
		try {
			Class<?> apiImpl =
					Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			MethodHandle getInstance = MethodHandles.publicLookup()
					.findStatic(apiImpl,
							"getInstance",
							MethodType.methodType(apiImpl));
			MethodHandle isInUse = MethodHandles.publicLookup()
					.findVirtual(apiImpl,
							"isShaderPackInUse",
							MethodType.methodType(boolean.class));
			// Chains getInstance into isShaderPackInUse, giving a no-argument handle returning
			// boolean, which invokeExact below needs.
			return MethodHandles.filterReturnValue(getInstance, isInUse);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Whether Iris is installed, by {@code ModList} or, failing that, by the presence of the Iris
	 * main class.
	 */
	private static final boolean IRIS_PRESENT = detectIris();

	private static boolean detectIris() {
		try {
			if (ModList.get().isLoaded("iris")) return true;
		} catch (Throwable ignored) {
			// ModList not available → fall back to checking for the Iris class directly.
		}
		try {
			// initialize=false only checks that the class exists, without running its static
			// initializers.
			Class.forName("net.irisshaders.iris.Iris", false,
					IrisShadowCompat.class.getClassLoader());
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * {@code true} if an Iris shader pack is currently active.
	 */
	public static boolean isShaderPackInUse() {
		if (SHADER_PACK_IN_USE == null) {
			// API unavailable: fall back to whether Iris is present at all.
			return IRIS_PRESENT;
		}
		try {
			return (boolean) SHADER_PACK_IN_USE.invokeExact();
		} catch (Throwable t) {
			// A failing call reports a pack as active.
			return true;
		}
	}

	/**
	 * {@code true} while Iris is rendering the shadow pass. Returns {@code false} when Iris is absent
	 * or the check cannot be resolved.
	 */
	public static boolean isShadowPass() {
		if (SHADOW_CHECK == null) return false;
		try {
			return (boolean) SHADOW_CHECK.invokeExact();
		} catch (Throwable t) {
			return false;
		}
	}
}
