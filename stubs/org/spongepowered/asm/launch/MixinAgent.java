// Stand-in for Mixin's launch so the mod can run without the game; not the real Mixin.
// A Java agent that, as Mixin does in the game, applies the @Accessor and @Invoker interfaces listed in the
// mixin configs that fabric.mod.json names: each target class implements its accessor interfaces when it
// loads, and the static invokers of an interface call their target. @Inject mixins are not woven.
package org.spongepowered.asm.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinAgent implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    /** One accessor or invoker method of a mixin interface. */
    private record Member(String owner, MethodNode method, boolean invoker, String name) {
    }

    private final Map<String, List<Member>> byTarget = new HashMap<>();
    private final Map<String, String> interfaceTarget = new HashMap<>();
    private final Map<String, List<Member>> byInterface = new HashMap<>();

    public static void premain(String arguments, Instrumentation instrumentation) throws IOException {
        MixinAgent agent = new MixinAgent();
        JsonObject mod = read("fabric.mod.json").getAsJsonObject();
        if (mod.has("mixins")) {
            for (JsonElement config : mod.getAsJsonArray("mixins")) agent.config(config.getAsString());
        }
        instrumentation.addTransformer(agent);
    }

    private static JsonElement read(String resource) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) throw new IOException("Missing " + resource + " on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    private void config(String resource) throws IOException {
        JsonObject config = read(resource).getAsJsonObject();
        String pkg = config.get("package").getAsString().replace('.', '/');
        for (String side : new String[] {"mixins", "client"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                mixin(pkg + "/" + name.getAsString().replace('.', '/'));
            }
        }
    }

    private void mixin(String name) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
            if (in == null) throw new IOException("Mixin class not found: " + name);
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        if ((node.access & Opcodes.ACC_INTERFACE) == 0) return;
        List<String> targets = new ArrayList<>();
        AnnotationNode mixin = annotation(node.invisibleAnnotations, MIXIN);
        if (mixin == null || mixin.values == null) return;
        for (int i = 0; i < mixin.values.size(); i += 2) {
            for (Object value : (List<?>) mixin.values.get(i + 1)) {
                targets.add(value instanceof Type type ? type.getInternalName() : ((String) value).replace('.', '/'));
            }
        }
        for (MethodNode method : node.methods) {
            AnnotationNode accessor = annotation(method.invisibleAnnotations, ACCESSOR);
            AnnotationNode invoker = annotation(method.invisibleAnnotations, INVOKER);
            AnnotationNode found = accessor != null ? accessor : invoker;
            if (found == null) continue;
            String member = found.values == null ? method.name : (String) found.values.get(1);
            Member entry = new Member(node.name, method, invoker != null, member);
            for (String target : targets) {
                byTarget.computeIfAbsent(target, key -> new ArrayList<>()).add(entry);
                interfaceTarget.put(node.name, target);
            }
            byInterface.computeIfAbsent(node.name, key -> new ArrayList<>()).add(entry);
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String descriptor) {
        if (annotations == null) return null;
        for (AnnotationNode annotation : annotations) {
            if (annotation.desc.equals(descriptor)) return annotation;
        }
        return null;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        try {
            if (byTarget.containsKey(className)) return target(className, bytes);
            if (byInterface.containsKey(className)) return staticInvokers(className, bytes);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            throw exception;
        }
        return null;
    }

    /** Makes the target implement its accessor interfaces, widening the members they reach. */
    private byte[] target(String className, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        for (Member member : byTarget.get(className)) {
            if (!node.interfaces.contains(member.owner())) node.interfaces.add(member.owner());
            if ((member.method().access & Opcodes.ACC_STATIC) != 0) {
                widen(findMethod(node, member.name(), member.method().desc));
                continue;
            }
            node.methods.add(member.invoker() ? invoker(node, member) : accessor(node, member));
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static MethodNode accessor(ClassNode target, Member member) {
        FieldNode field = target.fields.stream().filter(f -> f.name.equals(member.name())).findFirst()
            .orElseThrow(() -> new IllegalStateException("No field " + member.name() + " in " + target.name));
        boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
        Type method = Type.getMethodType(member.method().desc);
        MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, member.method().name, member.method().desc, null, null);
        InsnList code = generated.instructions;
        Type fieldType = Type.getType(field.desc);
        if (method.getArgumentTypes().length == 0) {
            if (!isStatic) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, field.name, field.desc));
            code.add(new InsnNode(method.getReturnType().getOpcode(Opcodes.IRETURN)));
        } else {
            field.access &= ~Opcodes.ACC_FINAL;
            if (!isStatic) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new VarInsnNode(fieldType.getOpcode(Opcodes.ILOAD), 1));
            if (fieldType.getSort() >= Type.ARRAY && !fieldType.equals(method.getArgumentTypes()[0])) {
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, fieldType.getInternalName()));
            }
            code.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, field.name, field.desc));
            code.add(new InsnNode(Opcodes.RETURN));
        }
        return generated;
    }

    private static MethodNode invoker(ClassNode target, Member member) {
        MethodNode called = findMethod(target, member.name(), member.method().desc);
        widen(called);
        MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, member.method().name, member.method().desc, null, null);
        InsnList code = generated.instructions;
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        loadArguments(code, member.method().desc, 1);
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, target.name, called.name, called.desc, false));
        code.add(new InsnNode(Type.getReturnType(member.method().desc).getOpcode(Opcodes.IRETURN)));
        return generated;
    }

    /** Rewrites the static invokers of a mixin interface to call their target. */
    private byte[] staticInvokers(String className, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        String target = interfaceTarget.get(className);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            if ((method.access & Opcodes.ACC_STATIC) == 0 || method.name.equals("<clinit>")) continue;
            Member member = byInterface.get(className).stream()
                .filter(m -> m.method().name.equals(method.name) && m.method().desc.equals(method.desc))
                .findFirst().orElse(null);
            if (member == null) continue;
            method.instructions.clear();
            method.tryCatchBlocks.clear();
            method.localVariables = null;
            loadArguments(method.instructions, method.desc, 0);
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, target, member.name(), method.desc, false));
            method.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
            changed = true;
        }
        if (!changed) return null;
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static MethodNode findMethod(ClassNode target, String name, String descriptor) {
        String arguments = descriptor.substring(0, descriptor.indexOf(')') + 1);
        return target.methods.stream()
            .filter(m -> m.name.equals(name) && m.desc.startsWith(arguments))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No method " + name + descriptor + " in " + target.name));
    }

    private static void widen(MethodNode method) {
        method.access = (method.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
    }

    private static void loadArguments(InsnList code, String descriptor, int slot) {
        for (Type argument : Type.getArgumentTypes(descriptor)) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
    }
}
