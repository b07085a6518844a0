// Stand-in for Minecraft's entity.player.PlayerEntity (class_1657) so the mod can run without the game; not the real class.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

/** A player: its game profile, the shown skin layers and the messages it was sent. */
public class class_1657 extends class_1309 {
    /** The bit mask of the shown skin layers (hat, jacket, sleeves, trousers, cape); all shown at first. */
    public static final class_2940<Byte> field_62514 = new class_2940<>((byte) 0x7F);

    private final GameProfile profile;
    /** What {@link #method_7353} was given, oldest first (host side: read it to show the messages). */
    public final List<Message> receivedMessages = new ArrayList<>();

    /** One message sent to the player; an overlay message goes to the action bar. */
    public record Message(class_2561 text, boolean overlay) {
    }

    public class_1657(class_1937 level, GameProfile profile) {
        super(class_1299.field_6097, level);
        this.profile = profile;
        method_5826(profile.id());
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.name());
    }

    /** isModelPartVisible */
    public boolean method_74091(class_1664 part) {
        return (method_5841().method_12789(field_62514) & part.method_7430()) != 0;
    }

    /** getAttackCooldownProgress: the stand-in keeps no attack cooldown, so an attack is always fully charged */
    public float method_7261(float tickDelta) {
        return 1.0F;
    }

    /** sendMessage */
    public void method_7353(class_2561 message, boolean overlay) {
        receivedMessages.add(new Message(message, overlay));
    }
}
