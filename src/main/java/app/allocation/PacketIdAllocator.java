package app.allocation;

import annotations.ThreadSafe;
import app.allocation.error.AllocationException;

import java.util.BitSet;

/**
 * Hands out the MQTT packet identifiers 1 to 65535 of one client connection. Ids are handed out
 * round robin from the last one, so a released id is not reused at once.
 */
@ThreadSafe
public class PacketIdAllocator implements Allocator {

    public static final int MAX_ID = 65535;

    private final BitSet used = new BitSet(MAX_ID + 1);
    private int next = 1;

    @Override
    public synchronized int allocate() throws AllocationException {
        int id = used.nextClearBit(next);
        if (id > MAX_ID) {
            id = used.nextClearBit(1);
            if (id > MAX_ID) {
                throw new AllocationException();
            }
        }
        used.set(id);
        next = id == MAX_ID ? 1 : id + 1;
        return id;
    }

    @Override
    public synchronized int allocateAt(final int id) throws AllocationException {
        if (id < 1 || id > MAX_ID || used.get(id)) {
            throw new AllocationException();
        }
        used.set(id);
        return id;
    }

    @Override
    public synchronized void release(final int id) {
        if (id >= 1 && id <= MAX_ID) {
            used.clear(id);
        }
    }

    @Override
    public synchronized void releaseAll(final int... ids) {
        for (final int id : ids) {
            release(id);
        }
    }
}
