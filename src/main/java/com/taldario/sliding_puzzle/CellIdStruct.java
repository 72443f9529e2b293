/*
 * Mutable holder for a pair of integer grid coordinates, x and y.
 */
package com.taldario.sliding_puzzle;

public class CellIdStruct {

    public int x = 0;
    public int y = 0;

    public CellIdStruct( int x, int y){
        this.x = x;
        this.y = y;
    }

}
