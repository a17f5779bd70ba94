// Stand-in for the host class net.neoforged.neoforge.client.event.InputEvent: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
    // The wheel turned in game (posted by MouseHandler.onScroll); cancelling it keeps the hotbar from scrolling.
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        /**
         * Only the vertical delta is kept; NeoForge's event also carries the horizontal delta.
         */
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
