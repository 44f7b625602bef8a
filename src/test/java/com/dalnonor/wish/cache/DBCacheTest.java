/*
 * Writes beans into DBCache and reads them back. It covers wishes with their user and photos,
 * offset paging ordered by comment date, comments per wish, and removing a wish together with its
 * comments and photos. Each test builds a new DBCache on Robolectric's application for that test.
 * The helpers use fixed ids and dates so read-back values can be compared exactly.
 */
package com.dalnonor.wish.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.web.bean.WishBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBCacheTest {
	private DBCache cache;

	@Before
	public void setUp() {
		cache = new DBCache(RuntimeEnvironment.getApplication());
	}

	private static UserBean user(long id, String nickname) {
		UserBean user = new UserBean();
		user.setId(id);
		user.setNickname(nickname);
		user.setGender("f");
		user.setDateCreated(new Date(1000L));
		return user;
	}

	private static PhotoBean photo(long id, int width, int height) {
		PhotoBean photo = new PhotoBean();
		photo.setId(id);
		photo.setFileUrl("images/" + id + ".jpg");
		photo.setSuoUrl("images/" + id + "_s.jpg");
		photo.setUserId(1L);
		photo.setSize(2048L);
		photo.setWidth(width);
		photo.setHeight(height);
		photo.setDateCreated(new Date(2000L));
		return photo;
	}

	private static WishBean wish(long id, long dateCommented, PhotoBean... photos) {
		// In this constructor, the 2 and 3 become the comment and like counts and 86400000L
		// becomes the shelf, as the read-back assertions show. The last argument, dateCommented,
		// decides list order.
		WishBean wish = new WishBean(id, "wish " + id, null, 1L, false, null, new Date(1000L), 2, 3,
				null, null, null, 86400000L, new Date(dateCommented));
		wish.setUser(user(1L, "alice"));
		wish.setHasPhoto(photos.length > 0);
		wish.setPhotos(new ArrayList<PhotoBean>(Arrays.asList(photos)));
		return wish;
	}

	private static CommentBean comment(long id, long wishId, long dateCreated, PhotoBean... photos) {
		CommentBean comment = new CommentBean();
		comment.setId(id);
		comment.setContent("comment " + id);
		comment.setUserId(2L);
		comment.setWishId(wishId);
		comment.setDateCreated(new Date(dateCreated));
		comment.setUserBean(user(2L, "bob"));
		comment.setPhotos(new ArrayList<PhotoBean>(Arrays.asList(photos)));
		return comment;
	}

	@Test
	public void keepsAWishWithItsUserAndPhotos() {
		// The two photos differ in orientation, so read order shows: the 540 by 960 photo comes
		// back first.
		WishBean stored = wish(7L, 5000L, photo(70L, 540, 960), photo(71L, 960, 540));
		stored.setLiked(true);
		stored.setHasNewComment(true);
		cache.putWish(stored);

		WishBean read = cache.getWishBean(7L);
		assertEquals("wish 7", read.getContent());
		assertEquals(2L, read.getCommentCount());
		assertEquals(3L, read.getLikeCount());
		assertEquals(Long.valueOf(86400000L), read.getShelf());
		assertEquals(5000L, read.getDateCommented().getTime());
		assertEquals(true, read.isHasPhoto());
		assertEquals(true, read.isLiked());
		assertEquals(true, read.isHasNewComment());
		assertEquals(2, read.getPhotos().size());
		assertEquals(960, read.getPhotos().get(0).getHeight());
		assertEquals("images/71_s.jpg", read.getPhotos().get(1).getSuoUrl());
		assertEquals("alice", cache.getUser(1L).getNickname());
		assertEquals("f", cache.getUser(1L).getGender());
		// An id never stored reads back as null.
		assertNull(cache.getWishBean(8L));
	}

	@Test
	public void listsWishesNewestCommentedFirstWithOffsetPaging() {
		cache.putWish(wish(1L, 1000L));
		cache.putWish(wish(2L, 3000L));
		cache.putWish(wish(3L, 2000L));
		// a second put updates the row instead of adding one
		cache.putWish(wish(1L, 4000L));

		// Ordered by dateCommented, newest first: wish 1 at 4000 after its update, then 2 at 3000,
		// then 3 at 2000. listWish(0, 2) gives wishes 1 and 2.
		List<WishBean> first = cache.listWish(0, 2);
		assertEquals(Arrays.asList(1L, 2L), Arrays.asList(first.get(0).getId(), first.get(1).getId()));
		assertEquals("alice", first.get(0).getUser().getNickname());
		// Offset 2 leaves only wish 3, so a page may be shorter than asked.
		List<WishBean> rest = cache.listWish(2, 2);
		assertEquals(1, rest.size());
		assertEquals(Long.valueOf(3L), rest.get(0).getId());
	}

	@Test
	public void listsCommentsPerWishAndRemovesAWishWithThem() {
		cache.putWish(wish(1L, 1000L, photo(10L, 100, 100)));
		cache.putWish(wish(2L, 2000L));
		cache.putComment(comment(100L, 1L, 1000L, photo(11L, 100, 100)));
		cache.putComment(comment(101L, 1L, 2000L));
		cache.putComment(comment(200L, 2L, 1500L));

		List<CommentBean> comments = cache.listComment(1L, 0, 20);
		// Newest created first: 101 at 2000 comes before 100 at 1000. The expected beans carry
		// date 0, so only what CommentBean's equals compares has to match.
		assertEquals(Arrays.asList(comment(101L, 1L, 0L), comment(100L, 1L, 0L)), comments);
		assertEquals(1, comments.get(1).getPhotos().size());

		// Removing wish 1 takes its comments with it but leaves wish 2's comment.
		cache.removeWish(1L);
		assertNull(cache.getWishBean(1L));
		assertEquals(0, cache.listComment(1L, 0, 20).size());
		assertNull(cache.getComment(100L));
		assertEquals(1, cache.listComment(2L, 0, 20).size());
		// the photos of the removed wish and of its comments are gone too
		cache.putWish(wish(3L, 3000L, photo(10L, 1, 1)));
		cache.putComment(comment(300L, 3L, 3000L, photo(11L, 1, 1)));
		// Photo ids 10 and 11 are reused with width 1. Reading back 1 rather than 100 shows that
		// no row of the old photos is found for those ids.
		assertEquals(1, cache.getWishBean(3L).getPhotos().get(0).getWidth());
		assertEquals(1, cache.getComment(300L).getPhotos().get(0).getWidth());
	}
}
