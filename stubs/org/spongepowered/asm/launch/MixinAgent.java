// Stand-in for Mixin's launch so the mod can run without the game; not the real Mixin.
// A Java agent that, as Mixin does in the game, applies the mixins listed in the mixin configs that
// fabric.mod.json names when their target classes load: each target implements its @Accessor and @Invoker
// interfaces (the static invokers of an interface call their target), and the injecting mixins are woven:
// @Inject at HEAD, TAIL and RETURN with a CallbackInfo(Returnable), cancellable or not, @ModifyVariable on an
// argument at HEAD, @Shadow members taken as the target's, @Unique fields and the handlers copied in.
package org.spongepowered.asm.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinAgent implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String MODIFY_VARIABLE = "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String UNIQUE = "Lorg/spongepowered/asm/mixin/Unique;";
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String RETURNABLE = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    /** One accessor or invoker method of a mixin interface. */
    private record Member(String owner, MethodNode method, boolean invoker, String name) {
    }

    private final Map<String, List<Member>> byTarget = new HashMap<>();
    private final Map<String, String> interfaceTarget = new HashMap<>();
    private final Map<String, List<Member>> byInterface = new HashMap<>();
    private final Map<String, List<String>> injectors = new HashMap<>();

    /** Where the target method's own code began and returned, before anything was woven into it. */
    private record Original(AbstractInsnNode first, List<AbstractInsnNode> returns) {
    }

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
        // Only the mixins and client lists are read here. A config's server list is ignored,
        // unlike Mixin, which applies those mixins on a dedicated server.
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
        List<String> targets = new ArrayList<>();
        AnnotationNode mixin = annotation(node.invisibleAnnotations, MIXIN);
        if (mixin == null || mixin.values == null) return;
        for (int i = 0; i < mixin.values.size(); i += 2) {
            for (Object value : (List<?>) mixin.values.get(i + 1)) {
                targets.add(value instanceof Type type ? type.getInternalName() : ((String) value).replace('.', '/'));
            }
        }
        if ((node.access & Opcodes.ACC_INTERFACE) == 0) {
            for (String target : targets) injectors.computeIfAbsent(target, key -> new ArrayList<>()).add(name);
            return;
        }
        for (MethodNode method : node.methods) {
            AnnotationNode accessor = annotation(method.invisibleAnnotations, ACCESSOR);
            AnnotationNode invoker = annotation(method.invisibleAnnotations, INVOKER);
            AnnotationNode found = accessor != null ? accessor : invoker;
            if (found == null) continue;
            // An accessor or invoker with no value here takes the method's own name as the
            // member's name. Mixin instead finds the member by stripping a prefix such as get,
            // set, is, call or invoke from the method name.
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
            byte[] applied = byTarget.containsKey(className) ? target(className, bytes) : null;
            if (injectors.containsKey(className)) applied = weave(className, applied == null ? bytes : applied);
            if (applied != null) return applied;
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
            // A setter accessor here clears final from the field without any @Mutable. Mixin
            // refuses to let an accessor set a final field unless @Mutable is present.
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

    /** Weaves the injecting mixins of the target: their @Unique fields and handlers copied in, each handler called at its point. */
    private byte[] weave(String className, byte[] bytes) {
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
        Map<MethodNode, Original> originals = new HashMap<>();
        for (String name : injectors.get(className)) {
            ClassNode mixin = new ClassNode();
            try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
                new ClassReader(in).accept(mixin, ClassReader.SKIP_FRAMES);
            } catch (IOException exception) {
                throw new IllegalStateException("Mixin class not readable: " + name, exception);
            }
            for (FieldNode field : mixin.fields) {
                if (annotation(field.invisibleAnnotations, UNIQUE) != null) target.fields.add(field);
            }
            for (MethodNode method : mixin.methods) {
                if (method.name.equals("<init>")) {
                    initializers(target, mixin, method);
                } else if ((method.access & Opcodes.ACC_ABSTRACT) == 0 && annotation(method.invisibleAnnotations, SHADOW) == null) {
                    remap(method, mixin.name, target.name);
                    target.methods.add(method);
                }
            }
            for (MethodNode handler : mixin.methods) {
                AnnotationNode inject = annotation(handler.invisibleAnnotations, INJECT);
                AnnotationNode modify = annotation(handler.invisibleAnnotations, MODIFY_VARIABLE);
                AnnotationNode found = inject != null ? inject : modify;
                if (found == null) continue;
                Object at = value(found, "at");
                String point = (String) value(at instanceof List<?> list ? (AnnotationNode) list.getFirst() : (AnnotationNode) at, "value");
                for (Object method : (List<?>) value(found, "method")) {
                    MethodNode called = injected(target, (String) method, handler, modify != null);
                    Original original = originals.computeIfAbsent(called, MixinAgent::original);
                    if (modify != null) {
                        modifyArgument(target, called, handler, original);
                    } else {
                        inject(target, called, handler, point, Boolean.TRUE.equals(value(found, "cancellable")), original);
                    }
                }
            }
        }
        ClassWriter writer = new HierarchyWriter();
        target.accept(writer);
        return writer.toByteArray();
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }

    /** The @Unique field initialisers of the mixin's constructor, run in each target constructor after its super call. */
    private static void initializers(ClassNode target, ClassNode mixin, MethodNode constructor) {
        remap(constructor, mixin.name, target.name);
        AbstractInsnNode start = superCall(constructor, mixin.superName);
        for (MethodNode method : target.methods) {
            AbstractInsnNode after = method.name.equals("<init>") ? superCall(method, target.superName) : null;
            if (after == null) continue;
            Map<LabelNode, LabelNode> labels = new HashMap<>();
            for (AbstractInsnNode insn = start.getNext(); insn != null; insn = insn.getNext()) {
                if (insn instanceof LabelNode label) labels.put(label, new LabelNode());
            }
            InsnList code = new InsnList();
            for (AbstractInsnNode insn = start.getNext(); insn != null; insn = insn.getNext()) {
                if (insn.getOpcode() != Opcodes.RETURN && !(insn instanceof LineNumberNode)) code.add(insn.clone(labels));
            }
            method.instructions.insert(after, code);
        }
    }

    private static AbstractInsnNode superCall(MethodNode constructor, String superName) {
        for (AbstractInsnNode insn : constructor.instructions) {
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                    && call.name.equals("<init>") && call.owner.equals(superName)) return insn;
        }
        return null;
    }

    /** Points what the copied code says of the mixin at the target. */
    private static void remap(MethodNode method, String mixin, String target) {
        method.localVariables = null;
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof FieldInsnNode field && field.owner.equals(mixin)) field.owner = target;
            if (insn instanceof MethodInsnNode call && call.owner.equals(mixin)) call.owner = target;
            if (insn instanceof TypeInsnNode type && type.desc.equals(mixin)) type.desc = target;
            if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Type type && type.getInternalName().equals(mixin)) {
                ldc.cst = Type.getObjectType(target);
            }
            if (insn instanceof InvokeDynamicInsnNode dynamic) {
                for (int i = 0; i < dynamic.bsmArgs.length; i++) {
                    if (dynamic.bsmArgs[i] instanceof Handle handle && handle.getOwner().equals(mixin)) {
                        dynamic.bsmArgs[i] = new Handle(handle.getTag(), target, handle.getName(), handle.getDesc(), handle.isInterface());
                    }
                }
            }
        }
    }

    /** The target's method of that name whose arguments the handler takes (or it takes only its callback or variable). */
    private static MethodNode injected(ClassNode target, String name, MethodNode handler, boolean modify) {
        Type[] taken = Type.getArgumentTypes(handler.desc);
        Type[] arguments = modify ? Arrays.copyOfRange(taken, 1, taken.length)
            : Arrays.copyOf(taken, taken.length - 1);
        for (MethodNode method : target.methods) {
            if (!method.name.equals(name) || (method.access & (Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC)) != 0) continue;
            if (arguments.length == 0 || Arrays.equals(arguments, Type.getArgumentTypes(method.desc))) return method;
        }
        throw new IllegalStateException("No target " + name + " for " + handler.name + " in " + target.name);
    }

    private static Original original(MethodNode method) {
        List<AbstractInsnNode> returns = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) returns.add(insn);
        }
        return new Original(method.instructions.getFirst(), returns);
    }

    /** Calls the handler at HEAD (after earlier HEAD handlers), before the last return (TAIL) or before each return. */
    private static void inject(ClassNode target, MethodNode method, MethodNode handler, String point, boolean cancellable,
                               Original original) {
        Type returned = Type.getReturnType(method.desc);
        List<AbstractInsnNode> places = switch (point) {
            case "HEAD" -> List.of(original.first());
            case "TAIL" -> List.of(original.returns().getLast());
            case "RETURN" -> original.returns();
            default -> throw new IllegalStateException("Unsupported @At(\"" + point + "\") on " + handler.name);
        };
        for (AbstractInsnNode place : places) {
            InsnList code = new InsnList();
            int value = -1;
            if (!point.equals("HEAD") && returned.getSort() != Type.VOID) {
                value = local(method, returned);
                code.add(new VarInsnNode(returned.getOpcode(Opcodes.ISTORE), value));
            }
            Type[] taken = Type.getArgumentTypes(handler.desc);
            String callback = taken[taken.length - 1].getInternalName();
            int info = local(method, taken[taken.length - 1]);
            code.add(new TypeInsnNode(Opcodes.NEW, callback));
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(method.name));
            code.add(new InsnNode(cancellable ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            if (callback.equals(RETURNABLE)) {
                if (value < 0) {
                    code.add(new InsnNode(Opcodes.ACONST_NULL));
                } else {
                    code.add(new VarInsnNode(returned.getOpcode(Opcodes.ILOAD), value));
                    box(code, returned);
                }
            }
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, callback, "<init>",
                callback.equals(RETURNABLE) ? "(Ljava/lang/String;ZLjava/lang/Object;)V" : "(Ljava/lang/String;Z)V", false));
            code.add(new VarInsnNode(Opcodes.ASTORE, info));
            loadHandlerArguments(code, method, handler, taken.length > 1, -1);
            code.add(new VarInsnNode(Opcodes.ALOAD, info));
            invokeHandler(code, target, handler);
            if (cancellable) {
                LabelNode carryOn = new LabelNode();
                code.add(new VarInsnNode(Opcodes.ALOAD, info));
                code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CALLBACK, "isCancelled", "()Z", false));
                code.add(new JumpInsnNode(Opcodes.IFEQ, carryOn));
                if (returned.getSort() != Type.VOID) {
                    code.add(new VarInsnNode(Opcodes.ALOAD, info));
                    code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, RETURNABLE, "getReturnValue", "()Ljava/lang/Object;", false));
                    unbox(code, returned);
                }
                code.add(new InsnNode(returned.getOpcode(Opcodes.IRETURN)));
                code.add(carryOn);
            }
            if (value >= 0) code.add(new VarInsnNode(returned.getOpcode(Opcodes.ILOAD), value));
            method.instructions.insertBefore(place, code);
        }
    }

    /** At HEAD, the target's argument of the handler's type becomes what the handler returns for it. */
    private static void modifyArgument(ClassNode target, MethodNode method, MethodNode handler, Original original) {
        Type modified = Type.getReturnType(handler.desc);
        Type[] arguments = Type.getArgumentTypes(method.desc);
        // The first argument whose type equals the handler's return type is the one modified.
        // Mixin's implicit variable selection instead fails when more than one candidate has that
        // type.
        int slot = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0, argument = -1;
        for (Type type : arguments) {
            if (type.equals(modified)) {
                argument = slot;
                break;
            }
            slot += type.getSize();
        }
        if (argument < 0) throw new IllegalStateException("No argument of type " + modified + " in " + method.name);
        InsnList code = new InsnList();
        loadHandlerArguments(code, method, handler, Type.getArgumentTypes(handler.desc).length > 1, argument);
        invokeHandler(code, target, handler);
        code.add(new VarInsnNode(modified.getOpcode(Opcodes.ISTORE), argument));
        method.instructions.insertBefore(original.first(), code);
    }

    /** Loads the handler's receiver, the variable it modifies (if any) and, where it takes them, the target's arguments. */
    private static void loadHandlerArguments(InsnList code, MethodNode method, MethodNode handler, boolean arguments, int variable) {
        if ((handler.access & Opcodes.ACC_STATIC) == 0) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (variable >= 0) code.add(new VarInsnNode(Type.getReturnType(handler.desc).getOpcode(Opcodes.ILOAD), variable));
        if (arguments) loadArguments(code, method.desc, (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1);
    }

    private static void invokeHandler(InsnList code, ClassNode target, MethodNode handler) {
        boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        int opcode = isStatic ? Opcodes.INVOKESTATIC
            : (handler.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        code.add(new MethodInsnNode(opcode, target.name, handler.name, handler.desc, false));
    }

    private static int local(MethodNode method, Type type) {
        int slot = method.maxLocals;
        method.maxLocals += type.getSize();
        return slot;
    }

    private static final String[] BOXES = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
        "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    private static void box(InsnList code, Type type) {
        if (type.getSort() > Type.DOUBLE) return;
        String box = BOXES[type.getSort()];
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, box, "valueOf", "(" + type.getDescriptor() + ")L" + box + ";", false));
    }

    private static void unbox(InsnList code, Type type) {
        if (type.getSort() > Type.DOUBLE) {
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
            return;
        }
        String box = BOXES[type.getSort()];
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, box));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, box, type.getClassName() + "Value", "()" + type.getDescriptor(), false));
    }

    /** Computes frames from the class files on the class path, loading no class while one is being woven. */
    private static final class HierarchyWriter extends ClassWriter {
        HierarchyWriter() {
            super(ClassWriter.COMPUTE_FRAMES);
        }

        @Override
        protected String getCommonSuperClass(String first, String second) {
            List<String> firstChain = supers(first);
            for (String type : supers(second)) {
                if (firstChain.contains(type)) return type;
            }
            return "java/lang/Object";
        }

        private static List<String> supers(String type) {
            List<String> chain = new ArrayList<>();
            while (type != null) {
                chain.add(type);
                try (InputStream in = ClassLoader.getSystemResourceAsStream(type + ".class")) {
                    if (in == null) break;
                    ClassReader reader = new ClassReader(in);
                    if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) return List.of("java/lang/Object");
                    type = reader.getSuperName();
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            }
            return chain;
        }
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
