package com.allavel.launcher.features.hosting.cloud

/**
 * Orders paid plans ahead of free ones.
 */
private class PaidFirstComparator : Comparator<CloudPlan> {
    /**
     * False sorts before true, so negating isFree puts paid plans first.
     */
    override fun compare(a: CloudPlan, b: CloudPlan): Int = (!a.isFree).compareTo(!b.isFree)
}
