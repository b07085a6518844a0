/*
 * Drives a client-side claw-machine death scene from one progress value in 0..1. path maps
 * progress to the claw's position, grip and sway, and root, pose and animate all read it, so the
 * player's body, the cabinet parts and the claw stay in step. spawn creates the display entities
 * once and stores them in a State on the scene. animate and effects are called each frame and do
 * work only while that State exists. After the win reveal, a click on the dangling player sent to
 * claim marks the prize taken, hides the prompt and starts the activation; discard drops the
 * State.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.DisplayStateAccess;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3940;
import net.minecraft.class_3959;
import net.minecraft.class_4590;
import net.minecraft.class_742;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class ClawMachinePrizeDrop {
    /**
     * Per-scene entity handles and one-shot flags: claimedAge of -1 means unclaimed, soundMask
     * holds one bit per cue already fired, and lastGlowTick of -1 makes the next glow a burst.
     */
    static final class State {
        class_8113.class_8122 cabinet,prizes,cable,hub,crossbar,trolley;
        final class_8113.class_8122[]fingers=new class_8113.class_8122[3];
        class_8113.class_8123 prompt;
        float claimedAge=-1;
        int soundMask,lastGlowTick=-1;
    }
    /**
     * Local scene units measured from the cabinet centre before rotation by sceneFacing; CHUTE_X
     * is PICKUP_X minus the .19 swing in path, and the Z values match, so the swing moves only
     * along X.
     */
    private static final float CABINET_HEIGHT=3.9F,CLAW_TOP=3.32F,PICKUP_X=-.45F,PICKUP_Z=.24F,CHUTE_X=-.64F,CHUTE_Z=.24F;
    private static final float PLAYER_SCALE=.62F,SEATED_Y=.78F,CARRY_Y=1.84F,HUB_OFFSET=1.27F;
    /**
     * Progress marks for the scripted timeline; the sounds, the fall, the landing and the win
     * prompt key off these.
     */
    private static final float GRAB=.38F,RELEASE=.79F,DROP=.82F,LAND=.895F,WIN_REVEAL=.94F,WIN_END=.995F;
    private ClawMachinePrizeDrop(){}

    private record Path(float x,float z,float hubY,float open,float hanging,float lateral) {}
    /**
     * Each motion eases over its own progress window with smoothstep, so it contributes 0 before
     * its window and 1 after it. Worked: x runs from -.65 to -.45 by .115, then the swing takes it
     * to -.64; hub Y drops from 3.11 to 2.05 by .34 and climbs back by .55.
     */
    private static Path path(float p){
        float leftX=smooth(phase(p,.04F,.115F)), fz=smooth(phase(p,.115F,.18F)), down=smooth(phase(p,.20F,.34F));
        float up=smooth(phase(p,.415F,.55F)), swing=smooth(phase(p,.575F,.74F));
        float x=class_3532.method_16439(leftX,-.65F,PICKUP_X)-.19F*swing;
        float z=class_3532.method_16439(fz,-.25F,PICKUP_Z)+(PICKUP_Z-CHUTE_Z)*swing;
        float y=3.1100001F-1.0600001F*down+1.0600001F*up;
        // The grip closes over .355-.405 and reopens over the release window; taking the max lets
        // the reopening override the closed grip.
        float open=1F-smooth(phase(p,.355F,.405F)); open=Math.max(open,smooth(phase(p,RELEASE,DROP)));
        // hanging rises once the claw has grabbed and falls linearly to 0 as the claw lets go.
        float hanging=smooth(phase(p,.405F,.46F))*(1F-phase(p,RELEASE,DROP));
        float travel=phase(p,.575F,.765F);
        // Three sine half-waves under a sin² envelope, so the sway is 0 at both ends of the carry
        // and peaks midway.
        float lateral=(float)(Math.sin(travel*Math.PI*3)*Math.pow(Math.sin(travel*Math.PI),2));
        return new Path(x,z,y,open,hanging,lateral);
    }

    public static DeathScene.Root root(DeathScene s){
        float p=s.progress(); Path cp=path(p);
        // Before GRAB the player sits at the pickup spot; this matches the claw because hub Y 2.05
        // minus HUB_OFFSET 1.27 is SEATED_Y .78, so the switch has no jump.
        float x=p<GRAB?PICKUP_X:cp.x, z=p<GRAB?PICKUP_Z:cp.z;
        // After DROP the body falls quadratically: from CARRY_Y 1.84 (3.11-1.27) it reaches .16 at
        // LAND, then the landing lowers it .26 more, to -.10.
        float y=p<GRAB?SEATED_Y:cp.hubY-HUB_OFFSET, fall=phase(p,DROP,LAND); y-=1.6800001F*fall*fall;
        float land=smooth(phase(p,LAND,.925F)); y-=.26F*land;
        // A small hop of .16 up over .935-.955 and back down by .995.
        y+=.16F*smooth(phase(p,.935F,.955F))*(1F-smooth(phase(p,.965F,.995F)));
        // In the GUI, heights are relative to 0; in the world they are offset by the floor's
        // height below the scene origin.
        Vector3f a=world(s,x,z); float floor=s.gui?0F:(float)(s.floorY-s.y);
        return new DeathScene.Root(a.x,floor+y,a.z,cp.lateral*2.5F,s.sceneFacing,cp.lateral*3F,
                PLAYER_SCALE,PLAYER_SCALE,PLAYER_SCALE,.93F*cp.hanging);
    }
    /**
     * Parts 0-5 each get X and Z rotations; parts 2 and 4 mirror the Z angle of 3 and 5 through
     * side, and any other index throws.
     */
    public static DeathBodyRig.Motion pose(DeathScene s,int part){
        float p=s.progress(); Path cp=path(p);
        float seated=1F-smooth(phase(p,.405F,.47F)); float land=smooth(phase(p,LAND,.925F));
        // Three full oscillations over .405-.51, ramped in by .43 and faded out from .46 to .51.
        float struggle=(float)Math.sin(phase(p,.405F,.51F)*(float)Math.PI*6)*phase(p,.405F,.43F)*(1F-phase(p,.46F,.51F));
        float side=part!=2&&part!=4?1F:-1F;
        float rx=0, rz=0;
        switch(part){
            case 0: rx=.10F*cp.hanging+.10F*land; break;
            case 1: rx=.04F*land; break;
            case 2,3: rx=.22F*seated+.12F*cp.hanging+.16F*struggle; rz=side*(.04F+.06F*cp.hanging+.08F*land); break;
            case 4,5: rx=-1.25F*seated+.12F*cp.hanging+.16F*struggle-1.35F*land; rz=side*(.025F*cp.hanging); break;
            default: throw new IllegalArgumentException("Unknown player body part "+part);
        }
        return new DeathBodyRig.Motion(false,0,0,0,rx,0,rz);
    }
    public static void spawn(DeathScene s,Consumer<class_1297> add){
        // Runs once per scene; later calls return while the State is set.
        if(s.clawMachine!=null)return;
        State q=new State(); s.clawMachine=q;
        q.cabinet=display(s,add,"claw_machine_cabinet");
        q.prizes=display(s,add,"claw_machine_prize_fill");
        q.cable=display(s,add,"claw_machine_cable"); q.hub=display(s,add,"claw_machine_hub");
        q.trolley=display(s,add,"claw_machine_trolley"); q.crossbar=display(s,add,"claw_machine_rail");
        for(int i=0;i<q.fingers.length;i++)q.fingers[i]=display(s,add,"claw_machine_finger");
        // The prompt is optional: if the text display cannot be created, the rest of the scene
        // still runs without it.
        q.prompt=class_1299.field_42457.method_5883(s.level,class_3730.field_16462);
        if(q.prompt!=null){
            q.prompt.method_48911(class_2561.method_43470("PICK ME").method_27694(st->st.method_10982(true).method_36139(0xFFE68A)));
            q.prompt.method_48847(class_8113.class_8114.field_42409); q.prompt.method_48910(0x600A171F); q.prompt.method_48908(160); q.prompt.method_5875(true); add.accept(q.prompt);
        }
        // Places every new entity at its current-frame pose straight away.
        animate(s);
    }
    /**
     * Builds an item display whose stack points a model component at deathanimation:mass/<model>,
     * with brightness fixed at 15,15; unlike the prompt, a failed creation throws.
     */
    private static class_8113.class_8122 display(DeathScene s,Consumer<class_1297> add,String model){
        var e=class_1299.field_42456.method_5883(s.level,class_3730.field_16462);
        if(e==null)throw new IllegalStateException("Could not create claw-machine display: "+model);
        e.method_48896(class_811.field_4319); class_1799 st=new class_1799(class_1802.field_8620);
        st.method_57379(class_9334.field_54199,class_2960.method_60655("deathanimation","mass/"+model));
        e.method_48897(st); e.method_48846(new class_8104(15,15)); add.accept(e); return e;
    }
    /**
     * Repositions every part from path on each frame; the cabinet and prize fill share one fixed
     * box, the rail follows Z, and the trolley, cable, hub and fingers follow X and Z.
     */
    public static void animate(DeathScene s){
        State q=s.clawMachine; if(q==null)return; Path p=path(s.progress());
        set(s,q.cabinet,0,1.95F,0,0,0,0,2.6F,CABINET_HEIGHT,1.9F,0); set(s,q.prizes,0,1.95F,0,0,0,0,2.6F,CABINET_HEIGHT,1.9F,0);
        set(s,q.crossbar,0,3.335F,p.z,0,0,0,2.16F,.05F,.05F,0);
        set(s,q.trolley,p.x,3.345F,p.z,0,0,0,.24F,.16F,.24F,0);
        // The cable spans from CLAW_TOP down to the hub: at hub Y 2.05 it is 1.27 long and centred
        // at 2.685.
        float cable=CLAW_TOP-p.hubY; set(s,q.cable,p.x,(CLAW_TOP+p.hubY)*.5F,p.z,0,0,0,.075F,cable,.075F,0);
        set(s,q.hub,p.x,p.hubY,p.z,0,0,0,.30F,.17F,.30F,0);
        // Three fingers 120 degrees apart on a .10 radius; each rolls up to 25 degrees as open
        // goes to 1, with pivot .30 passed to set.
        for(int i=0;i<q.fingers.length;i++){float a=(float)(i*Math.PI*2/3),c=.10F*(float)Math.cos(a),sn=.10F*(float)Math.sin(a);set(s,q.fingers[i],p.x+c,p.hubY-.025F,p.z+sn,0,-(float)Math.toDegrees(a),25F*p.open,.60F,.60F,.60F,.30F);}
        updatePrize(s,q);
    }
    /**
     * The prompt shows at .65 scale only after the reveal and before a claim; otherwise it is
     * shrunk to .0001 rather than removed. It floats 1.30 above the body root.
     */
    private static void updatePrize(DeathScene s,State q){DeathScene.Root r=root(s);float scale=s.progress()>=WIN_REVEAL&&q.claimedAge<0?.65F:.0001F;if(q.prompt!=null){q.prompt.method_48849(new class_4590(new Vector3f(),new Quaternionf(),new Vector3f(scale),new Quaternionf()));q.prompt.method_5814(s.x+r.x(),s.y+r.y()+1.30,s.z+r.z());refreshPrize(q.prompt);}}

    /**
     * Copies the current position into the previous-position fields and resets the display's
     * render state through the accessor, so a new transform shows at once instead of interpolating
     * from the old one.
     */
    private static void refreshPrize(class_8113 e){
        e.field_6014=e.field_6038=e.method_23317();
        e.field_6036=e.field_5971=e.method_23318();
        e.field_5969=e.field_5989=e.method_23321();
        DisplayStateAccess access=(DisplayStateAccess)e;
        access.deathanimations$setRenderState(access.deathanimations$freshRenderState());
        access.deathanimations$refreshSubState(false,1F);
        access.deathanimations$setDirty(false);
    }
    static boolean claim(DeathScene s,class_742 clicked){
        State q=s.clawMachine; var mc=class_310.method_1551();
        // Accepts only the local player, in the world view, before any claim, after the reveal,
        // and only while alive and not a spectator.
        if(clicked!=mc.field_1724||q==null||s.gui||q.claimedAge>=0||s.progress()<WIN_REVEAL||!clicked.method_5805()||clicked.method_7325())return false;
        DeathScene.Root r=root(s); double cx=s.x+r.x(),cy=s.y+r.y(),cz=s.z+r.z();
        // A box .64 wide, from .08 to 1.12 above the body root, serves as the clickable prize.
        class_238 hitbox=new class_238(cx-.32,cy+.08,cz-.32,cx+.32,cy+1.12,cz+.32);
        // The ray reaches 4.5 blocks from the eyes along the look direction.
        class_243 start=clicked.method_33571(),end=start.method_1019(clicked.method_5720().method_1021(4.5));
        var hit=hitbox.method_992(start,end); if(hit.isEmpty())return false;
        var block=s.level.method_17742(new class_3959(start,hit.get(),class_3959.class_3960.field_17558,class_3959.class_242.field_1348,clicked));
        // Rejects the click if a block lies between the eyes and the box hit point; the small
        // margin stops a block hit exactly at that point from counting.
        if(block.method_17783()==class_239.class_240.field_1332&&start.method_1025(block.method_17784())<start.method_1025(hit.get())-.0001)return false;
        // Setting claimedAge first makes updatePrize hide the prompt and stops winnerGlow.
        q.claimedAge=s.age;
        updatePrize(s,q);
        PlayerPrizeActivation.start(s);
        if(DeathAnimationConfig.INSTANCE.sounds)s.level.method_8486(clicked.method_23317(),clicked.method_23318(),clicked.method_23321(),class_3417.field_14931,class_3419.field_15248,1,1,false);
        if(DeathAnimationConfig.INSTANCE.visualEffects)mc.field_1713.method_3051(clicked,class_2398.field_11220,30);
        return true;
    }
    public static void effects(DeathScene s){
        State q=s.clawMachine; if(q==null)return;
        // Each cue plays once, when progress passes its mark, guarded by its own soundMask bit.
        sound(s,q,1,.04F,class_3417.field_14622.comp_349(),.35F,1.25F); sound(s,q,2,.20F,class_3417.field_15134,.38F,.78F);
        sound(s,q,4,GRAB,class_3417.field_15131,.52F,.86F); sound(s,q,8,.415F,class_3417.field_24064,.38F,.92F); sound(s,q,16,RELEASE,class_3417.field_15082,.45F,1.1F); sound(s,q,32,DROP,class_3417.field_17604,.38F,.85F); sound(s,q,64,LAND,class_3417.field_15048,.52F,.82F); sound(s,q,128,WIN_REVEAL,class_3417.field_14622.comp_349(),.38F,1.55F); sound(s,q,512,WIN_REVEAL,class_3417.field_14800,.25F,1.4F);
        winnerGlow(s,q);
        // Bit 256 is reserved for the chute puff at LAND: eight particles scattered within .38 of
        // the chute at floor level, skipped in the GUI.
        if((q.soundMask&256)==0&&s.progress()>=LAND){q.soundMask|=256; if(DeathAnimationConfig.INSTANCE.visualEffects&&!s.gui)for(int i=0;i<8;i++){Vector3f a=world(s,CHUTE_X+(float)(Math.random()-.5)*.38F,CHUTE_Z+(float)(Math.random()-.5)*.38F);EffectParticles.add(s,class_2398.field_11204,s.x+a.x,s.floorY+.18,s.z+a.z,(Math.random()-.5)*.025,.025,(Math.random()-.5)*.025);}}
    }
    /**
     * Emits on the first eligible tick as a burst of 12 glints with fast stars, then at most every
     * 2 ticks with 5 glints and stars on even indices. Strength stays 1 until .97, eases toward 0
     * by WIN_END, then holds at .65; the ring turns .17 radians per tick.
     */
    private static void winnerGlow(DeathScene s,State q){float p=s.progress();if(s.gui||q.claimedAge>=0||!DeathAnimationConfig.INSTANCE.visualEffects||p<WIN_REVEAL)return;int tick=(int)s.age;if(tick==q.lastGlowTick)return;boolean burst=q.lastGlowTick<0;if(!burst&&tick-q.lastGlowTick<2)return;q.lastGlowTick=tick;float strength=p<WIN_END?1-smooth(phase(p,.97F,WIN_END)):.65F;DeathScene.Root r=root(s);double cx=s.x+r.x(),cy=s.y+r.y()+.60,cz=s.z+r.z();int gold=burst?12:5;for(int i=0;i<gold;i++){double a=i*Math.PI*2/gold+tick*.17,span=.26+i%3*.045,x=Math.cos(a),z=Math.sin(a);var glint=EffectParticles.create(new class_2390(0xFFF0AE,1.15F*strength),cx+x*span,cy-.22+i%4*.15,cz+z*span,x*.006,.009,z*.006);if(glint!=null)glint.method_3077(12);if(burst||i%2==0){var star=EffectParticles.create(class_2398.field_11207,cx+x*span,cy-.15+i%3*.19,cz+z*span,x*(burst?.025:.008),burst?.025:.025,z*(burst?.025:.008));if(star!=null){star.method_3077(burst?14:10);star.method_3087(.40F*strength);if(star instanceof class_3940 particle)particle.method_74305(1,.92F,.64F);}}}}
    /**
     * Volume drops to 24% in the GUI; the bit is set even when sounds are disabled, so enabling
     * them later does not replay past cues.
     */
    private static void sound(DeathScene s,State q,int bit,float p,class_3414 e,float v,float pitch){if(s.progress()<p||(q.soundMask&bit)!=0)return;q.soundMask|=bit;if(DeathAnimationConfig.INSTANCE.sounds)s.level.method_8486(s.x,s.floorY+1.1,s.z,e,class_3419.field_15248,v*(s.gui?.24F:1),pitch,false);}
    /**
     * Rotation is facing plus yaw, then pitch, then roll; translating by the rotated (0,-pivot,0)
     * puts the model point at scaled height pivot on the entity position and turns the model about
     * it.
     */
    private static void set(DeathScene s,class_8113.class_8122 e,float lx,float y,float lz,float pitch,float yaw,float roll,float sx,float sy,float sz,float pivot){Vector3f a=world(s,lx,lz);Quaternionf r=new Quaternionf().rotationY((float)Math.toRadians(s.sceneFacing+yaw)).rotateX((float)Math.toRadians(pitch)).rotateZ((float)Math.toRadians(roll));Vector3f translation=r.transform(new Vector3f(0,-pivot,0));e.method_48849(new class_4590(translation,r,new Vector3f(sx,sy,sz),new Quaternionf()));e.method_5814(s.x+a.x,(s.gui?s.y:s.floorY)+y,s.z+a.z);refreshPrize(e);}
    /**
     * Rotates a local X/Z offset about the vertical axis by sceneFacing degrees; Y stays 0.
     */
    private static Vector3f world(DeathScene s,float x,float z){return new Quaternionf().rotationY((float)Math.toRadians(s.sceneFacing)).transform(new Vector3f(x,0,z));}
    /**
     * smooth clamps to 0..1 and applies smoothstep 3x²-2x³; phase gives where p sits between a and
     * b, clamped to 0..1.
     */
    private static float smooth(float x){x=class_3532.method_15363(x,0,1);return x*x*(3-2*x);} private static float phase(float p,float a,float b){return class_3532.method_15363((p-a)/(b-a),0,1);}
    /**
     * Drops only the reference to the State; the spawned entities are not touched here.
     */
    public static void discard(DeathScene s){s.clawMachine=null;}
}
