// Stand-in for the host (Fabric API): client tick events; the host invokes them around each tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {
    }

    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(list -> mc -> {
        for (StartTick l : list) l.onStartTick(mc);
    });

    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(list -> mc -> {
        for (EndTick l : list) l.onEndTick(mc);
    });

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
