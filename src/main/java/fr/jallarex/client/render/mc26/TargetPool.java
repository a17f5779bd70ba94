package fr.jallarex.client.render.mc26;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycles {@link SubmittedTarget}s. Each target handed out begins with no recordings held, and keeps the buffers
 * it has grown across frames.
 */
public final class TargetPool {

    private final List<SubmittedTarget> targets = new ArrayList<>();
    private int used;

    public void begin() {
        used = 0;
    }

    public SubmittedTarget next() {
        // A target is added only when every existing one is taken this frame. Targets are never
        // removed.
        if (used == targets.size()) targets.add(new SubmittedTarget());
        SubmittedTarget target = targets.get(used++);
        // A reused target drops last frame's recordings but keeps their grown arrays.
        target.begin();
        return target;
    }
}
