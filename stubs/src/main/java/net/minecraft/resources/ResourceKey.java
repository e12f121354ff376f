// Stand-in for Minecraft's ResourceKey: the key of a registry entry, here a dimension.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    /** location */
    public ResourceLocation m_135782_() {
        return location;
    }
}
