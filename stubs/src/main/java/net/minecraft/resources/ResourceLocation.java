// Stand-in for Minecraft's ResourceLocation: a namespaced id such as minecraft:overworld.
package net.minecraft.resources;

public class ResourceLocation {
    private final String id;

    public ResourceLocation(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
