/*
 * Holds one ranking row: game type, title and points, all kept as strings.
 */
package com.taldario.structs;

public class ClassificaStruct {
    public String type = ""; // puzzle - atlantis
    public String title = "";
    public String points = "";

    public ClassificaStruct(String type, String title, String points) {
        this.type = type;
        this.points = points;
        this.title = title;
    }
}
