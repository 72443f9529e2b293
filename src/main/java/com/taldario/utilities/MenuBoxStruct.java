package com.taldario.utilities;

/**
 * One entry of a menu grid: the label key, the image on the server and the action reference.
 */
public class MenuBoxStruct {

    public String nome = "";
    public String s3_image = "";
    public String rif = "";

    /**
     * The arguments replace the empty defaults as given, null included.
     */
    public MenuBoxStruct(String nome, String s3_image, String rif) {
        this.nome = nome;
        this.s3_image = s3_image;
        this.rif = rif;
    }
}
