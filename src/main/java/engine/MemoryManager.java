/*
 * Tracks one signed memory budget for registered buffer pools: reserve subtracts, release adds,
 * and a reserve that would leave the budget at or below zero first makes evict ask pools to free
 * memory. A negative budget, including the -1 held before initBudget, skips eviction, and reserve
 * still subtracts, so the budget can sink further. tryReserve evicts without charging and without
 * failing.
 */
package engine;

import common.ObjectList;
import engine.detail.BufferPool;

/**
 * Memory management with budget tracking and cache eviction
 * Manages memory allocation across registered buffer pools
 */
public class MemoryManager {
    private static ObjectList heaps = new ObjectList();
    private static int budget = -1;

    public static void initBudget() {
        // For example, 65536 total minus 16384 kept gives 49152 * 1024 = 50331648.
        budget = (GameSettings.getInt("TotalMemory") - GameSettings.getInt("KeepMemory")) * 1024;
    }

    public static void reserve(int amount) {
        if (budget <= amount && budget >= 0) {
            evict(amount, true);
            budget -= amount;
        } else {
            budget -= amount;
        }
    }

    /**
     * Each pass calls reclaimExpired on every pool and picks the largest result above 65536; the
     * loop repeats while budget is at most amount, so it ends only once reclaiming raises budget
     * or no pool qualifies.
     */
    private static void evict(int amount, boolean allowFailure) {
        do {
            BufferPool mostExpired = null;
            int mostExpiredMemory = 65536;

            // Pick the pool with the most reclaimable memory above the threshold
            for (int i = 0; i < heaps.size(); ++i) {
                BufferPool pool = (BufferPool)heaps.get(i);
                int expiredMemory = pool.reclaimExpired();
                if (expiredMemory > mostExpiredMemory) {
                    mostExpired = pool;
                    mostExpiredMemory = expiredMemory;
                }
            }

            if (mostExpired == null) {
                if (allowFailure) {
                    throw new EngineException(4, "System memory overflow " + amount + ":" + budget);
                }

                return;
            }

            mostExpired.reclaim(Math.min(amount, mostExpiredMemory));
        } while (budget <= amount);
    }

    public static void register(BufferPool pool) {
        if (heaps.indexOf(pool) < 0) {
            heaps.add(pool);
        }
    }

    public static int getBudget() {
        return budget;
    }

    public static void tryReserve(int amount) {
        if (budget <= amount && budget >= 0) {
            evict(amount, false);
        }
    }

    public static void release(int amount) {
        budget += amount;
    }
}
