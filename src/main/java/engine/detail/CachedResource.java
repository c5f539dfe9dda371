package engine.detail;

/**
 * A resource that the engine's cache can evict.
 *
 * <p>The cache asks each candidate for expiry and memory usage and invokes
 * {@link #unload()} to release the resource.
 */
public interface CachedResource {

    /**
     * @return {@code true} once the resource has not been used recently
     */
    public abstract boolean isExpired();

    /**
     * @return estimated memory footprint of this resource, in bytes
     */
    public abstract int getMemorySize();
    /**
     * Releases the resource's buffers and bookkeeping.
     */
    public abstract void unload();
}
