package com.prirenex.deathanimation.client;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_8685;

/**
 * Imitation player model that copies a source player's skin, model parts, pose and equipment.
 */
@Environment(EnvType.CLIENT)
public final class DeathAvatar extends class_745 {
    private CapturedPlayerSkin playerSkin;
    /**
     * When set, this takes precedence over playerSkin in the skin getter; useSkin clears
     * playerSkin when it sets this.
     */
    private class_8685 fixedSkin;

    public DeathAvatar(class_638 world,class_742 source,int id){
        // A random UUID gives each avatar its own profile id.
        super(world,new GameProfile(UUID.randomUUID(),"DeathAnimations"));
        if(source instanceof DeathAvatar previous){
            playerSkin=previous.playerSkin;
            fixedSkin=previous.fixedSkin;
        }else if(source instanceof PlayerDeathSnapshot.FrozenPlayer previous){
            playerSkin=previous.capturedSkin();
        }else playerSkin=new CapturedPlayerSkin(source);
        copyModelParts(source);method_5838(id);method_5814(source.method_23317(),source.method_23318(),source.method_23321());
        // Head and body yaw all take the source's body yaw and pitch is zeroed, so the avatar
        // faces where the body pointed.
        method_36456(source.field_6283);field_6283=field_6220=source.field_6283;field_6241=field_6259=source.field_6283;method_36457(0);
        method_5875(true);field_5960=true;
        // Each slot gets a copy of the recorded stack, so later edits to the avatar's equipment do
        // not reach the recorded ones.
        for(class_1304 slot:class_1304.values())method_5673(slot,MotionHistory.equipmentAtDeath(source,slot).method_7972());
        method_74090(source.method_6068());
        syncOldPosition();
    }
    /**
     * A null skin is ignored and the current skin stays.
     */
    public void useSkin(class_8685 skin){if(skin!=null){fixedSkin=skin;playerSkin=null;}}
    /** Switches to the given player's skin, reusing the captured skin when the profile is the same. */
    public void usePlayerSkin(GameProfile profile,class_8685 fallback){
        // The same profile id keeps the captured skin and only records the new fallback.
        if(playerSkin!=null&&playerSkin.profile().id().equals(profile.id()))playerSkin.remember(fallback);
        else playerSkin=new CapturedPlayerSkin(profile,fallback);
        fixedSkin=null;
    }
    /**
     * ORs the bit of each part the source shows into one byte in the data tracker; 127 in
     * useReferenceSkin sets the seven low bits.
     */
    public void copyModelParts(class_742 source){int mask=0;for(class_1664 part:class_1664.values())if(source.method_74091(part))mask|=part.method_7430();method_5841().method_12778(field_62514,(byte)mask);}
    boolean showsSkinPart(class_1664 part){return(method_5841().method_12789(field_62514)&part.method_7430())!=0;}
    /** Sets the model-part mask directly. */
    void skinPartsMask(byte mask){method_5841().method_12778(field_62514,mask);}
    /** Uses the given skin with all equipment slots emptied and every model part shown. */
    public void useReferenceSkin(class_8685 skin){useSkin(skin);for(class_1304 slot:class_1304.values())method_5673(slot,class_1799.field_8037);method_5841().method_12778(field_62514,(byte)127);}
    @Override public class_8685 method_52814(){return fixedSkin!=null?fixedSkin:playerSkin!=null?playerSkin.get():super.method_52814();}
    @Override public boolean method_5863(){return false;}
    @Override public boolean method_7325(){return false;}
    @Override public boolean method_5810(){return false;}
    /**
     * Each tick only advances the age, resets field_6213, zeroes velocity and syncs the previous
     * values, so the avatar does not move on its own.
     */
    @Override public void method_5773(){field_6012++;field_6213=0;method_18799(class_243.field_1353);syncOldPosition();}
    /** Copies the current position and rotation into the previous-tick values so nothing is interpolated. */
    public void syncOldPosition(){
        field_6014=field_6038=method_23317();field_6036=field_5971=method_23318();field_5969=field_5989=method_23321();
        field_5982=method_36454();field_6004=method_36455();
        field_6220=field_6283;field_6259=field_6241;
    }
}
