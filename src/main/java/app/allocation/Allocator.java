package app.allocation;

import annotations.ThreadSafe;
import app.allocation.error.AllocationException;

/**
 * Implementations must allow every method to be called from several threads at once. Allocation
 * failures surface as the checked AllocationException.
 */
@ThreadSafe
public interface Allocator {

    /**
     * Allocate an id.
     *
     * @return the allocated id.
     */
    @ThreadSafe
    int allocate() throws AllocationException;

    /**
     * Allocate a specific id.
     *
     * @param id the id that should be allocated.
     * @return id - if it was allocated successfully.
     */
    @ThreadSafe
    int allocateAt(final int id) throws AllocationException;

    /**
     * Free an id.
     *
     * @param id the id that should be freed.
     */
    @ThreadSafe
    void release(final int id);

    /**
     * Free multiple ids.
     */
    @ThreadSafe
    void releaseAll(final int... ids);
}
