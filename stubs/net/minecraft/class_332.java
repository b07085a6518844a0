// Stand-in for Minecraft's client.gui.DrawContext (class_332) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * GUI graphics that record what they were asked to draw, in screen pixels after the pose (a JOML
 * {@code Matrix3x2fStack}, as in the game) was applied. The host makes one for a frame and reads the lists.
 */
public class class_332 {
    public record Fill(float x1, float y1, float x2, float y2, int color) {
    }

    public record Text(String text, float x, float y, int color) {
    }

    public record Item(class_1799 stack, float x, float y) {
    }

    public record Texture(class_2960 texture, float x, float y, int width, int height, int color) {
    }

    public record Entity(class_10017 state, float scale, Vector3f translation, Quaternionf rotation,
            int x1, int y1, int x2, int y2) {
    }

    public record Scissor(int x1, int y1, int x2, int y2) {
    }

    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Texture> textures = new ArrayList<>();
    public final List<Entity> entities = new ArrayList<>();
    /** What the entity pictures drew, as the level's entities are drawn into a frame's collector. */
    public final class_11661 drawing = new class_11661();
    /** Every scissor area enabled, in order. */
    public final List<Scissor> scissors = new ArrayList<>();

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Scissor> openScissors = new ArrayDeque<>();

    public Matrix3x2fStack method_51448() {
        return pose;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Vector2f from = point(x1, y1), to = point(x2, y2);
        fills.add(new Fill(Math.min(from.x, to.x), Math.min(from.y, to.y),
                Math.max(from.x, to.x), Math.max(from.y, to.y), color));
    }

    public void method_25303(class_327 font, String text, int x, int y, int color) {
        text(text, x, y, color);
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        text(text.getString(), x, y, color);
    }

    public void method_35720(class_327 font, class_5481 text, int x, int y, int color) {
        text(class_327.plain(text), x, y, color);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        text(text, centerX - font.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        String plain = text.getString();
        text(plain, centerX - font.method_1727(plain) / 2, y, color);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        Vector2f at = point(x, y);
        items.add(new Item(stack, at.x, at.y));
    }

    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight,
            int color) {
        Vector2f at = point(x, y);
        textures.add(new Texture(texture, at.x, at.y, width, height, color));
    }

    /**
     * Draws an entity's render state through its renderer into {@link #drawing}, centred in the area, at the
     * given scale, translation and rotation.
     */
    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraRotation, int x1, int y1, int x2, int y2) {
        entities.add(new Entity(state, scale, new Vector3f(translation), new Quaternionf(rotation),
                x1, y1, x2, y2));
        class_4587 poses = new class_4587();
        poses.method_22904((x1 + x2) / 2.0, (y1 + y2) / 2.0, 0.0);
        poses.method_22905(scale, scale, -scale);
        poses.method_46416(translation.x, translation.y, translation.z);
        poses.method_22907(rotation);
        class_310.method_1551().method_1561().getRenderer(state).method_3936(state, poses, drawing, new class_12075());
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        // Recorded as given: the game intersects the area with the enclosing one, applies the pose
        // and clips what is drawn, none of which happens here.
        Scissor area = new Scissor(x1, y1, x2, y2);
        scissors.add(area);
        openScissors.push(area);
    }

    public void method_44380() {
        openScissors.pop();
    }

    /** Host side: every text drawn, in order. */
    public List<String> textStrings() {
        return texts.stream().map(Text::text).toList();
    }

    private void text(String text, int x, int y, int color) {
        // A colour with zero alpha is still recorded here; the game draws no text for it.
        Vector2f at = point(x, y);
        texts.add(new Text(text, at.x, at.y, color));
    }

    private Vector2f point(float x, float y) {
        return pose.transformPosition(new Vector2f(x, y));
    }
}
