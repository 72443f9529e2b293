/*
 * Keeps a saved puzzle session as text in a local SQLite database; the database and its table both
 * take the name in TABLE_NAME. Each public operation opens the database, creates the table if
 * needed, does its work and closes the database again, so sampleDB is usable only inside those
 * calls. Storing a session first deletes all rows, so the table holds at most one session.
 */
package com.taldario.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

public class DbManage {

	Context main = null;

	public String TABLE_NAME = "puzzle";
	public SQLiteDatabase sampleDB = null;

	public DbManage(Context main) {
		this.main = main;
	}

	public void close_db() {
		sampleDB.close();
	}
	
	public void delete_puzzle_istance() {

		initialize_db();
		String delete_cmd = "DELETE FROM "+TABLE_NAME+";";
		sampleDB.execSQL(delete_cmd);
		close_db();

	}

	public void initialize_db() {

		sampleDB = main.openOrCreateDatabase(TABLE_NAME, Context.MODE_PRIVATE, null);
		String create_cmd = "CREATE TABLE IF NOT EXISTS " +
				TABLE_NAME +
				" (id INTEGER PRIMARY KEY AUTOINCREMENT, time varchar(250) DEFAULT  null, image varchar(250) DEFAULT null, puzzle text DEFAULT  null);";

		sampleDB.execSQL(create_cmd);

	}

	public String read_data() {

		initialize_db();
		String response = "";

		// Cursor point to a specific location
		Cursor results = sampleDB.rawQuery("SELECT * FROM "+TABLE_NAME+";", null);
		if (results != null) {

			if (results.moveToFirst()) {

				do {

					int puzzleColumn = results.getColumnIndex("puzzle");

					// The loop visits every row and keeps the puzzle value of the last one. With
					// no rows the result stays "".
					if (puzzleColumn > 0 ) response = results.getString(puzzleColumn);

				} while (results.moveToNext());

			}

			results.close();

		}

		this.close_db();

		return response;

	}

	public void store_puzzle_session(String puzzle) {

		initialize_db();

		// Single quotes are doubled because the value is placed inside a quoted SQL string
		// literal.
		puzzle = puzzle.replace("'", "''");

		try {

			// Delete first, then insert, so the new session is the only row left.
			String sql_cmd = "DELETE FROM "+TABLE_NAME+";";
			sampleDB.execSQL(sql_cmd);

			sql_cmd = "INSERT INTO "+TABLE_NAME+" (puzzle) VALUES ('"+puzzle+"') ;";
			sampleDB.execSQL(sql_cmd);

		} catch(SQLiteConstraintException e) {
		}

		this.close_db();

	}

}
