// Stand-in for the host (Minecraft): the loaded resources, assets/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public ResourceManager() {
    }

    public Optional<Resource> getResource(Identifier id) {
        // "namespace:path" becomes "assets/namespace/path"; a missing file is empty.
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.toString().replaceFirst(":", "/"));
        return url == null ? Optional.empty() : Optional.of(url::openStream);
    }

    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        return resource.get().open();
    }
}
