package com.taldario.magicjigsaw;

/**
 * Plain holder of one card's layout values: pixel sizes and offsets, piece dimensions, table
 * coordinates and per-side flags, all public fields with no behavior.
 */
public class Card_size {
	
	public int width = 0;
	public int height = 0;
	public float offset_x = 0;
	public float offset_y = 0;

	public int  piece_size_w = 0;
	public int  piece_size_h = 0;
	public float  piece_incastro_size = 0;
	
	public int real_offset_x = 0;
	public int real_offset_y = 0;
	
	/**
	 * The outside flags start true, while the external margin flags below start false.
	 */
	public boolean top_outside = true;
	public boolean bottom_outside = true;
	public boolean right_outside = true;
	public boolean left_outside = true;
	
	public int  x_table = 0;
	public int  y_table = 0;
	
	public boolean  external_right_margin = false;
	public boolean  external_left_margin = false;
	public boolean  external_top_margin = false;
	public boolean  external_bottom_margin = false;
}
