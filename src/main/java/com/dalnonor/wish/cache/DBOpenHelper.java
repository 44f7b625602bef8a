/*
 * Creates the SQLite file wishort.db, at schema version 1, with the wish, comment, user and photo
 * tables that DBCache reads and writes. onCreate runs the four CREATE statements the first time
 * the file is opened, and onUpgrade does nothing.
 */
package com.dalnonor.wish.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which here leaves the existing tables as
	 * they are.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "wishort.db";
	
	/**
	 * DBCache reads rows by position, so this column order matters. is_liked, shelf and
	 * has_new_comment sit at 14 to 16, after longitude, latitude and location.
	 */
	private final String CREATE_WISH = "create table wish(id numeric primary key,content text,wish_type char(10),user_id numeric,isAnonymous bit,anonymous_name varchar(20), date_created numeric,date_commented numeric,comment_count int,like_count int,has_photo bit,longitude float,latitude float,location varchar(100),  is_liked bit, shelf numeric, has_new_comment bit)";
	private final String CREATE_COMMENT = "create table comment(id numeric primary key, content text ,user_id numeric,wish_id numeric, date_created numeric )";
	private final String CREATE_USER = "create table user(id numeric primary key,nickname varchar(30),gender char(1),district varchar(100), date_created numeric, sign varchar(100),email varchar(100),profile_photo_id numeric,date_modified numeric,longitude float,latitude float)";
	/**
	 * The item_id and type columns tie each photo to the wish, comment or user that owns it.
	 */
	private final String CREATE_PHOTO ="create table photo(id numeric primary key,file_url varchar(150), suo_url varchar(150),photo_name varchar(100), user_id numeric,  size int, width int,height int, date_created numeric,item_id numeric, type tinyint, location varchar(100),longitude float,latitude float)";
	DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_WISH);
		db.execSQL(CREATE_COMMENT);
		db.execSQL(CREATE_USER);
		db.execSQL(CREATE_PHOTO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
