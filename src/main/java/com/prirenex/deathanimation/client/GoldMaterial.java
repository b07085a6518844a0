/*
 * Recolours the death-scene body and held items with a gold material while a DeathScene's
 * animation is GOLD. collector wraps a submission collector in a dynamic proxy. Its GoldCall
 * handler recognises model, part, item-quad and custom-geometry submissions and resubmits each one
 * under a render type derived from the original and built on the pipeline from init. It passes
 * their vertices through GoldConsumer, which works out per-vertex gold coverage in pose-local
 * space from scene.gold() and writes the colour blended toward white. init must run before any
 * wrapped collector submits, because type builds every derived render type on the shared pipeline
 * field.
 */
package com.prirenex.deathanimation.client;

import com.prirenex.deathanimation.mixin.client.GoldPipelineAccess;
import com.prirenex.deathanimation.mixin.client.GoldRenderSetupAccess;
import com.prirenex.deathanimation.mixin.client.GoldRenderTypeAccess;
import com.prirenex.deathanimation.mixin.client.GoldTextureBindingAccess;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_10799;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class GoldMaterial {
   /**
    * Set once by init and read by every render type that type creates; it is null until init runs.
    */
   private static RenderPipeline pipeline;
   /**
    * Keyed by reference identity, so each distinct source render type object gets exactly one
    * derived gold type, even when two sources would compare equal.
    */
   private static final Map<class_1921, class_1921> TYPES = new IdentityHashMap<>();

   private GoldMaterial() {
   }

   public static void init() {
      // The gold pipeline copies depth test, vertex format, blend, samplers and uniforms from this
      // pipeline, so vertices written for it stay layout-compatible. Only the shaders, culling
      // (off) and depth write (on) differ.
      RenderPipeline original = class_10799.field_56906;
      RenderPipeline.Builder builder = RenderPipeline.builder(new RenderPipeline.Snippet[0]).withLocation(class_2960.method_60655("deathanimation", "pipeline/gold")).withVertexShader(class_2960.method_60655("deathanimation", "core/gold")).withFragmentShader(class_2960.method_60655("deathanimation", "core/gold")).withCull(false).withDepthTestFunction(original.getDepthTestFunction()).withDepthWrite(true).withVertexFormat(original.getVertexFormat(), original.getVertexFormatMode());
      original.getBlendFunction().ifPresent(builder::withBlend);
      original.getSamplers().forEach(builder::withSampler);
      original.getUniforms().forEach((uniform) -> {
         builder.withUniform(uniform.name(), uniform.type());
      });
      pipeline = GoldPipelineAccess.deathanimations$register(builder.build());
   }

   /**
    * Builds the setup on the gold pipeline, copies every texture binding of the source render type
    * into it and registers the result. The first derived type is named "deathanimation_gold_0",
    * because TYPES.size() is read before the new entry is inserted.
    */
   private static class_1921 type(class_1921 source) {
      return TYPES.computeIfAbsent(source, (key) -> {
         class_12247.class_12248 setup = class_12247.method_75927(pipeline).method_75928().method_75935().method_75937().method_75929(key.method_22722());
         GoldRenderSetupAccess access = (GoldRenderSetupAccess)((GoldRenderTypeAccess)key).deathanimations$setup();
         access.deathanimations$textures().forEach((name, value) -> {
            setup.method_75934(name, ((GoldTextureBindingAccess)value).deathanimations$texture());
         });
         // A source with no Sampler0 binding still gets one, a white skin texture, so the gold
         // shader always has something bound there.
         if (!access.deathanimations$textures().containsKey("Sampler0")) {
            setup.method_75934("Sampler0", class_2960.method_60654("deathanimation:textures/entity/white_skin.png"));
         }

         return GoldRenderTypeAccess.deathanimations$create("deathanimation_gold_" + TYPES.size(), setup.method_75938());
      });
   }

   public static class_11659 collector(DeathScene scene, class_11659 delegate) {
      return collector(scene, delegate, null);
   }

   public static class_11659 collector(DeathScene scene, class_11659 delegate, Boolean mainHand) {
      // Non-GOLD scenes and a null scene get the delegate back unchanged. mainHand null means body
      // coverage for models, while true or false picks an item coverage side.
      return scene != null && scene.animation == DeathAnimationConfig.Animation.GOLD ? (class_11659)proxy(scene, unwrap(delegate), mainHand, true) : delegate;
   }

   private static Object unwrap(Object delegate) {
      // If the delegate is already a GoldCall proxy, its inner delegate is used instead, so
      // wrapping stays one level deep and coverage is never applied twice.
      return Proxy.isProxyClass(delegate.getClass()) && Proxy.getInvocationHandler(delegate) instanceof GoldCall call ? call.delegate : delegate;
   }

   private static Object proxy(DeathScene scene, Object delegate, Boolean main, boolean ordered) {
      return Proxy.newProxyInstance(GoldMaterial.class.getClassLoader(), new Class[]{ordered ? class_11659.class : class_11785.class}, new GoldCall(scene, delegate, main));
   }

   private static GoldConsumer consumer(class_4588 target, class_4587.class_4665 pose, DeathScene scene, float age, Boolean hand) {
      return new GoldConsumer(target, pose, scene, age, hand);
   }

   @Environment(EnvType.CLIENT)
   private record GoldCall(DeathScene scene, Object delegate, Boolean main) implements InvocationHandler {
      public Object invoke(Object self, Method method, Object[] args) throws Throwable {
         // Ordered sub-collectors are wrapped as well so their submissions get the gold material.
         if (args != null && args.length == 1 && args[0] instanceof Integer && class_11785.class.isAssignableFrom(method.getReturnType())) {
            // The nested proxy carries the same scene and hand, so submissions made through the
            // sub-collector are recoloured too.
            return GoldMaterial.proxy(this.scene, method.invoke(this.delegate, args), this.main, false);
         } else {
            float age = this.scene.gold().time();
            // Up to a gold time of 6.0 every call is passed through untouched, and the gold render
            // types only come into use after that.
            if (age <= 6.0F) {
               return this.forward(method, args);
            } else if (args != null && args.length >= 9 && args[0] instanceof class_3879 && args[2] instanceof class_4587 && args[3] instanceof class_1921) {
               class_3879 model = (class_3879)args[0];
               Object state = args[1];
               class_4587 poses = (class_4587)args[2];
               class_1921 original = (class_1921)args[3];
               // Render types whose text form mentions "glint" are dropped outright: returning
               // null submits nothing for that layer.
               if (original.toString().toLowerCase(Locale.ROOT).contains("glint")) {
                  return null;
               } else {
                  int light = (Integer)args[4];
                  int overlay = (Integer)args[5];
                  int color = (Integer)args[6];
                  // Only the ten-argument form carries a sprite at index 7. With nine arguments
                  // the consumer is used without sprite wrapping.
                  class_1058 sprite = args.length == 10 ? (class_1058)args[7] : null;
                  ((class_11785)this.delegate).method_73483(poses, GoldMaterial.type(original), (pose, vertices) -> {
                     // A fresh class_4587 is seeded from the pose handed to the callback, so the
                     // model draws relative to the collector's pose.
                     class_4587 draw = new class_4587();
                     draw.method_23760().method_66521(pose);
                     // class_572 models get a null hand, which makes GoldConsumer use positional
                     // coverage. Other models use item coverage for this.main.
                     GoldConsumer coated = GoldMaterial.consumer(vertices, pose, this.scene, age, model instanceof class_572 ? null : this.main);
                     model.method_2819(state);
                     if (model instanceof class_572) {
                        // The rig pose is applied after method_2819(state) so it is not
                        // overwritten by the state-driven setup, and it is cleared in the finally
                        // block even if drawing throws.
                        DeathBodyRig.setPose(model, this.scene.gold().pose());
                     }

                     try {
                        model.method_62100(draw, sprite == null ? coated : sprite.method_24108(coated), light, overlay, color);
                     } finally {
                        // GoldConsumer only writes a vertex when the next one starts, so finish is
                        // needed to flush the last one.
                        coated.finish();
                        DeathBodyRig.clear();
                     }

                  });
                  return null;
               }
            } else if (args != null && args.length >= 5 && args[0] instanceof class_630 && args[1] instanceof class_4587 && args[2] instanceof class_1921) {
               class_630 part = (class_630)args[0];
               class_4587 poses = (class_4587)args[1];
               class_1921 original = (class_1921)args[2];
               int light = (Integer)args[3];
               int overlay = (Integer)args[4];
               class_1058 sprite = args.length > 5 ? (class_1058)args[5] : null;
               // Colour comes from index 8 only in the eleven-argument form. Otherwise -1 is
               // passed.
               int color = args.length == 11 ? (Integer)args[8] : -1;
               ((class_11785)this.delegate).method_73483(poses, GoldMaterial.type(original), (pose, vertices) -> {
                  class_4587 draw = new class_4587();
                  draw.method_23760().method_66521(pose);
                  // A null main counts as the main hand for parts, item quads and geometry, unlike
                  // models, where null selects body coverage.
                  boolean hand = this.main == null || this.main;
                  GoldConsumer coated = GoldMaterial.consumer(vertices, pose, this.scene, age, hand);

                  try {
                     part.method_22699(draw, sprite == null ? coated : sprite.method_24108(coated), light, overlay, color);
                  } finally {
                     coated.finish();
                  }

               });
               return null;
            } else if (args != null && args.length == 9 && args[0] instanceof class_4587 && args[1] instanceof class_811) {
               class_4587 poses = (class_4587)args[0];
               class_811 context = (class_811)args[1];
               int light = (Integer)args[2];
               int overlay = (Integer)args[3];
               int[] tints = ((int[])args[5]).clone();
               List quads = (List)args[6];
               class_1921 original = (class_1921)args[7];
               ((class_11785)this.delegate).method_73483(poses, GoldMaterial.type(original), (pose, vertices) -> {
                  class_4587 draw = new class_4587();
                  draw.method_23760().method_66521(pose);
                  boolean hand = this.main == null || this.main;
                  GoldConsumer coated = GoldMaterial.consumer(vertices, pose, this.scene, age, hand);

                  try {
                     // The render-type function ignores its argument and always returns coated, so
                     // every quad goes through the gold consumer whatever type is requested.
                     class_918.method_62476(context, draw, (renderType) -> {
                        return coated;
                     }, light, overlay, tints, quads, GoldMaterial.type(original), class_10444.class_10445.field_55341);
                  } finally {
                     coated.finish();
                  }

               });
               return null;
            } else if (args != null && args.length == 3 && args[0] instanceof class_4587 && args[1] instanceof class_1921 && args[2] instanceof class_11659.class_11660) {
               class_4587 poses = (class_4587)args[0];
               class_1921 original = (class_1921)args[1];
               class_11659.class_11660 geometry = (class_11659.class_11660)args[2];
               ((class_11785)this.delegate).method_73483(poses, GoldMaterial.type(original), (pose, vertices) -> {
                  boolean hand = this.main == null || this.main;
                  GoldConsumer coated = GoldMaterial.consumer(vertices, pose, this.scene, age, hand);

                  try {
                     geometry.render(pose, coated);
                  } finally {
                     coated.finish();
                  }

               });
               return null;
            } else {
               // Calls matching none of the shapes above, such as ones with other argument types,
               // reach the delegate unchanged.
               return this.forward(method, args);
            }
         }
      }

      /**
       * Unwrapping InvocationTargetException rethrows the delegate's own exception to the caller
       * instead of the reflective wrapper.
       */
      private Object forward(Method method, Object[] args) throws Throwable {
         try {
            return method.invoke(this.delegate, args);
         } catch (InvocationTargetException error) {
            throw error.getCause();
         }
      }
   }

   @Environment(EnvType.CLIENT)
   private static final class GoldConsumer implements class_4588 {
      final class_4588 target;
      final Matrix4f inverse;
      final DeathScene scene;
      final float age;
      final Boolean hand;
      boolean pending;
      float x;
      float y;
      float z;
      float u;
      float v;
      float nx;
      float ny;
      float nz;
      float amount;
      int r;
      int g;
      int b;
      int ou;
      int ov;
      int lu;
      int lv;

      GoldConsumer(class_4588 target, class_4587.class_4665 pose, DeathScene scene, float age, Boolean hand) {
         this.target = target;
         // Inverting the pose matrix maps incoming positions back to the model's local space,
         // where scene.gold().coverage is evaluated.
         this.inverse = (new Matrix4f(pose.method_23761())).invert();
         this.scene = scene;
         this.age = age;
         this.hand = hand;
      }

      // Emits the buffered vertex, blending its colour toward white by the gold coverage.
      void finish() {
         if (this.pending) {
            // Worked example: r = 100 with amount = 0.5 gives round(100 + 155 * 0.5) = 178, and
            // alpha becomes round(0.5 * 255) = 128. At amount 0 the colour is unchanged and fully
            // transparent.
            this.target.method_22912(this.x, this.y, this.z).method_1336(Math.round(this.r + (255 - this.r) * this.amount), Math.round(this.g + (255 - this.g) * this.amount), Math.round(this.b + (255 - this.b) * this.amount), Math.round(this.amount * 255.0F)).method_22913(this.u, this.v).method_60796(this.ou, this.ov).method_22921(this.lu, this.lv).method_22914(this.nx, this.ny, this.nz);
            this.pending = false;
         }
      }

      public class_4588 method_22912(float x, float y, float z) {
         // Flushing first keeps one vertex pending at most, so the previous vertex is written with
         // all of its attributes before its fields are reset.
         this.finish();
         this.x = x;
         this.y = y;
         this.z = z;
         this.pending = true;
         // Defaults (white, UV 0.5, overlay 0, light 240, upward normal) give each field a value
         // even when the caller never sets that attribute.
         this.r = this.g = this.b = 255;
         this.u = this.v = 0.5F;
         this.ou = this.ov = 0;
         this.lu = this.lv = 240;
         this.nx = 0.0F;
         this.ny = 1.0F;
         this.nz = 0.0F;
         Vector3f local = this.inverse.transformPosition(new Vector3f(x, y, z));
         // A null hand selects position-dependent coverage. Otherwise coverage depends only on age
         // and which hand it is.
         this.amount = this.hand == null ? this.scene.gold().coverage(local, this.age) : this.scene.gold().itemCoverage(this.age, this.hand);
         return this;
      }

      public class_4588 method_1336(int r, int g, int b, int a) {
         // The incoming alpha is not stored. The emitted alpha comes from amount alone.
         this.r = r;
         this.g = g;
         this.b = b;
         return this;
      }

      public class_4588 method_39415(int color) {
         // Splits packed colour by byte: 0x80FF8000 gives r 255, g 128, b 0 and a 128.
         return this.method_1336(color >>> 16 & 255, color >>> 8 & 255, color & 255, color >>> 24);
      }

      public class_4588 method_22913(float u, float v) {
         this.u = u;
         this.v = v;
         return this;
      }

      public class_4588 method_60796(int u, int v) {
         this.ou = u;
         this.ov = v;
         return this;
      }

      public class_4588 method_22921(int u, int v) {
         this.lu = u;
         this.lv = v;
         return this;
      }

      public class_4588 method_22914(float x, float y, float z) {
         this.nx = x;
         this.ny = y;
         this.nz = z;
         return this;
      }

      /**
       * Width is accepted and ignored, since finish never forwards it.
       */
      public class_4588 method_75298(float width) {
         return this;
      }
   }
}
