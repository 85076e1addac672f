// Stand-in for Minecraft's BlockPosArgumentType (intermediary class_2262): three whole coordinates.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2262 implements ArgumentType<class_2338> {
    public static class_2262 method_9698() { return new class_2262(); }

    public static class_2338 method_48299(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, class_2338.class);
    }

    /**
     * Only plain integers are read here, unlike the game, which also accepts relative ~ and local
     * ^ coordinates.
     */
    @Override
    public class_2338 parse(StringReader reader) throws CommandSyntaxException {
        int x = reader.readInt();
        reader.expect(' ');
        int y = reader.readInt();
        reader.expect(' ');
        return new class_2338(x, y, reader.readInt());
    }
}
