/*
 * Holds one option entry: a reference key, a display title and an integer icon value.
 */
package com.taldario.atlantis;

public class AtlantisOptionStruct {

    public String title = "";
    public String rif = "";
    public int icon = 0;

    AtlantisOptionStruct(String rif, String title, int icon){
        this.rif = rif;
        this.title = title;
        this.icon = icon;
    }
}
