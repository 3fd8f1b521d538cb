// Stand-in for the host (Minecraft): an entity's attributes; the stand-in's entities have none.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.List;

public class AttributeMap {
    public Collection<AttributeInstance> getSyncableAttributes() {
        return List.of();
    }
}
