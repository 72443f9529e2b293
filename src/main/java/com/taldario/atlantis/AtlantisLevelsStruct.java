package com.taldario.atlantis;

/**
 * One entry of the level list; it carries the same keys as a level, so AtlantisStruct parses it.
 */
public class AtlantisLevelsStruct extends AtlantisStruct {

    /**
     * Built from one entry's text; all parsing is left to AtlantisStruct.
     */
    AtlantisLevelsStruct(String str)
    {
        super(str);
    }
}
