/*
 * Converts between a Square and a row of db_square, whose seven data columns are all text. build
 * first looks up every column index by name and then fills a new Square, so the table's column
 * order does not matter. deconstruct writes all seven fields but not id, leaving the row id to
 * AUTOINCREMENT on insert and untouched on update. DatabaseImpl.addSquareList uses these values
 * for its upsert keyed by themeid. updateSquare later changes only currentcount, so a value
 * written here stays until it is reset to "0" or overwritten by the next upsert.
 */
package com.calviren.dc.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calviren.dc.beans.Square;

public class SquareDatabaseBuilder extends DatabaseBuilder<Square>{

    @Override
    public Square build(Cursor cursor) {
        // Indexes are resolved once per call; build expects the cursor to already be on a row, as
        // getSquareList ensures with moveToNext.
        int title_index = cursor.getColumnIndex("title");
        int todaycount_index = cursor.getColumnIndex("todaycount");
        int description_index = cursor.getColumnIndex("description");
        int image_index = cursor.getColumnIndex("image");
        int themeid_index = cursor.getColumnIndex("themeid");
        int type_index = cursor.getColumnIndex("type");
        int currentcount_index = cursor.getColumnIndex("currentcount");

        Square square = new Square();
        square.setCurrentcount(cursor.getString(currentcount_index));
        square.setDescription(cursor.getString(description_index));
        square.setImage(cursor.getString(image_index));
        square.setThemeid(cursor.getString(themeid_index));
        square.setTitle(cursor.getString(title_index));
        square.setTodaycount(cursor.getString(todaycount_index));
        square.setType(cursor.getString(type_index));
        return square;
    }

    /**
     * Every field is written even when empty, so an upsert through addSquareList replaces all
     * stored columns of the matching themeid row.
     */
    @Override
    public ContentValues deconstruct(Square square) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", square.getTitle());
        contentValues.put("todaycount", square.getTodaycount());
        contentValues.put("description", square.getDescription());
        contentValues.put("image", square.getImage());
        contentValues.put("themeid", square.getThemeid());
        contentValues.put("type", square.getType());
        contentValues.put("currentcount", square.getCurrentcount());
        return contentValues;
    }
}
