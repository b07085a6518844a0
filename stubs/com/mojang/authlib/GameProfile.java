// Stand-in for authlib's GameProfile so the mod can run without the game; not the real class.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
