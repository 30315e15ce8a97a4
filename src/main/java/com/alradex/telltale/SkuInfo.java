/*
 * Keeps a process-wide registry of per-product state, where equality and hashing use only the sku
 * string. Callers fetch a record with GetSkuInfo, change its fields, and then store it with
 * AddSkuInfo.
 */
package com.alradex.telltale;

import com.android.billingclient.api.ProductDetails;

import java.util.HashSet;
import java.util.Set;

public class SkuInfo
{
    public String sku;
    public boolean enabled = false;
    public boolean purchased = false;
    public ProductDetails productDetails = null;

    public static Set<SkuInfo> SkuInfos = new HashSet<SkuInfo>();

    /**
     * Removing first makes the passed object replace any stored record with the same sku, because
     * HashSet.add keeps the existing element when a duplicate is added.
     */
    public static void AddSkuInfo(SkuInfo skuInfo)
    {
        SkuInfos.remove(skuInfo);
        SkuInfos.add(skuInfo);
    }

    /**
     * Finds a record by a linear scan; a miss returns a new, unstored record with both flags
     * false.
     */
    public static SkuInfo GetSkuInfo(String sku)
    {
        for(SkuInfo skuInfo : SkuInfos)
        {
            if(skuInfo.sku.equals(sku))
            {
                return skuInfo;
            }
        }

        SkuInfo newSkuInfo = new SkuInfo();
        newSkuInfo.sku = sku;
        newSkuInfo.enabled = false;
        newSkuInfo.purchased = false;
        return newSkuInfo;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if(!(o instanceof SkuInfo))
        {
            return false;
        }

        SkuInfo other = (SkuInfo) o;

        return sku.equals(other.sku);
    }

    @Override
    public int hashCode()
    {
        return sku.hashCode();
    }
}
