/*
 * Works out axis-aligned bounds, in block units, for the item model of a display from the element
 * boxes in its JSON file, for use as preview bounds. Results are cached per model id. Ids outside
 * deathanimation, missing files, models without elements and any failure while reading give a unit
 * cube centred on zero.
 */
package com.prirenex.deathanimation.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class NativePropBounds {
	@Environment(EnvType.CLIENT)
	record Bounds(Vector3f low, Vector3f high) {}

	private static final Bounds UNIT = new Bounds(new Vector3f(-.5f), new Vector3f(.5f));
	/**
	 * Entries stay for the life of the class; each id is loaded once.
	 */
	private static final Map<class_2960, Bounds> CACHE = new HashMap<>();

	private NativePropBounds() {}

	static Bounds of(class_8113.class_8122 display) {
		class_2960 id = (class_2960) display.method_48900().method_58694(class_9334.field_54199);
		if (id == null || !id.method_12836().equals("deathanimation")) return UNIT;
		if (!CACHE.containsKey(id)) CACHE.put(id, load(id));
		return CACHE.get(id);
	}

	/**
	 * A missing array gives a copy of the fallback; otherwise only the first three entries are
	 * read.
	 */
	private static Vector3f vector(JsonArray values, Vector3f fallback) {
		return values == null ? new Vector3f(fallback) :
			new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
	}

	private static Bounds load(class_2960 id) {
		try (InputStream stream = NativePropBounds.class.getResourceAsStream("/assets/" + id.method_12836() +
			"/models/item/" + id.method_12832() + ".json")) {
			if (stream == null) return UNIT;
			JsonObject model = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			if (!model.has("elements")) return UNIT;
			JsonArray elements = model.getAsJsonArray("elements");
			if (elements.isEmpty()) return null;
			// Only the "fixed" display transform is applied.
			JsonObject display = model.has("display") ? model.getAsJsonObject("display").getAsJsonObject("fixed") : null;
			Vector3f angles = display == null ? new Vector3f() : vector(display.getAsJsonArray("rotation"), new Vector3f());
			Vector3f scale = display == null ? new Vector3f(1f) : vector(display.getAsJsonArray("scale"), new Vector3f(1f));
			Vector3f offset = display == null ? new Vector3f() : vector(display.getAsJsonArray("translation"), new Vector3f()).div(16f);
			Quaternionf rotation = new Quaternionf().rotationXYZ((float) Math.toRadians(angles.x),
				(float) Math.toRadians(angles.y), (float) Math.toRadians(angles.z));
			Quaternionf flipped = new Quaternionf().rotationY((float) Math.PI);
			Vector3f low = new Vector3f(Float.POSITIVE_INFINITY), high = new Vector3f(Float.NEGATIVE_INFINITY);
			for (JsonElement value : elements) {
				JsonObject element = value.getAsJsonObject();
				Vector3f from = vector(element.getAsJsonArray("from"), new Vector3f());
				Vector3f to = vector(element.getAsJsonArray("to"), new Vector3f());
				// Bits 0, 1 and 2 of corner pick from or to for x, y and z, covering all 8
				// corners; corner 5 (binary 101) is (to.x, from.y, to.z).
				for (int corner = 0; corner < 8; corner++) {
					Vector3f p = new Vector3f((corner & 1) == 0 ? from.x : to.x, (corner & 2) == 0 ? from.y : to.y,
						(corner & 4) == 0 ? from.z : to.z);
					if (element.has("rotation")) {
						JsonObject rot = element.getAsJsonObject("rotation");
						// An element rotation turns the corner about its origin, which defaults to
						// the 8,8,8 pixel centre.
						Vector3f origin = vector(rot.getAsJsonArray("origin"), new Vector3f(8f));
						float angle = (float) Math.toRadians(rot.get("angle").getAsFloat());
						p.sub(origin);
						switch (rot.get("axis").getAsString()) {
							case "x" -> p.rotateX(angle);
							case "y" -> p.rotateY(angle);
							case "z" -> p.rotateZ(angle);
							default -> {}
						}
						p.add(origin);
					}
					// Pixels are divided by 16 and shifted so the model centre sits at zero, then
					// scaled, rotated, offset and turned 180° about Y. Corner (16, 0, 16) becomes
					// (.5, -.5, .5) before scaling.
					p.div(16f).sub(.5f, .5f, .5f).mul(scale);
					rotation.transform(p);
					p.add(offset);
					flipped.transform(p);
					// A running min and max across all corners give the box.
					low.min(p); high.max(p);
				}
			}
			return new Bounds(low, high);
		} catch (Exception exception) {
			// Any read or parse error is logged and falls back to the unit cube.
			System.err.println("[Death Animations +] Using default preview bounds for " + id + ": " + exception.getMessage());
			return UNIT;
		}
	}
}
