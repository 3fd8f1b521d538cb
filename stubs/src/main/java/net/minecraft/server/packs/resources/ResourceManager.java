// Stand-in for the host (Minecraft): the loaded resources. The stand-in has none.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public ResourceManager() {
    }

    public Optional<Resource> getResource(Identifier id) {
        return Optional.empty();
    }

    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        return resource.get().open();
    }
}
