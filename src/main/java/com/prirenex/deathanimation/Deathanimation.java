/*
 * Registers a Fabric mod entry point whose common initializer does nothing.
 */
package com.prirenex.deathanimation;

import net.fabricmc.api.ModInitializer;

public class Deathanimation implements ModInitializer {
	@Override
	public void onInitialize() {
	}
}
