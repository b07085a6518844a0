/*
 * Cleans saved animation id lists against the animations ReleaseProfile offers: legacy ids are
 * renamed, unknown ids dropped and repeats removed, keeping first-seen order.
 */
package com.prirenex.deathanimation.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SelectionMigration {
    /**
     * Built once at class load from enum constant names; matching is exact and case-sensitive.
     */
    private static final Set<String> VALID = new HashSet<>(ReleaseProfile.animations().stream().map(Enum::name).toList());
    private SelectionMigration() {}

    public static List<String> enabled(List<String> saved) {
        if (saved == null) return List.of();
        List<String> result = saved.stream().map(SelectionMigration::canonicalId).filter(VALID::contains).distinct().toList();
        // NONE excludes every other choice, so ["RAGDOLL","NONE"] becomes ["NONE"].
        return result.contains("NONE") ? List.of("NONE") : result;
    }

    public static List<String> favourites(List<String> saved) {
        return saved == null ? List.of() : saved.stream().map(SelectionMigration::canonicalId).filter(VALID::contains).distinct().toList();
    }

    private static String canonicalId(String id) {
        // Both TNT ids fold into RAGDOLL, so a list holding both yields one entry after
        // distinct().
        if ("TNT_V1".equals(id) || "TNT_V2".equals(id)) return "RAGDOLL";
        if ("FULL_1338_INFLATABLE_CASTLE_DEFLATE".equals(id)) return "FULL_1338_PLAYER_DEFLATE";
        return id;
    }
}
