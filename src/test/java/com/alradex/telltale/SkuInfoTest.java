/*
 * Checks SkuInfo's static registry: GetSkuInfo for an unknown sku gives a blank entry without
 * storing it, and AddSkuInfo for a sku already present replaces the stored entry, so later lookups
 * return the newest one.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SkuInfoTest
{
    @Before
    public void setUp()
    {
        // SkuInfos is static, so without this, entries would carry over between tests.
        SkuInfo.SkuInfos.clear();
    }

    @Test
    public void keepsOneEntryPerSkuAndReturnsTheStoredOne()
    {
        SkuInfo unknown = SkuInfo.GetSkuInfo(MySKU.EPISODE_2);
        assertFalse(unknown.enabled || unknown.purchased);
        assertTrue(SkuInfo.SkuInfos.isEmpty());

        SkuInfo.AddSkuInfo(unknown);
        SkuInfo newer = new SkuInfo();
        newer.sku = MySKU.EPISODE_2;
        SkuInfo.AddSkuInfo(newer);

        assertEquals(1, SkuInfo.SkuInfos.size());
        assertSame(newer, SkuInfo.GetSkuInfo(MySKU.EPISODE_2));
    }
}
