package kr.zallenex.mod.client.party;

import java.util.List;
import java.util.function.Consumer;

import kr.zallenex.mod.net.PartyMapPacket;

/**
 * Keeps the latest party member positions and hands them to the registered sink.
 */
public final class PartyMapMarkers {

    private static volatile List<PartyMapPacket.Pos> last = List.of();
    private static volatile Consumer<List<PartyMapPacket.Pos>> sink;

    private PartyMapMarkers() {
    }

    public static void onData(PartyMapPacket p) {
        last = p.members();

        // The sink is read into a local once, so the null check and the call use the same sink
        // even if setSink runs in between.
        Consumer<List<PartyMapPacket.Pos>> s = sink;

        if (s != null) {
            s.accept(last);
        }
    }

    public static void setSink(Consumer<List<PartyMapPacket.Pos>> s) {
        sink = s;

        if (s != null) {
            // hand the current positions to the new sink
            s.accept(last); // hand the current positions to the new sink
        }
    }

    /** Empties the positions and notifies the sink. */
    public static void clear() {
        last = List.of();
        Consumer<List<PartyMapPacket.Pos>> s = sink;

        if (s != null) {
            s.accept(last);
        }
    }
}
