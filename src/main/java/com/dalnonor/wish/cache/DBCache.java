/*
 * Caches wishes, comments, users and photos in a local SQLite database opened through
 * DBOpenHelper, mapping each row to and from the bean classes. The writers putWish, putComment and
 * putUser run inside a transaction. They choose insert or update by first counting rows with the
 * same id, and each one saves the author through saveOrUpdateUser. Readers run select * queries,
 * map columns by position, then query the photo table, where item_id plus a type code (1 wish, 2
 * comment, 3 user) says which row owns each photo. Removing a wish or comment deletes its photo
 * rows in the same transaction.
 */
package com.dalnonor.wish.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.web.bean.WishBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBCache {

	/**
	 * Every method asks this helper for a database handle, so the database is opened on first use
	 * rather than in the constructor.
	 */
	private DBOpenHelper helper;
	/**
	 * Package-private, so only classes in this package can create the cache.
	 */
	DBCache(Context context){
		helper = new DBOpenHelper(context);
	}
	
	private final String TABLE_WISH = "wish";
	private final String TABLE_USER = "user";
	private final String TABLE_COMMENT = "comment";
	private final String TABLE_PHOTO = "photo";
	
	/**
	 * Stored in photo.type; together with item_id this tells a wish photo apart from a comment or
	 * profile photo owned by a row with the same id.
	 */
	private final int TYPE_PHOTO_WISH = 1;
	private final int TYPE_PHOTO_COMMENT = 2;
	private final int TYPE_PHOTO_USER = 3;
	
	/**
	 * Returns null when no wish row has this id. The photos are attached, but the user is not,
	 * unlike listWish.
	 */
	public WishBean getWishBean(long id) {
		WishBean wish = null;
		String sql = "select * from " + TABLE_WISH + " where id=?";
		String pSql = "select * from " + TABLE_PHOTO + " where item_id=? and type=?";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
		// id is the primary key, so at most one row comes back.
		if (c.moveToNext()) {
			wish = toWish(c);
		}
		c.close();
		if (wish != null) {
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			Cursor pc = db.rawQuery(pSql, new String[] {String.valueOf(id), String.valueOf(TYPE_PHOTO_WISH)});
			while (pc.moveToNext()) {
				PhotoBean pb =  toPhoto(pc);
				photos.add(pb);
			}
			pc.close();
			wish.setPhotos(photos);
			return wish;
		} 
		return wish;
	}

	public void putWish(WishBean wish) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// hasWish returns 0 or 1, so any positive count means the row exists and is rewritten
			// in place.
			if (hasWish(db, wish.getId()) > 0) {
				updateWish(db, wish);
			} else {
				insertWish(db, wish);
			}
			// Photos are stored only when the has_photo flag is set, and any photo id already
			// cached is skipped rather than updated.
			if (wish.isHasPhoto()) {
				List<PhotoBean> photos = wish.getPhotos();
				for (PhotoBean p : photos) {
					if (hasPhoto(db, p.getId()) == 0) {
						insertPhoto(db, p,wish.getId(),TYPE_PHOTO_WISH);
					}
				}
			}
			// user must be non-null, because saveOrUpdateUser reads its id. An exception here
			// skips setTransactionSuccessful, so the wish rows written above are rolled back too.
			UserBean user = wish.getUser();
			saveOrUpdateUser(db,user);
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; otherwise every write
			// since beginTransaction is undone.
			db.endTransaction();
		}
	}

	public void removeWish(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_PHOTO, "item_id=? and type=?", new String[] {String.valueOf(id), String.valueOf(TYPE_PHOTO_WISH)});
			db.delete(TABLE_WISH, "id=?", new String[]{String.valueOf(id)});
			//delete the photos of the wishes comments
			String sql = "delete from " + TABLE_PHOTO + " where type=? and item_id in (select id from " + TABLE_COMMENT +" where wish_id=?)";
			// Must run before the comment rows are deleted, because the subquery finds the comment
			// ids in the comment table. In the other order it would match nothing and the comment
			// photos would stay.
			db.execSQL(sql, new String[] {String.valueOf(TYPE_PHOTO_COMMENT), String.valueOf(id)});
			//delete the comments of the wish
			db.delete(TABLE_COMMENT, "wish_id=?", new String[]{String.valueOf(id)});
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Deletes the comment and its photos as one unit.
	 */
	public void removeComment(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_PHOTO, "item_id=? and type=?", new String[] {String.valueOf(id), String.valueOf(TYPE_PHOTO_COMMENT)});
			db.delete(TABLE_COMMENT, "id=?", new String[]{String.valueOf(id)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * LIMIT takes the offset first and the count second. For example, startIndex 20 and num 10
	 * return the 21st to 30th wishes, newest date_commented first.
	 */
	public List<WishBean> listWish(int startIndex, int num) {
		List<WishBean> wishs = new ArrayList<WishBean>();
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "select * from " + TABLE_WISH + " order by date_commented desc limit ?,? ";
		String pSql = "select * from " + TABLE_PHOTO + " where item_id=? and type=?";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(startIndex), String.valueOf(num)});
		while (c.moveToNext()) {
			WishBean wish = toWish(c);
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			Cursor pc = db.rawQuery(pSql, new String[] {String.valueOf(wish.getId()), String.valueOf(TYPE_PHOTO_WISH)});
			while (pc.moveToNext()) {
				PhotoBean pb =  toPhoto(pc);
				photos.add(pb);
			}
			pc.close();
			wish.setPhotos(photos);
			// getUser runs its own queries while c is still open. A page of 10 wishes therefore
			// costs up to 31 queries: 1 for the page, then one photo query and up to two user
			// queries per wish. The user is null when that author is not cached.
			wish.setUser(getUser(wish.getUserId()));
			wishs.add(wish);
		}
		c.close();
		return wishs;
	}

	/**
	 * Same shape as getWishBean: null when absent, photos of type 2 attached, no user attached.
	 */
	public CommentBean getComment(long id) {
		CommentBean comment = null;
		String sql = "select * from " + TABLE_COMMENT + " where id=?";
		String pSql = "select * from " + TABLE_PHOTO + " where item_id=? and type=?";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
		if (c.moveToNext()) {
			comment = toComment(c);
		}
		c.close();
		if (comment != null) {
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			Cursor pc = db.rawQuery(pSql, new String[] {String.valueOf(comment.getId()), String.valueOf(TYPE_PHOTO_COMMENT)});
			while (pc.moveToNext()) {
				PhotoBean pb =  toPhoto(pc);
				photos.add(pb);
			}
			pc.close();
			comment.setPhotos(photos);
			return comment;
		} 
		return comment;
	}

	public void putComment(CommentBean comment) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// An already cached comment is left as it is: neither its content nor its photos are
			// rewritten, and only the user below is saved.
			if (hasComment(db, comment.getId()) == 0) {
					insertComment(db,comment);
					
					// A null photo list is allowed and means no photo rows are written.
					if (comment.getPhotos() != null) {
						for(PhotoBean p : comment.getPhotos()) {
							insertPhoto(db,p,comment.getId(),TYPE_PHOTO_COMMENT);
						}
					}
			}
			
			UserBean user = comment.getUserBean();

			saveOrUpdateUser(db,user);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Only comments of the given wish are returned, newest date_created first, paged with the same
	 * offset-then-count LIMIT as listWish. No user is attached to them.
	 */
	public List<CommentBean> listComment(long wishId, int startIndex, int num) {
		List<CommentBean> comments = new ArrayList<CommentBean>();
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "select * from " + TABLE_COMMENT + " where wish_id=? order by date_created desc limit ?,?";
		String pSql = "select * from " + TABLE_PHOTO + " where item_id=? and type=?";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(wishId), String.valueOf(startIndex), String.valueOf(num)});
		while (c.moveToNext()) {
			CommentBean comment = toComment(c);
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			Cursor pc = db.rawQuery(pSql, new String[] {String.valueOf(comment.getId()),String.valueOf(TYPE_PHOTO_COMMENT)});
			while (pc.moveToNext()) {
				PhotoBean pb =  toPhoto(pc);
				photos.add(pb);
			}
			pc.close();
			comment.setPhotos(photos);
			comments.add(comment);
		}
		c.close();
		return comments;
	}

	/**
	 * The transaction keeps the user row and its profile photo row together: both are written or
	 * neither is.
	 */
	public void putUser(UserBean user) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			saveOrUpdateUser(db,user);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes only the user row, outside any transaction.
	 */
	public void removeUser(long id) {
		helper.getWritableDatabase().delete(TABLE_USER, "id=?", new String[] {String.valueOf(id)});
	}

	public UserBean getUser(long id) {
		UserBean user = null;
		String sql = "select * from " + TABLE_USER + " where id=?";
		// Looks up the profile photo by its id alone, using profile_photo_id from the user row,
		// not by item_id and type.
		String pSql = "select * from " + TABLE_PHOTO + " where id=?";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
		if (c.moveToNext()) {
			user = toUser(c);
		}
		c.close();
		if (user != null) {
			Cursor pc = db.rawQuery(pSql, new String[]{String.valueOf(user.getProfilePhotoId())});
			if (pc.moveToNext()) {
				PhotoBean pb =  toPhoto(pc);
				user.setProfilePhoto(pb);
			}
			pc.close();
		}
		return user;
	}

	/**
	 * Positions follow the column order of CREATE_USER. The columns date_modified, longitude and
	 * latitude at 8 to 10 are not read.
	 */
	private UserBean toUser(Cursor c) {
		UserBean user = new UserBean();
		user.setId(c.getLong(0));
		user.setNickname(c.getString(1));
		user.setGender(c.getString(2));
		user.setDistrict(c.getString(3));
		user.setDateCreated(new Date(c.getLong(4)));
		user.setSign(c.getString(5));
		user.setEmail(c.getString(6));
		user.setProfilePhotoId(c.getLong(7));
		return user;
	}

	/**
	 * Reads positions 0 to 8 of the photo table. item_id and type are not read, so a PhotoBean
	 * does not record which row owns it.
	 */
	private PhotoBean toPhoto(Cursor c) {
		PhotoBean pb = new PhotoBean();
		pb.setId(c.getLong(0));
		pb.setFileUrl(c.getString(1));
		pb.setSuoUrl(c.getString(2));
		pb.setPhotoName(c.getString(3));
		pb.setUserId(c.getLong(4));
		pb.setSize(c.getLong(5));
		pb.setWidth(c.getInt(6));
		pb.setHeight(c.getInt(7));
		pb.setDateCreated(new Date(c.getLong(8)));
		return pb;
	}

	private WishBean toWish(Cursor c) {
		WishBean wish = new WishBean();
		wish.setId(c.getLong(0));
		wish.setContent(c.getString(1));
		wish.setWishType(c.getString(2));
		wish.setUserId(c.getLong(3));
		// Booleans are stored as integers, so any nonzero value reads back as true.
		wish.setIsAnonymous(c.getInt(4)>0?true:false);
		wish.setAnonymousName(c.getString(5));
		wish.setDateCreated(new Date(c.getLong(6)));
		wish.setDateCommented(new Date(c.getLong(7)));
		wish.setCommentCount(c.getLong(8));
		wish.setLikeCount(c.getLong(9));
		wish.setHasPhoto(c.getInt(10) > 0);
		// The jump from 10 to 14 skips the longitude, latitude and location columns at 11 to 13.
		wish.setLiked(c.getInt(14) > 0);
		wish.setShelf(c.getLong(15));
		wish.setHasNewComment(c.getInt(16) > 0);
		return wish;
	}

	private CommentBean toComment(Cursor c) {
		CommentBean comment = new CommentBean();
		comment.setId(c.getLong(0));
		comment.setContent(c.getString(1));
		comment.setUserId(c.getLong(2));
		comment.setWishId(c.getLong(3));
		comment.setDateCreated(new Date(c.getLong(4)));
		return comment;
	}

	/**
	 * Returns a row count that is 0 or 1 because id is the primary key. Callers use it as a yes or
	 * no test.
	 */
	private int hasWish(SQLiteDatabase db, long id) {
		String sql = "select * from " + TABLE_WISH + " where id=?";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
		int count = c.getCount();
		c.close();
		return count;
	}

	private int hasComment(SQLiteDatabase db, long id) {
		String sql = "select * from " + TABLE_COMMENT + " where id=?";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Matches on id regardless of type, so a photo already cached for one owner is not inserted
	 * again for another.
	 */
	private int hasPhoto(SQLiteDatabase db, long id) {
		String sql = "select * from " + TABLE_PHOTO +" where id=?";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
		int count = c.getCount();
		c.close();
		return count;
	}
	
	private int hasUser(SQLiteDatabase db, long id) {
		String sql = "select * from " + TABLE_USER + " where id=?";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(id)});
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * The profile photo row is inserted when the cache does not hold it yet: for a new user, and
	 * for a known user whose update rewrites profile_photo_id to a new photo.
	 */
	private void saveOrUpdateUser(SQLiteDatabase db, UserBean user) {
		if (hasUser(db, user.getId()) > 0) {
			updateUser(db,user);
		} else {
			insertUser(db,user);
		}
		if (user.getProfilePhoto() != null && hasPhoto(db, user.getProfilePhoto().getId()) == 0) {
			insertPhoto(db,user.getProfilePhoto(),user.getId(),TYPE_PHOTO_USER);
		}
	}

	/**
	 * anonymous_name is written only for an anonymous wish. Updating a wish that is not anonymous
	 * keeps whatever name the row already held.
	 */
	private void updateWish(SQLiteDatabase db, WishBean wish) {
		ContentValues values = new ContentValues();
		values.put("id",wish.getId());
		values.put("content", wish.getContent());
		values.put("user_id", wish.getUserId());
		values.put("isAnonymous", wish.getIsAnonymous());
		if (wish.getIsAnonymous()) {
			values.put("anonymous_name", wish.getAnonymousName());
		}
		// Dates are stored as epoch milliseconds and turned back into Date by toWish. Both dates
		// must be non-null.
		values.put("date_created", wish.getDateCreated().getTime());
		values.put("date_commented", wish.getDateCommented().getTime());
		values.put("comment_count", wish.getCommentCount());
		values.put("like_count", wish.getLikeCount());
		values.put("has_photo", wish.isHasPhoto());
		values.put("is_liked", wish.isLiked());
		values.put("shelf", wish.getShelf());
		values.put("has_new_comment", wish.isHasNewComment());
		db.update(TABLE_WISH, values, "id=?", new String[] {String.valueOf(wish.getId())});
	}

	/**
	 * Writes the same columns as updateWish. When the wish is not anonymous, anonymous_name stays
	 * NULL in the new row.
	 */
	private void insertWish(SQLiteDatabase db, WishBean wish) {
		ContentValues values = new ContentValues();
		values.put("id",wish.getId());
		values.put("content", wish.getContent());
		values.put("user_id", wish.getUserId());
		values.put("isAnonymous", wish.getIsAnonymous());
		if (wish.getIsAnonymous()) {
			values.put("anonymous_name", wish.getAnonymousName());
		}
		values.put("date_created", wish.getDateCreated().getTime());
		values.put("date_commented", wish.getDateCommented().getTime());
		values.put("comment_count", wish.getCommentCount());
		values.put("like_count", wish.getLikeCount());
		values.put("has_photo", wish.isHasPhoto());
		values.put("is_liked", wish.isLiked());
		values.put("shelf", wish.getShelf());
		values.put("has_new_comment",wish.isHasNewComment());
		db.insert(TABLE_WISH, null, values);
	}
	
	/**
	 * item_id and type record the owner. putWish and saveOrUpdateUser call this only after
	 * hasPhoto returns 0, which keeps a second row with the same primary key out.
	 */
	private void insertPhoto(SQLiteDatabase db, PhotoBean p,Long item_id, int type) {
		ContentValues v = new ContentValues();
		v.put("id",p.getId());
		v.put("file_url", p.getFileUrl());
		v.put("suo_url", p.getSuoUrl());
		v.put("photo_name", p.getPhotoName());
		v.put("user_id",p.getUserId());
		v.put("size", p.getSize());
		v.put("width", p.getWidth());
		v.put("height", p.getHeight());
		// getDateCreated must be non-null, since its getTime is stored.
		v.put("date_created", p.getDateCreated().getTime());
		v.put("item_id", item_id);
		v.put("type", type);
		db.insert(TABLE_PHOTO, null, v);
	}

	/**
	 * Insert only: this class has no update path for comments.
	 */
	private void insertComment(SQLiteDatabase db, CommentBean comment) {
		ContentValues v = new ContentValues();
		v.put("id", comment.getId());
		v.put("content", comment.getContent());
		v.put("user_id", comment.getUserId());
		v.put("wish_id",comment.getWishId());
		v.put("date_created", comment.getDateCreated().getTime());
		db.insert(TABLE_COMMENT, null, v);
	}

	private void insertUser(SQLiteDatabase db, UserBean user) {
		ContentValues v = new ContentValues();
		v.put("id", user.getId());
		v.put("nickname", user.getNickname());
		v.put("gender", user.getGender());
		v.put("district", user.getDistrict());
		v.put("date_created", user.getDateCreated().getTime());
		v.put("sign", user.getSign());
		v.put("email", user.getEmail());
		// Without a profile photo, profile_photo_id is left NULL in the new row.
		if (user.getProfilePhoto() != null) {
			v.put("profile_photo_id", user.getProfilePhoto().getId());
		}
		db.insert(TABLE_USER, null, v);
	}
	
	private void updateUser(SQLiteDatabase db, UserBean user) {

		ContentValues v = new ContentValues();
		v.put("id", user.getId());
		v.put("nickname", user.getNickname());
		v.put("gender", user.getGender());
		v.put("district", user.getDistrict());
		v.put("date_created", user.getDateCreated().getTime());
		v.put("sign", user.getSign());
		v.put("email", user.getEmail());
		// Without a profile photo, the column is omitted, so the profile_photo_id already stored
		// is kept.
		if (user.getProfilePhoto() != null) {
			v.put("profile_photo_id", user.getProfilePhoto().getId());
		}
		db.update(TABLE_USER, v,"id=?",new String[]{String.valueOf(user.getId())});
	}
}
