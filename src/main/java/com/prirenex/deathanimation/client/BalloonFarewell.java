/*
 * Fades display-entity props that belong to a BALLOON death scene using that scene's catalog
 * alpha. propAlpha finds the owning scene, checking the hover scene before the listed scenes, and
 * the first match decides. FadingVertices is a vertex-consumer wrapper that applies the resulting
 * alpha while passing every other call straight through to the wrapped consumer.
 */
package com.prirenex.deathanimation.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;
import net.minecraft.class_8113;

/** Fades balloon scene props together with their owning scene. */
@Environment(EnvType.CLIENT)
public final class BalloonFarewell {
	private BalloonFarewell() {
	}

	/** Null means the prop does not belong to a BALLOON scene. */
	public static Float propAlpha(class_8113.class_8115 prop) {
		// A prop is matched by membership in the scene's prop list.
		DeathScene hover = DeathEffectController.hoverScene();
		if (owns(hover, prop)) return AnimationCatalog.alpha(hover);
		for (DeathScene scene : DeathEffectController.scenes()) {
			if (owns(scene, prop)) return AnimationCatalog.alpha(scene);
		}
		return null;
	}

	private static boolean owns(DeathScene scene, class_8113.class_8115 prop) {
		return scene != null && scene.animation == DeathAnimationConfig.Animation.BALLOON
				&& scene.props.contains(prop);
	}

	/** Vertex consumer that scales every vertex's alpha by a fixed factor. */
	@Environment(EnvType.CLIENT)
	public record FadingVertices(class_4588 target, float alpha) implements class_4588 {
		@Override
		public class_4588 method_22912(float x, float y, float z) {
			target.method_22912(x, y, z);
			// Returns the wrapper rather than target, so chained calls keep going through the
			// alpha scaling.
			return this;
		}

		@Override
		public class_4588 method_1336(int red, int green, int blue, int itemAlpha) {
			// The incoming alpha is multiplied and rounded: 255 at factor 0.5 becomes round(127.5)
			// = 128.
			target.method_1336(red, green, blue, Math.round(itemAlpha * alpha));
			return this;
		}

		@Override
		public class_4588 method_39415(int argb) {
			// Unpacks ARGB and routes it through the scaling path. For example, 0x80FF0000 becomes
			// red 255, green 0, blue 0 and alpha 128, which factor 0.5 turns into 64.
			return method_1336(argb >>> 16 & 255, argb >>> 8 & 255, argb & 255, argb >>> 24);
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			target.method_22913(u, v);
			return this;
		}

		@Override
		public class_4588 method_60796(int u, int v) {
			target.method_60796(u, v);
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			target.method_22921(u, v);
			return this;
		}

		@Override
		public class_4588 method_22914(float x, float y, float z) {
			target.method_22914(x, y, z);
			return this;
		}

		@Override
		public class_4588 method_75298(float width) {
			target.method_75298(width);
			return this;
		}
	}
}
