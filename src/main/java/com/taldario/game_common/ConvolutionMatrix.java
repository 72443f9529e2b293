/*
 * Applies a 3x3 weighted kernel to a bitmap. Callers fill Matrix through setAll or applyConfig and
 * set Factor and Offset. They then pass the instance to computeConvolution3x3, which returns a new
 * filtered bitmap and recycles the source.
 */
package com.taldario.game_common;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionMatrix {
	public static final int SIZE = 3;
	public double[][] Matrix;
	public double Factor = 1;
	public double Offset = 1;
	
	public ConvolutionMatrix(int size) {
		Matrix = new double[size][size];
	}
	
	public void setAll(double value) {
		for (int x = 0; x < SIZE; ++x) {
			for (int y = 0; y < SIZE; ++y) {
				Matrix[x][y] = value;
			}
		}
	}
	
	public void applyConfig(double[][] config) {
		for (int x = 0; x < SIZE; ++x) {
			for (int y = 0; y < SIZE; ++y) {
				Matrix[x][y] = config[x][y];
			}
		}
	}
	
	public static Bitmap computeConvolution3x3(Bitmap src, ConvolutionMatrix matrix)
	{
	    int width = src.getWidth();
	    int height = src.getHeight();
	    Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
	 
	    int A = 0, R = 0, G = 0, B = 0;
	    int[][] pixels=new int[SIZE][SIZE];
	    
	    // The window's top-left corner stops two short of each edge, so only interior pixels are
	    // written and the one-pixel border of result is left as created.
	    for (int y = 0; y < height - 2; ++y) {
	        for (int x = 0; x < width - 2; ++x) {
 
		        // get pixel matrix
	            for (int i = 0; i < SIZE; ++i) {
	                for (int j = 0; j < SIZE; ++j) {
	                    // The first index steps along x and the second along y, so Matrix[i][j]
	                    // weights the pixel i columns right and j rows down of the window corner.
	                    pixels[i][j] = src.getPixel(x + i, y + j);
	                }
	            }
 
		        // get alpha of center pixel
	            A = Color.alpha(pixels[SIZE/2][SIZE/2]);
 
	            // init color sum
	            R = 0;
	            G = 0;
	            B = 0;

	            // get sum of RGB on matrix
	            for (int i = 0; i < SIZE; ++i) {
	                for (int j = 0; j < SIZE; ++j) {
	                    // The compound assignment narrows each running sum back to int after every
	                    // weighted term.
	                    R += Color.red(pixels[i][j]) * matrix.Matrix[i][j];
	                    G += Color.green(pixels[i][j]) * matrix.Matrix[i][j];
	                    B += Color.blue(pixels[i][j]) * matrix.Matrix[i][j];
	                }
	            }

	            // get final Red
	            R = (int)(R / matrix.Factor + matrix.Offset);
	            if(R < 0) { R = 0; }
	            else if(R > 255) { R = 255; }

	            // get final Green
	            G = (int)(G / matrix.Factor + matrix.Offset);
	            if(G < 0) { G = 0; }
	            else if(G > 255) { G = 255; }

	            // get final Blue
	            B = (int)(B / matrix.Factor + matrix.Offset);
	            if(B < 0) { B = 0; }
	            else if(B > 255) { B = 255; }

	            // apply new pixel
	            result.setPixel(x + 1, y + 1, Color.argb(A, R, G, B)); 
	        }
	    }
	    
	    // The source is recycled here, so callers must not read or draw it after this call.
	    src.recycle();
	    
	    return result;
	}
	
	
}
