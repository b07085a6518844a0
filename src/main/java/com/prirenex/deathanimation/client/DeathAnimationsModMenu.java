/*
 * Registers with Mod Menu a config screen factory that opens DeathAnimationsScreen with the
 * current screen as its parent.
 */
package com.prirenex.deathanimation.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT) public class DeathAnimationsModMenu implements ModMenuApi {
    @Override public ConfigScreenFactory<?> getModConfigScreenFactory(){return p->new DeathAnimationsScreen(p);}
}
