/*
 * Returns a texture id for the gold skin. The first call starts one asynchronous lookup of a fixed
 * profile's skin, and FALLBACK is returned until that lookup stores a non-default texture.
 * REQUEST_STARTED is never reset, so a failed or empty lookup is never retried and the fallback
 * stays for the session.
 */
package com.prirenex.deathanimation.client;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class GoldSkinTexture {
   private static final UUID PROFILE_ID = UUID.fromString("0388404b-3a7f-414d-be2f-338a9f97066e");
   private static final class_2960 FALLBACK = class_2960.method_60655("deathanimation", "textures/entity/gold_skin.png");
   private static final AtomicBoolean REQUEST_STARTED = new AtomicBoolean();
   /**
    * Volatile because it is written on the future's completion thread and read on whichever thread
    * calls texture.
    */
   private static volatile class_2960 profileTexture;

   private GoldSkinTexture() {
   }

   public static class_2960 texture() {
      class_2960 loaded = profileTexture;
      if (loaded != null) {
         return loaded;
      } else {
         class_310 minecraft = class_310.method_1551();
         // compareAndSet lets exactly one caller start the request, even when several call at
         // once.
         if (REQUEST_STARTED.compareAndSet(false, true)) {
            // An empty profile short-circuits to an empty result, so the skin lookup runs only
            // when a profile was found.
            CompletableFuture.supplyAsync(() -> minecraft.method_73361().comp_4624().method_73290(PROFILE_ID)).thenCompose((profile) -> (CompletionStage<Optional<net.minecraft.class_8685>>) profile.map((value) -> minecraft.method_1582().method_52863(value)).orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()))).thenAccept((skin) -> {
               skin.ifPresent((textures) -> {
                  class_2960 texture = textures.comp_1626().comp_3627();
                  // Default player skins are ignored so the fallback stays in use.
                  if (!texture.method_12832().contains("entity/player/")) {
                     profileTexture = texture;
                  }

               });
            }).exceptionally((error) -> {
               // Errors anywhere in the chain are absorbed here, which leaves profileTexture null.
               return null;
            });
         }

         return FALLBACK;
      }
   }
}
