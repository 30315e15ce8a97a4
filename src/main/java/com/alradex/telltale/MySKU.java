/*
 * Names the four episode product ids; getAll builds a fresh array on each call, so changing it
 * leaves the constants untouched.
 */
package com.alradex.telltale;

public class MySKU
{
    public static final String EPISODE_2 = "episode2";
    public static final String EPISODE_3 = "episode3";
    public static final String EPISODE_4 = "episode4";
    public static final String EPISODE_5 = "episode5";

    public static String[] getAll()
    {
        return new String[] { EPISODE_2, EPISODE_3, EPISODE_4, EPISODE_5 };
    }
}
