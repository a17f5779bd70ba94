// Stand-in for the host class net.minecraft.client.player.LocalPlayer: not rebuilt; only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new KeyboardInput(Minecraft.getInstance().options);
    private boolean handsBusy;

    public LocalPlayer(ClientLevel level, String name, ClientPacketListener connection) {
        super(level, name);
        this.connection = connection;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    // The keyboard steers the crouch: the input reads the keys, and its sneak crouches. The player stands on the
    // ground when his box, lowered a little, meets a block.
    @Override
    public void tick() {
        input.tick();
        setShiftKeyDown(input.keyPresses.shift());
        setOnGround(!level().noCollision(this, getBoundingBox().move(0.0, -1.0E-3, 0.0)));
        super.tick();
    }

    // The action bar of this client's HUD shows it.
    @Override
    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
    }

    public boolean isHandsBusy() {
        return handsBusy;
    }
}
